package com.hp.mw.jmx;

import java.io.Serializable;

/**
 * One MBeanServer method call as it travels to the server: the method's name, its parameter
 * types and the values.
 */
public class MethodRequest implements Serializable
{
	private String m_methodName;
	private Class[] m_paramTypes;
	private Object[] m_paramValues;

	public MethodRequest(String methodName, Class[] paramTypes, Object[] paramValues) {
		m_methodName = methodName;
		m_paramTypes = paramTypes;
		m_paramValues = paramValues;
	}

	public String getMethodName() {
		return m_methodName;
	}

	public Class[] getParamTypes() {
		return m_paramTypes;
	}

	/**
	 * Returns the array itself, so the receiver can replace values in place.
	 */
	public Object[] getParamValues() {
		return m_paramValues;
	}
}
