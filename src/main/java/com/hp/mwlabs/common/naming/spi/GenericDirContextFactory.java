/*
 * Gives every caller in the JVM one shared, in-memory naming context whose only binding at start
 * is the subcontext "global". Lookup and bind work on plain string names against a flat hashtable.
 * Every other Context operation, the Name-typed lookup and bind among them, throws
 * OperationNotSupportedException, and close does nothing. The root is static and getInitialContext
 * ignores its environment, so a binding made through one initial context is visible through all
 * others.
 */
package com.hp.mwlabs.common.naming.spi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

/**
 * Initial context factory for the JVM-wide naming tree, kept in memory.
 * The tree holds the context "global"; objects are bound by reference,
 * so every caller in the JVM looks up the same instance.
 */
public class GenericDirContextFactory
	implements InitialContextFactory
{
	/** The root of the JVM-wide tree. */
	private static final MemoryContext s_root = new MemoryContext();

	static {
		// Bound once at class load; since unbind and rebind are unsupported, "global" can never be
		// removed or replaced, and binding "global" again fails.
		s_root.m_bindings.put("global", new MemoryContext());
	}

	/**
	 * The environment is not read: every call returns the same root, so settings passed to
	 * InitialContext have no effect here.
	 */
	public Context getInitialContext(Hashtable environment)
	{
		return s_root;
	}


	/**
	 * A flat in-memory context: lookup and bind of plain names.
	 */
	static class MemoryContext
		implements Context
	{
		/**
		 * Hashtable rejects null keys and values, so bind(name, null), bind(null, x) and
		 * lookup(null) throw NullPointerException.
		 */
		private final Hashtable m_bindings = new Hashtable();

		/**
		 * A name is a single key: "global/x" is looked up as that whole string, not inside the
		 * "global" subcontext.
		 */
		public Object lookup(String name) throws NamingException {
			Object object = m_bindings.get(name);
			if (object == null) {
				throw new NameNotFoundException(name);
			}
			return object;
		}

		public void bind(String name, Object object) throws NamingException {
			// The check and the put hold the table's own lock, so of two threads binding one name
			// only one succeeds; a bare put would replace silently.
			synchronized (m_bindings) {
				if (m_bindings.containsKey(name)) {
					throw new NameAlreadyBoundException(name);
				}
				m_bindings.put(name, object);
			}
		}

		/**
		 * Only the String forms of lookup and bind are served; every Name form and every other
		 * operation throws.
		 */
		public Object lookup(Name name) throws NamingException { throw new OperationNotSupportedException(); }
		public void bind(Name name, Object object) throws NamingException { throw new OperationNotSupportedException(); }
		public void rebind(Name name, Object object) throws NamingException { throw new OperationNotSupportedException(); }
		public void rebind(String name, Object object) throws NamingException { throw new OperationNotSupportedException(); }
		public void unbind(Name name) throws NamingException { throw new OperationNotSupportedException(); }
		public void unbind(String name) throws NamingException { throw new OperationNotSupportedException(); }
		public void rename(Name oldName, Name newName) throws NamingException { throw new OperationNotSupportedException(); }
		public void rename(String oldName, String newName) throws NamingException { throw new OperationNotSupportedException(); }
		public NamingEnumeration list(Name name) throws NamingException { throw new OperationNotSupportedException(); }
		public NamingEnumeration list(String name) throws NamingException { throw new OperationNotSupportedException(); }
		public NamingEnumeration listBindings(Name name) throws NamingException { throw new OperationNotSupportedException(); }
		public NamingEnumeration listBindings(String name) throws NamingException { throw new OperationNotSupportedException(); }
		public void destroySubcontext(Name name) throws NamingException { throw new OperationNotSupportedException(); }
		public void destroySubcontext(String name) throws NamingException { throw new OperationNotSupportedException(); }
		public Context createSubcontext(Name name) throws NamingException { throw new OperationNotSupportedException(); }
		public Context createSubcontext(String name) throws NamingException { throw new OperationNotSupportedException(); }
		public Object lookupLink(Name name) throws NamingException { throw new OperationNotSupportedException(); }
		public Object lookupLink(String name) throws NamingException { throw new OperationNotSupportedException(); }
		public NameParser getNameParser(Name name) throws NamingException { throw new OperationNotSupportedException(); }
		public NameParser getNameParser(String name) throws NamingException { throw new OperationNotSupportedException(); }
		public Name composeName(Name name, Name prefix) throws NamingException { throw new OperationNotSupportedException(); }
		public String composeName(String name, String prefix) throws NamingException { throw new OperationNotSupportedException(); }
		public Object addToEnvironment(String name, Object value) throws NamingException { throw new OperationNotSupportedException(); }
		public Object removeFromEnvironment(String name) throws NamingException { throw new OperationNotSupportedException(); }
		public Hashtable getEnvironment() throws NamingException { throw new OperationNotSupportedException(); }
		/**
		 * Closing leaves the shared root usable; later lookups through any context still work.
		 */
		public void close() throws NamingException { }
		public String getNameInNamespace() throws NamingException { throw new OperationNotSupportedException(); }
	}
}
