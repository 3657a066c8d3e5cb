package com.hp.mw.jmx;

import java.io.Serializable;
import java.lang.reflect.Method;

/**
 * Checks for the values the socket connectors send.
 */
class Utilities
{
	static void checkSerializable(Object value) {
		checkSerializable(value, null);
	}

	/**
	 * Throws IllegalArgumentException when the value is neither null nor Serializable.
	 */
	static void checkSerializable(Object value, Method method) {
		if (value != null && !(value instanceof Serializable)) {
			throw new IllegalArgumentException(value.getClass().getName() + " is not serializable"
				+ (method == null ? "" : "; it was returned by " + method.getName()));
		}
	}
}
