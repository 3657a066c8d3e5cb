package com.hp.mw.jmx;

import com.hp.mwlabs.messaging.Message;
import com.hp.mwlabs.messaging.MessageEndpoint;

import java.io.InputStream;

/**
 * Sends method calls as requests to the named endpoint. InputStream arguments of invoke, and an
 * InputStream result, travel as message values of their own rather than inside the call.
 */
public class MBeanConnector
	implements Connector,
			   ConnectorConstants
{
	private MessageEndpoint m_endpoint;
	private String m_endpointName;

	public MBeanConnector(MessageEndpoint endpoint, String endpointName) {
		m_endpoint = endpoint;
		m_endpointName = endpointName;
	}

	public Object sendRequest(MethodRequest request) throws Throwable {
		Message message = new Message();
		Object[] values = request.getParamValues();
		if (request.getMethodName().equals("invoke") && values[2] != null) {
			// One "InputStream" and one "InputStreamType" value per parameter, null where the
			// parameter is not a stream; the caller's array is left as it is.
			Object[] params = ((Object[])values[2]).clone();
			String[] signature = (String[])values[3];
			for (int i = 0; i < params.length; i++) {
				boolean isStream = params[i] instanceof InputStream;
				message.setValue(INPUT_STREAM, isStream ? params[i] : null);
				message.setValue(INPUT_STREAM_TYPE, isStream ? signature[i] : null);
				if (isStream) {
					params[i] = null;
				}
			}
			values[2] = params;
		}
		message.setValue(METHOD_REQUEST, request);

		Message reply = m_endpoint.sendRequest(m_endpointName, message);
		Throwable failure = (Throwable)reply.getObjectValue(THROWABLE);
		if (failure != null) {
			throw failure;
		}
		Object result = reply.getObjectValue(METHOD_RESULT);
		Object stream = reply.getObjectValue(INPUT_STREAM);
		return (stream != null && INPUT_STREAM.equals(result)) ? stream : result;
	}
}
