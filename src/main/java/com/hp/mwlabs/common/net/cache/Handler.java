/*
 * Stream handler that answers every URL with a new CacheURLConnection, which does all fetching and
 * caching.
 */
package com.hp.mwlabs.common.net.cache;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler
	{
	public static final String CLASS = Handler.class.getName();

	protected URLConnection openConnection(URL url) throws IOException
		{
		return new CacheURLConnection(url);
		}

	public String toString()
		{
		return getClass().getName();
		}
	}
