package com.hp.mwlabs.messaging;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.WriteAbortedException;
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
		enableResolveObject(true);
	}

	/**
	 * Values that cannot be read here (an unknown class, or a write the peer aborted) are replaced
	 * by the one value "Throwable", so the message still reaches whoever waits for it.
	 */
	public Message readMessage() throws IOException {
		Message message = new Message();
		message.setHeader(readInt(), readLong(), readUTF());
		try {
			message.m_values = (HashMap<String, List<Object>>)readObject();
		} catch (ClassNotFoundException | WriteAbortedException e) {
			message.setValue("Throwable", e);
		}
		return message;
	}

	protected Object resolveObject(Object obj) {
		if (obj instanceof MessageOutputStream.StreamBytes) {
			return new ByteArrayInputStream(((MessageOutputStream.StreamBytes)obj).m_bytes);
		}
		return obj;
	}
}
