package com.hp.mwlabs.jmx.connector.tcp.proxy;

import com.hp.mw.common.lang.WrapperRuntimeException;
import com.hp.mwlabs.common.util.messaging.MessageEndpoint;

import java.io.Serializable;

import javax.management.Notification;
import javax.management.NotificationListener;

/**
 * Institutional Stub for NotificationListener.
 */
public class NotificationListenerStub extends BasicStub implements NotificationListener, Serializable {
	
	// CLASS /////////////////////////////////////////////////////////////////////

	/**
	 * Class name.
	 */
    private static final String CLASS = NotificationListenerStub.class.getName();
	
	// CONSTANTS /////////////////////////////////////////////////////////////

	/**
	 * Default message timeout.
	 */
	private static final long TIMEOUT = 0;
	
	/**
	 * handleNotification signature.
	 */
	private static final Class[] HANDLE_NOTIFICATION_SIG = new Class[] { Notification.class, Object.class };

	// CONSTRUCTION //////////////////////////////////////////////////////////

	/**
	 * Constructor creates master instance.
	 * @param endpoint
	 *            Valid MessageEndpoint.
	 * @param skel
	 *            Skel of remote object.
	 */
	public NotificationListenerStub( MessageEndpoint endpoint, NotificationListenerSkel skel ) {
		super( endpoint, endpoint.createId(), skel );
	}

	// NOTIFICATIONLISTENER IMPLEMENTATION /////////////////////////////////////

	/**
	 * Handles notifications emitted by the broadcaster.
	 * @param notification
	 *            The notification.
	 * @param handback
	 *            An opaque object, configured when the listener was registered;
	 * may be null.
	 */
	public void handleNotification( Notification notification, Object handback ) {
		this.checkRemote( "handleNotification" );
		if ( this.getEndpoint().isConnected() ) {
			StubMessage message = new StubMessage( this, "handleNotification", HANDLE_NOTIFICATION_SIG, new Object[] { notification, handback } );
			try {
				message.remoteInvoke( this.getEndpoint(), TIMEOUT );
			}
			catch ( RuntimeException e ) {
				throw e;
			}
			catch ( Throwable e ) {
				throw new WrapperRuntimeException( CLASS, "UNDECLARED_THROWABLE", e );
			}
		}
	}

}
