/*
 * Wraps an InstanceNotFoundException around a ResourceMessage built from a base name, a key and up
 * to ten arguments, so the exception's text comes from that resource message and not from a string
 * fixed when it is thrown. Every constructor calls the no-argument superclass constructor and then
 * stores the resource message. getMessage and the no-argument getLocalizedMessage both delegate to
 * getLocalizedMessage(Locale) with the default locale, which formats through
 * ResourceMessage.toString. The text is therefore built each time it is asked for, in whatever
 * default locale is in effect at that moment.
 */
package com.hp.mw.jmx;

import com.hp.mw.common.util.ResourceMessage;

import java.util.Locale;

import javax.management.InstanceNotFoundException;

/** Localized message wrapper for
 * <code>javax.management.InstanceNotFoundException</code>.
 *  @see javax.management.InstanceNotFoundException
 */
public class LocalizedInstanceNotFoundException
	extends InstanceNotFoundException
{
	/** The base name for all message log entries. */
	public static final String CLASS = LocalizedInstanceNotFoundException.class.getName();

    //--------------------------------------------------------------------------
    // Declarations
    //--------------------------------------------------------------------------

    /** The resource message. */
    protected ResourceMessage m_resourceMessage = null;




    //--------------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------------

    public LocalizedInstanceNotFoundException(String baseName, String key)
    {
        // The superclass gets no message string; the overridden getters below never read it, so
        // the reported text comes only from m_resourceMessage.
        super();

        // Base name and key go straight to ResourceMessage unchanged; this form supplies no extra
        // arguments.
        m_resourceMessage = new ResourceMessage(baseName, key);
    }


    /**
     * Each further overload adds one argument and hands all of them to ResourceMessage in the same
     * order after the key, so argument1 always comes first.
     */
    public LocalizedInstanceNotFoundException(String baseName, String key,
        Object argument1)
    {
        super();

        m_resourceMessage = new ResourceMessage(baseName, key, argument1);
    }


    public LocalizedInstanceNotFoundException(String baseName, String key,
        Object argument1, Object argument2)
    {
        super();

        m_resourceMessage = new ResourceMessage(baseName, key, argument1,
            argument2);
    }


    public LocalizedInstanceNotFoundException(String baseName, String key,
        Object argument1, Object argument2, Object argument3)
    {
        super();

        m_resourceMessage = new ResourceMessage(baseName, key, argument1,
            argument2, argument3);
    }


    public LocalizedInstanceNotFoundException(String baseName, String key,
        Object argument1, Object argument2, Object argument3, Object argument4)
    {
        super();

        m_resourceMessage = new ResourceMessage(baseName, key, argument1,
            argument2, argument3, argument4);
    }


    public LocalizedInstanceNotFoundException(String baseName, String key,
        Object argument1, Object argument2, Object argument3, Object argument4,
        Object argument5)
    {
        super();

        m_resourceMessage = new ResourceMessage(baseName, key, argument1,
            argument2, argument3, argument4, argument5);
    }


    public LocalizedInstanceNotFoundException(String baseName, String key,
        Object argument1, Object argument2, Object argument3, Object argument4,
        Object argument5, Object argument6)
    {
        super();

        m_resourceMessage = new ResourceMessage(baseName, key, argument1,
            argument2, argument3, argument4, argument5, argument6);
    }


    public LocalizedInstanceNotFoundException(String baseName, String key,
        Object argument1, Object argument2, Object argument3, Object argument4,
        Object argument5, Object argument6, Object argument7)
    {
        super();

        m_resourceMessage = new ResourceMessage(baseName, key, argument1,
            argument2, argument3, argument4, argument5, argument6, argument7);
    }


    public LocalizedInstanceNotFoundException(String baseName, String key,
        Object argument1, Object argument2, Object argument3, Object argument4,
        Object argument5, Object argument6, Object argument7, Object argument8)
    {
        super();

        m_resourceMessage = new ResourceMessage(baseName, key, argument1,
            argument2, argument3, argument4, argument5, argument6, argument7,
            argument8);
    }


    public LocalizedInstanceNotFoundException(String baseName, String key,
        Object argument1, Object argument2, Object argument3, Object argument4,
        Object argument5, Object argument6, Object argument7, Object argument8,
        Object argument9)
    {
        super();

        m_resourceMessage = new ResourceMessage(baseName, key, argument1,
            argument2, argument3, argument4, argument5, argument6, argument7,
            argument8, argument9);
    }


    /**
     * The widest overload: ten arguments, passed in order after the key; no constructor here takes
     * more.
     */
    public LocalizedInstanceNotFoundException(String baseName, String key,
        Object argument1, Object argument2, Object argument3, Object argument4,
        Object argument5, Object argument6, Object argument7, Object argument8,
        Object argument9, Object argument10)
    {
        super();

        m_resourceMessage = new ResourceMessage(baseName, key, argument1,
            argument2, argument3, argument4, argument5, argument6, argument7,
            argument8, argument9, argument10);
    }




    //--------------------------------------------------------------------------
    // Methods
    //--------------------------------------------------------------------------

    public String getMessage()
    {
        // Reading getMessage directly gives the same default-locale text as getLocalizedMessage,
        // not a separate locale-neutral form.
        return getLocalizedMessage(Locale.getDefault());
    }


    /**
     * Throwable.toString, and so printStackTrace, call this no-argument form, so overriding it is
     * what puts the resource text into stack traces.
     */
    public String getLocalizedMessage()
    {
        return getLocalizedMessage(Locale.getDefault());
    }


    /**
     * An overload of these classes' own, not part of Throwable; it lets a caller render the
     * message in a locale other than the default.
     */
    public String getLocalizedMessage(Locale locale)
    {
        // Every constructor assigns m_resourceMessage, so it is set here unless a subclass, which
        // can reach the protected field, replaces it with null.
        return m_resourceMessage.toString(locale);
    }


    public ResourceMessage getResourceMessage()
    {
        // Returns the same instance the exception holds, so a caller can format it again itself,
        // for example in another locale.
        return m_resourceMessage;
    }
}
