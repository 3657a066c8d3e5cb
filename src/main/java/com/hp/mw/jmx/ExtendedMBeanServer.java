package com.hp.mw.jmx;

import javax.management.JMException;
import javax.management.ObjectName;

/**
 * The JVM's own MBean server, as handed out by
 * <code>ExtendedMBeanServerFactory</code>.
 */
public interface ExtendedMBeanServer
	extends SecureMBeanServer
{
	/**
	 * Returns a proxy for the named MBean, implementing its management interface.
	 */
	public Object getMBeanProxy(ObjectName objectName) throws JMException;
}
