/*
 * File-system helpers for splitting names, copying through a temporary file, creating and deleting
 * directories, listing directory trees, and collecting URLs of archive or directory entries by
 * type. Every recursive listing goes through listFilesRecursiveWorker, which picks a matching pass
 * from the filter's runtime type and then descends into each subdirectory with the same filter.
 * The string variants turn that result into paths. A null or non-directory root gives null, not an
 * empty array.
 */
package com.hp.mwlabs.common.io;

import com.hp.mw.common.io.LocalizedIOException;
import com.hp.mw.common.net.URLUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class FileUtils {

	private static final String CLASS = FileUtils.class.getName();

	public static String getBaseName(File file) {
		String name = file.getName();
		int index = name.lastIndexOf('.');
		// Only the last dot splits the name, so "a.tar.gz" gives "a.tar" and ".profile" gives "".
		return (index == -1 ? name : name.substring(0,index));
	}

	public static String getExtension(File file) {
		String name = file.getName();
		int index = name.lastIndexOf('.');
		// A trailing dot counts as no extension, so "report." gives "" and "a.txt" gives "txt".
		return (index == -1 || index == name.length() - 1 ?
				"" : name.substring(index+1));
	}

	public static void copyFile(File source, File target)
		throws IOException {

		File parent = target.getAbsoluteFile().getParentFile();
		parent.mkdirs();

		// The data is first written to a temporary file in the target's own directory, then
		// renamed. The target is replaced only after the whole source has been copied.
		File tempFile = File.createTempFile(
			"copy-" + target.getName() + "-", "", parent);
		FileInputStream is = null;
		FileOutputStream os = null;
		try {
			byte[] buffer = new byte[8096];
			is = new FileInputStream(source);
			os = new FileOutputStream(tempFile);
			int count;
			while ((count = is.read(buffer)) != -1) {
				os.write(buffer, 0, count);
			}
			is.close();
			os.close();

			// rename temp file to target
			if (target.exists() && target.canWrite()) {
				// The existing target is removed first because renameTo onto an existing file is
				// not guaranteed to succeed on every platform.
				target.delete();
			}
			// If the rename fails, the exception reports the source, target and temporary paths.
			if (!tempFile.renameTo(target)) {
				throw new LocalizedIOException(CLASS, 
					1,
					source.getAbsolutePath(),
					target.getAbsolutePath(), tempFile.getAbsolutePath());
			}
		}
		catch (IOException ex) {
			// An IOException from reading or writing closes the streams and removes the partly
			// written temporary file before it is rethrown.
			if (is != null) is.close();
			if (os != null) os.close();
			tempFile.delete();
			throw ex;
		}

	}

	public static boolean mkdir(File file) {
		// Returns true if the directory already exists and false if a regular file occupies the
		// path; otherwise the result of File.mkdir.
		if (file.isDirectory()) return true;
		if (file.isFile()) return false;
		return file.mkdir();
	}

	public static boolean mkdirs(File file) {
		if (file.isDirectory()) return true;
		if (file.isFile()) return false;
		return file.mkdirs();
	}

	public static boolean deleteRecursive(File file) {
		if(file == null) return false;
		if(file.isDirectory()) {
			File[] files = file.listFiles();
			// Children are deleted before their parent, because File.delete fails on a non-empty
			// directory. The return value reflects only the top-level delete.
			for(int i=0; i<files.length; i++){
				if(files[i].isDirectory()){
					deleteRecursive(files[i]);
				}
				else{
					files[i].delete();
				}
			}
		}
		return file.delete();
	}

	public static String[] listRecursive(File directory) {
		return fileArrayToStringArray(listFilesRecursive(directory));
	}

	public static String[] listRecursive(File directory, FilenameFilter filter) {
		return fileArrayToStringArray(listFilesRecursive(directory, filter));
	}

	public static File[] listFilesRecursive(File directory) {
		// A plain Object as the filter matches neither filter type in the worker, so every file is
		// accepted.
		return listFilesRecursiveWorker(directory, new Object());
	}

	public static File[] listFilesRecursive(File directory, FileFilter filter) {
		return listFilesRecursiveWorker(directory, filter);
	}

	public static File[] listFilesRecursive(File directory,
		FilenameFilter filter) {
		return listFilesRecursiveWorker(directory, filter);
	}

	public static ArrayList getFilesOfType(JarFile jarFile, String extension) {
		ArrayList files = new ArrayList();
		if(jarFile != null) {
			for(Enumeration e = jarFile.entries(); e.hasMoreElements();) {
				JarEntry entry = (JarEntry)(e.nextElement());
				// The extension may appear anywhere in the entry name, so "a.class.txt" matches
				// ".class" because indexOf returns 1.
				if(!entry.isDirectory() && entry.getName().indexOf(extension) !=-1) {
					try {
						files.add(
							new URL("jar:"+URLUtils.getFileURL(jarFile.getName())
								+ "!" + "/" + entry.getName()));
					}
					catch (MalformedURLException ex) {
						ex.printStackTrace();
					}
				}	
			}
		}
		
		return files;
	}

	public static ArrayList getFilesOfType(File archive, String extension) {
		ArrayList files = new ArrayList();
		File[] fileList = archive.listFiles();
		for(int i=0; i<fileList.length; i++) {
			if(fileList[i].isDirectory()) {
				files.addAll(getFilesOfType(fileList[i], extension));
			} else {
				// Here the whole path must end with the extension, and subdirectories are searched
				// recursively.
				if(fileList[i].getPath().endsWith(extension)) {
					try {
						files.add(fileList[i].toURL());
					}
					catch (MalformedURLException ex) {
						ex.printStackTrace();
					}

				}
			}
		}
		
		return files;
	}

	private static final File[] listFilesRecursiveWorker(
		File directory, Object filter) {

		File[] fileArray = null;
		// A null directory, null filter or non-directory returns null.
		if(directory != null && filter != null && directory.isDirectory()) {
			ArrayList list = new ArrayList();
			File[] filesInDir = directory.listFiles();
			// list files in current directory that match the filter
			if(filter instanceof FilenameFilter) {
				addFiles(list, filesInDir, directory, (FilenameFilter)filter);
			}
			else if(filter instanceof FileFilter) {
				addFiles(list, filesInDir, (FileFilter)filter);
			}
			else if(filter != null) {
				addFiles(list, filesInDir);
			}
			// recursively call this method on directories
			addDirectoryRecursively(filesInDir, list, filter);
			fileArray = (File[])(list.toArray(new File[0]));
		}


		return fileArray;
	}

	private static final void addDirectoryRecursively(
		File[] files, ArrayList list, Object filter) {
		
		for(int i=0; i<files.length; i++) {
			if(files[i].isDirectory()) {
				addToList(list, listFilesRecursiveWorker(files[i], filter));
			}
		}
	}

	private static final void addFiles(ArrayList list, File[] files) {
		for(int i=0; i<files.length; i++) {
			list.add(files[i]);
		}
	}

	private static final void addFiles(
		ArrayList list, File[] files,
		File parent, FilenameFilter filter) {
		
		for(int i=0; i<files.length; i++) {
			if(filter.accept(parent, files[i].getName())) {
				list.add(files[i]);
			}
		}
	}
	private static final void addFiles(
		ArrayList list, File[] files, FileFilter filter) {
		for(int i=0; i<files.length; i++) {
			if(filter.accept(files[i])) {
				list.add(files[i]);
			}
		}
	}

	private static final void addToList(ArrayList list, Object[] array) {
		// Skips the null that the worker returns for a path that is not a directory.
		if(list != null && array != null) {
			for(int i=0; i<array.length; i++) {
				list.add(array[i]);
			}
		}
	}

	private static final String[] fileArrayToStringArray(File[] fileArray) {
		String[] stringArray = null;
		if(fileArray != null) {
			stringArray = new String[fileArray.length];
			for(int i=0; i<fileArray.length; i++) {
				// getPath keeps the form of the root given by the caller, so a relative root gives
				// relative paths.
				stringArray[i] = fileArray[i].getPath();
			}
		}
		return stringArray;
	}

} // FileUtils
