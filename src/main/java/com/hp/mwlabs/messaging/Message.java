package com.hp.mwlabs.messaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

/**
 * A message between two endpoints: named values, where one name may hold several values in
 * the order they were set. The endpoint's own header (kind, correlation id and target name) is
 * kept apart from the values.
 */
public class Message
{
	static final int REQUEST = 0;
	static final int REPLY = 1;
	static final int ONE_WAY = 2;

	int m_kind;
	long m_id;
	String m_name;

	HashMap<String, List<Object>> m_values = new HashMap<>();

	/**
	 * Adds a value under the key, after any value the key already holds. Null is a value too.
	 */
	public void setValue(String key, Object value) {
		m_values.computeIfAbsent(key, new Function<String, List<Object>>() {
			public List<Object> apply(String k) {
				return new ArrayList<>();
			}
		}).add(value);
	}

	/**
	 * Returns the first value of the key, or null when the key is absent.
	 */
	public Object getObjectValue(String key) {
		return getObjectValue(key, 0);
	}

	/**
	 * Returns the value at index of the key, or null when there is none.
	 */
	public Object getObjectValue(String key, int index) {
		List<Object> values = m_values.get(key);
		return (values == null || index >= values.size()) ? null : values.get(index);
	}

	void setHeader(int kind, long id, String name) {
		m_kind = kind;
		m_id = id;
		m_name = name;
	}
}
