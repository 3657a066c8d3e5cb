package com.hp.mwlabs.jmx.connector.tcp.proxy;

/**
 * The registry of stubs and skels of one connection.
 */
public interface ProxyRegistry {

    /**
     * Deregisters the stub of a skel, and returns it if there was one.
     */
    Stub deregisterSkel(Object skel);
}
