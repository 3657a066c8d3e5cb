/*
 * Serves a remote resource through a local copy kept in the directory named by the CachePath
 * system property. The remote URL is whatever follows the first colon of this connection's URL.
 * connect and getInputStream run evaluateResources, which fetches into the cache when the copy is
 * missing, fails its size and timestamp checks against a small XML metadata file, or differs from
 * the remote in age or size. A lock file guards each write, and reads always come from the cached
 * file.
 */
package com.hp.mwlabs.common.net.cache;

import com.hp.mw.common.io.LocalizedIOException;
import com.hp.mw.common.xml.DomUtils;
import com.hp.mw.common.xml.XPathUtils;
import com.hp.mwlabs.common.io.FileUtils;
import com.hp.mwlabs.common.io.InputStreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.naming.ConfigurationException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class CacheURLConnection
	extends URLConnection
	{
	public static final String CLASS = CacheURLConnection.class.getName();

	private static final String KEY_CACHE_PATH = "CachePath";
	private static final String KEY_LOCAL_MODIFIED_ATTR = "LocalModified";
	private static final String KEY_REMOTE_MODIFIED_ATTR = "RemoteModified";
	private static final String KEY_SIZE_ATTR = "Size";

	private String m_cachedFilename;
	private String m_dataFilename;
	private String m_cachePath;

	private URL m_remoteUrl = null;
	private URL m_localUrl = null;
	private URLConnection m_remoteConnection = null;
	private InputStream m_remoteStream = null;
	private URLConnection m_localConnection = null;

	protected CacheURLConnection(URL url) throws IOException
		{
		super(url);

		// The cache directory is later joined to filenames by plain string concatenation, so it
		// must end with a slash.
		m_cachePath = System.getProperty(KEY_CACHE_PATH);
		if (!m_cachePath.endsWith("/"))
			{
			StringBuffer temp = new StringBuffer(m_cachePath);
			temp.append("/");
			m_cachePath = temp.toString();
			}
		}

	public void connect() throws IOException
		{
		if (m_remoteUrl == null)
			{
			String temp = getURL().toExternalForm();
			temp = temp.substring(temp.indexOf(":") + 1);
			m_remoteUrl = new URL(temp);
			m_cachedFilename = m_remoteUrl.getFile();

			// Only the last path segment names the copy, so "/dir/conf.xml" and "/other/conf.xml"
			// share one cache file.
			int last = m_cachedFilename.lastIndexOf("/");
			m_cachedFilename = m_cachedFilename.substring(last + 1);

			m_localUrl = new File(m_cachePath, m_cachedFilename).toURL();
			// E.g. "conf.xml" keeps its metadata in "conf.dat", and "conf" in "conf.dat" too.
			int dot = m_cachedFilename.lastIndexOf('.');
			m_dataFilename = (dot == -1 ? m_cachedFilename : m_cachedFilename.substring(0, dot)) + ".dat";

			if (!evaluateResources())
				throw new LocalizedIOException(CLASS, 1, m_remoteUrl);
			}
		}

	/**
	 * Reports the stored Size metadata, or -1 when the metadata file is missing or unreadable.
	 */
	public int getContentLength()
		{
		int rval = -1;

		try
			{
			rval = Integer.parseInt(getCacheAttribute(KEY_SIZE_ATTR));
			}
		catch (Exception exc)
			{
			}

		return rval;
		}

	private boolean evaluateResources() throws IOException
		{
		boolean rval = true;

		// When the remote cannot be opened, an existing cached copy is still accepted, so false
		// comes only when neither source is available.
		if (connectToRemoteResource())
			{
			// The remote stream is closed afterwards, whether it was read or only opened.
			try
				{
				if (!connectToCachedResource())
					{
					cacheResource();
					// Run again so the local connection is opened on the file just written.
					connectToCachedResource();
					}
				else if (isCacheCorrupted() || isCacheOutDated())
					cacheResource();
				}
			finally
				{
				m_remoteStream.close();
				}
			}
		else if (!connectToCachedResource())
			rval = false;

		return rval;
		}

	/**
	 * Treats the copy as damaged when its byte count differs from the stored Size or its file
	 * timestamp differs from the stored LocalModified; any failure, such as missing metadata, also
	 * counts as damaged.
	 */
	private boolean isCacheCorrupted()
		{
		boolean rval = false;

		int size = getContentLength();
		File localFile;
		long localModified;
		long cachedModified = 0;
		int actualSize = 0;

		localFile = new File(m_cachePath + m_cachedFilename);
		localModified = localFile.lastModified();

		try
			{
			InputStream localStream = new FileInputStream(m_cachePath + m_cachedFilename);
			try
				{
				actualSize = InputStreamUtils.readByteArray(localStream).length;
				}
			finally
				{
				localStream.close();
				}

			cachedModified = Long.parseLong(getCacheAttribute(KEY_LOCAL_MODIFIED_ATTR));

			if ((size != actualSize) || (localModified != cachedModified))
				rval = true;
			}
		catch (Exception exc)
			{
			rval = true;
			}

		return rval;
		}

	/**
	 * Succeeds only if the cached file can be opened; the local URLConnection is kept for
	 * getInputStream.
	 */
	private boolean connectToCachedResource()
		{
		boolean rval = true;

		try
			{
			InputStream localStream = new FileInputStream(m_cachePath + m_cachedFilename);
			localStream.close();

			m_localConnection = m_localUrl.openConnection();
			}
		catch (Exception exc)
			{
			rval = false;
			}

		return rval;
		}

	/**
	 * Opening the input stream makes the request, so an unreachable server or missing resource
	 * returns false here.
	 */
	private boolean connectToRemoteResource()
		{
		boolean rval = true;

		try
			{
			m_remoteConnection = m_remoteUrl.openConnection();
			m_remoteStream = m_remoteConnection.getInputStream();
			}
		catch (Exception exc)
			{
			rval = false;
			}

		return rval;
		}

	private boolean isCacheOutDated()
		{
		boolean rval = false;

		long remoteModified;
		int remoteSize;
		int cachedSize;

		remoteModified = m_remoteConnection.getLastModified();
		remoteSize = m_remoteConnection.getContentLength();
		cachedSize = getContentLength();

		// getLastModified gives 0 without metadata, so any positive remote time then counts as
		// newer; a remote length of -1, meaning unknown, differs from any size the metadata
		// records, so such a resource is fetched again each time.
		if (remoteModified > getLastModified() || remoteSize != cachedSize)
			rval = true;

		return rval;
		}

	private void cacheResource() throws IOException
		{
		// Lock and temporary names cut at the first dot while the metadata name cuts at the last,
		// e.g. "a.b.xml" uses "a.lck" and "a.tmp" but "a.b.dat".
		int index = m_cachedFilename.indexOf('.');
		String cacheLockFilename = (index == -1 ? m_cachedFilename : m_cachedFilename.substring(0, index));
		cacheLockFilename += ".lck";

		File cacheLockFile = new File(m_cachePath + cacheLockFilename);


		// createNewFile is atomic, so a second writer finding the lock fails with message 2
		// instead of waiting.
		if (cacheLockFile.createNewFile())
			{
			File cacheFile = new File(m_cachePath + m_cachedFilename);
			// The lock goes when the write fails too, so a later refresh can try again.
			try
				{
				writeCache(cacheFile);
				}
			finally
				{
				cacheLockFile.delete();
				}
			}
		else
			throw new LocalizedIOException(CLASS, 2, m_remoteUrl);
		}

	private void writeCache(File cacheFile) throws IOException
		{
		int index = m_cachedFilename.indexOf('.');
		String tmpFilename = (index == -1 ? m_cachedFilename : m_cachedFilename.substring(0, index));
		tmpFilename += ".tmp";

		File localTmpFile = new File(m_cachePath + tmpFilename);

		FileOutputStream out = new FileOutputStream(localTmpFile);
		byte[] data;
		try
			{
			// The whole remote body is held in memory before it is written.
			data = InputStreamUtils.readByteArray(m_remoteStream);
			out.write(data);
			}
		finally
			{
			out.close();
			}

		int size = data.length;
		long remoteModified = m_remoteConnection.getLastModified();

		FileUtils.copyFile(localTmpFile, cacheFile);
		// Read after the copy so it matches the timestamp isCacheCorrupted later sees; the
		// metadata is written only once the copy has succeeded.
		long localModified = cacheFile.lastModified();
		localTmpFile.delete();

		writeCacheMetadata(localModified, remoteModified, size);
		}

	private void writeCacheMetadata(long localModified, long remoteModified, int size) throws IOException
		{


		File cacheData = new File(m_cachePath + m_dataFilename);

		FileOutputStream dataStream = new FileOutputStream(cacheData);
		StringBuffer output = new StringBuffer("<?xml version=\"1.0\"?>");

		// The root element is named after the cached filename, which getCacheAttribute reads back
		// by the path "<filename>/<key>".
		output.append("<" + m_cachedFilename + ">");
		output.append("<" + KEY_LOCAL_MODIFIED_ATTR + ">" + localModified + "</" + KEY_LOCAL_MODIFIED_ATTR + ">");
		output.append("<" + KEY_REMOTE_MODIFIED_ATTR + ">" + remoteModified + "</" + KEY_REMOTE_MODIFIED_ATTR + ">");
		output.append("<" + KEY_SIZE_ATTR + ">" + size + "</" + KEY_SIZE_ATTR + ">");
		output.append("</" + m_cachedFilename + ">");
		try
			{
			// getBytes uses the platform default charset.
			dataStream.write(output.toString().getBytes());
			}
		finally
			{
			dataStream.close();
			}
		}

	public InputStream getInputStream() throws IOException
		{
		// A connection opened earlier re-runs evaluateResources, so each later call checks the
		// remote again and may refresh the copy.
		boolean reconnect = true;

		synchronized (this)
			{
			if (m_remoteUrl == null)
				{
				// connect() already evaluates the resources
				reconnect = false;
				connect();
				}
			}

		if (reconnect && !evaluateResources())
			throw new LocalizedIOException(CLASS, 1, m_remoteUrl);

		// Data always comes from the local copy, never directly from the remote stream.
		return m_localConnection.getInputStream();
		}

	/**
	 * Returns the remote time stored at the last fetch, not the remote's current value, or 0 when
	 * no metadata can be read.
	 */
	public long getLastModified()
		{
		long rval = 0;

		try
			{
			rval = Long.parseLong(getCacheAttribute(KEY_REMOTE_MODIFIED_ATTR));
			}
		catch (Exception exc)
			{
			}

		return rval;
		}

	private String getCacheAttribute(String attr) throws IOException, SAXException, ConfigurationException, ParserConfigurationException
		{
		String rval = null;

		File dataFile = new File(m_cachePath + m_dataFilename);
		rval = XPathUtils.getTextNodeValue(DomUtils.parseDocument(dataFile), m_cachedFilename + "/" + attr);

		return rval;
		}

	public String toString()
		{
		StringBuffer out = new StringBuffer();

		out.append(getClass().getName());
		out.append("[url=");
		out.append(getURL());
		out.append("]");

		return out.toString();
		}
	}
