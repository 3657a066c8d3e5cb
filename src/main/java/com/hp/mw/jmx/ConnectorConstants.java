/*
 * Message value keys shared by MBeanConnector and NotificationListenerProxy, plus the endpoint
 * name to which notifications are sent.
 */
package com.hp.mw.jmx;

/**
 * The endpoint name and the message keys the socket connectors share.
 */
public interface ConnectorConstants
{
	public static final String MBEAN_SERVER = "MBeanServer";
	public static final String METHOD_REQUEST = "Method_Request";
	public static final String METHOD_RESULT = "Method_Result";
	public static final String THROWABLE = "Throwable";
	/**
	 * As a METHOD_RESULT, this name means the reply's InputStream value is the result.
	 */
	public static final String INPUT_STREAM = "InputStream";
	public static final String INPUT_STREAM_TYPE = "InputStreamType";
	public static final String NOTIFICATION = "Notification";
	public static final String NOTIFICATION_ID = "NotificationId";
	public static final String HAND_BACK = "HandBack";
}
