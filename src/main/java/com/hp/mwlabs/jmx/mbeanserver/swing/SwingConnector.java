/*
 * Serves as an MBeanServer that forwards every call to a target server set at run time, adding a
 * Swing login prompt for servers that need authentication. Most read, invoke, query, attribute and
 * listener calls are wrapped in small PrivilegedExceptionAction classes and passed through
 * doPrivilegedAction. When the target is a SecureMBeanServer, that method shows a LoginDialog once
 * the server asks for credentials, caches the returned Subject, and runs later actions as that
 * Subject. Creation, instantiation, registration, deserialization and class-loader calls go
 * straight to the target. setMBeanServer must be called before any MBeanServer method, and
 * setFrame supplies the parent window for dialogs.
 */
package com.hp.mwlabs.jmx.mbeanserver.swing;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.jmx.SecureMBeanServer;
import com.hp.mw.security.LocalizedFailedLoginException;
import com.hp.mw.security.RequiresLoginException;
import com.hp.mw.security.collectors.Collector;

import java.awt.Frame;
import java.io.ObjectInputStream;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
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
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.OperationsException;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.loading.ClassLoaderRepository;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;
import javax.swing.JOptionPane;

/**
 * Implements the whole MBeanServer interface by delegation, so GUI code can keep one reference
 * while the target server is swapped underneath it.
 */
public class SwingConnector implements MBeanServer {

	/**
	 * Fully qualified class name, used as the resource scope for ResourceManager lookups and for
	 * LocalizedFailedLoginException message keys.
	 */
	public static final String CLASS = SwingConnector.class.getName();
	/**
	 * Target server every call is delegated to; while it is null, every MBeanServer method here
	 * except the two empty removeNotificationListener overloads throws a RuntimeException.
	 */
	private MBeanServer m_beanServer;
	/**
	 * Parent window for the login dialog and for the login-failure message box.
	 */
	private Frame m_frame;
	/**
	 * Subject returned by the last successful login; while it is non-null, doPrivilegedAction
	 * skips the login loop and runs every action through Subject.doAs.
	 */
	private Subject m_subject = null;

	/**
	 * Only stores the frame; it is read the next time a login dialog or error box is shown.
	 */
	public void setFrame(Frame frame) {
		m_frame = frame;
	}

	/**
	 * Replaces the target server and forgets any cached Subject, so credentials obtained from one
	 * server are never presented to another.
	 */
	public void setMBeanServer(MBeanServer server) {
		m_beanServer = server;
		//In case that the user switched to another mbeanserver
		m_subject = null;
	}

	// Implements MBeanServer
    /**
     * @see MBeanServer#addNotificationListener(ObjectName, NotificationListener, NotificationFilter, Object)
     */
    public void addNotificationListener(
			ObjectName name, 
			NotificationListener listener, 
			NotificationFilter filter, 
			Object handBack)
		throws InstanceNotFoundException {
		// Each wrapped method follows the same pattern: reject an unset server, run the matching
		// action through doPrivilegedAction, and rethrow the checked exceptions the interface
		// declares unchanged.
		if (m_beanServer != null) {
			try {
				// The action's constructor overload records which listener form was passed, and
				// its run method picks the matching server overload.
				doPrivilegedAction(new AddNotificationListenerAction(name, listener, filter, handBack));
			} catch (InstanceNotFoundException e) {
				throw e;
			} catch (Throwable e) {
				// Any other failure, including login failures from doPrivilegedAction, is printed
				// to System.err and rethrown as an unchecked exception. Only the localized message
				// is carried into it, not the original exception as a cause.
				e.printStackTrace(System.err);
				throw new RuntimeException(e.getLocalizedMessage());
			}
		} else {
			throw new RuntimeException("Connection with the server was not established");
		}
	}

    /**
     * @see MBeanServer#addNotificationListener(ObjectName, ObjectName, NotificationFilter, Object)
     */
    public void addNotificationListener(
			ObjectName name,
			ObjectName listener,
			NotificationFilter filter,
			Object handBack)
		throws InstanceNotFoundException {
		if (m_beanServer != null) {
			try {
				// Same action class as the NotificationListener overload; here the listener is
				// stored as an ObjectName.
				doPrivilegedAction(new AddNotificationListenerAction(name, listener, filter, handBack));
			} catch (InstanceNotFoundException e) {
				throw e;
			} catch (Throwable e) {
				e.printStackTrace(System.err);
				throw new RuntimeException(e.getLocalizedMessage());
			}
		} else {
			throw new RuntimeException("Connection with the server was not established");
		}
	}

    /**
     * @see MBeanServer#createMBean(String, ObjectName)
     */
    public ObjectInstance createMBean(String className, ObjectName name)
		throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException {
		// Calls the target directly rather than through doPrivilegedAction, so no login prompt is
		// shown and no cached Subject is applied. The same holds for the other createMBean,
		// instantiate, deserialize, registerMBean, unregisterMBean, getDefaultDomain, getDomains
		// and class-loader methods.
		if (m_beanServer != null) {
			return m_beanServer.createMBean(className, name);
		} else {
			throw new RuntimeException("Connection with the server was not established");
		}
	}

    /**
     * @see MBeanServer#createMBean(String, ObjectName, ObjectName)
     */
    public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName)
		throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException {
		if (m_beanServer != null) {
			return m_beanServer.createMBean(className, name, loaderName);
		} else {
			throw new RuntimeException("Connection with the server was not established");
		}
	}

    /**
     * @see MBeanServer#createMBean(String, ObjectName, ObjectName, Object[], String[])
     */
    public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName, Object params[], String signature[])
		throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException {
		if (m_beanServer != null) {
			return m_beanServer.createMBean(className, name, loaderName, params, signature);
		} else {
			throw new RuntimeException("Connection with the server was not established");
		}
	}

    /**
     * @see MBeanServer#createMBean(String, ObjectName, Object[], String[])
     */
    public ObjectInstance createMBean(String className, ObjectName name, Object params[], String signature[])
		throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException {
		if (m_beanServer != null) {
			return m_beanServer.createMBean(className, name, params, signature);
		} else {
			throw new RuntimeException("Connection with the server was not established");
		}
	}

    /**
     * @see MBeanServer#deserialize(ObjectName, byte[])
     */
    public ObjectInputStream deserialize(ObjectName name, byte data[])
		throws InstanceNotFoundException, OperationsException {
		if (m_beanServer != null) {
			return m_beanServer.deserialize(name, data);
		} else {
			throw new RuntimeException("Connection with the server was not established");
		}
	}

    /**
     * @see MBeanServer#deserialize(String, byte[])
     */
    public ObjectInputStream deserialize(String className, byte data[])
		throws OperationsException, ReflectionException {
		if (m_beanServer != null) {
			return m_beanServer.deserialize(className, data);
		} else {
			throw new RuntimeException("Connection with the server was not established");
		}
	}

    /**
     * @see MBeanServer#deserialize(String, ObjectName, byte[])
     */
    public ObjectInputStream deserialize(String className, ObjectName name, byte data[])
		throws InstanceNotFoundException, OperationsException, ReflectionException {
		if (m_beanServer != null) {
			return m_beanServer.deserialize(className, name, data);
		} else {
			throw new RuntimeException("Connection with the server was not established");
		}
	}

    /**
     * @see MBeanServer#getAttribute(ObjectName, String)
     */
    public Object getAttribute(ObjectName name, String attribute)
		throws MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException {
		if (m_beanServer != null) {
			try {
				// The action result is returned as is, since getAttribute already returns Object.
				return doPrivilegedAction(new GetAttributeAction(name, attribute));
			} catch (InstanceNotFoundException e) {
				throw e;
			} catch (MBeanException e) {
				throw e;
			} catch (ReflectionException e) {
				throw e;
			} catch (AttributeNotFoundException e) {
				throw e;
			} catch (Throwable e) {
				e.printStackTrace(System.err);
				throw new RuntimeException(e.getLocalizedMessage());
			}
		} else {
			throw new RuntimeException("Connection with the server was not established");
		}
	}

    /**
     * @see MBeanServer#getAttributes(ObjectName, String[])
     */
    public AttributeList getAttributes(ObjectName name, String attributes[])
		throws InstanceNotFoundException, ReflectionException {
		if (m_beanServer != null) {
			try {
				// doPrivilegedAction returns Object, so the AttributeList from the action is cast
				// back to the interface's return type.
				return (AttributeList)doPrivilegedAction(new GetAttributesAction(name, attributes));
			} catch (InstanceNotFoundException e) {
				throw e;
			} catch (ReflectionException e) {
				throw e;
			} catch (Throwable e) {
				e.printStackTrace(System.err);
				throw new RuntimeException(e.getLocalizedMessage());
			}
		} else {
			throw new RuntimeException("Connection with the server was not established");
		}
	}

    /**
     * @see MBeanServer#getDefaultDomain()
     */
    public String getDefaultDomain() {
		if (m_beanServer != null) {
			return m_beanServer.getDefaultDomain();
		} else {
			throw new RuntimeException("Connection with the server was not established");
		}
	}

    /**
     * @see MBeanServer#getMBeanCount()
     */
    public Integer getMBeanCount() {
		if (m_beanServer != null) {
			try {
				// An anonymous action is used here since the call takes no arguments to capture.
				// It still goes through doPrivilegedAction, so counting MBeans can trigger a login
				// prompt.
				return (Integer)doPrivilegedAction(new PrivilegedExceptionAction() {
					public Object run()
						throws Exception {
						return m_beanServer.getMBeanCount();
					}
				}
				);
			} catch (Throwable e) {
				e.printStackTrace(System.err);
				throw new RuntimeException(e.getLocalizedMessage());
			}
		} else {
			throw new RuntimeException("Connection with the server was not established");
		}
	}

    /**
     * @see MBeanServer#getMBeanInfo(ObjectName)
     */
    public MBeanInfo getMBeanInfo(ObjectName name)
		throws InstanceNotFoundException, IntrospectionException, ReflectionException {
		if (m_beanServer != null) {
			try {
				// Checked exceptions from getMBeanInfo, such as IntrospectionException, reach the
				// caller unchanged, because run is declared to throw Exception and
				// doPrivilegedAction rethrows them.
				return (MBeanInfo)doPrivilegedAction(new GetMBeanInfoAction(name));
			} catch (InstanceNotFoundException e) {
				throw e;
			} catch (IntrospectionException e) {
				throw e;
			} catch (ReflectionException e) {
				throw e;
			} catch (Throwable e) {
				e.printStackTrace(System.err);
				throw new RuntimeException(e.getLocalizedMessage());
			}
		} else {
			throw new RuntimeException("Connection with the server was not established");
		}
	}

    /**
     * @see MBeanServer#getObjectInstance(ObjectName)
     */
    public ObjectInstance getObjectInstance(ObjectName name)
		throws InstanceNotFoundException {
		if (m_beanServer != null) {
			try {
				return (ObjectInstance)doPrivilegedAction(new GetObjectInstanceAction(name));
			} catch (InstanceNotFoundException e) {
				throw e;
			} catch (Throwable e) {
				e.printStackTrace(System.err);
				throw new RuntimeException(e.getLocalizedMessage());
			}
		} else {
			throw new RuntimeException("Connection with the server was not established");
		}
	}

    /**
     * @see MBeanServer#instantiate(String)
     */
    public Object instantiate(String className)
		throws ReflectionException, MBeanException {
		if (m_beanServer != null) {
			return m_beanServer.instantiate(className);
		} else {
			throw new RuntimeException("Connection with the server was not established");
		}
	}

    /**
     * @see MBeanServer#instantiate(String, ObjectName)
     */
    public Object instantiate(String className, ObjectName loaderName)
		throws ReflectionException, MBeanException, InstanceNotFoundException {
		if (m_beanServer != null) {
			return m_beanServer.instantiate(className, loaderName);
		} else {
			throw new RuntimeException("Connection with the server was not established");
		}
	}

    /**
     * @see MBeanServer#instantiate(String, Object[], String[])
     */
    public Object instantiate(String className, Object params[], String signature[])
		throws ReflectionException, MBeanException {
		if (m_beanServer != null) {
			return m_beanServer.instantiate(className, params, signature);
		} else {
			throw new RuntimeException("Connection with the server was not established");
		}
	}

    /**
     * @see MBeanServer#instantiate(String, ObjectName, Object[], String[])
     */
    public Object instantiate(String className, ObjectName loaderName, Object params[], String signature[])
		throws ReflectionException, MBeanException, InstanceNotFoundException {
		if (m_beanServer != null) {
			return m_beanServer.instantiate(className, loaderName, params, signature);
		} else {
			throw new RuntimeException("Connection with the server was not established");
		}
	}

    /**
     * @see MBeanServer#invoke(ObjectName, String, Object[], String[])
     */
    public Object invoke(ObjectName name, String operation, Object params[], String signature[])
		throws InstanceNotFoundException, MBeanException, ReflectionException {
		if (m_beanServer != null) {
			try {
				return doPrivilegedAction(new InvokeAction(name, operation, params, signature));
			} catch (InstanceNotFoundException e) {
				throw e;
			} catch (MBeanException e) {
				throw e;
			} catch (ReflectionException e) {
				throw e;
			} catch (Throwable e) {
				e.printStackTrace(System.err);
				throw new RuntimeException(e.getLocalizedMessage());
			}
		} else {
			throw new RuntimeException("Connection with the server was not established");
		}
	}

    /**
     * @see MBeanServer#isInstanceOf(ObjectName, String)
     */
    public boolean isInstanceOf(ObjectName name, String className)
		throws InstanceNotFoundException {
		if (m_beanServer != null) {
			try {
				// The action boxes the boolean result into a Boolean, which is cast and unboxed
				// here.
				return ((Boolean)doPrivilegedAction(new IsInstanceOfAction(name, className)));
			} catch (InstanceNotFoundException e) {
				throw e;
			} catch (Throwable e) {
				e.printStackTrace(System.err);
				throw new RuntimeException(e.getLocalizedMessage());
			}
		} else {
			throw new RuntimeException("Connection with the server was not established");
		}
	}

    /**
     * @see MBeanServer#isRegistered(ObjectName)
     */
    public boolean isRegistered(ObjectName name) {
		if (m_beanServer != null) {
			try {
				// Even a simple registration check is routed through the login flow, so it may
				// open the login dialog.
				return ((Boolean)doPrivilegedAction(new IsRegisteredAction(name)));
			} catch (Throwable e) {
				e.printStackTrace(System.err);
				throw new RuntimeException(e.getLocalizedMessage());
			}
		} else {
			throw new RuntimeException("Connection with the server was not established");
		}
	}

    /**
     * @see MBeanServer#queryMBeans(ObjectName, QueryExp)
     */
    public Set queryMBeans(ObjectName name, QueryExp query) {
		if (m_beanServer != null) {
			try {
				// The Set produced by the action is cast back from Object; queryNames below does
				// the same.
				return ((Set)doPrivilegedAction(new QueryMBeansAction(name, query)));
			} catch (Throwable e) {
				e.printStackTrace(System.err);
				throw new RuntimeException(e.getLocalizedMessage());
			}
		} else {
			throw new RuntimeException("Connection with the server was not established");
		}
	}

    /**
     * @see MBeanServer#queryNames(ObjectName, QueryExp)
     */
    public Set queryNames(ObjectName name, QueryExp query) {
		if (m_beanServer != null) {
			try {
				return ((Set)doPrivilegedAction(new QueryNamesAction(name, query)));
			} catch (Throwable e) {
				e.printStackTrace(System.err);
				throw new RuntimeException(e.getLocalizedMessage());
			}
		} else {
			throw new RuntimeException("Connection with the server was not established");
		}
	}

    /**
     * @see MBeanServer#registerMBean(Object, ObjectName)
     */
    public ObjectInstance registerMBean(Object obj, ObjectName name)
		throws InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException {
		if (m_beanServer != null) {
			return m_beanServer.registerMBean(obj, name);
		} else {
			throw new RuntimeException("Connection with the server was not established");
		}
	}

    /**
     * @see MBeanServer#removeNotificationListener(ObjectName, NotificationListener)
     */
    public void removeNotificationListener(ObjectName name, NotificationListener listener)
		throws InstanceNotFoundException, ListenerNotFoundException {
		if (m_beanServer != null) {
			try {
				// A listener that is neither a NotificationListener nor an ObjectName cannot reach
				// here, because both constructors take one of those types.
				doPrivilegedAction(new RemoveNotificationListenerAction(name, listener));
			} catch (InstanceNotFoundException e) {
				throw e;
			} catch (ListenerNotFoundException e) {
				throw e;
			} catch (Throwable e) {
				e.printStackTrace(System.err);
				throw new RuntimeException(e.getLocalizedMessage());
			}
		} else {
			throw new RuntimeException("Connection with the server was not established");
		}
	}

    /**
     * @see MBeanServer#removeNotificationListener(ObjectName, ObjectName)
     */
    public void removeNotificationListener(ObjectName name, ObjectName listener)
		throws InstanceNotFoundException, ListenerNotFoundException {
		if (m_beanServer != null) {
			try {
				doPrivilegedAction(new RemoveNotificationListenerAction(name, listener));
			} catch (InstanceNotFoundException e) {
				throw e;
			} catch (ListenerNotFoundException e) {
				throw e;
			} catch (Throwable e) {
				e.printStackTrace(System.err);
				throw new RuntimeException(e.getLocalizedMessage());
			}
		} else {
			throw new RuntimeException("Connection with the server was not established");
		}
	}

    /**
     * @see MBeanServer#removeNotificationListener(ObjectName, NotificationListener, NotificationFilter, Object)
     */
    public void removeNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handBack)
		throws InstanceNotFoundException, ListenerNotFoundException {
	}

    /**
     * @see MBeanServer#removeNotificationListener(ObjectName, ObjectName, NotificationFilter, Object)
     */
    public void removeNotificationListener(ObjectName name, ObjectName listener, NotificationFilter filter, Object handBack)
		throws InstanceNotFoundException, ListenerNotFoundException {
	}

    /**
     * @see MBeanServer#setAttribute(ObjectName, Attribute)
     */
    public void setAttribute(ObjectName name, Attribute attribute)
		throws InstanceNotFoundException, AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
		if (m_beanServer != null) {
			try {
				// SetAttributeAction returns null, so the result of doPrivilegedAction is ignored.
				doPrivilegedAction(new SetAttributeAction(name, attribute));
			} catch (InstanceNotFoundException e) {
				throw e;
			} catch (MBeanException e) {
				throw e;
			} catch (ReflectionException e) {
				throw e;
			} catch (AttributeNotFoundException e) {
				throw e;
			} catch (InvalidAttributeValueException e) {
				throw e;
			} catch (Throwable e) {
				e.printStackTrace(System.err);
				throw new RuntimeException(e.getLocalizedMessage());
			}
		} else {
			throw new RuntimeException("Connection with the server was not established");
		}
	}

    /**
     * @see MBeanServer#setAttributes(ObjectName, AttributeList)
     */
    public AttributeList setAttributes(ObjectName name, AttributeList attributes)
		throws InstanceNotFoundException, ReflectionException {
		if (m_beanServer != null) {
			try {
				// The AttributeList the server reports as actually set is returned to the caller.
				return (AttributeList)doPrivilegedAction(new SetAttributesAction(name, attributes));
			} catch (InstanceNotFoundException e) {
				throw e;
			} catch (ReflectionException e) {
				throw e;
			} catch (Throwable e) {
				e.printStackTrace(System.err);
				throw new RuntimeException(e.getLocalizedMessage());
			}
		} else {
			throw new RuntimeException("Connection with the server was not established");
		}
	}

    /**
     * @see MBeanServer#unregisterMBean(ObjectName)
     */
    public void unregisterMBean(ObjectName name)
		throws InstanceNotFoundException, MBeanRegistrationException {
		if (m_beanServer != null) {
			// Unregistration is delegated directly, without the login handling used by the
			// attribute and invoke calls.
			m_beanServer.unregisterMBean(name);
		} else {
			throw new RuntimeException("Connection with the server was not established");
		}
	}

    /**
     * Delegates directly, so no login is attempted.
     */
    public String[] getDomains() {
		if (m_beanServer != null) {
			return m_beanServer.getDomains();
		} else {
			throw new RuntimeException("Connection with the server was not established");
		}
	}

    /**
     * Delegates directly; InstanceNotFoundException from the target reaches the caller unchanged.
     */
    public ClassLoader getClassLoaderFor(ObjectName name) throws InstanceNotFoundException {
		if (m_beanServer != null) {
			return m_beanServer.getClassLoaderFor(name);
		} else {
			throw new RuntimeException("Connection with the server was not established");
		}
	}

    /**
     * Delegates directly with the same null-server check as the other methods.
     */
    public ClassLoader getClassLoader(ObjectName name) throws InstanceNotFoundException {
		if (m_beanServer != null) {
			return m_beanServer.getClassLoader(name);
		} else {
			throw new RuntimeException("Connection with the server was not established");
		}
	}

    /**
     * Delegates directly to the target server's repository.
     */
    public ClassLoaderRepository getClassLoaderRepository() {
		if (m_beanServer != null) {
			return m_beanServer.getClassLoaderRepository();
		} else {
			throw new RuntimeException("Connection with the server was not established");
		}
	}


	/**
	 * Runs the action, logging in on demand for a secure server. Example with no cached Subject:
	 * first run throws RequiresLoginException, the dialog succeeds and sets m_subject, the loop
	 * exits, and the action runs again as that Subject. So the action runs twice on the first call
	 * and once per call afterward. Exceptions from run other than RequiresLoginException leave
	 * this method unchanged.
	 */
	public Object doPrivilegedAction(PrivilegedExceptionAction action)
		throws Exception {

		// A server that is not a SecureMBeanServer gets no login handling: the else branch runs
		// the action directly with no Subject.
		if (m_beanServer instanceof SecureMBeanServer) {
			// We have secure jmx service here
			int i = 0;
			// Allows at most three unauthenticated attempts. Because && short-circuits, i is not
			// incremented when a Subject is already cached, so it stays 0 and the loop body never
			// runs.
			while((m_subject == null) && (++i <= 3)) {
				try {
					// First tries without credentials; the server signals through
					// RequiresLoginException when authentication is needed.
					return action.run();
				} catch (RequiresLoginException e) {
					// login need to be performed:
					Collector[] collectors = e.getCollectors();
					try {
						// If the server's login call fails inside login, the error box is shown
						// but no AbortedException is thrown, so control reaches continue and the
						// action is retried with i one higher.
						login(collectors);
						continue;
					} catch (AbortedException e1) {
						// Abort
					}
				}
				// Reached only when the user cancels the dialog. That ends the loop with m_subject
				// still null.
				break;
			}
			// Trace without a Subject: three failed logins leave i at 4 and give
			// TOO_MANY_LOGIN_ATTEMPTS. Cancelling the first prompt leaves i at 1 and gives
			// LOGIN_REQUIRED. Cancelling the third prompt leaves i at 3 and also gives
			// TOO_MANY_LOGIN_ATTEMPTS.
			if (m_subject != null) {
				//If we have a Subject, run the action as that Subject
				try {
					// Runs the action with the cached Subject as the access-control context. The
					// server's own checked exception comes wrapped in PrivilegedActionException.
					return Subject.doAs(m_subject, action);
				} catch (PrivilegedActionException e) {
					// Unwraps the PrivilegedActionException so callers see the server's original
					// checked exception and can match it against the types they rethrow.
					throw e.getException();
				}
			} else if (i >= 3) {
				// Message keys are resolved under CLASS; callers outside doPrivilegedAction
				// receive this as a RuntimeException carrying its localized message.
				throw new LocalizedFailedLoginException(CLASS, "TOO_MANY_LOGIN_ATTEMPTS");
			} else {
				// Used when fewer than three attempts were made and no Subject was obtained, that
				// is, when the user cancelled an earlier prompt.
				throw new LocalizedFailedLoginException(CLASS, "LOGIN_REQUIRED");
			}

		} else {
			// No security here (i.e. this server does not have Java Security)
			return action.run();
		}
	}

	/**
	 * Prompts for credentials and, on success, stores the Subject in m_subject. It throws
	 * AbortedException only when the dialog reports invalid input. A server-side login failure
	 * shows an error box and returns normally with m_subject unchanged. For a server that is not a
	 * SecureMBeanServer it does nothing.
	 */
	private void login(Collector[] collectors) throws LoginException {
		// Stays true when the server rejects the credentials, so that case is not treated as an
		// abort.
		boolean loginOK = true;
		if (m_beanServer instanceof SecureMBeanServer) {
			// We have secure jmx service here

			// Ask for user's credentials
			LoginDialog loginDialog = new LoginDialog(m_frame, collectors);
			loginDialog.show();

			// Read right after show returns; a false result means no usable credentials were
			// entered.
			if (loginDialog.isValid()) {
				try {
					// The collectors, now filled in by the dialog, are passed back to the server,
					// and the Subject it returns becomes the cached login.
					m_subject = ((SecureMBeanServer)m_beanServer).login(loginDialog.getCollectors());
				} catch (Throwable e) {
					// Shows the failure text, formatted with the exception, under the CLASS
					// resource scope; "Login Failed" is the fallback title if the key is missing.
					JOptionPane.showMessageDialog(
						m_frame,
						ResourceManager.formatString(CLASS, "LOGIN_FAILED_MESSAGE", e), // i18n
						ResourceManager.getString(CLASS, "LOGIN_FAILED_TITLE", "Login Failed"), // i18n
						JOptionPane.ERROR_MESSAGE);
				}
			} else {
				// No valid credentials were entered
				loginOK = false;
			}
			// Signals cancellation to doPrivilegedAction, which catches AbortedException and stops
			// prompting.
			if (! loginOK) {
				throw new AbortedException();
			}
		}
	}

	/**
	 * Each action class captures the call arguments at construction. run reads m_beanServer from
	 * the enclosing instance when it executes, not when the action is built.
	 */
	private class GetAttributeAction implements PrivilegedExceptionAction {
		private ObjectName m_objectName;
		private String m_attribute;
		public GetAttributeAction(ObjectName name, String attribute) {
			m_objectName = name;
			m_attribute = attribute;
		}
		public Object run()
			throws Exception {
			return m_beanServer.getAttribute(m_objectName, m_attribute);
		}
	}

	/**
	 * Captures the attribute name array, which is passed to the server unchanged.
	 */
	private class GetAttributesAction implements PrivilegedExceptionAction {
		private ObjectName m_objectName;
		private String [] m_attributes;
		public GetAttributesAction(ObjectName name, String [] attributes) {
			m_objectName = name;
			m_attributes = attributes;
		}
		public Object run()
			throws Exception {
			return m_beanServer.getAttributes(m_objectName, m_attributes);
		}
	}

	/**
	 * Captures the operation name, parameters and signature arrays for a single invoke call on the
	 * target server.
	 */
	private class InvokeAction implements PrivilegedExceptionAction {
		private ObjectName m_name;
		private String m_operation;
		private Object [] m_parameters;
		private String [] m_signature;
		public InvokeAction(ObjectName name, String operation, Object params[], String signature[]) {
			m_name = name;
			m_operation = operation;
			m_parameters = params;
			m_signature = signature;
		}
		public Object run()
			throws Exception {
			return m_beanServer.invoke(m_name, m_operation, m_parameters, m_signature);
		}
	}

	/**
	 * Captures the name pattern and query for queryMBeans; both go to the server unchanged.
	 */
	private class QueryMBeansAction implements PrivilegedExceptionAction {
		private ObjectName m_objectName;
		private QueryExp m_queryExp;
		public QueryMBeansAction(ObjectName name, QueryExp query) {
			m_objectName = name;
			m_queryExp = query;
		}
		public Object run()
			throws Exception {
			return m_beanServer.queryMBeans(m_objectName, m_queryExp);
		}
	}

	/**
	 * Same captured state as QueryMBeansAction, but run calls queryNames and so yields names
	 * rather than instances.
	 */
	private class QueryNamesAction implements PrivilegedExceptionAction {
		private ObjectName m_objectName;
		private QueryExp m_queryExp;
		public QueryNamesAction(ObjectName name, QueryExp query) {
			m_objectName = name;
			m_queryExp = query;
		}
		public Object run()
			throws Exception {
			return m_beanServer.queryNames(m_objectName, m_queryExp);
		}
	}

	/**
	 * One class serves both addNotificationListener overloads by storing the listener as Object
	 * and picking the server overload in run.
	 */
	private class AddNotificationListenerAction implements PrivilegedExceptionAction {
		private ObjectName m_objectName;
		/**
		 * Holds either a NotificationListener or an ObjectName, depending on which constructor
		 * built the action.
		 */
		private Object m_listener;
		private NotificationFilter m_filter;
		private Object m_handback;

		public AddNotificationListenerAction(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback) {
			m_objectName = name;
			m_listener = listener;
			m_filter = filter;
			m_handback = handback;
		}

		public AddNotificationListenerAction(ObjectName name, ObjectName listener, NotificationFilter filter, Object handback) {
			m_objectName = name;
			m_listener = listener;
			m_filter = filter;
			m_handback = handback;
		}

		public Object run()
			throws Exception {

			// A null listener calls neither server method, and the action still returns null
			// without error.
			if (m_listener != null) {
				if (m_listener instanceof NotificationListener) {
					m_beanServer.addNotificationListener(m_objectName, (NotificationListener)m_listener, m_filter, m_handback);
				} else if (m_listener instanceof ObjectName) {
					m_beanServer.addNotificationListener(m_objectName, (ObjectName)m_listener, m_filter, m_handback);
				}
			}

			return null;
		}
	}

	/**
	 * Mirrors AddNotificationListenerAction for the two-argument removeNotificationListener
	 * overloads, dispatching on the listener's runtime type.
	 */
	private class RemoveNotificationListenerAction implements PrivilegedExceptionAction {
		private ObjectName m_objectName;
		private Object m_listener;

		public RemoveNotificationListenerAction(ObjectName name, NotificationListener listener) {
			m_objectName = name;
			m_listener = listener;
		}

		public RemoveNotificationListenerAction(ObjectName name, ObjectName listener) {
			m_objectName = name;
			m_listener = listener;
		}

		public Object run()
			throws Exception {

			// As in the add action, a null listener makes this a no-op returning null.
			if (m_listener != null) {
				if (m_listener instanceof NotificationListener) {
					m_beanServer.removeNotificationListener(m_objectName, (NotificationListener)m_listener);
				} else if (m_listener instanceof ObjectName) {
					m_beanServer.removeNotificationListener(m_objectName, (ObjectName)m_listener);
				}
			}

			return null;
		}
	}

	/**
	 * Wraps setAttribute, which returns void, so run returns null to satisfy
	 * PrivilegedExceptionAction.
	 */
	private class SetAttributeAction implements PrivilegedExceptionAction {
		private ObjectName m_objectName;
		private Attribute m_attribute;
		public SetAttributeAction(ObjectName name, Attribute attribute) {
			m_objectName = name;
			m_attribute = attribute;
		}
		public Object run()
			throws Exception {
			m_beanServer.setAttribute(m_objectName, m_attribute);
			return null;
		}
	}

	/**
	 * Unlike the single-attribute action, this returns the server's resulting AttributeList.
	 */
	private class SetAttributesAction implements PrivilegedExceptionAction {
		private ObjectName m_objectName;
		private AttributeList m_attributes;
		public SetAttributesAction(ObjectName name, AttributeList attributes) {
			m_objectName = name;
			m_attributes = attributes;
		}
		public Object run()
			throws Exception {
			return m_beanServer.setAttributes(m_objectName, m_attributes);
		}
	}

	private class IsRegisteredAction implements PrivilegedExceptionAction {
		private ObjectName m_objectName;
		public IsRegisteredAction(ObjectName name) {
			m_objectName = name;
		}
		public Object run()
			throws Exception {
			// The primitive result is boxed so it can travel through doPrivilegedAction's Object
			// return; isRegistered unboxes it.
			return new Boolean(m_beanServer.isRegistered(m_objectName));
		}
	}

	private class IsInstanceOfAction implements PrivilegedExceptionAction {
		private ObjectName m_objectName;
		private String m_className;
		public IsInstanceOfAction(ObjectName name, String className) {
			m_objectName = name;
			m_className = className;
		}
		public Object run()
			throws Exception {
			// Boxed for the same reason; isInstanceOf casts it back to Boolean and unboxes it.
			return new Boolean(m_beanServer.isInstanceOf(m_objectName, m_className));
		}
	}

	/**
	 * Wraps getMBeanInfo so that IntrospectionException and the other checked exceptions propagate
	 * through doPrivilegedAction unchanged.
	 */
	private class GetMBeanInfoAction implements PrivilegedExceptionAction {
		private ObjectName m_objectName;
		public GetMBeanInfoAction(ObjectName name) {
			m_objectName = name;
		}
		public Object run()
			throws Exception {
			return m_beanServer.getMBeanInfo(m_objectName);
		}
	}

	/**
	 * Wraps getObjectInstance. An unknown name gives InstanceNotFoundException, which the public
	 * method rethrows unchanged.
	 */
	private class GetObjectInstanceAction implements PrivilegedExceptionAction {
		private ObjectName m_objectName;
		public GetObjectInstanceAction(ObjectName name) {
			m_objectName = name;
		}
		public Object run()
			throws Exception {
			return m_beanServer.getObjectInstance(m_objectName);
		}
	}
}
