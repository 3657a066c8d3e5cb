package com.hp.mwlabs.common.util.messaging;

import java.io.IOException;

/**
 * Turns objects into bytes and back for a message transport.
 */
public interface Serializer {

    byte[] serialize(Object object) throws IOException;

    Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException;
}
