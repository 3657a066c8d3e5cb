package com.hp.mwlabs.messaging;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Writes messages to a socket stream. The header goes as plain data and the values through
 * object serialization; an InputStream value is read to its end, closed and sent as its bytes,
 * which MessageInputStream turns back into a stream.
 */
public class MessageOutputStream extends ObjectOutputStream
{
	/** The bytes of an InputStream value on the wire. */
	static class StreamBytes implements Serializable
	{
		byte[] m_bytes;
	}

	/**
	 * Writes the stream header at once, so the peer's MessageInputStream can be built.
	 */
	public MessageOutputStream(OutputStream out) throws IOException {
		super(out);
		enableReplaceObject(true);
		flush();
	}

	/**
	 * Writes the header, then the values.
	 */
	public synchronized void writeMessage(Message message) throws IOException {
		writeInt(message.m_kind);
		writeLong(message.m_id);
		writeUTF(message.m_name);
		writeObject(message.m_values);
		// Each message stands alone: values sent again are written again.
		reset();
		flush();
	}

	protected Object replaceObject(Object obj) throws IOException {
		if (obj instanceof InputStream) {
			// The stream is consumed: read to its end and closed.
			StreamBytes bytes = new StreamBytes();
			try (InputStream in = (InputStream)obj) {
				bytes.m_bytes = in.readAllBytes();
			}
			return bytes;
		}
		return obj;
	}
}
