package com.hp.mw.jmx;

/**
 * Carries a method call to the server and returns its result. A failure on the server is
 * thrown as itself.
 */
public interface Connector
{
	public Object sendRequest(MethodRequest request) throws Throwable;
}
