package com.hp.mwlabs.common.util;

import com.hp.mw.common.util.ResourceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import sun.tools.javac.Main;

/**
 * Used to compile java classes. It compiles the classes in the 
 * same process where this code is being run.
 * 
 * @see JavaCompiler
 * @see ExternalJavaCompiler
 */
public class InternalJavaCompiler extends AbstractJavaCompiler
{
  /**
   * Class name
   */
  public static final String CLASS = InternalJavaCompiler.class.getName();

  /**
   * Identifier of the internal compiler
   */
  public static final String IDENTIFIER = "INTERNAL";
  
  /**
   * An option is a dash-prefixed token preceded by a space; processOptions prepends a space so
   * that the first option matches too.
   */
  private static final String ARGUMENT_DELIMITER = " -";

  private int m_outBufferSize = 0;
  private int m_errBufferSize = 0;

  private String m_out = null;
  private String m_err = null;

  /**
   * Sets the out buffer size
   * 
   * @param size the out buffer size to be used
   */
  public void setOutBufferSize(int size)
  {
    m_outBufferSize = size;
  }

  /**
   * Returns a Out buffer size.
   * If a Out buffer size has not been set, it returns a values for the
   * resource "compiler.out.buffer.size" of this class.
   * 
   * @return out buffer size
   */
  protected int getOutBufferSize()
  {
    int defaultValue = 0x1000;
    int bufferSize = m_outBufferSize;

    if (bufferSize <= 0)
    {
      // None was set manually
      bufferSize = ResourceManager.getInteger(CLASS, "compiler.out.buffer.size", defaultValue);

      if (bufferSize <= 0) // Sanity check
        bufferSize = defaultValue;
    }

    return bufferSize;
  }

  /**
   * Sets the err buffer size
   * 
   * @param size the errr buffer size to be used
   */
  public void setErrBufferSize(int size)
  {
    m_errBufferSize = size;
  }

  /**
   * Returns a Err buffer size.
   * If a Err buffer size has not been set, it returns a values for the
   * resource "compiler.err.buffer.size" of this class.
   * 
   * @return err buffer size
   */
  protected int getErrBufferSize()
  {
    int defaultValue = 0x1000;
    int bufferSize = m_errBufferSize;

    if (bufferSize <= 0)
    {
      // None was set manually
      bufferSize = ResourceManager.getInteger(CLASS, "compiler.err.buffer.size", defaultValue);

      if (bufferSize <= 0) // Sanity check
        bufferSize = defaultValue;
    }

    return bufferSize;
  }

  /**
   * Compiles the given java classes within the give directory.
   * 
   * @param options options for the compilation
   * @param files the java files to compile
   * @return 0 for success and -1 for failure
   * @throws IOException when there is a problem
   */
  public int compile(String options, String files) throws IOException
  {
    // Stays -1 unless the compiler reports success; no other failure codes are produced.
    int result = -1;

    ArrayList callList = new ArrayList();    
    ByteArrayOutputStream outByteStream = new ByteArrayOutputStream(getOutBufferSize());
    ByteArrayOutputStream errByteStream = new ByteArrayOutputStream(getErrBufferSize());    
    // callList starts empty and receives the options first, then the files, in that order.
    String[] argumentArray = getArgumentArray(options, callList, files);
    // All compiler messages are written to outByteStream.
    Main main = new Main(outByteStream, "javac");

    // Compile command
    boolean successfulCompile = main.compile( argumentArray );
    if ( successfulCompile ){
      result = 0;
    }      
    
    outByteStream.close();

    m_out = new String(outByteStream.toByteArray());

    errByteStream.close();    

    m_err = new String(errByteStream.toByteArray());
    
    return result;
  }
  
  /**
   * Calls processOptions and returns the options and files 
   * as one string array.
   * 
   * @param options options for the compilation
   * @param callList it will hold the call instructions
   * @param files the java files to compile
   * @return files and options as one string array
   */
  private String[] getArgumentArray( String options, ArrayList callList, String files ) {
    processOptions( options, callList );
    
    // Files
    StringTokenizer strTok = new StringTokenizer( files, " " );
    // Files are split on single spaces, so a file name containing a space cannot be passed. Runs
    // of spaces yield no empty tokens.
    while ( strTok.hasMoreElements() ){
      callList.add( strTok.nextToken() );
    }
    return (String[])callList.toArray(new String[callList.size()]);
  }
  
  /**
   * Returns the full command as a readable string.
   * 
   * @param options options to pass to the compile command
   * @param files java files to pass to the compile command
   * @return the full command
   */
  public String getCommand( String options, String files ) {
    ArrayList callList = new ArrayList();
    processOptions( options, callList );
    // Files
    StringTokenizer strTok = new StringTokenizer( files, " " );
    while ( strTok.hasMoreElements() ){
      callList.add( strTok.nextToken() );
    }
    
    String argString = concat( (String[])callList.toArray( new String[callList.size()]) );
    
    return "new " + // call
      Main.class.getName() +  ".compile( " + // fully qualified main class and compile method
      ( options!=null ? " " + options + " " : " " ) + // options
      files + // files
      " )"; // end
  }
  
  /**
   * Used to convert each item in an string array to one string.
   * The string array is represented as one string with the items being 
   * separated with commas.
   * 
   * @param array to concatenate
   * @return the concatenated array
   */
  private String concat(String[] array) {
    // Example: {"-d", "out", "A.java"} gives "-d,out,A.java"; a null or empty array gives an empty
    // string.
    String delimiter = ",";
    StringBuffer returnStr = new StringBuffer();
    
    // Concatenate the array
    if( array!=null ){
      for( int i=0; i<array.length; i++) {
        returnStr.append( array[i] );
        returnStr.append( delimiter );
      }
      // Remove the last delimiter
      if ( returnStr.length()>0 ){
        returnStr.deleteCharAt( returnStr.length()-1 );
      }
    }
    return returnStr.toString();
  }
  

  /**
   * Iterates through the options and adds them to the callList 
   * variable. The callList is an ArrayList which eventually 
   * it will be used to create a string array.
   * 
   * @param options options for the compilation
   * @param callList it will hold the call instructions
   */
  private void processOptions( String options, ArrayList callList ) {
    // Example: options -d out -g -classpath "a b" yield the list -d, out, -g, -classpath, a b.
    // Quotes let a value hold spaces but not " -", because splitting happens before quotes are
    // removed. Text before the first dash-prefixed token is dropped. Null options become " null",
    // which adds nothing.
    String subStr = null;
    int index = 0;
    
    /*
     * The process of finding the arguments and their options is 
     * = search for an argument and find out the position where it starts.
     * = find the position where next argument starts.
     * = get the option as the substring between the two arguments.
     */
    subStr = " "+options;
    // Get arguments and their respective options
    while ( subStr != null && index >=0 ){
      index = subStr.indexOf( ARGUMENT_DELIMITER );
      if ( index != -1 ){
        // Because there is an argument, add it.
        int nextSpaceIndex = subStr.indexOf( " " , index +1 );
        // The last argument may not be followed by a space.
        if ( nextSpaceIndex == -1 ){
          nextSpaceIndex = subStr.length();
        }
        // index + 1 skips the space, so the argument keeps its dash, e.g. "-d".
        String currArg = subStr.substring( index + 1, nextSpaceIndex );
        callList.add( currArg );
        // Remove the arg from substring.
        subStr = subStr.substring(  index + 1 + currArg.length() );
        // Find the position of the next argument.
        index  = subStr.indexOf( ARGUMENT_DELIMITER );
        // If the next argument did not start just after the argument found above, 
        // we have to add the option.
        if (index !=0){
          String option;
          // The option lies before the next argument.
          if ( index != -1 ){
            // Extract the option.
            option = subStr.substring( 1, index);
            // Remove encapsulating double quotes.
            option = removeDoubleQuotes( option );
            // Add option to the callList.
            callList.add( option );            
            // Remove the option.
            subStr = subStr.substring( index );
          }else{
            // The last value runs to the end of the string. Trimming removes the separating space
            // and any trailing blanks.
            option = subStr.trim();
            // Remove encapsulating double quotes.
            option = removeDoubleQuotes( option );
            // Add option to the callList, unless the last argument has none.
            if ( option.length() > 0 ){
              callList.add( option );
            }
            // Nothing follows the final value, so the loop ends.
            subStr=null;
          }
        }
      }else{
        subStr = null;
      }
    }
  }
  
  /**
   * Removes all double quotes from the given string.
   * 
   * @param str string to remove the double quotes from
   * @return the string without double quotes
   */
  private String removeDoubleQuotes( String str ) {
    // Every double quote is removed, not only the outer ones: "\"a b\"" becomes "a b" and "x\"y"
    // becomes "xy".
    String doubleQuote = "\"";              
    StringBuffer stringWithoutDoubleQuotes = new StringBuffer();
    int startLastDoubleQuote = 0;
    int startNextDoubleQuote = 0;
    
    while ( startNextDoubleQuote>=0 ){
      // Find out where the next double quote starts.
      startNextDoubleQuote = str.indexOf( doubleQuote, startLastDoubleQuote );
      // indexOf returns -1 once no quote remains, which also ends the loop after the tail is
      // appended.
      if ( startNextDoubleQuote!=-1 ){
        // Because we found a double quote, take the option up to the double quote 
        // and disregarding it.
        stringWithoutDoubleQuotes.append( str.substring(startLastDoubleQuote, startNextDoubleQuote) );
        // Move one past the double quote.
        startNextDoubleQuote++;
        // The next search starts after the removed quote, so adjacent quotes are each dropped.
        startLastDoubleQuote = startNextDoubleQuote;
      }else{
        // Because there was no double quote after, just append the rest and finish.
        stringWithoutDoubleQuotes.append( str.substring(startLastDoubleQuote) );
      }
    }
    return stringWithoutDoubleQuotes.toString();
  }
  

  /**
   * Returns the out value for the compile
   * 
   * @return out for the compile process
   */
  public String getOut()
  {
    return m_out;
  }

  /**
   * Returns the error output of the compile
   * 
   * @return error output
   */
  public String getErr()
  {
    return m_err;
  }
}
