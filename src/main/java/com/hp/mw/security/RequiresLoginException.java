package com.hp.mw.security;

import com.hp.mw.security.collectors.Collector;

/**
 * Thrown by a secure server when a call needs a login; carries the
 * collectors to fill and hand to <code>login</code>.
 */
public class RequiresLoginException
	extends SecurityException
{
	private Collector[] m_collectors;

	public RequiresLoginException(Collector[] collectors)
	{
		super("Login required");

		m_collectors = collectors;
	}

	public Collector[] getCollectors()
	{
		return m_collectors;
	}
}
