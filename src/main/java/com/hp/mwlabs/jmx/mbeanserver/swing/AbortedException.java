package com.hp.mwlabs.jmx.mbeanserver.swing;

import javax.security.auth.login.LoginException;

/**
 * Thrown when the user closes the login dialog without valid input.
 */
public class AbortedException extends LoginException
{
	public AbortedException() {
		super();
	}
}
