package com.hp.mw.common.util;

/**
 * Thrown when an <code>Executable</code> fails.
 */
public class ExecutionException extends Exception {
}
