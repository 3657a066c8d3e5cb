package com.hp.mw.security;

import com.hp.mw.common.util.ResourceMessage;

import javax.security.auth.login.FailedLoginException;

/** Localized message wrapper for
 * <code>javax.security.auth.login.FailedLoginException</code>.
 */
public class LocalizedFailedLoginException
	extends FailedLoginException
{
	/** The base name for all message log entries. */
	public static final String CLASS = LocalizedFailedLoginException.class.getName();

	/** The resource message. */
	protected ResourceMessage m_resourceMessage = null;

	public LocalizedFailedLoginException(String baseName, String key)
	{
		super();

		m_resourceMessage = new ResourceMessage(baseName, key);
	}

	public String getMessage()
	{
		return m_resourceMessage.toString();
	}
}
