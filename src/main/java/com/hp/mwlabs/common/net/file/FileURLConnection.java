package com.hp.mwlabs.common.net.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilePermission;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.Permission;

public class FileURLConnection extends URLConnection
	{
	public static final String CLASS = FileURLConnection.class.getName();

    private File m_file;
    private Permission m_permission = null;

    protected FileURLConnection(URL url) throws IOException
		{
		super(url);
		}

    File getFile() throws IOException
		{
		connect();
		return m_file;
		}

    public void connect() throws IOException
		{
		// The path leaves out any query, and its %XX escapes are decoded as getPermission does.
		if (m_file == null)
			m_file = new File(decode(getURL().getPath()));
		}

    public InputStream getInputStream() throws IOException
		{
		connect();
		return new FileInputStream(m_file);
		}

    public OutputStream getOutputStream() throws IOException
		{
		connect();
		return new FileOutputStream(m_file);
		}

    public long getLastModified()
		{
	// This does not go through connect, which throws IOException. It returns 0 when the file does
	// not exist.
	if (m_file == null)
        	m_file = new File(decode(getURL().getPath()));
		return m_file.lastModified();
		}

    public String toString()
		{
		StringBuffer buff = new StringBuffer();

		buff.append(getClass().getName());
		buff.append("[url=");
		buff.append(getURL());
		buff.append("]");

		return buff.toString();
		}

	/**
	 * Each %XX becomes one char, e.g. "a%20b" gives "a b". Multi-byte escapes stay separate chars.
	 * A '%' without two hex digits after it stays as it is, as File.toURL writes it.
	 */
	private String decode(String s)
		{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
			{
			char c = s.charAt(i);

			switch (c)
				{
				case '%':
					try
						{
						sb.append((char)Integer.parseInt(s.substring(i+1,i+3), 16));
						i += 2;
						}
					catch (RuntimeException e)
						{
						sb.append(c);
						}
					break;

				default:
					sb.append(c);
					break;
				}
			}
		return sb.toString();
		}

  public Permission getPermission() throws IOException
	{
	if (m_permission == null)
		{
		// As in connect, the permission path is decoded; here it also uses the platform separator.
		String decodedPath = decode(url.getPath());

		if (File.separatorChar == '/')
			{
			m_permission = new FilePermission(decodedPath, "read");
			}
		else
			{
			m_permission = new FilePermission(decodedPath.replace('/', File.separatorChar), "read");
			}
		}
	return m_permission;
	}

	}
