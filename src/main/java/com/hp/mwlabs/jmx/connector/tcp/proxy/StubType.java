/*
 * Lets a primitive class travel in a stream: getStub keeps only the class name, and getType finds
 * that name again in a fixed table of the eight primitives and void.
 */
package com.hp.mwlabs.jmx.connector.tcp.proxy;

import java.io.Serializable;

/**
 * Stands for a primitive class in a stream.
 */
public class StubType implements Serializable {

    private static final Class[] PRIMITIVES = {
        boolean.class, byte.class, char.class, short.class, int.class,
        long.class, float.class, double.class, void.class };

    private final String m_name;

    private StubType(String name) {
        m_name = name;
    }

    public static StubType getStub(Class primitive) {
        return new StubType(primitive.getName());
    }

    /**
     * Linear search by name; any name outside the table, such as that of a non-primitive class,
     * gives null.
     */
    public static Class getType(StubType stub) {
        for (int i = 0; i < PRIMITIVES.length; i++)
            if (PRIMITIVES[i].getName().equals(stub.m_name))
                return PRIMITIVES[i];
        return null;
    }
}
