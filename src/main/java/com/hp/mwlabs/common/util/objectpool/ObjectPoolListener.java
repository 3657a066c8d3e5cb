package com.hp.mwlabs.common.util.objectpool;

import java.util.EventListener;

/**
 * Notified when an object of a pool returns to it.
 */
public interface ObjectPoolListener extends EventListener {

    void handleObjectPoolEvent(ObjectPoolEvent event);
}
