package com.hp.mw.security.collectors;

import java.io.Serializable;

/**
 * One login prompt and the value the user gives for it.
 */
public class Collector
	implements Serializable
{
	private String m_prompt;

	private Object m_value;

	public Collector(String prompt)
	{
		m_prompt = prompt;
	}

	public String getPrompt()
	{
		return m_prompt;
	}

	public Object getValue()
	{
		return m_value;
	}

	public void setValue(Object value)
	{
		m_value = value;
	}
}
