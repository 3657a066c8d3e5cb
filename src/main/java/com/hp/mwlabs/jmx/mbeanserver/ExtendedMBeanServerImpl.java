/*
 * Wraps a private JDK MBean server and passes each MBeanServer call straight to it once checkLogin
 * lets the caller through. The login gate reads the Subject bound to the calling access control
 * context. login() builds such a Subject through JAAS and marks a PrimaryPrincipal in it, and
 * logout() strips its principals again so checkLogin refuses it. getMBeanProxy reads the MBean's
 * info, class loader and type through this class's own checked methods and hands this wrapper to
 * the proxy, so each proxy call passes the same gate. m_loginRequired is read once per instance,
 * so a later change to the property affects only servers made afterwards.
 */
package com.hp.mwlabs.jmx.mbeanserver;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.jmx.ExtendedMBeanServer;
import com.hp.mw.security.PrimaryPrincipal;
import com.hp.mw.security.RequiresLoginException;
import com.hp.mw.security.collectors.Collector;

import java.security.AccessController;
import java.security.Principal;
import java.util.HashMap;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.Descriptor;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.JMException;
import javax.management.JMX;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationBroadcaster;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.loading.ClassLoaderRepository;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * The JVM's extended MBean server: it serves MBeans through a JDK MBean
 * server it holds, and hands out MBean proxies.
 * <p>
 * While the boolean system property named after this class plus
 * <code>.login</code> is true when the server is made, every MBean server
 * call made under no Subject holding the PrimaryPrincipal of a login throws a
 * <code>RequiresLoginException</code> carrying the collectors of
 * <code>prompt()</code>. <code>login</code> checks the collectors through
 * JAAS, with the login module named by the setting <code>login-module</code>.
 */
public class ExtendedMBeanServerImpl
	implements ExtendedMBeanServer
{
	/** The base name for all message log entries. */
	public static final String CLASS = ExtendedMBeanServerImpl.class.getName();

	/** The JAAS configuration: one required login module. */
	private static final Configuration s_configuration = new Configuration() {
		// Ignores the application name and returns the same single REQUIRED entry for any name,
		// building it on each call; the module name falls back to signin.UsersFileLoginModule, and
		// the module gets an empty option map.
		public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
			return new AppConfigurationEntry[] {new AppConfigurationEntry(
				ResourceManager.getString(CLASS, "login-module", "signin.UsersFileLoginModule"),
				AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, new HashMap())};
		}
	};

	/**
	 * newMBeanServer keeps no reference in MBeanServerFactory, so
	 * MBeanServerFactory.findMBeanServer does not return this inner server; each instance has its
	 * own.
	 */
	private final MBeanServer m_server = MBeanServerFactory.newMBeanServer();

	/**
	 * Boolean.getBoolean is true only when the property's text is "true", ignoring case; an absent
	 * property leaves login off.
	 */
	private final boolean m_loginRequired = Boolean.getBoolean(CLASS + ".login");


	//--------------------------------------------------------------------------
	// Login
	//--------------------------------------------------------------------------

	public Collector[] prompt() {
		// The order is part of the contract: login reads index 0 as the user name and index 1 as
		// the password. A fresh pair is made on each call, so a dialog can fill it in place.
		return new Collector[] {new Collector("User name"), new Collector("Password")};
	}

	/**
	 * Checks the user name and password of the collectors (in the order of
	 * <code>prompt()</code>) and returns the Subject, holding a
	 * PrimaryPrincipal for the user's first principal.
	 */
	public Subject login(final Collector[] collectors) throws LoginException {
		// The context name is only passed to s_configuration, which answers the same entry for any
		// name; the login module may add principals to the new empty Subject.
		LoginContext context = new LoginContext(CLASS, new Subject(), new CallbackHandler() {
			public void handle(Callback[] callbacks) {
				for (int i = 0; i < callbacks.length; i++) {
					// Only name and password callbacks are answered; String.valueOf turns a null
					// collector value into the text "null".
					if (callbacks[i] instanceof NameCallback) {
						((NameCallback)callbacks[i]).setName(
							String.valueOf(collectors[0].getValue()));
					} else if (callbacks[i] instanceof PasswordCallback) {
						((PasswordCallback)callbacks[i]).setPassword(
							String.valueOf(collectors[1].getValue()).toCharArray());
					}
				}
			}
		}, s_configuration);
		// Throws LoginException when the module rejects the credentials, before any
		// PrimaryPrincipal is added.
		context.login();
		Subject subject = context.getSubject();
		// Marks the first principal the set's iterator yields as primary; an empty principal set
		// makes next() throw NoSuchElementException.
		subject.getPrincipals().add(new PrimaryPrincipal(
			(Principal)subject.getPrincipals().iterator().next()));
		return subject;
	}

	/**
	 * Ends the identity of the Subject the call runs under.
	 */
	public void logout() {
		// The Subject is present only when the caller runs inside Subject.doAs; outside it this is
		// null and logout does nothing.
		Subject subject = Subject.getSubject(AccessController.getContext());
		if (subject != null) {
			// Clearing all principals also drops the PrimaryPrincipal, so while login is required
			// each later checked call under this Subject throws RequiresLoginException.
			subject.getPrincipals().clear();
		}
	}

	private void checkLogin() {
		Subject subject = Subject.getSubject(AccessController.getContext());
		// Passes when login is off, or when the current Subject holds at least one
		// PrimaryPrincipal. For example, with the property true, a Subject returned by login()
		// passes, while the same Subject after logout(), or no Subject at all, fails.
		if (m_loginRequired && (subject == null || subject.getPrincipals(PrimaryPrincipal.class).isEmpty())) {
			// Each refusal carries a fresh pair of collectors for the caller to fill and pass to
			// login.
			throw new RequiresLoginException(prompt());
		}
	}


	//--------------------------------------------------------------------------
	// ExtendedMBeanServer
	//--------------------------------------------------------------------------

	/**
	 * Returns a proxy implementing the management interface of the named
	 * standard MBean or MXBean; its calls go through this server.
	 */
	public Object getMBeanProxy(ObjectName objectName) throws JMException {
		// This lookup, getClassLoaderFor and isInstanceOf below all go through checkLogin, so a
		// refused caller gets RequiresLoginException instead of a proxy.
		MBeanInfo info = getMBeanInfo(objectName);
		Descriptor descriptor = info.getDescriptor();
		// A hand-made MBeanInfo (the server delegate's) names no interface: take the standard one.
		String name = (String)descriptor.getFieldValue("interfaceClassName");
		Class type;
		try {
			// Loads without initializing, through the MBean's own class loader. For example, an
			// MBean of class Foo whose descriptor has no interfaceClassName field resolves to
			// FooMBean.
			type = Class.forName(name != null ? name : info.getClassName() + "MBean", false,
				getClassLoaderFor(objectName));
		} catch (ClassNotFoundException e) {
			// A missing interface class is reported as the JMX ReflectionException, so the method
			// still throws only JMException.
			throw new ReflectionException(e);
		}
		// Decides whether the proxy also implements NotificationEmitter, letting callers add
		// listeners through it.
		boolean broadcaster = isInstanceOf(objectName, NotificationBroadcaster.class.getName());
		// The descriptor field mxbean holds the text "true" for MXBeans, which need a proxy that
		// maps open types back to the interface's Java types.
		return "true".equals(descriptor.getFieldValue("mxbean"))
			? JMX.newMXBeanProxy(this, objectName, type, broadcaster)
			: JMX.newMBeanProxy(this, objectName, type, broadcaster);
	}


	//--------------------------------------------------------------------------
	// MBeanServer
	//--------------------------------------------------------------------------

	public ObjectInstance createMBean(String className, ObjectName name)
		throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException,
			MBeanException, NotCompliantMBeanException {
		// As in every MBeanServer method here, the check comes first, so a refused call never
		// reaches m_server.
		checkLogin();
		return m_server.createMBean(className, name);
	}

	public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName)
		throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException,
			MBeanException, NotCompliantMBeanException, InstanceNotFoundException {
		checkLogin();
		// The class is loaded by the MBean named loaderName, which must already be registered in
		// the inner server.
		return m_server.createMBean(className, name, loaderName);
	}

	public ObjectInstance createMBean(String className, ObjectName name, Object[] params,
		String[] signature)
		throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException,
			MBeanException, NotCompliantMBeanException {
		checkLogin();
		return m_server.createMBean(className, name, params, signature);
	}

	public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName,
		Object[] params, String[] signature)
		throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException,
			MBeanException, NotCompliantMBeanException, InstanceNotFoundException {
		checkLogin();
		return m_server.createMBean(className, name, loaderName, params, signature);
	}

	/**
	 * The object is registered in m_server as given; an MBeanRegistration callback is handed the
	 * inner server, not this wrapper.
	 */
	public ObjectInstance registerMBean(Object object, ObjectName name)
		throws InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException {
		checkLogin();
		return m_server.registerMBean(object, name);
	}

	public void unregisterMBean(ObjectName name)
		throws InstanceNotFoundException, MBeanRegistrationException {
		checkLogin();
		m_server.unregisterMBean(name);
	}

	public ObjectInstance getObjectInstance(ObjectName name) throws InstanceNotFoundException {
		checkLogin();
		return m_server.getObjectInstance(name);
	}

	/**
	 * A null name or null query matches all MBeans of the inner server.
	 */
	public Set queryMBeans(ObjectName name, QueryExp query) {
		checkLogin();
		return m_server.queryMBeans(name, query);
	}

	public Set queryNames(ObjectName name, QueryExp query) {
		checkLogin();
		return m_server.queryNames(name, query);
	}

	public boolean isRegistered(ObjectName name) {
		checkLogin();
		return m_server.isRegistered(name);
	}

	/**
	 * The count includes the server delegate MBean that every JDK MBean server registers.
	 */
	public Integer getMBeanCount() {
		checkLogin();
		return m_server.getMBeanCount();
	}

	public Object getAttribute(ObjectName name, String attribute)
		throws MBeanException, AttributeNotFoundException, InstanceNotFoundException,
			ReflectionException {
		checkLogin();
		return m_server.getAttribute(name, attribute);
	}

	public AttributeList getAttributes(ObjectName name, String[] attributes)
		throws InstanceNotFoundException, ReflectionException {
		checkLogin();
		return m_server.getAttributes(name, attributes);
	}

	public void setAttribute(ObjectName name, Attribute attribute)
		throws InstanceNotFoundException, AttributeNotFoundException, InvalidAttributeValueException,
			MBeanException, ReflectionException {
		checkLogin();
		m_server.setAttribute(name, attribute);
	}

	public AttributeList setAttributes(ObjectName name, AttributeList attributes)
		throws InstanceNotFoundException, ReflectionException {
		checkLogin();
		return m_server.setAttributes(name, attributes);
	}

	/**
	 * Exceptions the MBean throws arrive wrapped as MBeanException or ReflectionException, as the
	 * inner server wraps them.
	 */
	public Object invoke(ObjectName name, String operationName, Object[] params, String[] signature)
		throws InstanceNotFoundException, MBeanException, ReflectionException {
		checkLogin();
		return m_server.invoke(name, operationName, params, signature);
	}

	/**
	 * An ObjectName given with an empty domain is resolved against this domain.
	 */
	public String getDefaultDomain() {
		checkLogin();
		return m_server.getDefaultDomain();
	}

	public String[] getDomains() {
		checkLogin();
		return m_server.getDomains();
	}

	/**
	 * The same listener, filter and handback must be given to the four-argument removal to remove
	 * just this registration.
	 */
	public void addNotificationListener(ObjectName name, NotificationListener listener,
		NotificationFilter filter, Object handback) throws InstanceNotFoundException {
		checkLogin();
		m_server.addNotificationListener(name, listener, filter, handback);
	}

	public void addNotificationListener(ObjectName name, ObjectName listener,
		NotificationFilter filter, Object handback) throws InstanceNotFoundException {
		checkLogin();
		m_server.addNotificationListener(name, listener, filter, handback);
	}

	public void removeNotificationListener(ObjectName name, ObjectName listener)
		throws InstanceNotFoundException, ListenerNotFoundException {
		checkLogin();
		m_server.removeNotificationListener(name, listener);
	}

	public void removeNotificationListener(ObjectName name, ObjectName listener,
		NotificationFilter filter, Object handback)
		throws InstanceNotFoundException, ListenerNotFoundException {
		checkLogin();
		m_server.removeNotificationListener(name, listener, filter, handback);
	}

	/**
	 * Removes every registration of this listener on the MBean, whatever filter and handback it
	 * was added with.
	 */
	public void removeNotificationListener(ObjectName name, NotificationListener listener)
		throws InstanceNotFoundException, ListenerNotFoundException {
		checkLogin();
		m_server.removeNotificationListener(name, listener);
	}

	/**
	 * Removes only the registration whose listener, filter and handback all match.
	 */
	public void removeNotificationListener(ObjectName name, NotificationListener listener,
		NotificationFilter filter, Object handback)
		throws InstanceNotFoundException, ListenerNotFoundException {
		checkLogin();
		m_server.removeNotificationListener(name, listener, filter, handback);
	}

	public MBeanInfo getMBeanInfo(ObjectName name)
		throws InstanceNotFoundException, IntrospectionException, ReflectionException {
		checkLogin();
		return m_server.getMBeanInfo(name);
	}

	public boolean isInstanceOf(ObjectName name, String className) throws InstanceNotFoundException {
		checkLogin();
		return m_server.isInstanceOf(name, className);
	}

	/**
	 * Creates the object without registering it as an MBean.
	 */
	public Object instantiate(String className) throws ReflectionException, MBeanException {
		checkLogin();
		return m_server.instantiate(className);
	}

	public Object instantiate(String className, ObjectName loaderName)
		throws ReflectionException, MBeanException, InstanceNotFoundException {
		checkLogin();
		return m_server.instantiate(className, loaderName);
	}

	public Object instantiate(String className, Object[] params, String[] signature)
		throws ReflectionException, MBeanException {
		checkLogin();
		return m_server.instantiate(className, params, signature);
	}

	public Object instantiate(String className, ObjectName loaderName, Object[] params,
		String[] signature) throws ReflectionException, MBeanException, InstanceNotFoundException {
		checkLogin();
		return m_server.instantiate(className, loaderName, params, signature);
	}

	/**
	 * getMBeanProxy relies on this loader to find the MBean's interface class.
	 */
	public ClassLoader getClassLoaderFor(ObjectName name) throws InstanceNotFoundException {
		checkLogin();
		return m_server.getClassLoaderFor(name);
	}

	public ClassLoader getClassLoader(ObjectName name) throws InstanceNotFoundException {
		checkLogin();
		return m_server.getClassLoader(name);
	}

	/**
	 * Holds the class loaders that are registered as MBeans in m_server.
	 */
	public ClassLoaderRepository getClassLoaderRepository() {
		checkLogin();
		return m_server.getClassLoaderRepository();
	}
}
