package com.hp.mwlabs.common.util.messaging;

/**
 * A reply did not come in time.
 */
public class TimeoutException extends MessageException {

    public TimeoutException(String baseName, String key, Object argument1) {
        super(baseName, key, argument1);
    }
}
