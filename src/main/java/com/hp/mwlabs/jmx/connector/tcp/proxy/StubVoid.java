package com.hp.mwlabs.jmx.connector.tcp.proxy;

import java.io.Serializable;

/**
 * The result of a void method.
 */
public final class StubVoid implements Serializable {

    public static final StubVoid VOID = new StubVoid();

    private StubVoid() {
    }
}
