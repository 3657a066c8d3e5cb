/*
 * Stream handler that opens FileURLConnections and compares URLs by the local File their decoded
 * path names.
 */
package com.hp.mwlabs.common.net.file;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler
	{
	public static final String CLASS = Handler.class.getName();

	protected URLConnection openConnection(URL url) throws IOException
		{
		return new FileURLConnection(url);
		}

    /**
     * URLs count as equal when their decoded paths give equal File objects, so host, query and
     * escaping differences are ignored, e.g. "a%20b" equals "a b"; an IOException gives false.
     */
    protected boolean equals(URL url1, URL url2)
		{
		try
			{
			FileURLConnection c1 = new FileURLConnection(url1);
			FileURLConnection c2 = new FileURLConnection(url2);

			return c1.getFile().equals(c2.getFile());
			}
		catch (IOException ioE)
			{
			return false;
			}
		}

    /**
     * Hashes the File path that equals compares, so URLs that are equal hash alike.
     */
    protected int hashCode(URL url)
		{
		try
			{
			return new FileURLConnection(url).getFile().hashCode();
			}
		catch (IOException ioE)
			{
			return 0;
			}
		}

    public String toString()
		{
		return getClass().getName();
		}

	}
