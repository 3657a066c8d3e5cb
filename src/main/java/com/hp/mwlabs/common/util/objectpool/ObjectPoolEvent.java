package com.hp.mwlabs.common.util.objectpool;

import java.util.EventObject;

/**
 * Event fired by a pool; the source is the pool.
 */
public class ObjectPoolEvent extends EventObject {

    public ObjectPoolEvent(Object pool) {
        super(pool);
    }
}
