package com.hp.mwlabs.jmx.connector.tcp.proxy;

import com.hp.mwlabs.common.util.messaging.Message;
import com.hp.mwlabs.common.util.messaging.MessageEndpoint;
import com.hp.mwlabs.common.util.messaging.MessageException;
import com.hp.mwlabs.common.util.messaging.RemoteException;
import com.hp.mwlabs.common.util.messaging.TimeoutException;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Method invocation message for a Stub.
 * @see Stub
 */
public class StubMessage implements Serializable {
	
	// CLASS /////////////////////////////////////////////////////////////////////

	/**
	 * Name of this class.
	 */
    private static final String CLASS = StubMessage.class.getName();
	
	// CONSTANTS ///////////////////////////////////////////////////////////////

	/**
	 * Debugging enabled flag (based on System property).
	 */
	private static final boolean DEBUG = Boolean.getBoolean( CLASS + ".debug" );
	
	/**
	 * The Void return value.
	 */
	public static final Object VOID = new Object();
	
	// INSTANCE VARIABLES ////////////////////////////////////////////////////////

	/**
	 * Target of method's invocation.
	 */
	private final Object m_target;
	
	/**
	 * Name of method to invoke.
	 */
	private final String m_method;
	
	/**
	 * Parameter types of method.
	 */
	private final Class[] m_signature;
	
	/**
	 * Parameter values for method.
	 */
	private final Object[] m_arguments;

	// CONSTRUCTION //////////////////////////////////////////////////////////////
	
    public StubMessage( Object target, String method, Class[] signature, Object[] arguments ) {
		this.m_target = target;
		this.m_method = method;
		this.m_signature = signature;
		this.m_arguments = arguments;
	}
	
    public StubMessage( Object target, Method method, Object[] arguments ) {
		this.m_target = target;
		this.m_method = method.getName();
		this.m_signature = method.getParameterTypes();
		this.m_arguments = arguments;
	}
	
	// INSTANCE METHODS //////////////////////////////////////////////////////////
	
    /**
     * Return target of this method invocation.
     */
    public Object getTarget() {
    	return this.m_target;
    }

    /**
     * Invoke the method locally (against this virtual machine).
     * @return Result of method's execution.
     * @throws Throwable
     *            If an error occurred.
     */
    public final Object localInvoke() throws Throwable {
		if ( DEBUG ) {
			System.out.println( "StubMessage.localInvoke: target=" + this.m_target + ", method=" + this.m_method );
		}
		try {
			Method method = this.m_target.getClass().getMethod( this.m_method, this.m_signature );
			// A target of a class that is not exported is invoked through a public interface it implements.
			for ( Class type = this.m_target.getClass(); type != null && !method.canAccess( this.m_target ); type = type.getSuperclass() )
				for ( Class face : type.getInterfaces() )
					try {
						if ( !method.canAccess( this.m_target ) ) method = face.getMethod( this.m_method, this.m_signature );
					}
					catch ( NoSuchMethodException e ) {
						// Not declared by this interface.
					}
			Object result;

			if ( method.getReturnType() == void.class ) {
				method.invoke( this.m_target, this.m_arguments );
				result = StubVoid.VOID;
			}
			else {
				result = method.invoke( this.m_target, this.m_arguments );
			}
			if ( DEBUG ) System.out.println( "StubMessage.localInvoke: result=" + result );
			
			return result;
		}
		catch ( NoSuchMethodException e ) {
			throw e;		
		}
		catch ( IllegalAccessException e ) {
			throw e;		
		}
		catch ( InvocationTargetException e ) {
			if ( e.getTargetException() != null )
				throw e.getTargetException();
			else
				throw e;
		}
	}

    /**
     * Invoke the method remotely against the receiver.
     * @param endpoint
     *            The endpoint against which to invoke.
     * @param timeout
     *            Timeout of reply.
     * @throws Throwable
     *            If an error occurred.
     */
    public void remoteInvoke( MessageEndpoint endpoint, long timeout ) throws Throwable {
		try {
			Message message = endpoint.acquireMessage( null, endpoint.serialize( this ) );
			try {
				message.send();
				message.waitForReply( timeout ).release();
			}
			finally {
				message.release();
			}
		}
		catch ( RemoteException e ) {
			Throwable rootCause = e.getRootCause();
			throw rootCause == null ? e : rootCause;		
		}
		catch ( TimeoutException e ) {
			throw e;		
		}
		catch ( MessageException e ) {
			throw e;				
		}
	}

	/**
     * Invoke the method remotely against the receiver and return the result.
     * @param endpoint
     *            The endpoint against which to invoke.
     * @param timeout
     *            Timeout of reply.
     * @return The method's result.
     * @throws Throwable
     *            If an error occurred.
     */
	public Object remoteInvokeWithResult( MessageEndpoint endpoint, long timeout ) throws Throwable {
		try {
			Message message = endpoint.acquireMessage( null, endpoint.serialize( this ) );
			Message reply;
			try {
				message.send();
				reply = message.waitForReply( timeout );
			}
			finally {
				message.release();
			}
			try {
				return endpoint.deserialize( reply.getBody() );
			}
			finally {
				reply.release();
			}
		}
		catch ( RemoteException e ) {
			Throwable rootCause = e.getRootCause();
			throw rootCause == null ? e : rootCause;
		}
		catch ( TimeoutException e ) {
			throw e;		
		}
		catch ( MessageException e ) {
			throw e;				
		}
	}

}
