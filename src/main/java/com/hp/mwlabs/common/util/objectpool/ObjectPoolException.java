package com.hp.mwlabs.common.util.objectpool;

/**
 * Thrown when a pool fails.
 */
public class ObjectPoolException extends Exception {
}
