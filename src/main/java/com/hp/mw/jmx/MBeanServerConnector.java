/*
 * Serves MBean server calls arriving over a message endpoint: the constructor registers the
 * connector as the endpoint's handler for MBEAN_SERVER requests, and handleRequest turns each
 * request's method name, parameter types and values into a reflective call on the server, replying
 * with the result or the thrown exception. Input streams travel beside the message values, both
 * for invoke arguments and for results. Listener stubs are swapped for proxies kept per listener
 * and MBean. A successful login stores a Subject under which later calls on this connector run
 * until logout.
 */
package com.hp.mw.jmx;

import com.hp.mwlabs.messaging.Message;
import com.hp.mwlabs.messaging.MessageEndpoint;
import com.hp.mwlabs.messaging.RequestHandler;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Hashtable;

import javax.management.MBeanServer;
import javax.security.auth.Subject;

public class MBeanServerConnector
	implements RequestHandler,
			   ConnectorConstants
{

	/**
	 * Null until a login returns a Subject, and reset by logout; while set, every call runs under
	 * Subject.doAs.
	 */
	private Subject m_subject;
	private MBeanServer m_server;
	private MessageEndpoint m_connection;
	/**
	 * Keyed by the two-element list of listener id and MBean name; List equality compares
	 * elements, so a fresh list finds the stored proxy.
	 */
	private Hashtable m_activeProxies;


	public MBeanServerConnector(MessageEndpoint connection,
								MBeanServer server)
	{
		m_server = server;
		m_connection = connection;
		m_activeProxies = new Hashtable(100);
		m_connection.registerRequestHandler(MBEAN_SERVER, this);
	}


	/**
	 * Executes the method listed in the passed message
	 * and turns the result into a reply.
	 */
	public Message handleRequest(Message request)
	{
		Object result = null;
		Message reply = new Message();
		MethodRequest methodRequest = (MethodRequest)request.
										getObjectValue(METHOD_REQUEST);
		String methodName = methodRequest.getMethodName();
		Class[] paramTypes = methodRequest.getParamTypes();
		Object[] params = methodRequest.getParamValues();

		// For invoke, params[2] is the argument array and params[3] the signature; a stream sent
		// at index i replaces argument i and its type name.
		if ( methodName.equals("invoke") ) {
			Object []objs = (Object [])params[2];
			String []names = (String [])params[3];

			for ( int i=0; objs != null && i<objs.length; i++ ) {
				InputStream is = (InputStream)request.getObjectValue(
									INPUT_STREAM, i);
				if ( is != null ) {
					String name = (String)request.getObjectValue(
											INPUT_STREAM_TYPE, i);
					objs[i] = is;
					names[i] = name;
				}
			}
		}

		String listenerId = null;
		for (int i=0; i< params.length; i++) {
			if (params[i] instanceof NotificationListenerStub) {
				listenerId = ((NotificationListenerStub)params[i]).
						getListenerId();
				// One proxy per listener and MBean (params[0]), so removing the listener
				// from one MBean leaves the proxy that the others hold.
				params[i] = getAssociatedProxy(listenerId, params[0]);
				break;
			}
		}

		try {
			// SecureMBeanServer is searched when the server implements it, so its methods can be
			// found; otherwise only MBeanServer methods resolve and any other name ends in
			// NoSuchMethodException.
			Method nativeMethod = (m_server instanceof SecureMBeanServer ? SecureMBeanServer.class : MBeanServer.class).
									getMethod(methodName, paramTypes);
			if (m_subject != null) {
				result = Subject.doAs(m_subject, new
					InvokeAction(nativeMethod, params));
			} else {
				result = new InvokeAction(nativeMethod, params).run();
			}

			if ( result instanceof InputStream ) {
				// The stream is sent as its own value; the result
				// only carries a marker.
				reply.setValue(INPUT_STREAM, result);
				result = INPUT_STREAM;
			} else {
				Utilities.checkSerializable(result, nativeMethod);
			}
			reply.setValue(METHOD_RESULT, result);
		} catch (NoSuchMethodException nsme) {
			System.out.println("MethodName=" + methodName);
			reply.setValue(THROWABLE, nsme);
		} catch (InvocationTargetException ite) {
			// Write out the stack of the exception that will be 
			// propagated to the client
			(ite.getTargetException()).printStackTrace(System.out);
			// Without a Subject, InvokeAction rethrows Exception targets unwrapped, so this branch
			// sees only non-Exception targets; under doAs, exceptions from run arrive as
			// PrivilegedActionException.
			reply.setValue(THROWABLE, ite.getTargetException());
		} catch (java.security.PrivilegedActionException pae) {
			reply.setValue(THROWABLE, pae.getException());
		} catch (Throwable err) {
			// Print any typed errors to the current output source
			err.printStackTrace(System.out);
			reply.setValue(THROWABLE, err);
		}

		// The proxy entry is dropped whatever the call returned, and logout clears the Subject
		// even if the server call failed.
		if (methodName.equals("removeNotificationListener") && listenerId != null) {
			m_activeProxies.remove(Arrays.asList(listenerId, params[0]));
		} else if (methodName.equals("login") &&
					(reply.getObjectValue(METHOD_RESULT) instanceof Subject)) {
			m_subject = (Subject)reply.getObjectValue(METHOD_RESULT);
		} else if (methodName.equals("logout")) {
			m_subject = null;
		}

		return reply;
	}

	private NotificationListenerProxy getAssociatedProxy(String id, Object name) {
		NotificationListenerProxy proxy = (NotificationListenerProxy)
										m_activeProxies.get(Arrays.asList(id, name));
		if (proxy == null) {
			// A new proxy gets the listener id and this connector's endpoint, and is reused by
			// later requests with the same id and MBean.
			proxy = new NotificationListenerProxy(id, m_connection);
			m_activeProxies.put(Arrays.asList(id, name), proxy);
		}
		return proxy;
	}

	private class InvokeAction implements PrivilegedExceptionAction {

		private Method m_method;
		private Object[] m_params;


		public InvokeAction(Method method, Object[] params) {
			m_method = method;
			m_params = params;
		}


		public Object run() throws Exception {
			try  {
				return m_method.invoke(m_server, m_params);
			} catch (InvocationTargetException ite) {
				Throwable t = ite.getTargetException();
				// MBean server exceptions are rethrown as themselves so the reply carries them
				// directly; Errors cannot pass run's Exception clause and stay wrapped.
				if (t instanceof Exception) {
					throw (Exception) t;
				} else {
					throw ite;
				}
			}
		}
	}

}
