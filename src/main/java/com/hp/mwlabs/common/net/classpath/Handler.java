package com.hp.mwlabs.common.net.classpath;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Serves classpath:///a/b/C.mbean from the class-path resource a/b/C.mbean, found through the
 * context class loader and then through this class's own loader. The connection is the one of the
 * resource's own URL (file: or jar:).
 */
public class Handler extends URLStreamHandler
	{
	public static final String CLASS = Handler.class.getName();

	protected URLConnection openConnection(URL url) throws IOException
		{
		String name = url.getPath().startsWith("/") ? url.getPath().substring(1) : url.getPath();
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		URL resource = (loader == null) ? null : loader.getResource(name);
		if (resource == null)
			resource = Handler.class.getClassLoader().getResource(name);
		if (resource == null)
			throw new FileNotFoundException(url.toString());
		return resource.openConnection();
		}
	}
