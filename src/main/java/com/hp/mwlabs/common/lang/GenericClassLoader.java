package com.hp.mwlabs.common.lang;

import com.hp.mw.common.io.LocalizedFileNotFoundException;
import com.hp.mw.common.lang.LocalizedClassNotFoundException;
import com.hp.mw.common.lang.LocalizedIllegalArgumentException;
import com.hp.mw.common.net.URLUtils;
import com.hp.mw.common.util.jar.JarUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.CodeSource;
import java.security.SecureClassLoader;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

public class GenericClassLoader extends SecureClassLoader 
	implements ClassPathProvider {

	// Constants:

	/**
	 * The canonical name of this class.
	 *
	 */
	public static final String CLASS = GenericClassLoader.class.getName();

	// Data Members:

	/** The classpath. */
	protected ArrayList m_classPath = new ArrayList();
	
	// Static methods:

	private static String nameToPackage(String name) {
		// name ends in "/", which is dropped before slashes become dots.
		return name.substring(0, name.length() - 1).replace('/', '.');
	}

	private static URL sealBaseToUrl(String sealBase) {
		URL url;
		if (sealBase == null) {
			url = null;
		}
		else try {
			url = new URL(sealBase);
		} 
		catch (Throwable t) {
			url = null;
		}
		return url;
	}

	// Constructors:

	/**
	 * This constructor is used to configure the parent class loader that this
	 * class loader will delegate to.
	 *
	 */
	public GenericClassLoader(ClassLoader parent) {
		super(parent);
	}

	/**
	 * This constructor is used to create a class loader that will delegate
	 * to the system class loader.
	 *
	 */
	public GenericClassLoader() {
		// Without an explicit parent, the system class loader is the delegation parent.
		this(ClassLoader.getSystemClassLoader());
	}

	// Methods:

	public void addDirectory(String directoryName)
		throws FileNotFoundException, MalformedURLException {
		addDirectory(directoryName, (URL)null);
	}

	public void addDirectory(String directoryName, String codeBaseName)
		throws FileNotFoundException, MalformedURLException {
		// A null codeBaseName makes the directory's own URL the code base.
		addDirectory(directoryName, (codeBaseName != null ? new URL(codeBaseName) : null));
	}

	public void addDirectory(String directoryName, URL codeBase)
			throws FileNotFoundException, MalformedURLException {
		// Check parameters.
		if (directoryName == null) {
			throw new LocalizedIllegalArgumentException(LocalizedIllegalArgumentException.CLASS, 
				3, "directory", "null");
		}
		// Add the directory to the classpath.
		addDirectory(new File(directoryName), codeBase);
	}

	public void addDirectory(File directory, URL codeBase)
			throws FileNotFoundException, MalformedURLException {

		// Check parameters.
		if (directory == null) {
			throw new LocalizedIllegalArgumentException(LocalizedIllegalArgumentException.CLASS, 
				3, "directory", "null");
		}

		// Check the parameter.
		if (!directory.isDirectory()) {
			throw new LocalizedFileNotFoundException(LocalizedFileNotFoundException.CLASS, 
				7, directory);
		}

		// Add the directory to the class path.
		ClassPathItem item = new ClassPathItem(directory, codeBase != null ? codeBase : directory.toURL());
		// Duplicates are found by ClassPathItem.equals, which compares only the wrapped directory,
		// archive or URL, so a later duplicate's code base is ignored. The item is built before
		// this check; its manifest packages already defined are skipped.
		if (!m_classPath.contains(item)) {
			m_classPath.add(item);
		}

	}

	public void addArchive(String fileName)
		throws FileNotFoundException, MalformedURLException, JarException, IOException {
		addArchive(fileName, (URL)null);
	}

	public void addArchive(String fileName, String codeBase)
		throws FileNotFoundException, MalformedURLException, JarException, IOException {
		addArchive(fileName, (codeBase != null ? new URL(codeBase) : null));
	}

	public void addArchive(String fileName, URL codeBase)
		throws FileNotFoundException, MalformedURLException, JarException, IOException {

		// Check parameters.
		if (fileName == null) {
			throw new LocalizedIllegalArgumentException(LocalizedIllegalArgumentException.CLASS,
				3, "file/URL", "null");
		}

		// Try to deploy an archive by converting the file name into a URL,
		// otherwise deploy a local archive from a file.
		try {
			// A string that parses as a URL is used as one. Otherwise, such as with no protocol or
			// an unknown one like a drive letter "C:", it is taken as a local file path.
			addArchive(new URL(fileName), codeBase);
		}
		catch (MalformedURLException mue) {
			addArchive(new File(fileName), codeBase);
		}

	}

	public void addArchive(URL url)
		throws FileNotFoundException, JarException, IOException {
		addArchive(url, (URL)null);
	}

	public void addArchive(URL url, String codeBase)
		throws FileNotFoundException, JarException, IOException {
		addArchive(url, (codeBase != null ? new URL(codeBase) : url));
	}

	public void addArchive(URL url, URL codeBase)
		throws FileNotFoundException, JarException, IOException {

		// Check parameters.
		if (url == null) {
			throw new LocalizedIllegalArgumentException(LocalizedIllegalArgumentException.CLASS,
				3, "URL", "null");
		}

		// Check if the url is for a local file, otherwise deploy the archive
		// and add the local file to the class loader.
		if (url.getProtocol().equals("file")) {
			addArchive(new File(url.getFile()), codeBase != null ? codeBase : url);
		}
		else {
			// Non-file URLs go through JarUtils.deployArchive. The code base stays the original
			// URL, so getLogicalClassPath reports that location.
			addArchive(JarUtils.deployArchive(url, true), codeBase != null ? codeBase : url);
		}

	}

	public void addArchive(File file)
		throws FileNotFoundException, MalformedURLException, JarException {
		addArchive(file, (URL)null);
	}

	public void addArchive(File file, String codeBase)
		throws FileNotFoundException, MalformedURLException, JarException {
		addArchive(file, codeBase != null ? new URL(codeBase) : file.toURL());
	}

	public void addArchive(File file, URL codeBase)
		throws FileNotFoundException, JarException {

		// Check parameters.
		if (file == null) {
			throw new LocalizedIllegalArgumentException(LocalizedIllegalArgumentException.CLASS,
				3, "file", "null");
		}

		// Check the file parameter.
		try {
			if (file.isDirectory()) {
				addDirectory(file, codeBase != null ? codeBase : file.toURL());
			}
			else {
				// Opening the JarFile happens here, and its IOException is rethrown as a
				// JarException carrying only the message. A directory passed as an archive is
				// accepted and added as a directory.
				addArchive(new JarFile(file), codeBase != null ? codeBase : file.toURL());
			}
		}
		catch (IOException ioe) {
			throw new JarException(ioe.getMessage());
		}

	}

	public void addArchive(JarFile file, URL codeBase)
		throws FileNotFoundException, MalformedURLException {

		// Add the artchive to the class path.
		ClassPathItem item = new ClassPathItem(file, codeBase);
		if (!m_classPath.contains(item)) {
			m_classPath.add(item);
		}
	}

	public void addURL(String url)
		throws FileNotFoundException, MalformedURLException, JarException, IOException {
		addURL(url, (URL)null);
	}

	public void addURL(String url, String codeBase)
		throws FileNotFoundException, MalformedURLException, JarException, IOException {
		addURL(url, (codeBase != null ? new URL(codeBase) : null));
	}

	public void addURL(String url, URL codeBase)
		throws FileNotFoundException, MalformedURLException, JarException, IOException {

		// Check parameters.
		if (url == null) {
			throw new LocalizedIllegalArgumentException(LocalizedIllegalArgumentException.CLASS,
				3, "URL", "null");
		}

		// Check if it refers to an existing directory.
		File urlFile = new File(url);
		if (urlFile.isDirectory()) {
			addDirectory(urlFile, codeBase != null ? codeBase : urlFile.toURL());
		}

		// Check if it does not refer to an existing directory, but it
		// does refer to an existing file.  In this case, the url is
		// treated as if an archive is being added.
		else if (urlFile.isFile()) {
			addArchive(urlFile, codeBase != null ? codeBase : urlFile.toURL());
		}

		// Otherwise, parse the string as a URL and add that.
		else {
			URL classPathURL = new URL(url);
			addURL(classPathURL, codeBase != null ? codeBase : classPathURL);
		}

	}

	public void addURL(URL url)
		throws FileNotFoundException, MalformedURLException, JarException, IOException {
		addURL(url, url);
	}

	public void addURL(URL url, String codeBase)
		throws FileNotFoundException, MalformedURLException, JarException, IOException {
		addURL(url, codeBase != null ? new URL(codeBase) : url);
	}

	public void addURL(URL url, URL codeBase)
		throws FileNotFoundException, MalformedURLException, JarException, IOException {

		// Check parameters.
		if (url == null) {
			throw new LocalizedIllegalArgumentException(LocalizedIllegalArgumentException.CLASS,
				3, "URL", "null");
		}

		// See if the URL is file-based.
		if (url.getProtocol().equals("file")) {

			// The URL is file based, call the addDirectory(File), or
			// addArchive(File) methods as appropriate.
			File urlFile = new File(url.getFile());
			if (urlFile.isDirectory()) {
				addDirectory(urlFile, codeBase != null ? codeBase : url);
			}
			else {
				addArchive(urlFile, codeBase != null ? codeBase : url);
			}

		}

		// See if the URL-based archive is not a directory.
		else if (!url.getFile().endsWith("/")) {
			addArchive(url, codeBase != null ? codeBase : url);
		}

		// Finally, treat the URL as an absolute URL to a directory.
		else {
			ClassPathItem item = new ClassPathItem(url, codeBase != null ? codeBase : url);
			if (!m_classPath.contains(item)) {
				m_classPath.add(item);
			}
		}

	}

	/**
	 * These are code source locations, which can differ from where bytes are actually read.
	 * getPhysicalClassPath lists those.
	 */
	public String[] getLogicalClassPath() {
		String[] classpath = new String[m_classPath.size()];
		for (int i = 0; i < classpath.length; i += 1) {
			classpath[i] = ((ClassPathItem)m_classPath.get(i)).getCodeSource().
				getLocation().toExternalForm();
		}
		return (classpath);
	}

	public String[] getPhysicalClassPath() {
		String[] classpath = new String[m_classPath.size()];
		for (int i = 0; i < classpath.length; i += 1) {
			ClassPathItem item = (ClassPathItem)m_classPath.get(i);
			if (item.isDirectory()) {
				classpath[i] = item.getDirectory().getAbsolutePath();
			}
			else if (item.isArchive()) {
				classpath[i] = item.getArchive().getName();
			}
			else if (item.isURL()) {
				classpath[i] = item.getURL().toExternalForm();
			}
			else {
				classpath[i] = item.getCodeSource().getLocation().toExternalForm();
			}
		}
		return (classpath);
	}

	protected Class findClass(String className) throws ClassNotFoundException {
		try {
			// Create the path name in the class path.
			String pathName =
				className.replace('.', '/') + ".class";

			// Try to open the class file.
			InputStream classStream = null;
			// -1 marks an unknown length. URL items leave it at -1, and ZipEntry.getSize also
			// returns -1 when the entry records no size.
			int classSize = -1;
			int inx = 0;
			CodeSource codeSource = null;
			// Items are searched in the order they were added, and the first item holding the
			// class wins.
			while (inx < m_classPath.size() && classStream == null) {

				final ClassPathItem item = (ClassPathItem)m_classPath.get(inx);
				if (item.isDirectory()) {
					File classFile = new File(item.getDirectory(), pathName);
					if (classFile.isFile()) {
						classStream = new FileInputStream(classFile);
						classSize = (int)classFile.length();
						codeSource = item.getCodeSource();
					}
				}
				else if (item.isArchive()) {
					JarFile archive = item.getArchive();
					ZipEntry entry = archive.getJarEntry(pathName);
					if (entry != null) {
						classStream = archive.getInputStream(entry);
						classSize = (int)entry.getSize();
						codeSource = item.getCodeSource();
					}
				}
				else if (item.isURL()) {
					// For URL items, any failure to open the class moves on to the next item, and
					// the length stays unknown.
					try {
						classStream = new URL(item.getURL(), pathName).openStream();
						codeSource = item.getCodeSource();
					} catch (MalformedURLException ex) {
						classStream = null;
					} catch (FileNotFoundException ex) {
						classStream = null;
					} catch (IOException ioe) {
						classStream = null;
					}
				}
				inx += 1;

			}

			// Throw an exception if the class file was not
			// found on the class path.
			if (classStream == null) {
				throw new LocalizedClassNotFoundException(LocalizedClassNotFoundException.CLASS, 
					2, className);
			}

			// Read the class data from the stream, which is closed even when reading fails.
			byte[] classData;
			try {
				classData = loadClassData(classStream, classSize);
			}
			finally {
				classStream.close();
			}
			return (defineClass(className, classData, 0, classData.length, codeSource));

		}

		// Throw an exception if we could not access the class file.
		catch (IOException ioe) {
			// Any I/O failure while reading becomes ClassNotFoundException, and the original
			// exception is not attached.
			throw new LocalizedClassNotFoundException(LocalizedClassNotFoundException.CLASS, 
				5, className);
		}

	}

	/**
	 * Delegation is parent-first. A class the parent can load is never defined here, and the
	 * parent's ClassNotFoundException is dropped in favour of findClass's own. The method is
	 * synchronized so that concurrent requests for one class do not both reach defineClass.
	 */
	protected synchronized Class loadClass(String className, boolean resolve)
		throws ClassNotFoundException {

		// First, check if the class has already been loaded
		Class c = findLoadedClass(className);

		// Try to look it up through the parent class loader.
		if (c == null) {

			// Attempt to get from the parent.
			try {
				ClassLoader parent = getParent();
				if (parent != null) {
					c = parent.loadClass(className);
				}
			}

			// Indicate that the class could not be found.
			catch (ClassNotFoundException cnfe) {
			}

			// Try to find the class.
			if (c == null) {
				c = findClass(className);
			}

		}

		// Finally, resolve the class if required.
		if (c != null && resolve) {
			resolveClass(c);
		}
		return (c);

	}

	protected byte[] loadClassData(InputStream inputStream, int size)
		throws IOException {

		// Temporary variables.
		byte[] result;
		int offset;

		// Process the input stream when the length is unknown.
		if (size == -1) {

			// Allocate space to read the data.
			result = new byte[32 * 1024];
			inputStream = new BufferedInputStream(inputStream, result.length);
			offset = 0;
			int count;

			// Read the stream data into the result array.
			do {

				// Read from the input stream.
				count = inputStream.read(result, offset, result.length - offset);
				if (count > 0) {
					offset += count;

					// Create a new array to continue reading the input
					// stream because we need more memory.
					if (offset == result.length) {
						byte[] newresult = new byte[result.length + 32 * 1024];
						System.arraycopy(result, 0, newresult, 0, result.length);
						result = newresult;
					}

				}

				// We hit the end of the input stream.
			} while (count > 0);

			// Resize the array to fit the bytes we read from the stream.
			if (result.length != offset) {
				byte[] newresult = new byte[offset];
				System.arraycopy(result, 0, newresult, 0, newresult.length);
				result = newresult;
			}
			// Closing the buffered wrapper also closes the file or jar stream beneath it.
			inputStream.close();

		}

		// Process the input stream when the length of the data transfer is
		// known ahead of time.
		else {

			// Allocate space to read the data.
			result = new byte[size];
			// With a known size the loop ends on -1. It also ends on 0, which read returns once
			// the buffer is full because zero bytes are then requested. No bytes beyond size are
			// read.
			inputStream = new BufferedInputStream(inputStream, result.length);
			offset = 0;
			int count;

			// Read the stream data into the result array.
			do {

				// Read from the input stream.
				count = inputStream.read(result, offset, result.length - offset);
				if (count > 0) {
					offset += count;
				}

				// We hit the end of the input stream.
			} while (count > 0);

			// Close the stream.
			inputStream.close();

		}

		// Return the result.
		return (result);

	}

	protected URL findResource(String resourceName) {

		// Try looking for the resource in the class path.
		URL resource = null;
		int inx = 0;
		while (inx < m_classPath.size() && resource == null) {

			// Attempt to find the resource on the current path item.
			final ClassPathItem item = (ClassPathItem)m_classPath.get(inx);
			if (item.isDirectory()) {
				File resFile = new File(item.getDirectory(), resourceName);
				if (resFile.isFile()) {
					try {
						resource = resFile.toURL();
					} catch (MalformedURLException ex) {
						resource = null;
					}
				}
			}
			else if (item.isArchive()) {
				JarFile archive = item.getArchive();
				ZipEntry entry = archive.getJarEntry(resourceName);
				if (entry != null) {
					try {
						resource = new URL("jar:" + URLUtils.getFileURL(
							archive.getName() + "!/" + resourceName));
					} catch (MalformedURLException ex) {
						resource = null;
					}
				}
			}
			else if (item.isURL()) {
				// A URL item counts as holding the resource only if a stream opens on it, and that
				// stream is closed at once.
				try {
					resource = new URL(item.getURL(), resourceName);
					resource.openStream().close();
				} catch (MalformedURLException ex) {
					resource = null;
				} catch (FileNotFoundException ex) {
					resource = null;
				} catch (IOException ioe) {
					resource = null;
				}
			}

			// Continue search.
			inx += 1;

		}

		// Return the resource.
		return (resource);

	}

	private class ClassPathItem {

		private Object m_item;
		private CodeSource m_codeSource;

		public ClassPathItem(File directory, URL codeBase)
			throws MalformedURLException {

			Manifest manifest;
			if (codeBase == null) {
				codeBase = directory.toURL();
			}
			File manifestFile = new File(directory, "META-INF" +
				File.separator + "MANIFEST.MF");
			if (manifestFile.canRead()) {
				try {
					FileInputStream manifestStream = new FileInputStream(manifestFile);
					try {
						manifest = new Manifest(manifestStream);
					}
					finally {
						manifestStream.close();
					}
				} catch (FileNotFoundException ex) {
					manifest = null;
				} catch (IOException ex) {
					ex.printStackTrace();
					manifest = null;
				}
			}
			else {
				manifest = null;
			}
			initialize(directory, codeBase, manifest);
		}

		public ClassPathItem(JarFile file, URL codeBase)
			throws MalformedURLException {

			Manifest manifest;
			if (codeBase == null) {
				codeBase = new URL("file:///" + file.getName());
			}
			try {
				manifest = file.getManifest();
			} catch (IOException ex) {
				ex.printStackTrace();
				manifest = null;
			}
			initialize(file, codeBase, manifest);
		}

		public ClassPathItem(URL url, URL codeBase)
			throws MalformedURLException {

			Manifest manifestData;
			if (codeBase == null) {
				codeBase = url;
			}
			try {
				InputStream manifestStream =
					new URL(url, "META-INF/MANIFEST.MF").openStream();
				try {
					manifestData = new Manifest(manifestStream);
				}
				finally {
					manifestStream.close();
				}
			} catch (MalformedURLException ex) {
				manifestData = null;
			} catch (IOException ex) {
				ex.printStackTrace();
				manifestData = null;
			}
			// The second parameter becomes the code source location and defaults to url when
			// null. The wrapped item is always url.
			initialize(url, codeBase, manifestData);
		}

		/**
		 * Only manifest sections whose names end in "/" describe packages, so "org/example/util/"
		 * defines "org.example.util" with its specification and implementation attributes and no
		 * seal base. A package this loader already defined keeps its first definition, so a second
		 * item naming the same package section is still added, and a duplicate is then ignored.
		 */
		protected void initialize(Object item, URL codeBase, Manifest manifest) {
			m_item = item;
			m_codeSource = new CodeSource(codeBase, (Certificate[])null);
			if (manifest != null) {
				Set entrySet = manifest.getEntries().entrySet();
				for (Iterator it = entrySet.iterator(); it.hasNext();) {
					Map.Entry entry = (Map.Entry)it.next();
					String name = (String)entry.getKey();
					if (name.endsWith("/") &&
						GenericClassLoader.this.getDefinedPackage(nameToPackage(name)) == null) {
						Attributes attributes = (Attributes)entry.getValue();
						GenericClassLoader.super.definePackage(nameToPackage(name),
							attributes.getValue(Attributes.Name.SPECIFICATION_TITLE),
							attributes.getValue(Attributes.Name.SPECIFICATION_VERSION),
							attributes.getValue(Attributes.Name.SPECIFICATION_VENDOR),
							attributes.getValue(Attributes.Name.IMPLEMENTATION_TITLE),
							attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION),
							attributes.getValue(Attributes.Name.IMPLEMENTATION_VENDOR), null);
					}
				}
			}
		}

		public boolean isDirectory() {
			return (m_item instanceof File);
		}

		public File getDirectory() {
			return (m_item instanceof File ? (File)m_item : null);
		}

		public boolean isArchive() {
			return (m_item instanceof JarFile);
		}

		public JarFile getArchive() {
			return (m_item instanceof JarFile ? (JarFile)m_item : null);
		}

		public boolean isURL() {
			return (m_item instanceof URL);
		}

		public URL getURL() {
			return (m_item instanceof URL ? (URL)m_item : null);
		}

		public CodeSource getCodeSource() {
			return (m_codeSource);
		}

		public boolean equals(Object object) {
			boolean result = (this == object);
			if (!result && (object instanceof ClassPathItem)) {
				result = this.m_item.equals(((ClassPathItem)object).m_item);
			}
			return (result);
		}

	} // ClassPathItem

}
