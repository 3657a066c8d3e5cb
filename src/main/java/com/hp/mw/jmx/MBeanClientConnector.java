/*
 * Implements the MBean server interface on the client side by turning each supported call into a
 * MethodRequest (call name, parameter types, arguments), sending it through a Connector built on a
 * MessageEndpoint, and returning or throwing what comes back. A server error reaches the caller
 * either thrown by sendRequest or returned as the reply value. Each method rethrows the exception
 * types it declares and wraps other checked throwables in WrapperRuntimeException. Local
 * NotificationListener objects are not sent to the server: each gets a NotificationListenerStub
 * with a unique ID, and the stub is what gets registered remotely. The listener, its filter and
 * the MBeans it was added to are kept in Hashtables keyed by that ID, and the inner
 * HandleNotificationListener uses them to deliver notifications that arrive as messages on the
 * same endpoint. Calls that create, instantiate, register, unregister or query MBeans throw a
 * RuntimeException without contacting the server.
 */
package com.hp.mw.jmx;

import com.hp.mw.common.lang.WrapperRuntimeException;
import com.hp.mw.security.collectors.Collector;
import com.hp.mwlabs.messaging.Message;
import com.hp.mwlabs.messaging.MessageEndpoint;
import com.hp.mwlabs.messaging.MessageListener;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.OperationsException;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

/**
 * The ConnectorConstants interface supplies the names used here without qualification:
 * MBEAN_SERVER for the channel, and HAND_BACK, NOTIFICATION_ID and NOTIFICATION for the fields of
 * an incoming notification message.
 */
public class MBeanClientConnector
		implements SecureMBeanServer, ConnectorConstants {
	/**
	 * Source name passed to every WrapperRuntimeException.
	 */
	public static final String CLASS = MBeanClientConnector.class.getName();

	/**
	 * Sends every remote call; the constructor sets it to an MBeanConnector on the caller's
	 * endpoint, and it is not replaced afterwards.
	 */
	private Connector m_connector = null;
	/**
	 * Maps each stub ID string to the local NotificationListener it stands for;
	 * HandleNotificationListener reads it to find who gets an incoming notification.
	 */
	private Hashtable m_listeners = new Hashtable(100);

	/**
	 * Maps a stub ID to the filter given when the listener was added, with no entry when none was
	 * given. Because it is keyed by ID rather than by MBean, a listener added to two MBeans with
	 * different filters keeps only the last non-null one, and that filter applies for both.
	 */
	private Hashtable m_filters;
	/**
	 * Maps each local listener back to its stub, so adding the same listener again reuses its ID
	 * and removal can find it.
	 */
	private Hashtable m_listenerStubAssociation;
	/**
	 * Maps a stub ID to the names of the MBeans its listener was added to, so removing it from
	 * one of them keeps it for the others.
	 */
	private Hashtable m_listenerNames = new Hashtable(100);
	/**
	 * The number in the last listener ID handed out.
	 */
	private long m_lastId;

    /**
     * Makes MBeanClientConnector active and ready to go.
     * Other component responsible for triggering of running of the messaging functionality
     * (message channels).
     */
    public MBeanClientConnector(MessageEndpoint inEndpoint) {
        // All the maps exist before the notification listener is registered, so a notification
        // that arrives right away finds them set.
        m_listenerStubAssociation = new Hashtable(100);
    	// Requests go out on the same endpoint and MBEAN_SERVER channel name that the notification
    	// listener is registered on below.
    	m_connector = new MBeanConnector(inEndpoint, MBEAN_SERVER);
    	m_filters = new Hashtable(100);

    	// listens for notifications from server.
    	inEndpoint.registerMessageListener(MBEAN_SERVER,
    	        new HandleNotificationListener());
    }

    /**
     * Asks the server for its Collector array with a no-argument request; the reply is cast
     * directly, so a null reply gives null.
     */
    public Collector[] prompt() throws LoginException {
		Collector[] col = null;
		try {
			col = (Collector[])m_connector.sendRequest(
				new MethodRequest("prompt",new Class[]{},new Object[]{}));
		} catch(LoginException e) {
			// LoginException and RuntimeException are rethrown as they are, so only other
			// throwables reach the last catch.
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Throwable e) {
			e.printStackTrace();
			// Only the message text of the caught throwable goes into the new LoginException.
			throw new LoginException(e.getLocalizedMessage());
		}
		return col;
    }

    /**
     * Sends the given collectors as the single Collector[] argument and returns the Subject the
     * server replies with, or null if the reply is null.
     */
    public Subject login(Collector[] info) throws LoginException {
		Subject subj = null;
		try {
			subj = (Subject)m_connector.sendRequest(
				new MethodRequest("login",
					new Class[]{Collector[].class},
					new Object[]{info}
				));
		} catch (LoginException e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Throwable e) {
			throw new LoginException(e.getLocalizedMessage());
		}

		return subj;
    }

    /**
     * The reply to logout is not looked at; only a thrown error reaches the caller.
     */
    public void logout() throws LoginException {
		try {
			m_connector.sendRequest(
				new MethodRequest("logout",new Class[]{},new Object[]{}));
		} catch(LoginException e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Throwable e) {
			e.printStackTrace();
			throw new LoginException(e.getLocalizedMessage());
		}
    }

    public void addNotificationListener(ObjectName name,
			NotificationListener listener,
			NotificationFilter filter,
			Object handBack)
		throws InstanceNotFoundException {
		// handBack goes to the server inside the request, so it is passed to
		// Utilities.checkSerializable before any stub or map entry is made.
		Utilities.checkSerializable(handBack);
		// A listener already added elsewhere gets back its existing stub, so one listener on
		// several MBeans shares a single ID and a single set of map entries.
		NotificationListenerStub stubListener = setStubListener(listener);
		if (filter != null) {
			// A null filter leaves any filter stored earlier for this ID in place; a non-null one
			// replaces it.
			m_filters.put(stubListener.getListenerId(), filter);
		}
		Object ret = null;
		try {
			// The server gets the stub in place of the listener and a null filter, so it sends
			// back every notification for the stub, and the stored filter is applied on arrival in
			// HandleNotificationListener.
			ret = m_connector.sendRequest(
				new MethodRequest(
					"addNotificationListener",
					new Class[] {
						ObjectName.class,
						NotificationListener.class,
						NotificationFilter.class,
						Object.class },
					new Object[] {
						name,
						stubListener,
						null,
						handBack } ));
		} catch(InstanceNotFoundException e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Throwable e) {
			// Any other checked throwable from sendRequest, which this method does not declare, is
			// wrapped in the unchecked WrapperRuntimeException with the key UNDECLARED_THROWABLE;
			// the other remote methods do the same.
			throw new WrapperRuntimeException(CLASS, "UNDECLARED_THROWABLE", e);
		}
		// The server can also hand an error back as the reply value instead of sendRequest
		// throwing it, so the reply is tested against each declared exception type and thrown from
		// here.
		if (ret instanceof InstanceNotFoundException) {
			throw (InstanceNotFoundException)ret;
		} else {
			// Only an MBean the server added the listener to is recorded for it.
			Set names = (Set)m_listenerNames.get(stubListener.getListenerId());
			if (names == null) {
				// The name set for a stub ID is created on its first successful add and is emptied
				// again, one name at a time, by removeNotificationListener.
				names = new HashSet();
				m_listenerNames.put(stubListener.getListenerId(), names);
			}
			// Adding the same listener to the same MBean twice leaves one entry, since the set
			// ignores duplicates.
			names.add(name);
			return;
		}
    }

    /**
     * Here the listener is itself an MBean named on the server, so no stub or local map entry is
     * made and the filter is sent to the server with the request.
     */
    public void addNotificationListener(ObjectName name,
		ObjectName listener,
		NotificationFilter filter,
		Object handBack)
		throws InstanceNotFoundException {
		// The filter also travels in this request, so it is checked along with handBack.
		Utilities.checkSerializable(filter);
		Utilities.checkSerializable(handBack);
		Object ret = null;
		try {
			ret = m_connector.sendRequest(new MethodRequest(
				"addNotificationListener", new Class[] {
					ObjectName.class,
					ObjectName.class,
					NotificationFilter.class,
					Object.class
				},
				new Object[] {
					name,
					listener,
					filter,
					handBack}));
		} catch(InstanceNotFoundException e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Throwable e) {
			throw new WrapperRuntimeException(CLASS, "UNDECLARED_THROWABLE", e);
		}
		// Same reply check as for a local listener, but there is nothing local to record.
		if (ret instanceof InstanceNotFoundException) {
			throw (InstanceNotFoundException)ret;
		} else {
			return;
		}
    }

    /** Creates an MBean inside the repositotry of MBeans managed by
        the MBeanServer. The MBean must have a public constructor with
        no argument. */
    public ObjectInstance createMBean(String className,
		ObjectName name)
		throws
		ReflectionException,
		InstanceAlreadyExistsException,
		MBeanRegistrationException,
		MBeanException,
		NotCompliantMBeanException {
		// No request is sent; the caller gets an unchecked RuntimeException rather than any of the
		// declared exceptions.
		throw new RuntimeException("Remote invocation of the method is not supported");
    }

    public ObjectInstance createMBean(String className,
		ObjectName name,
		ObjectName loaderName)
		throws
		ReflectionException,
		InstanceAlreadyExistsException,
		MBeanRegistrationException,
		MBeanException,
		NotCompliantMBeanException,
		InstanceNotFoundException {
		throw new RuntimeException("Remote invocation of the method is not supported");
    }

    public ObjectInstance createMBean(String className,
		ObjectName name,
		ObjectName loaderName,
		Object[] params,
		String[] signature)
		throws
		ReflectionException,
		InstanceAlreadyExistsException,
		MBeanRegistrationException,
		MBeanException,
		NotCompliantMBeanException,
		InstanceNotFoundException {
		throw new RuntimeException("Remote invocation of the method is not supported");
    }

    public ObjectInstance createMBean(String className,
		ObjectName name,
		Object[] params,
		String[] signature)
		throws
		ReflectionException,
		InstanceAlreadyExistsException,
		MBeanRegistrationException,
		MBeanException,
		NotCompliantMBeanException {
		throw new RuntimeException("Remote invocation of the method is not supported");
    }

    /**
     * Return an ObjectInputStream which when used to deserialize a byte array
     * will use the ClassLoader of the given MBean to load classes.
     *
     * @param name      The ObjectName of the MBean to use to load classes.
     * @param data      The byte array to be deserialized.
     *
     * @return The deserialized ObjectInputStream.
     *
     * @exception InstanceNotFoundException	The MBean specified
     * 						is not registered in the
     * 						MBean server.
     * @exception OperationsException		An exception occurred during
     * 						deserialization.
     */
    public ObjectInputStream deserialize(ObjectName name, byte[] data)
			throws InstanceNotFoundException, OperationsException {
		Object ret = null;
		try {
			// data.getClass() gives byte[].class as the parameter type, so data must be non-null
			// or a NullPointerException is thrown before anything is sent.
			ret = m_connector.sendRequest(new MethodRequest(
					"deserialize", new Class[] {
							ObjectName.class,
							data.getClass()},
					new Object[] {name, data} ));
		} catch(InstanceNotFoundException e) {
			// InstanceNotFoundException extends OperationsException, so Java requires its catch to
			// come before the OperationsException one.
			throw e;
		} catch(OperationsException e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Throwable e) {
			throw new WrapperRuntimeException(CLASS, "UNDECLARED_THROWABLE", e);
		}
		if (ret instanceof InstanceNotFoundException) {
			throw (InstanceNotFoundException)ret;
		} else if (ret instanceof OperationsException) {
			throw (OperationsException)ret;
		} else {
			// Any reply that is not one of the two exceptions is cast to ObjectInputStream, so a
			// reply of another type throws ClassCastException.
			return (ObjectInputStream)ret;
		}
	}

    /**
     * Return an ObjectInputStream which when used to deserialize a byte array
     * will use the given ClassLoader to load classes.
     *
     * @param name      The name of the Class to use when loading
     * 		        classes.
     * @param data      The byte array to be deserialized.
     *
     * @return The deserialized ObjectInputStream.
     *
     * @exception OperationsException An exception occurred during deserialization.
     * @exception ReflectionException The specified ClassLoader is not registered
     * 				      as an MBean in this MBeanServer.
     */
    public ObjectInputStream deserialize(String name,
			byte[] data)
			throws OperationsException, ReflectionException {
		Object ret = null;
		try {
			// Same call name as the other deserialize overloads; the String and byte[] parameter
			// types are what set this request apart from them.
			ret = m_connector.sendRequest(new MethodRequest(
					"deserialize", new Class[]{
							String.class,
							data.getClass()},
					new Object[] {name, data} ));
		} catch(OperationsException e) {
			throw e;
		} catch(ReflectionException e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Throwable e) {
			throw new WrapperRuntimeException(CLASS, "UNDECLARED_THROWABLE", e);
		}
		if (ret instanceof InstanceNotFoundException) {
			// This can be thrown without being declared because InstanceNotFoundException is a
			// subclass of OperationsException.
			throw (InstanceNotFoundException)ret;
		} else if (ret instanceof OperationsException) {
			throw (OperationsException)ret;
		} else if (ret instanceof ReflectionException) {
			throw (ReflectionException)ret;
		} else {
			return (ObjectInputStream)ret;
		}
	}

    /**
     * Return an ObjectInputStream which when used to deserialize a byte array
     * will use the ClassLoader of the given MBean to load the class specified by
     * name.
     *
     * @param name      The name of the Class to be loaded.
     * @param mbeanName The ObjectName of the MBean providing the classloader to use.
     * @param data      The byte array to be deserialized.
     *
     * @return The deserialized ObjectInputStream.
     *
     * @exception InstanceNotFoundException	The MBean specified
     * 						is not registered in the
     * 						MBean server.
     * @exception OperationsException An exception occurred during deserialization.
     * @exception ReflectionException The MBean identified by mbeanName
     *				      is not a ClassLoader.
     */
    public ObjectInputStream deserialize(String name,
			ObjectName mbeanName,
                        byte[] data)
			throws InstanceNotFoundException, OperationsException, ReflectionException {
		Object ret = null;
		try {
			// The parameter types are listed as String, ObjectName, byte[], in the same order as
			// the argument array.
			ret = m_connector.sendRequest( new MethodRequest(
					"deserialize", new Class[]{
							String.class,
							ObjectName.class,
							data.getClass()},
					new Object[] {name, mbeanName, data}));
		} catch(InstanceNotFoundException e) {
			throw e;
		} catch(OperationsException e) {
			throw e;
		} catch(ReflectionException e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Throwable e) {
			throw new WrapperRuntimeException(CLASS, "UNDECLARED_THROWABLE", e);
		}
		if (ret instanceof InstanceNotFoundException) {
			throw (InstanceNotFoundException)ret;
		} else if (ret instanceof OperationsException) {
			throw (OperationsException)ret;
		} else if (ret instanceof ReflectionException) {
			throw (ReflectionException)ret;
		} else {
			return (ObjectInputStream)ret;
		}
	}

    public Object getAttribute(ObjectName name,
			String attribute)
			throws	MBeanException,
					AttributeNotFoundException,
					InstanceNotFoundException,
					ReflectionException {
		Object ret = null;
		try {
			ret = m_connector.sendRequest(new MethodRequest(
					"getAttribute", new Class[] {
						ObjectName.class,
						String.class },
					new Object[] {
						name,
						attribute}));
		} catch(AttributeNotFoundException e) {
			throw e;
		} catch(InstanceNotFoundException e) {
			throw e;
		} catch(ReflectionException e) {
			throw e;
		} catch(MBeanException e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Throwable e) {
			throw new WrapperRuntimeException(CLASS, "UNDECLARED_THROWABLE", e);
		}
		if (ret instanceof MBeanException) {
			throw (MBeanException)ret;
		} else if (ret instanceof AttributeNotFoundException) {
			throw (AttributeNotFoundException)ret;
		} else if (ret instanceof InstanceNotFoundException) {
			throw (InstanceNotFoundException)ret;
		} else if (ret instanceof ReflectionException) {
			throw (ReflectionException)ret;
		} else {
			// Any reply that is not one of the four exception types, null included, is returned
			// uncast as the attribute value.
			return ret;
		}
    }

    public AttributeList getAttributes(ObjectName name,
			String[] attributes)
			throws	InstanceNotFoundException,
					ReflectionException {
		Object ret = null;
		try {
			// attributes.getClass() supplies String[].class, so a null array throws
			// NullPointerException here before the request is sent.
			ret = m_connector.sendRequest(new MethodRequest(
					"getAttributes", new Class[] {
						ObjectName.class,
						attributes.getClass() },
					new Object[] {
						name,
						attributes}));
		} catch(InstanceNotFoundException e) {
			throw e;
		} catch(ReflectionException e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Throwable e) {
			throw new WrapperRuntimeException(CLASS, "UNDECLARED_THROWABLE", e);
		}
		if (ret instanceof InstanceNotFoundException) {
			throw (InstanceNotFoundException)ret;
		} else if (ret instanceof ReflectionException) {
			throw (ReflectionException)ret;
		} else {
			return (AttributeList)ret;
		}
    }

    /**
     * Declares no checked exceptions, so a failure reaches the caller only as a RuntimeException
     * or a WrapperRuntimeException.
     */
    public String getDefaultDomain() {
		Object ret = null;
		try {
			ret = m_connector.sendRequest(new MethodRequest(
					"getDefaultDomain", new Class[] {},
					new Object[] {}));
		} catch (RuntimeException e) {
			throw e;
		} catch (Throwable e) {
			throw new WrapperRuntimeException(CLASS, "UNDECLARED_THROWABLE", e);
		}
		return (String)ret;
    }

    public Integer getMBeanCount() {
		Object ret = null;
		try {
			ret = m_connector.sendRequest(new MethodRequest(
					"getMBeanCount", new Class[] {},
					new Object[] {}));
		} catch (RuntimeException e) {
			throw e;
		} catch (Throwable e) {
			throw new WrapperRuntimeException(CLASS, "UNDECLARED_THROWABLE", e);
		}
		// A null reply returns null; a reply of another type throws ClassCastException.
		return (Integer)ret;
    }

    public MBeanInfo getMBeanInfo(ObjectName name)
			throws	InstanceNotFoundException,
					IntrospectionException,
					ReflectionException {
		Object ret = null;
		try {
			ret = m_connector.sendRequest(new MethodRequest(
					"getMBeanInfo", new Class[] {
						ObjectName.class },
					new Object[] {
						name}));
		} catch(InstanceNotFoundException e) {
			throw e;
		} catch(IntrospectionException e) {
			throw e;
		} catch(ReflectionException e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Throwable e) {
			throw new WrapperRuntimeException(CLASS, "UNDECLARED_THROWABLE", e);
		}
		if (ret instanceof InstanceNotFoundException) {
			throw (InstanceNotFoundException)ret;
		} else if (ret instanceof IntrospectionException) {
			throw (IntrospectionException)ret;
		} else if (ret instanceof ReflectionException) {
			throw (ReflectionException)ret;
		} else {
			// Any reply other than the three exception types is cast to MBeanInfo.
			return (MBeanInfo)ret;
		}
    }

    public ObjectInstance getObjectInstance(ObjectName name)
			throws InstanceNotFoundException {
		Object ret = null;
		try {
			ret = m_connector.sendRequest(new MethodRequest(
					"getObjectInstance", new Class[] {
						ObjectName.class },
					new Object[] {
						name}));
		} catch (InstanceNotFoundException e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Throwable e) {
			throw new WrapperRuntimeException(CLASS, "UNDECLARED_THROWABLE", e);
		}

		if (ret instanceof InstanceNotFoundException) {
			throw (InstanceNotFoundException)ret;
		} else {
			return (ObjectInstance)ret;
		}
    }

    /**
     * Like createMBean, every instantiate overload throws without contacting the server.
     */
    public Object instantiate(String className) throws ReflectionException, MBeanException {
		throw new RuntimeException("Remote invocation of the method is not supported");
    }

    public Object instantiate(String className,
			ObjectName loaderName) throws ReflectionException, MBeanException, InstanceNotFoundException {
		throw new RuntimeException("Remote invocation of the method is not supported");
    }

    public Object instantiate(String className,
			Object params[],
			String signature[])
			throws ReflectionException, MBeanException {
		throw new RuntimeException("Remote invocation of the method is not supported");
    }

    public Object instantiate(String className,
			ObjectName loaderName,
			Object params[], String signature[])
			throws ReflectionException, MBeanException, InstanceNotFoundException {
		throw new RuntimeException("Remote invocation of the method is not supported");
    }

    public boolean isInstanceOf(ObjectName name, String className)
			throws InstanceNotFoundException {
		Object ret = null;
		try {
			ret = m_connector.sendRequest(new MethodRequest(
					"isInstanceOf", new Class[] {
							ObjectName.class,
							String.class },
					new Object[] {
						name,
						className}));
		} catch (InstanceNotFoundException e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Throwable e) {
			throw new WrapperRuntimeException(CLASS, "UNDECLARED_THROWABLE", e);
		}
		if (ret instanceof InstanceNotFoundException) {
			throw (InstanceNotFoundException)ret;
		} else if (ret instanceof Boolean) {
			// A reply that is neither the exception nor a Boolean, null included, ends in a
			// RuntimeException rather than in a default of false.
			return ((Boolean)ret).booleanValue();
		} else {
		  throw new RuntimeException("Unexpected return type from isInstanceOf method");
		}
    }

    public boolean isRegistered(ObjectName name)  {
		Object ret = null;
		try {
			ret = m_connector.sendRequest(new MethodRequest(
					"isRegistered", new Class[] {
						ObjectName.class },
					new Object[] { name }));
		} catch (RuntimeException e) {
			throw e;
		} catch (Throwable e) {
			throw new WrapperRuntimeException(CLASS, "UNDECLARED_THROWABLE", e);
		}
		// Only a Boolean reply gives a result; anything else, null included, throws.
		if (ret instanceof Boolean) {
			return ((Boolean)ret).booleanValue();
		} else {
		  throw new RuntimeException("Unexpected return type from isInstanceOf method");
		}
    }

    public Set queryMBeans(ObjectName name,
			QueryExp query) {
		// queryMBeans is not sent to the server; queryNames below is.
		throw new RuntimeException("Remote invocation of the method is not supported");
    }

    public Set queryNames(ObjectName name, QueryExp query) {
		Object ret = null;
		try {
			// name and query are sent as given, with fixed declared types, so null values pass
			// through to the server unchanged.
			ret = m_connector.sendRequest(new MethodRequest(
					"queryNames", new Class[] {
							ObjectName.class,
							QueryExp.class },
					new Object[] {
						name,
						query}));
		} catch (RuntimeException e) {
			throw e;
		} catch (Throwable e) {
			throw new WrapperRuntimeException(CLASS, "UNDECLARED_THROWABLE", e);
		}
		// Unlike the methods above, no reply value is treated as an error; it is cast to Set.
		return (Set)ret;
    }

    /**
     * registerMBean, and unregisterMBean further down, also throw without sending a request.
     */
    public ObjectInstance registerMBean(Object object, ObjectName name) throws InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException {
		throw new RuntimeException("Remote invocation of the method is not supported");
    }

    public void removeNotificationListener(ObjectName name,
			NotificationListener listener)
			throws InstanceNotFoundException, ListenerNotFoundException {

		// A listener never added through this connector fails here with InstanceNotFoundException,
		// before any request, rather than with ListenerNotFoundException.
		NotificationListenerStub stubListener = getNotificationStub(listener);
		Object ret = null;
		try {
			// The server is sent the stub stored for this listener, the same one sent when the
			// listener was added.
			ret = m_connector.sendRequest(
				new MethodRequest(
					"removeNotificationListener",
					new Class[] {
							ObjectName.class,
							NotificationListener.class },
					new Object[] {
						name,
						stubListener }) 
					);
		} catch(InstanceNotFoundException e) {
			throw e;
		} catch(ListenerNotFoundException e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Throwable e) {
			throw new WrapperRuntimeException(CLASS, "UNDECLARED_THROWABLE", e);
		}
		if (ret instanceof InstanceNotFoundException) {
			throw (InstanceNotFoundException)ret;
		} else if (ret instanceof ListenerNotFoundException) {
			throw (ListenerNotFoundException)ret;
		}
		// The local maps are cleared only after the server reports no error, so a failed removal
		// leaves the listener still able to receive notifications; and only once the listener is
		// on no other MBean.
		Set names = (Set)m_listenerNames.get(stubListener.getListenerId());
		names.remove(name);
		if (names.isEmpty()) {
			// After this, m_listenerStubAssociation no longer holds the listener, so adding it
			// again gets a new ID from createUniqueId.
			_removeClientNotificationListener(listener);
		}
    }

    /**
     * The listener is an MBean on the server, so no local state is touched and the call is only
     * forwarded.
     */
    public void removeNotificationListener(ObjectName name,
			ObjectName listener)
			throws InstanceNotFoundException, ListenerNotFoundException {
		Object ret = null;
		try {
			ret = m_connector.sendRequest(
				new MethodRequest(
					"removeNotificationListener",
					new Class[] {
							ObjectName.class,
							ObjectName.class 
					},
					new Object[] {
						name,
						listener })
					);
		} catch(InstanceNotFoundException e) {
			throw e;
		} catch(ListenerNotFoundException e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Throwable e) {
			throw new WrapperRuntimeException(CLASS, "UNDECLARED_THROWABLE", e);
		}
		if (ret instanceof InstanceNotFoundException) {
			throw (InstanceNotFoundException)ret;
		} else if (ret instanceof ListenerNotFoundException) {
			throw (ListenerNotFoundException)ret;
		}
    }

    public void removeNotificationListener(ObjectName name,
			ObjectName listener,
			NotificationFilter filter,
			Object handBack)
			throws InstanceNotFoundException, ListenerNotFoundException {
		// filter and handBack are not sent, so this removes the listener from the MBean whatever
		// filter or handback it was added with.
		removeNotificationListener(name, listener);
    }

    public void removeNotificationListener(ObjectName name,
			NotificationListener listener,
			NotificationFilter filter,
			Object handBack)
			throws InstanceNotFoundException, ListenerNotFoundException {
		// The same holds for a local listener, which goes through the two-argument removal above,
		// including its local bookkeeping.
		removeNotificationListener(name, listener);
    }

    public void setAttribute(ObjectName name, Attribute attribute)
			throws InstanceNotFoundException, AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
		Object ret = null;

		try {
			ret = m_connector.sendRequest(new MethodRequest(
					"setAttribute", new Class[] {
													ObjectName.class,
														   Attribute.class },
					new Object[] {
						name,
						attribute}));
		} catch(InstanceNotFoundException e) {
			throw e;
		} catch(AttributeNotFoundException e) {
			throw e;
		} catch(InvalidAttributeValueException e) {
			throw e;
		} catch(ReflectionException e) {
			throw e;
		} catch(MBeanException e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Throwable e) {
			throw new WrapperRuntimeException(CLASS, "UNDECLARED_THROWABLE", e);
		}
		if (ret instanceof InstanceNotFoundException) {
			throw (InstanceNotFoundException)ret;
		} else if (ret instanceof AttributeNotFoundException) {
			throw (AttributeNotFoundException)ret;
		} else if (ret instanceof InvalidAttributeValueException) {
			throw (InvalidAttributeValueException)ret;
		} else if (ret instanceof MBeanException) {
			throw (MBeanException)ret;
		} else if (ret instanceof ReflectionException) {
			throw (ReflectionException)ret;
		} else {
			// Any reply that is not one of the five exception types, null included, counts as
			// success.
			return;
		}
    }

    public AttributeList setAttributes(ObjectName name, AttributeList attributes)
			throws InstanceNotFoundException, ReflectionException {
		Object ret = null;

		try {
			ret = m_connector.sendRequest(new MethodRequest(
					"setAttributes", new Class[] {
							ObjectName.class,
							AttributeList.class },
					new Object[] {
						name,
						attributes} ) );
		} catch(InstanceNotFoundException e) {
			throw e;
		} catch(ReflectionException e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Throwable e) {
			throw new WrapperRuntimeException(CLASS, "UNDECLARED_THROWABLE", e);
		}
		if (ret instanceof InstanceNotFoundException) {
			throw (InstanceNotFoundException)ret;
		} else if (ret instanceof ReflectionException) {
			throw (ReflectionException)ret;
		} else {
			return (AttributeList)ret;
		}
    }

    public void unregisterMBean(ObjectName name) throws InstanceNotFoundException, MBeanRegistrationException {
		throw new RuntimeException("Remote invocation of the method is not supported");
    }

    public Object invoke(ObjectName name, String operationName, Object params[], String signature[])
			throws InstanceNotFoundException, ReflectionException, MBeanException {
        // params and signature may be null, as for an operation that takes no arguments. An empty
        // or null params skips the checks.
        for (int i = 0; params != null && i < params.length; i++) {
        	// Input stream parameters are consumed rather than serialized,
        	// so only the other parameters are checked.
        	if (!(params[i] instanceof InputStream)) {
        		Utilities.checkSerializable(params[i]);
        	}
		}

		Object ret = null;
		try {
			// params and signature are sent as Object[] and String[] even when null, so the server
			// always gets four arguments of the same declared types.
			ret = m_connector.sendRequest(new MethodRequest(
					"invoke", new Class[] {
							ObjectName.class,
							String.class, 
							Object[].class, 
							String[].class},
					new Object[] {
						name,
						operationName,
						params,
						signature } ) );
		} catch(InstanceNotFoundException e) {
			throw e;
		} catch(ReflectionException e) {
			throw e;
		} catch(MBeanException e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Throwable e) {
			throw new WrapperRuntimeException(CLASS, "UNDECLARED_THROWABLE", e);
		}
		if (ret instanceof InstanceNotFoundException) {
			throw (InstanceNotFoundException)ret;
		} else if (ret instanceof ReflectionException) {
			throw (ReflectionException)ret;
		} else if (ret instanceof MBeanException) {
			throw (MBeanException)ret;
		} else {
			// The operation's result is returned as is, null included, unless it is one of the
			// three exception types.
			return ret;
		}
    }

	/**
	 * The result has the form "<InetAddress.toString()>:<millis>", or "unknown:<millis>" when the
	 * local host cannot be resolved. An ID asked for in the same millisecond as the one before
	 * takes the next number, so each ID of this connector is different.
	 */
	private synchronized String createUniqueId() throws RuntimeException {
		String localHost = null;
		try {
			// InetAddress.toString gives the host name and the address joined by a slash, and that
			// string forms the first part of the ID.
			localHost = InetAddress.getLocalHost().toString();
		} catch (UnknownHostException e) {
			localHost = "unknown";
		}
		// With m_lastId at 1000 and the clock at 1000, the ID ends in 1001; with the clock later
		// at 1005, it ends in 1005. Because the method is synchronized, two threads cannot read
		// the same m_lastId.
		m_lastId = Math.max(System.currentTimeMillis(), m_lastId + 1);
		return localHost + ":" + m_lastId;
	}

	//Notifications helping methods
	private NotificationListenerStub setStubListener(
			NotificationListener listener) {
		// Hashtable does not accept null keys, so a null listener throws NullPointerException
		// here; lookups use the listener's equals and hashCode.
		NotificationListenerStub stub = (NotificationListenerStub)m_listenerStubAssociation.get(listener);
		if (stub != null) {
			return stub;
		}
	 	String sId = createUniqueId();
	 	stub = new NotificationListenerStub(sId);
		// Both directions are stored: ID to listener for incoming notifications, and listener to
		// stub for reuse on a later add and for removal.
		m_listeners.put(sId, listener);
		m_listenerStubAssociation.put(listener, stub);
		return stub;
    }

    private NotificationListenerStub
        	getNotificationStub(NotificationListener listener)
			throws InstanceNotFoundException {
    	NotificationListenerStub stub = (NotificationListenerStub)m_listenerStubAssociation.get(listener);
    	if (stub == null) {
    		// Thrown both by removeNotificationListener and by _removeClientNotificationListener
    		// when no stub is stored for the listener.
    		throw new InstanceNotFoundException("Notification listener was not registered");
    	}
    	return stub;
    }

    /**
     * Removes the entry from all four maps using the stub's ID. Throws InstanceNotFoundException
     * if the listener has no stub.
     */
    private void _removeClientNotificationListener(NotificationListener listener)
			throws InstanceNotFoundException {
		// Its only caller is removeNotificationListener, after the server has accepted the removal
		// and the listener is left on no MBean.
		NotificationListenerStub stubNotificationListener = getNotificationStub(listener);
		String sId = stubNotificationListener.getListenerId();
		m_listeners.remove(sId);
		m_filters.remove(sId);
		m_listenerNames.remove(sId);
		m_listenerStubAssociation.remove(listener);
    }

	/**
     * This Class is handles Notification from server and passes ot the same to
     * Notification Listener.
     *
     */
	class HandleNotificationListener implements MessageListener {
		/**
		 * Registered on the MBEAN_SERVER name in the constructor; each message carries the
		 * handback, the stub ID and the notification as separate values.
		 */
		public void handleMessage(Message msg) {
			Object handBack = null;
			String notStubId = null;
			Notification notification = null;
			handBack = msg.getObjectValue(HAND_BACK);
			notStubId = (String)msg.getObjectValue(NOTIFICATION_ID);
			notification = (Notification)msg.getObjectValue(NOTIFICATION);
            // Notification stub IDs have the form "<local host>:<time in millis>".
			NotificationListener listener = (NotificationListener)m_listeners.get(notStubId);
			if (listener == null) {
				// A notification whose stub ID is not in m_listeners, such as one arriving for a
				// listener already removed, is not dropped but ends in this RuntimeException.
				throw new RuntimeException("Failed to find client notification listener");
			}
			// Locking on the listener means that if messages for the same listener arrive on more
			// than one thread, they are filtered and handled one at a time.
			synchronized (listener) {
				// The filter is read by ID at delivery time, so a filter replaced by a later add
				// applies to notifications that arrive afterwards.
				NotificationFilter notFilter = (NotificationFilter) m_filters.get(notStubId);
				boolean isEnabled = true;
				if (notFilter != null) {
					isEnabled = notFilter.isNotificationEnabled(notification);
				}
				// With no stored filter every notification is delivered; otherwise the filter
				// decides, and the handback returned by the server is passed on unchanged.
				if (isEnabled) {
					listener.handleNotification(notification,handBack);
				}
			}
		}
	} // End of class Notification Handler

}
