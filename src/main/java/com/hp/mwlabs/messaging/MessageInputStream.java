/*
 * Reads messages in the layout MessageOutputStream writes: the header as an int, a long and a UTF
 * string, then the value map as one object, with each StreamBytes value turned back into a stream
 * over its bytes.
 */
package com.hp.mwlabs.messaging;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.List;

/**
 * Reads the messages a MessageOutputStream wrote. Blocks in the constructor until the peer's
 * stream header arrives.
 */
public class MessageInputStream extends ObjectInputStream
{
	public MessageInputStream(InputStream in) throws IOException {
		super(in);
		// Without this call, resolveObject is never invoked.
		enableResolveObject(true);
	}

	public Message readMessage() throws IOException, ClassNotFoundException {
		Message message = new Message();
		message.setHeader(readInt(), readLong(), readUTF());
		message.m_values = (HashMap<String, List<Object>>)readObject();
		return message;
	}

	protected Object resolveObject(Object obj) {
		if (obj instanceof MessageOutputStream.StreamBytes) {
			return new ByteArrayInputStream(((MessageOutputStream.StreamBytes)obj).m_bytes);
		}
		return obj;
	}
}
