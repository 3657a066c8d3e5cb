package com.hp.mwlabs.common.util;

import com.hp.mw.common.lang.AbstractApplication;
import com.hp.mw.common.lang.ApplicationException;
import com.hp.mw.common.lang.WrapperException;
import com.hp.mw.common.util.Argument;
import com.hp.mw.common.util.ArgumentProcessor;
import com.hp.mw.common.xml.DomUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * This class provides a command line tool to convert properties resource files
 * into XML files and vice versa.
 */
public class ResourceProcessor
    extends AbstractApplication
{
    /** Class name constant. */
    public static final String CLASS = ResourceProcessor.class.getName();

    /** The CVS tags to set at the beginning of each file. */
    private static final String[] CVS_TAGS = new String[] {
        "Archive",
        "Revision",
        "Date",
        "Author",
    };

    /*-----------------------------------------------------------------------*
     * Members
     *-----------------------------------------------------------------------*/

    /** The verbose switch. */
    private boolean m_verbose;

    /** The directory to process. */
    private File m_directory;

    /** The package to process. */
    private String m_package;

    /** The recursive switch. */
    private boolean m_recursive;

    /** The XML file extension. */
    private String m_extension;

    /** The properties to XML file to process. */
    private File m_reverse;

    /** Set when a processing step failed, so main exits with status 1. */
    private boolean m_failed;

    /*-----------------------------------------------------------------------*
     * Main program interface
     *-----------------------------------------------------------------------*/

    /**
     * The main program for the <code>ResourceProcessor</code> tool.
     *
     * @param args The command line arguments,
     */
    public static void main(String[] args)
    {
        try {
            // Create and run the tool
            ResourceProcessor creator = new ResourceProcessor(args);
            // execute catches every throwable itself, so this handler sees mainly failures from
            // the constructor.
            creator.execute();
            if (creator.m_failed) {
                System.exit(1);
            }
        }
        catch (Throwable thrown) {
            // Report the exception
            do {
                // A throwable without a message prints "null".
                System.err.println(thrown.getMessage());
                if (thrown instanceof WrapperException) {
                    thrown = ((WrapperException)thrown).getRootCause();
                }
                else {
                    thrown = null;
                }
            } while (thrown != null);
        }

        // Done
        System.exit(0);

    } // End main()


    /*-----------------------------------------------------------------------*
     * AbstractApplication overrides
     *-----------------------------------------------------------------------*/

    /**
     * Constructor.
     *
     * @param args The command line arguments,
     * @throws ApplicationException on error.
     */
    public ResourceProcessor(String[] args)
        throws ApplicationException
    {
        super(args);

    } // End ResourceProcessor()


    /**
     * Create the application arguments.
     *
     * @return An array with the application arguments.
     */
    protected Argument[] getArguments()
    {
        // Build the arguments
        Argument arguments[] = new Argument[7];
        arguments[0] = new Argument("help", false);
        arguments[1] = new Argument("verbose", false);
        arguments[2] = new Argument("directory", false, true, true);
        arguments[3] = new Argument("package", false, true, true);
        arguments[4] = new Argument("recursive", false);
        arguments[5] = new Argument("extension", false, true, true);
        arguments[6] = new Argument("reverse", false, true, true);

        // Done
        return arguments;

    } // End getArguments()


    /**
     * Check whether or not the main tool program accepts files.
     *
     * @return true if the main tool program accepts files.
     */
    protected boolean getAcceptsFiles()
    {
        // Input is given only through the directory and reverse options, not as file operands.
        return false;

    } // End getAcceptsFiles()


    /**
     * Check whether or not the main tool program requires files.
     *
     * @return true if the main tool program requires files.
     */
    protected boolean getRequiresFiles()
    {
        return false;

    } // End getRequiresFiles()


    /**
     * Execute the resource processor.
     *
     * @throws ApplicationException on error.
     */
    public void execute()
        throws ApplicationException
    {
        // Execute the tool
        try {
            // Initialize the application
            initialize();

            // Record the starting time
            long startTime = System.currentTimeMillis();

            // Process the resources
            process();

            // Output the elapsed time
            long stopTime = System.currentTimeMillis();
            // The time covers only process(), not argument setup.
            System.out.println("Info: Elapsed time is " 
                               + (stopTime - startTime) + " ms");

            // Destroy the application
            destroy();
        }
        catch (Throwable thrown) {
            // Report the error
            System.err.println("Error: Processing failed with exception:");
            // The error is not rethrown, so failures during processing do not reach the handler in
            // main; the failed flag gives the exit status.
            thrown.printStackTrace();
            m_failed = true;
        }

    } // End execute()


    /*-----------------------------------------------------------------------*
     * ResourceProcessor methods
     *-----------------------------------------------------------------------*/

    /**
     * Initialize processing.
     *
     * @throws Throwable on error.
     */
    protected void initialize()
        throws Throwable
    {
        // Set the thread name of the main thread
        Thread.currentThread().setName("processor");

        // Get the argument processor
        ArgumentProcessor processor = getArgumentProcessor();

        // Get general options
        m_verbose = processor.hasArgument("verbose");

        // Get the directory
        if (processor.hasArgumentValue("directory")) {
            // Get the directory
            String directory = processor.getArgumentValue("directory");
            // new File(".") would give an absolute path ending in the "." segment. That would make
            // the prefix length used in getPackageName too long, so the current directory is
            // spelled out instead.
            if (directory.equals(".")) {
                directory = System.getProperty("user.dir");
            }
            m_directory = new File(directory);

            // Get the package
            m_package = processor.getArgumentValue("package");
        }

        // Get the recursive switch
        m_recursive = processor.hasArgument("recursive");

        // Get the extension
        String extension;
        if (processor.hasArgumentValue("extension")) {
            extension = processor.getArgumentValue("extension");
            // A leading dot is forced so the suffix test matches a real extension and getXmlFile
            // appends a proper one. For example, "rbml" becomes ".rbml".
            if (!extension.startsWith(".")) {
                extension = "." + extension;
            }
        }
        else {
            // Default extension when none is given.
            extension = ".rbml";
        }
        m_extension = extension;

        // Get the reverse to markup file
        if (processor.hasArgumentValue("reverse")) {
            // Get the file to process
            String reverse = processor.getArgumentValue("reverse");

            // Initialize the file
            m_reverse = new File(reverse);
        }

    } // End initialize()


    /**
     * Process the directories.
     *
     * @throws Throwable on error.
     */
    protected void process()
        throws Throwable
    {
        // Output the starting message
        System.out.println("Info: Processing...");

        // Set some failure condition if nothing to do
        boolean failed = ((m_directory == null) && (m_reverse == null));
        // When both a directory and a reverse file are given, both run, the directory first.
        if (failed) {
            System.out.println("Warning: Nothing to do.");
        }
        else {
            // Process the directory if specified
            if (m_directory != null) {
                // Check if the directory is valid
                if (m_directory.isDirectory()) {
                    // Check if only one package directory is processed
                    if (m_package != null) {
                        // Check if the package exists
                        File directory = new File(m_directory, 
                                     m_package.replace('.', File.separatorChar));
                        // Only the directory to scan is narrowed. Package names are still computed
                        // relative to m_directory, so they stay fully qualified, for example
                        // "com.x" scans "com/x" under the base.
                        if (directory.isDirectory()) {
                            // Process the directory
                            m_failed = !processFiles(directory) || m_failed;
                        }
                        else {
                            // Report error
                            System.err.println("Error: Package '" + m_package
                                    + "' not found in '"
                                    + m_directory + "'.");
                            m_failed = true;
                        }
                    }
                    else {
                        // Process the directory
                        m_failed = !processFiles(m_directory) || m_failed;
                    }
                }
                else {
                    // Report error
                    System.err.println("Error: The directory '"
                            + m_directory + "' is not valid.");
                    m_failed = true;
                }


                // Output the finish message
                System.out.println("Info: Done.");
            }

            // Process a properties files into an XML file
            if (m_reverse != null) {
                // The reverse input must be an existing regular file.
                if (m_reverse.isFile()) {
                    m_failed = !reverseFile() || m_failed;
                }
                else {
                    // Report error
                    System.err.println("Error: The file '"
                            + m_reverse + "' is not valid.");
                    m_failed = true;
                }
            }
        }

    } // End process()


    /**
     * Destroy processing.
     *
     * @throws Throwable on error.
     */
    protected void destroy()
        throws Throwable
    {

    } // End Destroy


    /**
     * Process all files in the specified directory.
     *
     * @param dir The directory to process.
     * @return boolean The error state.
     * @throws Throwable on error.
     */
    protected boolean processFiles(File dir)
        throws Throwable
    {
        // Output a status message
        boolean success = true;
        System.out.println("Info: Processing directory '"
                + dir.getAbsolutePath() + "'.");

        // Process the files in the directory
        File files[] = dir.listFiles();
        // An unreadable directory (or a broken link) lists as null; it is reported and skipped, and
        // the run goes on to fail at its end.
        if (files == null) {
            System.err.println("Error: The directory '" + dir + "' could not be read.");
            m_failed = true;
            files = new File[0];
        }
        // Scanning stops at the first failing file or subdirectory. The order of listFiles is not
        // specified, so which files get processed before a failure can vary.
        for (int i = 0; ((i < files.length) && success); i++) {
            // Check the file before processing
            String filename = files[i].getName();
            // Names starting with a dot are skipped, directories included.
            if (filename.startsWith(".")) {
                // Skip hidden files
            }
            else if (files[i].isFile()) {
                // Check the file extension
                if (filename.endsWith(m_extension)) {
                    // Process the file
                    success = processFile(files[i]);
                }
            }
            else if (m_recursive) {
                // Process recursively
                success = processFiles(files[i]);
            }
        }

        // Done
        return success;

    } // End processFiles()


    /**
     * Process a single resources file.
     *
     * @param file The file to process.
     * @return boolean The error state.
     * @throws Throwable on error.
     */
    protected boolean processFile(File file)
        throws Throwable
    {
        // Output a status message
        boolean success = true;
        System.out.println("Info: Processing file '"
                + file.getAbsolutePath() + "'.");

        // Try to parse the document
        try {
            // Parse the document
            Element elemResources = parseDocument(file).getDocumentElement();

            // Check document is valid
            if (elemResources.getTagName().equals("Resources")) {
                // Check if complete resource bundle exists
                String thePackage = getPackageName(file);
                String className = getClassName(file);
                // The map holds both id kinds and is shared by both generation steps. Property ids
                // map to their names. Message ids map to their number text, or "" when no number
                // is given, until the interface step replaces that with an Integer.
                HashMap ids = new HashMap();

                // Generate the interface file
                success = generateInterface(file, thePackage, className,
                                            ids, elemResources);

                // Generate the property files
                if (success) {
                    // This must run only after the interface step succeeded, because the message
                    // step casts each message's map value to Integer.
                    success = generateProperties(file, thePackage, className,
                                                 ids, elemResources);
                }
            }
            else {
                // Report error
                System.err.println("Error: The document at '"
                        + file + "' is not a valid 'Resources' document.");

                // Set failure
                success = false;
            }
        }
        catch (Throwable thrown) {
            // Report error
            System.err.println("Error: The document at '"
                    + file + "' could not be parsed.");

            // Set failure
            success = false;
        }

        // Done
        return success;


    } // End processFile()


    /**
     * Generate the message/properties interface file.
     *
     * @param file The resources file to process.
     * @param thePackage The class package name or <code>null</code>.
     * @param className The class name.
     * @param ids The possible property and message ids.
     * @param root The root element.
     * @return boolean The error state.
     * @throws Throwable on error.
     */
    protected boolean generateInterface(File file, 
                                        String thePackage, 
                                        String className, 
                                        HashMap ids, 
                                        Element root)
        throws Throwable
    {
        // The error state
        boolean success = true;

        // Write the interface comment
        StringBuffer buffer = new StringBuffer(2048);
        buffer.append("/*==========================================================================*\n");
        buffer.append(" * Copyright \u00a9 1999-2001 by Example Works Ltd. All rights Reserved.         *\n");
        buffer.append(" *==========================================================================*\n");
        for (int i = 0; i < CVS_TAGS.length; i++) {
            buffer.append(" * $");
            buffer.append(CVS_TAGS[i]);
            buffer.append(": $\n");
        }
        buffer.append(" *==========================================================================*/\n\n");

        // Set the package statement
        if (thePackage != null) {
            buffer.append("package ");
            buffer.append(thePackage);
            buffer.append(";\n\n");
        }

        // Write the class definition
        buffer.append("/**\n");
        buffer.append(" * The interface " + className + "Resources "
                + "has been generated from " + file.getName() + "\n");
        buffer.append(" * This source file has been generated automatically. "
                + "Do not modify!\n");
        buffer.append(" */\n");
        buffer.append("public interface " + className + "Resources\n");
        buffer.append("{\n");

        // Process each property
        NodeList properties = root.getElementsByTagName("Property");
        int ii = 1;
        // Processing stops at the first error. ii is the 1-based position used in messages.
        for (int i = 0; ((i < properties.getLength()) && success); i++, ii++) {
            // Get the current element
            Element elem = (Element)properties.item(i);

            // Get the property name
            String name = elem.getAttribute("name").trim();
            // An empty name fails the whole file.
            if (name.length() > 0) {
                // Get the id string
                String id = elem.getAttribute("id").trim();
                // A property with an empty id is left out of the interface without error. It is
                // still written to the properties files, which visit every Property element.
                if (id.length() > 0) {
                    // Properties and messages share one id space. A message id already used by a
                    // property is reported as a duplicate in the message loop below.
                    if (!ids.containsKey(id)) {
                        // Put the into the map
                        ids.put(id, name);

                        // Append to interface
                        buffer.append("\n\t/**\n");
                        buffer.append("\t * Property " + id + " (" + name
                                + ")\n");
                        buffer.append("\t */\n");
                        buffer.append("\tpublic static final String " + id
                                + " = \"" + name + "\";\n");
                    }
                    else {
                        // Report error
                        System.err.println("Error: Property number " + ii
                                + " in '" + file + "' has duplicate id '"
                                + id + "'.");

                        // Set failure
                        success = false;
                    }
                }
            }
            else {
                // Report error
                System.err.println("Error: Property number " + ii
                        + " has no/empty name attribute.");

                // Set failure
                success = false;
            }
        }

        // Process each message
        NodeList messages = root.getElementsByTagName("Message");
        for (int i = 0, ii2 = 1; ((i < messages.getLength()) && success); 
                i++, ii2++) {
            // Get the current element
            Element elem = (Element)messages.item(i);

            // Get the message id
            String id = elem.getAttribute("id").trim();
            if (id.length() > 0) {
                if (!ids.containsKey(id)) {
                    // Get the number
                    String number = elem.getAttribute("number").trim();
                    if (number.length() > 0) {
                        try {
                            // Verify the number to be valid
                            Integer.parseInt(number);
                        }
                        catch (NumberFormatException nfe) {
                            System.err.println("Error: Message number " + ii2
                                    + " in '" + file
                                    + "' has invalid number attribute '"
                                    + number + "'.");

                            // Set failure
                            success = false;
                        }
                    }
                    else {
                        // Set the temporary value
                        number = "";
                    }

                    // Check state and put id and number into map
                    if (success) {
                        // Duplicates are compared as the trimmed attribute text, not as parsed
                        // values. Property names are values in the same map, so a property named
                        // like a message number also counts as a duplicate.
                        if ((number.length() != 0) 
                                && ids.containsValue(number)) {
                            // Report error
                            System.err.println("Error: Message number " + ii2
                                    + " in '" + file
                                    + "' has duplicate number '"
                                    + number + "'.");

                            // Set failure
                            success = false;
                        }
                        else {
                            // Put the into the map
                            ids.put(id, number);
                        }
                    }
                }
                else {
                    // Report error
                    System.err.println("Error: Message number " + ii2
                            + " in '" + file
                            + "' has duplicate id '" + id + "'.");

                    // Set failure
                    success = false;
                }
            }
            else {
                // Report error
                System.err.println("Error: Message number " + ii2
                        + " has no/empty id attribute.");

                // Set failure
                success = false;
            }
        }

        // Write message ids into interface now
        if (success) {
            // Every message's number is fixed here in document order, and the map value for its id
            // changes from number text to an Integer. Messages without a number take the next
            // value of a running counter that starts at 1. For example, with messages that have no
            // number, no number, and then "2", the first gets 1. The second skips 2, because the
            // third still holds the text "2", and so gets 3. The third keeps 2.
            int currMessageNo = 0;
            for (int i = 0; ((i < messages.getLength()) && success); i++) {
                // Get the number
                Element elem = (Element)messages.item(i);
                String key = elem.getAttribute("id").trim();
                String value = (String)ids.get(key);

                // Otherwise increment the current message number
                int theNum;
                // An empty value means the message had no number attribute.
                if (value.length() <= 0) {
                    // Increment the number
                    theNum = ++currMessageNo;

                    // Check for duplicates, both numbers still held as text and
                    // those an earlier message already holds as an Integer
                    while (ids.containsValue(Integer.toString(theNum))
                            || ids.containsValue(new Integer(theNum))) {
                        theNum = ++currMessageNo;
                    }
                }
                else {
                    // Get the number
                    theNum = Integer.parseInt(value);
                }

                // Set the number into the ids
                ids.put(key, new Integer(theNum));

                // Append to interface
                buffer.append("\n\t/**\n");
                buffer.append("\t * Message " + key + " (" + theNum + ")\n");
                buffer.append("\t */\n");
                buffer.append("\tpublic static final int " + key + " = "
                        + theNum + ";\n");
            }

            // Close the interface
            if (success) {
                // The interface file is written only if every property and message passed, and an
                // existing file is replaced.
                buffer.append("}\n");

                // Open the output file
                File jfile = getJavaFile(thePackage, className);
                try {
                    FileWriter writer = new FileWriter(jfile);
                    writer.write(buffer.toString());
                    writer.close();
                }
                catch (IOException ioe) {
                    // Report error
                    System.err.println("Error: The file '"
                            + jfile + "' could not be written.");

                    // Set failure
                    success = false;
                }
            }
        }

        // Done
        return success;

    } // End generateInterface()


    /**
     * Generate the message/properties matrix file.
     *
     * @param file The resources file to process.
     * @param thePackage The class package name or <code>null</code>.
     * @param className The class name.
     * @param ids The possible property and message ids.
     * @param root The root element.
     * @return boolean The error state.
     * @throws Throwable on error.
     */
    protected boolean generateProperties(File file, 
                                         String thePackage, 
                                         String className, 
                                         HashMap ids, 
                                         Element root)
        throws Throwable
    {
        // The error state
        boolean success = true;

        // Initialize some variables
        HashMap map = new HashMap();
        // The root id is trimmed, and an empty id counts as absent.
        String resourcesId = root.getAttribute("id").trim();

        // Fix the empty resources id
        if (resourcesId.length() == 0) {
            // Null rather than "" makes getBuffer leave out the "id=" line.
            resourcesId = null;
        }

        // Generate the properties
        NodeList properties = root.getElementsByTagName("Property");
        for (int i = 0, ii = 1; ((i < properties.getLength()) && success); 
                i++, ii++) {
            // Generate the current property node
            success = generatePropertyLocales(resourcesId, ids, file, 
                                              (Element)properties.item(i), 
                                              ii, map);
        }

        // Generate the messages
        NodeList messages = root.getElementsByTagName("Message");
        for (int i = 0, ii = 1; ((i < messages.getLength()) && success); 
                i++, ii++) {
            // Generate the current message node
            success = generateMessageLocales(resourcesId, ids, file, 
                                             (Element)messages.item(i),
                                             ii, map);
        }

        // Write out the files
        if (success) {
            // Write Property files for all locales
            Iterator keys = map.keySet().iterator();
            // Writing stops at the first failure. Files already written for other locales remain,
            // and HashMap iteration order decides which those are.
            while (keys.hasNext() && success) {
                // Get the locale and its properties
                Locale locale = (Locale)keys.next();
                // Each locale's buffer becomes its own properties file.
                StringBuffer buffer = (StringBuffer)map.get(locale);

                // Open the output file
                File pfile = getPropertiesFile(thePackage, className, locale);
                try {
                    FileWriter writer = new FileWriter(pfile);
                    writer.write(buffer.toString());
                    writer.close();
                }
                catch (IOException ioe) {
                    // Report error
                    System.err.println("Error: The file '"
                            + pfile + "' could not be written.");

                    // Set failure
                    success = false;
                }
            }
        }

        // Done
        return success;

    } // End generateProperties()


    /**
     * Generate the localized property strings.
     *
     * @param resourcesId The id of the resource bundle.
     * @param ids The possible property and message IDs.
     * @param file The resources file to process.
     * @param elem The property element to process.
     * @param ii The current property counter.
     * @param map The map of locales.
     * @return boolean The error state.
     * @throws Throwable on error.
     */
    protected boolean generatePropertyLocales(String resourcesId, 
                                              HashMap ids,
                                              File file, 
                                              Element elem, 
                                              int ii, 
                                              HashMap map)
        throws Throwable
    {
        // The error state.
        boolean success = true;

        // Try to get the locales
        String name = elem.getAttribute("name").trim();
        // getElementsByTagName also finds nested descendants, so every Locale anywhere below the
        // Property counts.
        NodeList locales = elem.getElementsByTagName("Locale");
        // A property without any Locale fails the whole file.
        if (locales.getLength() > 0) {
            // Get the value for each locale
            for (int i = 0; ((i < locales.getLength()) && success); i++) {
                // Get the locale to process
                Element locElem = (Element)locales.item(i);

                // Get the locale value
                String lang = locElem.getAttribute("language").trim();
                String country = locElem.getAttribute("country").trim();
                // A country without a language is rejected. A language alone, or neither, is
                // accepted. Neither gives the root locale, which is written without a suffix.
                if ((lang.length() <= 0) && (country.length() != 0)) {
                    // Report error
                    System.err.println("Error: Property number " + ii
                            + " in '" + file
                            + "' has country but no language.");

                    // Set failure
                    success = false;
                }
                else {
                    // Create the locale
                    Locale locale = new Locale(lang, country);
                    // All properties and messages of one locale append to the same buffer, so each
                    // locale ends up in a single file.
                    StringBuffer buffer = getBuffer(resourcesId, map, locale);

                    // Generate the value string
                    success = generatePropertyLocale(file, locElem, name, 
                                                     buffer, locale);
                }
            }
        }
        else {
            // Report error
            System.err.println("Error: Message number " + ii
                    + " in file has no locales.");

            // Set failure
            success = false;
        }

        // Done
        return success;

    } // End generatePropertyLocales()


    /**
     * Generate the localized property values.
     *
     * @param file The resources file to process.
     * @param elem The property element to process.
     * @param name The name of the property.
     * @param buffer The target string buffer.
     * @param locale The current locale.
     * @return boolean The error state.
     * @throws Throwable on error.
     */
    protected boolean generatePropertyLocale(File file, 
                                             Element elem, 
                                             String name, 
                                             StringBuffer buffer, 
                                             Locale locale)
        throws Throwable
    {
        // The error state
        boolean success = true;

        // Process the value
        NodeList values = elem.getElementsByTagName("Value");
        // Exactly one Value element is required per locale. Zero or several fail the file.
        if (values.getLength() > 0) {
            // Check if multiple values
            if (values.getLength() == 1) {
                // Normalize the node
                Element value = (Element)values.item(0);
                // normalize merges adjacent text nodes, so the first text child holds the whole
                // run of text.
                value.normalize();

                // Get the single text node
                CharacterData text = null;
                NodeList texts = value.getChildNodes();

                // Search for the text
                for (int i = 0; ((i < texts.getLength()) && (text == null));
                        i++) {
                    // Get the current node
                    Node node = texts.item(i);
                    // Only a node of type TEXT_NODE is taken. CDATA sections have another node
                    // type and are not matched.
                    if (node.getNodeType() == Node.TEXT_NODE) {
                        text = (Text)node;
                    }
                }

                // Write the name=value pair into the buffer
                if (text != null) {
                    // Get the value and check
                    String text_value = text.getData().trim();
                    if (text_value.length() > 0) {
                        // Write name=value pair
                        buffer.append(name);
                        buffer.append('=');
                        // The trimmed text is appended in the properties spelling a reverse run
                        // writes, except that a line break not continued by a backslash becomes
                        // \n, so the next line is not read as another key.
                        buffer.append(text_value.replaceAll("(?<!\\\\)((?:\\\\\\\\)*)\n", "$1\\\\n"));
                        buffer.append('\n');
                    }
                    else {
                        // Report error
                        System.err.println("Error: Empty text found for "
                                + "'Value' element for property '"
                                + name + "' with locale '"
                                + locale + "' in '" + file + "'.");

                        // Set failure
                        success = false;
                    }
                }
                else {
                    // Report error
                    System.err.println("Error: No text found for "
                            + "'Value' element for property '" + name
                            + "' with locale '" + locale
                            + "' in '" + file + "'.");

                    // Set failure
                    success = false;
                }
            }
            else {
                // Report error
                System.err.println("Error: Multiple 'Value' elements found "
                        + "for property '" + name
                        + "' with locale '" + locale
                        + "' in '" + file + "'.");

                // Set failure
                success = false;
            }
        }
        else {
            // Report error
            System.err.println("Error: No 'Value' element found for property '"
                    + name + "' with locale '" + locale
                    + "' in '" + file + "'.");

            // Set failure
            success = false;
        }

        // Done
        return success;

    } // End generatePropertyLocale()


    /**
     * Generate a localized message string buffers.
     *
     * @param resourcesId The id of the resource bundle.
     * @param ids The possible property and message IDs.
     * @param file The resources file to process.
     * @param elem The message element to process.
     * @param counter The current message counter.
     * @param map The map of locales.
     * @return boolean The error state.
     * @throws Throwable on error.
     */
    protected boolean generateMessageLocales(String resourcesId,
                                             HashMap ids,
                                             File file, 
                                             Element elem, 
                                             int counter, 
                                             HashMap map)
        throws Throwable
    {
        // The error state.
        boolean success = true;

        // Try to get the locales
        NodeList locales = elem.getElementsByTagName("Locale");
        if (locales.getLength() > 0) {
            // Get the message number
            Integer mnumber = (Integer)ids.get(elem.getAttribute("id").trim());

            // Get the value for each locale
            for (int i = 0; ((i < locales.getLength()) && success); i++) {
                // Get the locale to process
                Element locElem = (Element)locales.item(i);

                // Get the locale value
                String lang = locElem.getAttribute("language").trim();
                String country = locElem.getAttribute("country").trim();
                // Same locale rule as for properties.
                if ((lang.length() <= 0) && (country.length() != 0)) {
                    // Report error
                    System.err.println("Error: Message number " + counter
                            + " in '" + file
                            + "' has country but no language.");

                    // Set failure
                    success = false;
                }
                else {
                    // Create the locale
                    Locale locale = new Locale(lang, country);
                    StringBuffer buffer = getBuffer(resourcesId, map, locale);

                    // Generate the message string
                    success = generateMessageLocale(file, locElem, counter, 
                                          mnumber.toString(), buffer, locale);
                }
            }
        }
        else {
            // Report error
            System.err.println("Error: Message number " + counter
                    + " in file has no locales.");

            // Set failure
            success = false;
        }

        // Done
        return success;

    } // End generateMessageLocales()


    /**
     * Generate a localized message string.
     *
     * @param file The resources file to process.
     * @param elem The message element to process.
     * @param counter The current message counter.
     * @param number The message number.
     * @param buffer The target string buffer.
     * @param locale The current locale.
     * @return boolean The error state.
     * @throws Throwable on error.
     */
    protected boolean generateMessageLocale(File file, 
                                            Element elem, 
                                            int counter,
                                            String number,
                                            StringBuffer buffer, 
                                            Locale locale)
        throws Throwable
    {
        // The error state
        boolean success = true;

        // Process the text
        NodeList texts = elem.getElementsByTagName("Text");
        // Exactly one Text element is required per locale. Zero or several fail the file.
        if (texts.getLength() > 0) {
            // Check if multiple texts
            if (texts.getLength() == 1) {
                // Normalize the node
                Element text = (Element)texts.item(0);
                text.normalize();

                // Get the single text node
                CharacterData itext = null;
                NodeList iitexts = text.getChildNodes();

                // Search for the text
                for (int i = 0; ((i < iitexts.getLength()) && (itext == null));
                        i++) {
                    // Get the current node
                    Node node = iitexts.item(i);
                    // As with property values, only the first plain text child is used. CDATA
                    // sections are not matched.
                    if (node.getNodeType() == Node.TEXT_NODE) {
                        itext = (Text)node;
                    }
                }

                // Write the name=value pair into the buffer
                if (itext != null) {
                    // Get the value and check
                    String text_value = itext.getData().trim();
                    if (text_value.length() > 0) {
                        // Write number=text pair
                        buffer.append(number);
                        buffer.append('=');
                        // A line break is written as for a property value.
                        buffer.append(text_value.replaceAll("(?<!\\\\)((?:\\\\\\\\)*)\n", "$1\\\\n"));
                        buffer.append('\n');
                    }
                    else {
                        // Report error
                        System.err.println("Error: Empty text found for "
                                + "'Text' element for message number "
                                + counter + " with locale '"
                                + locale + "' in '" + file + "'.");

                        // Set failure
                        success = false;
                    }
                }
                else {
                    // Report error
                    System.err.println("Error: No text found for "
                            + "'Text' element for message number " + counter
                            + " with locale '" + locale
                            + "' in '" + file + "'.");

                    // Set failure
                    success = false;
                }
            }
            else {
                // Report error
                System.err.println("Error: Multiple 'Text' elements found "
                        + "for message number " + counter
                        + " with locale '" + locale
                        + "' in '" + file + "'.");

                // Set failure
                success = false;
            }
        }
        else {
            // Report error
            System.err.println("Error: No 'Text' element found for message "
                    + "number " + counter + " with locale '" + locale
                    + "' in '" + file + "'.");

            // Set failure
            success = false;
        }

        // Done
        return success;

    } // End generateMessageLocale()


    /**
     * Get the resources buffer into which to append messages and properties.
     *
     * @param resourcesId The id of the resource bundle.
     * @param map The map of locales.
     * @param locale The current locale.
     * @return StringBuffer The target string buffer.
     */
    protected StringBuffer getBuffer(String resourcesId, 
                                     HashMap map, 
                                     Locale locale)
    {
        // Get the buffer
        StringBuffer buffer = (StringBuffer)map.get(locale);
        // The buffer is created on first use for a locale, so the header and id line appear once
        // per file.
        if (buffer == null) {
            // Create the buffer
            buffer = new StringBuffer(2048);
            buffer.append("#\n");
            buffer.append("# Resource bundle.\n");
            buffer.append("#\n\n");

            // Write the resources id
            if (resourcesId != null) {
                // Each locale file repeats the bundle id when the root element has one.
                buffer.append("id=");
                buffer.append(resourcesId);
                buffer.append("\n\n");
            }

            // Put the buffer
            map.put(locale, buffer);
        }

        // Done
        return buffer;

    } // End getBuffer()


    /**
     * Get the package name of the specified file.
     *
     * @param file The file for which to get the package name.
     * @return String The package name or <code>null</code> if package does 
     *         not exist.
     */
    protected String getPackageName(File file)
    {
        // Initialize the variables
        String thePackage = null;
        String path = file.getAbsolutePath();
        // The file is assumed to lie under m_directory, so the base path length marks where the
        // package part starts. For example, base "/src" and file "/src/com/x/Errors.rbml" give
        // "com/x", which becomes "com.x".
        int start = m_directory.getAbsolutePath().length();

        // Get the filename from the path
        int end = path.lastIndexOf(File.separatorChar);
        // A file directly in the base directory has its last separator at the prefix end, so it
        // gets no package (null).
        if (end > start) {
            // Get the package name
            thePackage = path.substring(start + 1, end)
                    .replace(File.separatorChar, '.');
        }

        // Done
        return thePackage;

    } // End getPackageName()


    /**
     * Get the class name for a resources file.
     *
     * @param file The file for which to get the class name.
     * @return The class name for the specified file.
     */
    protected String getClassName(File file)
    {
        // Compute the class name
        String filename = file.getName();
        // The class name is the file name up to its first dot, so "Errors.rbml" gives "Errors".
        // Matched files always end with an extension that starts with a dot, so a dot is always
        // present.
        return filename.substring(0, filename.indexOf('.'));

    } // End getClassName()


    /**
     * Get the file into which to output the Java interface.
     *
     * @param thePackage The class package name or <code>null</code>.
     * @param className The class name.
     * @return File The file into which to output the Java interface.
     */
    protected File getJavaFile(String thePackage, String className)
    {
        // Compute the file directory
        File packageDir = m_directory;
        // Without a package, output goes straight into the base directory.
        if (thePackage != null) {
            packageDir = new File(m_directory, 
                                  thePackage.replace('.', File.separatorChar));
        }

        // Create the file
        return new File(packageDir, className + "Resources.java");

    } // End getJavaFile()


    /**
     * Get the file into which to output the properties of a locale.
     *
     * @param thePackage The class package name or <code>null</code>.
     * @param className The class name.
     * @param locale The locale of the properties file.
     * @return File The file into which to output the properties.
     */
    protected File getPropertiesFile(String thePackage, 
                                     String className, 
                                     Locale locale)
    {
        // Compute the file directory
        File packageDir = m_directory;
        // Without a package, output goes straight into the base directory.
        if (thePackage != null) {
            packageDir = new File(m_directory, 
                                  thePackage.replace('.', File.separatorChar));
        }

        // Compute the locale name of the file
        String suffix = locale.toString();
        // The root locale has an empty string form and maps to the plain file. For example, class
        // "Errors" with locale en_US gives "Errors_en_US.properties", and the root locale gives
        // "Errors.properties".
        if (suffix.length() > 0) {
            suffix = className + "_" + suffix;
        }
        else {
            suffix = className;
        }

        // Create the file
        return new File(packageDir, suffix + ".properties");

    } // End getPropertiesFile()


    /**
     * Parse the specified document.
     *
     * @param file The file to parse.
     * @return Document The parsed document.
     * @throws Throwable on error.
     */
    protected Document parseDocument(File file)
        throws Throwable
    {
        return DomUtils.parseDocument(file);

    } // End parseDocument()


    /**
     * Load and process a properties resources file.
     *
     * @return boolean The error state.
     * @throws Throwable on error.
     */
    protected boolean reverseFile()
        throws Throwable
    {
        // The error state
        boolean success = true;

        // Try to load Properties file
        Properties props = new Properties();
        try {
            // Load the properties with each backslash doubled, except one that continues a line,
            // so a value keeps its escapes as the file spells them ("\n" stays "\n"): the forward
            // run copies a text as it stands.
            props.load(new StringReader(new String(new FileInputStream(m_reverse).readAllBytes(),
                    "ISO-8859-1").replaceAll("\\\\\\\\|\\\\(?![\\r\\n])", "$0$0")));

            // Check if properties are empty
            if (props.size() > 0) {
                // Generate the markup file
                success = generateMarkup(props);
            }
            else {
                // Report error
                System.err.println("Error: The file '"
                        + m_reverse + "' does not contain any properties.");

                // Set failure
                success = false;
            }
        }
        catch (IOException ioe) {
            // Report error
            System.err.println("Error: The file '"
                    + m_reverse + "' could not be loaded.");
            // Unlike the other errors, a load failure also prints its stack trace.
            ioe.printStackTrace();

            // Set failure
            success = false;
        }

        // Done
        return success;

    } // End reverseFile()


    /**
     * Generate the markup file of the given properties.
     *
     * @param props The properties to process.
     * @return boolean The error state.
     * @throws Throwable on error.
     */
    protected boolean generateMarkup(Properties props)
        throws Throwable
    {
        // The error state
        boolean success = true;

        // Get the keys of the properties in sorted order
        TreeMap sortedMap = new TreeMap(props);

        // Create the document and root element
        Document document = getDocument();
        Element elemResources = document.createElement("Resources");

        // Write the resources id
        String resourcesId = props.getProperty("id");
        // The "id" property becomes the root attribute instead of a Property element.
        if (resourcesId != null) {
            elemResources.setAttribute("id", resourcesId);
        }

        // Append Resources to document
        document.appendChild(elemResources);

        // Process the two sections of the sorted map
        for (int i = 0; ((i < 2) && success); i++) {
            // Append all properties and messages to the document
            Iterator keys = sortedMap.keySet().iterator();
            while (keys.hasNext() && success) {
                // Get the next key/value pair
                String key = (String)keys.next();
                // The "id" key has already become the root attribute and is skipped in both
                // passes.
                if (!key.equals("id")) {
                    // Get the value
                    String value = (String)sortedMap.get(key);

                    // Append to properties or messages
                    try {
                        // Check if key is a number
                        int number = Integer.parseInt(key);

                        // Append to the root element
                        if (i == 1) {
                            success = appendMessage(document, elemResources, 
                                                    number, value);
                        }
                    }
                    catch (NumberFormatException nfe) {
                        // Append to the root element
                        if (i == 0) {
                            success = appendProperty(document, elemResources, 
                                                     key, value);
                        }
                    }
                }
            }
        }

        // Write out the document
        if (success) {
            // Open the file
            File xmlFile = getXmlFile();
            try {
                // Write to the file in the UTF-8 its declaration names
                OutputStreamWriter writer = new OutputStreamWriter(
                        new FileOutputStream(xmlFile), "UTF-8");
                DomUtils.writeDocument(document, writer, "UTF-8");
                writer.close();
            }
            catch (IOException ioe) {
                // Report error
                System.err.println("Error: The file '"
                        + xmlFile + "' could not be written.");

                // Set failure
                success = false;
            }
        }

        // Done
        return success;

    } // End generateMarkup()


    /**
     * Create a document of type Resources.
     *
     * @return The new document of type Resources.
     * @throws Throwable on error.
     */
    protected Document getDocument()
        throws Throwable
    {
        // Create a document
        return DocumentBuilderFactory.newInstance()
                .newDocumentBuilder().newDocument();

    } // End getDocument()


    /**
     * Append a property pair to the root element.
     *
     * @param doc The document to operate on.
     * @param root The root element of the document.
     * @param name The name attribute of the property.
     * @param value The value node of the property.
     * @return boolean The error state.
     */
    protected boolean appendProperty(Document doc, 
                                     Element root, 
                                     String name, 
                                     String value)
    {
        // The error state
        boolean success = true;

        // Create the property
        Element elemProperty = doc.createElement("Property");
        root.appendChild(elemProperty);
        elemProperty.setAttribute("id", getIdFromName(name));
        elemProperty.setAttribute("name", name);

        // Create the locale
        Node elemLocale = doc.createElement("Locale");
        elemProperty.appendChild(elemLocale);

        // Create the value
        Node elemValue = doc.createElement("Value");
        elemLocale.appendChild(elemValue);
        elemValue.appendChild(doc.createTextNode(value));

        // Done
        return success;

    } // End appendProperty()


    /**
     * Returns an ID string for the specified property name.
     *
     * @param name The property name for which the ID to create.
     * @return The ID coresponding to the name
     */
    protected String getIdFromName(String name)
    {
        // Initialize the id string
        StringBuffer id = new StringBuffer();
        // Dots become underscores and every other character is upper-cased as is. For example,
        // "error.file.missing" gives "PROP_ERROR_FILE_MISSING".
        id.append("PROP_");

        // Create the ID from the name
        for (int i = 0; i < name.length(); i++) {
            // Get the current character
            char cc = name.charAt(i);

            // Process the character
            switch (cc) {
                case '.':
                    id.append('_');
                    break;
                default:
                    id.append(Character.toUpperCase(cc));
                    break;
            }

        }

        // Done
        return id.toString();

    } // End getIdFromName()


    /**
     * Append a message element to the root.
     *
     * @param doc The document to operate on.
     * @param root The root element of the document.
     * @param number The number of the message.
     * @param value The value node of the locale.
     * @return boolean The error state.
     */
    protected boolean appendMessage(Document doc, 
                                    Element root, 
                                    int number, 
                                    String value)
    {
        // The error state
        boolean success = true;

        // Create the message
        Element elemMessage = doc.createElement("Message");
        root.appendChild(elemMessage);
        // The id is derived from the number. For example, 42 gives id "MSG_42" and number "42".
        elemMessage.setAttribute("id", "MSG_" + number);
        elemMessage.setAttribute("number", Integer.toString(number));

        // Create the locale
        Node elemLocale = doc.createElement("Locale");
        elemMessage.appendChild(elemLocale);

        // Create the value
        Node elemText = doc.createElement("Text");
        elemLocale.appendChild(elemText);
        elemText.appendChild(doc.createTextNode(value));

        // Create and append the description
        Node elemDesc = doc.createElement("Description");
        elemLocale.appendChild(elemDesc);
        elemDesc.appendChild(doc.createTextNode("TODO"));

        // Create and append the actions
        Node elemAction = doc.createElement("Actions");
        elemLocale.appendChild(elemAction);
        elemAction.appendChild(doc.createTextNode("TODO"));

        // Done
        return success;

    } // End appendMessage()


    /**
     * Get the XML file to write the markup to.
     *
     * @return the XML file to output to.
     */
    protected File getXmlFile()
    {
        // Create the filename
        String filename = null;
        String outputPath = m_reverse.getAbsolutePath();
        int fileEnd = outputPath.lastIndexOf('.');
        // The extension replaces the text after the last dot of the file name. For example,
        // "/res/Errors.properties" becomes "/res/Errors.rbml".
        if (fileEnd > outputPath.lastIndexOf(File.separatorChar)) {
            filename = outputPath.substring(0, fileEnd) + m_extension;
        }
        else {
            // With no dot in the name, the extension is appended to the whole path.
            filename = outputPath + m_extension;
        }

        // Create the file
        return new File(filename);

    } // End getXmlFile()

} // End ResourceProcessor
