package com.hp.mw.jmx;

import com.hp.mw.common.util.ClassUtils;
import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.common.util.logging.LogMessage;

import javax.management.JMException;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class ExtendedMBeanServerFactory
{

	/** The base name for all message log entries. */
	public static final String CLASS = ExtendedMBeanServerFactory.class.getName();


	/**
	 * The global jndi context for the running VM
	 */
	private static volatile Context s_globalContext = null;


	/** The extended MBean server instance. */
	private static ExtendedMBeanServer s_mbeanServer = null;

	private static Object s_lock = new Object();

        private static ObjectName s_mbeanServerName = null;
        private static ObjectName s_mbeanTimerName = null;
	/**
	 * Gets the context of which is the logical 'parent' and is
	 * the context in which a given MBeanServer instance will be
	 * bound beneath.
	 *
	 * @return The top level server context under which the MBean server
	 * will be associated with.
	 * @throws NamingException Thrown if a problem occurs while
	 * performing the lookup.
	 */
	private static Context getGlobalContext()
		throws NamingException
	{
		//
		// Lazily create the global context from the configured
		// initial context factory
		//
		if (s_globalContext == null) {

			synchronized (s_lock) {

				if (s_globalContext == null) {

					System.getProperties().put(
						Context.INITIAL_CONTEXT_FACTORY,
						ResourceManager.getString(CLASS,
							"jndi-context-factory",
							"com.hp.mwlabs.common.naming.spi.GenericDirContextFactory"));

					s_globalContext = (Context)
						(new InitialContext(System.getProperties())).lookup(
						ResourceManager.getString(CLASS,
							"jndi-parent-context-name",
							"global"));
				}
			}
		}

		return s_globalContext;
	}


   	private static ExtendedMBeanServer lookupMBeanServer()
   		throws NamingException
   	{
		ExtendedMBeanServer mbeanServer = null;

		try {

			mbeanServer = (ExtendedMBeanServer) getGlobalContext().lookup(
				ResourceManager.getString(CLASS,
					"jndi-self-context-name",
					"mbean-server"));

		} catch (NamingException e) {

			mbeanServer = null;
		}

		return mbeanServer;
   	}


	private static void registerMBeanServer(ExtendedMBeanServer mbeanServer)
		throws NamingException
	{
		getGlobalContext().bind(
			ResourceManager.getString(CLASS,
				"jndi-self-context-name",
				"mbean-server"),
			mbeanServer);
   	}


	/**
	 * Factory method.  This implementation will
	 * return the single extended MBean server instance
	 * of the JVM.
	 *
	 * @return A valid extended MBean server instance.
	 * @throws JMException Thrown if an error occurs while
	 * constructing and/or initializing the MBeanServer instance.
	 */
	public static ExtendedMBeanServer getMBeanServer()
		throws JMException
	{
		try {

			// Lookup the MBean server
			ExtendedMBeanServer mbeanServer = lookupMBeanServer();

			if (mbeanServer == null) {

				// MBean server does not exist.
				synchronized (s_lock) {

					// Detect if it is being built right now
					mbeanServer = lookupMBeanServer();

					if (mbeanServer == null) {

						mbeanServer = (ExtendedMBeanServer) ClassUtils.loadClass(
							ExtendedMBeanServer.class,
							ResourceManager.getString(CLASS,
								"mbean-server-impl",
								"com.hp.mwlabs.jmx.mbeanserver.ExtendedMBeanServerImpl"),
								null).newInstance();

						// Bind in the context
						registerMBeanServer(mbeanServer);
					}
				}
			}

			return mbeanServer;

		} catch (Exception ex) {
			ex.printStackTrace();

			//
			// Any naming or class loading problem is reported
			// as a JMException
			//
			throw new JMException(ex.getMessage());
		}
	}


        /**
         * Provide a name for the MBean server registration
         */
        public static ObjectName getMBeanServerName()
        {
            if(s_mbeanServerName == null)
            {
                synchronized(s_lock)
                {
                    if(s_mbeanServerName == null)
                    {
                        try
                        {
                            s_mbeanServerName = new ObjectName("JMImplementation", "type", "MBeanServerDelegate");
                        }
                        catch(Exception e)
                        {
                            LogMessage message = LogChannelFactory.getChannel().getMessage(
                                LogConstants.LOG_LEVEL_CRITICAL);
                            message.setBaseName(CLASS);
                            message.setKey(1);
                            message.setThrowable(e);
                            message.log();
                        }
                    }
                }
            }

            return s_mbeanServerName;
        }

        public static ObjectName getMBeanTimerName()
        {
            if(s_mbeanTimerName == null)
            {
                synchronized(s_lock)
                {
                    if(s_mbeanTimerName == null)
                    {
                        try
                        {
                            s_mbeanTimerName = new ObjectName("global", "name", "timer");
                            
                        }
                        catch(Exception e)
                        {
                            LogMessage message = LogChannelFactory.getChannel().getMessage(
                                LogConstants.LOG_LEVEL_CRITICAL);
                            message.setBaseName(CLASS);
                            message.setKey(2);
                            message.setThrowable(e);
                            message.log();
                        }
                    }
                }
            }

            return s_mbeanTimerName;
        }


	/**
	 * Returns a proxy for the named MBean, obtained from
	 * <code>ExtendedMBeanServerFactory.getMBeanServer()</code>.
	 *
	 * @param objectName The name of the MBean.
	 * @return The MBean proxy.
	 * @throws JMException Thrown if an error occurs while
	 * obtaining the MBean server or the proxy.
	 */
	public Object getMBeanProxy(ObjectName objectName)
		throws JMException
	{
		try {

			return getMBeanServer().getMBeanProxy(objectName);

		} catch (JMException jmex) {

			//
			// Upstream exception propagation
			//
			throw jmex;

		} catch (Exception ex) {

			throw new JMException(ex.toString());
		}
	}

}
