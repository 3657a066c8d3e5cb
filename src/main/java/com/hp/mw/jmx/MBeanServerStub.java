/*
 * Acts as a client-side MBean server that forwards calls to a remote server over a socket
 * messaging connection. Construction calls connect, which starts a SocketMessageClient with the
 * inner endpoint factory and then waits on m_lock until the factory publishes an
 * MBeanClientConnector or the timeout passes. Most MBeanServer calls pass through to that
 * connector when it is non-null, and otherwise throw. Creation, instantiation, registration,
 * unregistration and queryMBeans throw unconditionally. When the endpoint reports a disconnect,
 * the registered disconnect listeners are told first, and then both connection fields are cleared,
 * so later forwarded calls throw.
 */
package com.hp.mw.jmx;

import com.hp.mw.security.collectors.Collector;
import com.hp.mwlabs.messaging.EndpointDisconnectListener;
import com.hp.mwlabs.messaging.EndpointFactory;
import com.hp.mwlabs.messaging.MessageEndpoint;
import com.hp.mwlabs.messaging.MessageInputStream;
import com.hp.mwlabs.messaging.MessageOutputStream;
import com.hp.mwlabs.messaging.SocketMessageClient;
import com.hp.mwlabs.messaging.SocketMessageEndpoint;

import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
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
 * The stub also listens for endpoint disconnects. The factory registers it on each endpoint it
 * starts, so the stub can pass the event on and tear itself down.
 */
public class MBeanServerStub implements SecureMBeanServer, EndpointDisconnectListener {
	
	/**
	 * Maps each disconnect listener to the key it was registered with, and that key is handed back
	 * to it on disconnect. Because the listener is the map key, registering the same listener
	 * again replaces its earlier key instead of adding a second entry.
	 */
	HashMap m_disconnectListeners = new HashMap();
	
	/**
	 * Stays null until the endpoint factory builds it, and becomes null again after disconnect().
	 * Every forwarding method tests it first. It is written under m_lock by the factory but read
	 * without the lock by the forwarding methods.
	 */
	private MBeanClientConnector m_beanClientConnector;
	
	/**
	 * The messaging client started by connect. disconnect() closes it and sets it to null.
	 */
	SocketMessageClient m_messageClient;
	
	/**
	 * Monitor for the handoff between the endpoint factory, which sets the connector and notifies,
	 * and connect, which waits for it.
	 */
	Object m_lock = new Object();
	
	/**
	 * Called back by the SocketMessageClient to turn the connection's streams into an endpoint. It
	 * is the only place that creates the connector.
	 */
	class StubEndpointFactory implements EndpointFactory {
		
		/**
		 * Registers the stub as the disconnect listener before starting the endpoint, so
		 * disconnects of the running endpoint reach disconnect(Object). The empty handback is
		 * ignored there.
		 */
		public MessageEndpoint startEndpoint(MessageInputStream bufferedInputStream, MessageOutputStream outputStream) {
			SocketMessageEndpoint socketMessageEndpoint = new SocketMessageEndpoint(bufferedInputStream, outputStream);
			socketMessageEndpoint.addEndpointDisconnectListener(MBeanServerStub.this, "");
			socketMessageEndpoint.start();
			// Setting the field and notifying under the same lock that connect holds while it
			// checks and waits means the notify cannot fall between connect's null check and its
			// wait.
			synchronized (m_lock) {
				m_beanClientConnector = new MBeanClientConnector(socketMessageEndpoint);
				m_lock.notify();
			}
			return socketMessageEndpoint;
		}
	}
	
	
	/**
	 * Uses a ten-second connect timeout.
	 */
	public MBeanServerStub (InetAddress address, int port) throws Exception {
		connect (address, port, 10);
	}

	public MBeanServerStub (InetAddress address, int port, int TimeOut) throws Exception {
		connect (address, port, TimeOut);		
	}
	
	/**
	 * TimeOut is in seconds and is turned into milliseconds as an int, so 10 gives wait(10000). A
	 * value of 0 makes Object.wait block until notified, with no limit. A negative value makes
	 * wait throw IllegalArgumentException. Values above 2147483 overflow the multiplication.
	 */
	public void connect (InetAddress address, int port, int TimeOut) throws Exception {
		
		m_messageClient = new SocketMessageClient(address, port, new StubEndpointFactory());
		m_messageClient.start();
		synchronized (m_lock) {
			// wait (timeout in seconds) for the endpoint factory to create the connector, unless
			// it did so before this block was entered
			if (m_beanClientConnector == null) {
				m_lock.wait(TimeOut*1000);
			}
			// Success is judged by the connector field after the wait, not by how the wait ended.
			if (m_beanClientConnector == null) {
				// Stops the client that was already started before reporting failure, so a failed
				// stub does not leave it running.
				m_messageClient.disconnect();
				throw new Exception ("Failed to connect to " + address.getHostName() + " on port " + port);	
			}
		}
	}
	
	/**
	 * Endpoint callback for a lost connection. Each registered listener gets its own stored key as
	 * handback, and the incoming handback is not used. Listeners must not add or remove disconnect
	 * listeners from inside this callback, because the HashMap iterator would then fail.
	 */
	public void disconnect (Object handback) {
		Iterator iterator = m_disconnectListeners.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry)iterator.next();
			((EndpointDisconnectListener)entry.getKey()).disconnect(entry.getValue());			
		}
		// The stub is torn down only after all listeners have been told.
		disconnect();
	}

	/**
	 * Acts only while both fields are set, so a second call does nothing. Afterwards every
	 * forwarding method throws its "not established or disconnected" exception.
	 */
	public void disconnect () {
		if (m_messageClient != null && m_beanClientConnector != null) {
			m_messageClient.disconnect();
			m_messageClient = null;
			m_beanClientConnector = null;
		}
	}
	
	/**
	 * Shows the pattern every forwarding method follows: delegate to the connector if there is
	 * one, otherwise throw an unchecked RuntimeException, which needs no declaration.
	 */
	public void addNotificationListener (
		ObjectName name, 
		NotificationListener listener, 
		NotificationFilter filter,
		Object handback) throws InstanceNotFoundException {
	       
		if (m_beanClientConnector != null)
			m_beanClientConnector.addNotificationListener (name, listener, filter, handback);
		else
			throw new RuntimeException ("Connection with the server was not established or the server disconnected");
	}

	/**
	 * Same as the overload above, but the listener is named by an ObjectName instead of being
	 * passed as an object.
	 */
	public void addNotificationListener(
		ObjectName name, 
		ObjectName listener, 
		NotificationFilter filter, 
		Object handback) throws InstanceNotFoundException {

		if (m_beanClientConnector != null)
			m_beanClientConnector.addNotificationListener (name, listener, filter, handback);
		else
			throw new RuntimeException ("Connection with the server was not established or the server disconnected");
	}

	
	/**
	 * This createMBean and the other variants below throw whether or not a connection exists, and
	 * they never reach the connector.
	 */
	public ObjectInstance createMBean(
		String className, 
		ObjectName name)
		throws
		ReflectionException,
		InstanceAlreadyExistsException,
		MBeanRegistrationException,
		MBeanException,
		NotCompliantMBeanException {
			
			throw new RuntimeException ("Remote invocation of the method is not supported");
	}
	
	public ObjectInstance createMBean(
		String className,
		ObjectName name,
		ObjectName loaderName)
		throws
		ReflectionException,
		InstanceAlreadyExistsException,
		MBeanRegistrationException,
		MBeanException,
		NotCompliantMBeanException,
		InstanceNotFoundException {

			throw new RuntimeException ("Remote invocation of the method is not supported");			
	}
		
	public ObjectInstance createMBean(
		String className,
		ObjectName name,
		ObjectName loaderName,
		Object[] ctorParams,
		String[] ctorSignature)
		throws
		ReflectionException,
		InstanceAlreadyExistsException,
		MBeanRegistrationException,
		MBeanException,
		NotCompliantMBeanException,
		InstanceNotFoundException {

		throw new RuntimeException ("Remote invocation of the method is not supported");
	}

	public ObjectInstance createMBean(
		String className, 
		ObjectName loaderName,
		Object[] ctorParams,
		String[] ctorSignature)
		throws
		ReflectionException,
		InstanceAlreadyExistsException,
		MBeanRegistrationException,
		MBeanException,
		NotCompliantMBeanException {

		throw new RuntimeException ("Remote invocation of the method is not supported");			
	}
	
	/**
	 * The three deserialize overloads differ only in how the class loader is chosen: by MBean
	 * name, by class name, or by class name plus loader name. Each passes straight to the matching
	 * connector method.
	 */
	public ObjectInputStream deserialize(
		ObjectName name,
		byte[] data)
		throws
		InstanceNotFoundException,
		OperationsException {
			
		if (m_beanClientConnector != null)
			return m_beanClientConnector.deserialize (name, data);		
		else
			throw new RuntimeException ("Connection with the server was not established or the server disconnected");
	}
	
	public ObjectInputStream deserialize(String name, byte[] data)
		throws OperationsException,
		ReflectionException {
		
		if (m_beanClientConnector != null)
			return m_beanClientConnector.deserialize (name, data);
		else
			throw new RuntimeException ("Connection with the server was not established or the server disconnected");
	}
	
	public ObjectInputStream deserialize(String className, ObjectName loaderName, byte[] data)
		throws
		InstanceNotFoundException,
		OperationsException,
		ReflectionException {
		
		if (m_beanClientConnector != null)
			return m_beanClientConnector.deserialize (className, loaderName, data);
		else
			throw new RuntimeException ("Connection with the server was not established or the server disconnected");
	}
	
	/**
	 * getAttribute and getAttributes pass the MBean name and the requested attribute names through
	 * unchanged.
	 */
	public Object getAttribute(ObjectName name, String attribute)
		throws
		MBeanException,
		AttributeNotFoundException,
		InstanceNotFoundException,
		ReflectionException {
		
		if (m_beanClientConnector != null)
			return m_beanClientConnector.getAttribute (name, attribute);
		else
			throw new RuntimeException ("Connection with the server was not established or the server disconnected");
	}
	
	public AttributeList getAttributes(ObjectName name, String[] attributes)
		throws
		InstanceNotFoundException,
		ReflectionException {
		
		if (m_beanClientConnector != null)
			return m_beanClientConnector.getAttributes (name, attributes);
		else
			throw new RuntimeException ("Connection with the server was not established or the server disconnected");
	}
	
	/**
	 * Even this argument-free query needs a live connector and throws without one.
	 */
	public String getDefaultDomain() {
		
		if (m_beanClientConnector != null)
			return m_beanClientConnector.getDefaultDomain ();
		else
			throw new RuntimeException ("Connection with the server was not established or the server disconnected");
	}
	
	public java.lang.Integer getMBeanCount() {
		
		if (m_beanClientConnector != null)
			return m_beanClientConnector.getMBeanCount ();
		else
			throw new RuntimeException ("Connection with the server was not established or the server disconnected");
	}
	
	/**
	 * getMBeanInfo passes IntrospectionException and ReflectionException from the connector
	 * through to the caller.
	 */
	public MBeanInfo getMBeanInfo(ObjectName name)
		throws
		InstanceNotFoundException,
		IntrospectionException,
		ReflectionException {
		
		if (m_beanClientConnector != null)
			return m_beanClientConnector.getMBeanInfo (name);
		else
			throw new RuntimeException ("Connection with the server was not established or the server disconnected");
	}
	
	public ObjectInstance getObjectInstance(ObjectName name)
		throws InstanceNotFoundException {

		if (m_beanClientConnector != null)
			return m_beanClientConnector.getObjectInstance (name);
		else
			throw new RuntimeException ("Connection with the server was not established or the server disconnected");
	}
	
	/**
	 * Like createMBean, none of the instantiate overloads is served remotely.
	 */
	public java.lang.Object instantiate(String className)
		throws ReflectionException,
		MBeanException {

		throw new RuntimeException ("Remote invocation of the method is not supported");
	}
	
	
	public java.lang.Object instantiate(
		String className,
		ObjectName loaderName)
		throws ReflectionException,
		MBeanException,
		InstanceNotFoundException {

		throw new RuntimeException ("Remote invocation of the method is not supported");
	}
	
	
	public java.lang.Object instantiate(
		String className,
		Object[] ctorParams,
		String[] ctorSignature)
		throws ReflectionException,
		MBeanException {

		throw new RuntimeException ("Remote invocation of the method is not supported");
	}
	
	public java.lang.Object instantiate(
		String className,
		ObjectName loaderName,
		Object[] ctorParams,
		String[] ctorSignature)
		throws ReflectionException,
		MBeanException,
		InstanceNotFoundException {

		throw new RuntimeException ("Remote invocation of the method is not supported");
	}
	
	public boolean isInstanceOf (ObjectName name, String className) 
		throws InstanceNotFoundException {
		
		if (m_beanClientConnector != null)
			return m_beanClientConnector.isInstanceOf (name, className);
		else
			throw new RuntimeException ("Connection with the server was not established or the server disconnected");
	}
	
	/**
	 * Without a connection this throws instead of returning false, so a caller cannot tell "not
	 * registered" apart from "not connected" by the return value alone.
	 */
	public boolean isRegistered(ObjectName name) {
		
		if (m_beanClientConnector != null)
			return m_beanClientConnector.isRegistered (name);
		else
			throw new RuntimeException ("Connection with the server was not established or the server disconnected");
	}
	
	/**
	 * Only queryNames is forwarded. Asking for ObjectInstance sets always throws.
	 */
	public java.util.Set queryMBeans(ObjectName name, QueryExp query) {
		
		throw new RuntimeException ("Remote invocation of the method is not supported");
	}
	
	public java.util.Set queryNames(ObjectName name, QueryExp query) {
		
		if (m_beanClientConnector != null)
			return m_beanClientConnector.queryNames (name, query);
		else
			throw new RuntimeException ("Connection with the server was not established or the server disconnected");
	}
	
	/**
	 * registerMBean always throws, as the creation methods do.
	 */
	public ObjectInstance registerMBean(Object object, ObjectName name)
		throws
		InstanceAlreadyExistsException,
		MBeanRegistrationException,
		NotCompliantMBeanException {
	   
		throw new RuntimeException ("Remote invocation of the method is not supported");
	}
	
	/**
	 * The four removeNotificationListener overloads match the add overloads by listener kind,
	 * either an object or an ObjectName. They add filter and handback variants.
	 */
	public void removeNotificationListener(ObjectName name, NotificationListener listener)
		throws
		InstanceNotFoundException,
		ListenerNotFoundException {
		
		if (m_beanClientConnector != null)
			m_beanClientConnector.removeNotificationListener (name, listener);
		else
			throw new RuntimeException ("Connection with the server was not established or the server disconnected");
	}
	
	public void removeNotificationListener(
		ObjectName name, ObjectName listenerName)
		throws
		InstanceNotFoundException,
		ListenerNotFoundException {
		
		if (m_beanClientConnector != null)
			m_beanClientConnector.removeNotificationListener (name, listenerName);	
		else
			throw new RuntimeException ("Connection with the server was not established or the server disconnected");
	}
	
	public void removeNotificationListener(
		ObjectName name, 
		ObjectName listener,
		NotificationFilter filter, 
		java.lang.Object handback)
		throws
		InstanceNotFoundException,
		ListenerNotFoundException {
		
		if (m_beanClientConnector != null)
			m_beanClientConnector.removeNotificationListener (name, listener, filter, handback);
		else
			throw new RuntimeException ("Connection with the server was not established or the server disconnected");
	}

	public void removeNotificationListener(
		ObjectName name, 
		NotificationListener listener, 
		NotificationFilter filter, 
		java.lang.Object handback)
		throws
		InstanceNotFoundException,
		ListenerNotFoundException {
		
		if (m_beanClientConnector != null)
			m_beanClientConnector.removeNotificationListener (name, listener, filter, handback);
		else
			throw new RuntimeException ("Connection with the server was not established or the server disconnected");
	}


	/**
	 * setAttribute returns nothing, while setAttributes returns the list the connector reports
	 * back.
	 */
	public void setAttribute(ObjectName name, Attribute attr)
		throws
		InstanceNotFoundException,
		AttributeNotFoundException,
		InvalidAttributeValueException,
		MBeanException,
		ReflectionException {
		
		if (m_beanClientConnector != null)
			m_beanClientConnector.setAttribute (name,attr);
		else
			throw new RuntimeException ("Connection with the server was not established or the server disconnected");
	}
	
	public AttributeList setAttributes(ObjectName name, AttributeList attrList) 
		throws
		InstanceNotFoundException,
		ReflectionException {
		
		if (m_beanClientConnector != null)
			return m_beanClientConnector.setAttributes (name,attrList);
		else
			throw new RuntimeException ("Connection with the server was not established or the server disconnected");
	}
	
	/**
	 * Removing MBeans is rejected in the same way as creating them.
	 */
	public void unregisterMBean(ObjectName name)
		throws InstanceNotFoundException, MBeanRegistrationException {
		
		throw new RuntimeException ("Remote invocation of the method is not supported");
	}
	
	/**
	 * Operation arguments and signature strings are forwarded unchanged.
	 */
	public java.lang.Object invoke(
		ObjectName name, 
		String operationName,
		Object params [], 
		String signature [])
		throws InstanceNotFoundException, MBeanException, ReflectionException { 
		
		if (m_beanClientConnector != null)
			return m_beanClientConnector.invoke (name, operationName, params, signature);
		else
			throw new RuntimeException ("Connection with the server was not established or the server disconnected");
	}

	/**
	 * Returns the Collector array that login accepts. Unlike login and logout, it reports a
	 * missing connection with a RuntimeException and not a LoginException.
	 */
	public Collector[] prompt() throws LoginException {
		if (m_beanClientConnector != null)
			return m_beanClientConnector.prompt();
		else
			throw new RuntimeException ("Connection with the server was not established or the server disconnected");
	}

	/**
	 * Without a connection this throws LoginException, the type login callers already handle.
	 */
	public Subject login(Collector[] collectors) throws LoginException {

		if (m_beanClientConnector != null) {
			return m_beanClientConnector.login(collectors);
		}
		else
			throw new LoginException ("Connection with the server was not established or the server disconnected");
	}

	/**
	 * Needs a live connector. A logout after the connection drops throws LoginException.
	 */
	public void logout() throws LoginException {
		
		if (m_beanClientConnector != null) {
			m_beanClientConnector.logout();
		} else
			throw new LoginException ("Connection with the server was not established or the server disconnected");
	}

	/**
	 * The key is stored as the map value and handed back as the handback argument when
	 * disconnect(Object) fires.
	 */
	public void addServerDisconnectListener(EndpointDisconnectListener listener, Object key) {
		m_disconnectListeners.put(listener, key);
	}
	
	/**
	 * The key argument is ignored, and removal is by listener alone, because listeners are the map
	 * keys.
	 */
	public void removeServerDisconnectListener(EndpointDisconnectListener listener, Object key) {
		m_disconnectListeners.remove(listener);
	}
	
	/**
	 * Connects to port 1373 on the local host with the default ten-second timeout and prints the
	 * remote MBean count.
	 */
	public static void main (String [] argv) {
		Object objectName = null;

		try {
			NotificationFilter filter = new NotificationFilter () {
				public boolean isNotificationEnabled(Notification notification) {
					return true;	
				}
			};
			
			NotificationListener listener = new NotificationListener () {
				public void handleNotification(Notification notification, Object handback) {
				}
			};
			
			// A connect timeout surfaces here as an Exception and is printed by the catch below.
			MBeanServerStub mBeanServer = new MBeanServerStub(InetAddress.getLocalHost(), 1373);
			System.out.println ("MBeanCount=" + mBeanServer.getMBeanCount());

		} catch (Exception ex) {
			// Failures go to standard output, not to standard error.
			ex.printStackTrace(System.out);		
		}
	}

}
