package com.hp.mw.jmx;

import com.hp.mw.security.collectors.Collector;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.loading.ClassLoaderRepository;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

/**
 * An MBean server whose callers log in: <code>prompt()</code> gives the
 * collectors to fill, <code>login</code> checks them and returns the Subject
 * under which later calls run, <code>logout</code> ends it.
 */
public interface SecureMBeanServer
	extends MBeanServer
{
	public Collector[] prompt() throws LoginException;

	public Subject login(Collector[] collectors) throws LoginException;

	public void logout() throws LoginException;

	//
	// JMX 1.2 methods, not supported by the remote servers
	//
	public default String[] getDomains() {
		throw new RuntimeException("Remote invocation of the method is not supported");
	}

	public default ClassLoader getClassLoaderFor(ObjectName name) throws InstanceNotFoundException {
		throw new RuntimeException("Remote invocation of the method is not supported");
	}

	public default ClassLoader getClassLoader(ObjectName name) throws InstanceNotFoundException {
		throw new RuntimeException("Remote invocation of the method is not supported");
	}

	public default ClassLoaderRepository getClassLoaderRepository() {
		throw new RuntimeException("Remote invocation of the method is not supported");
	}
}
