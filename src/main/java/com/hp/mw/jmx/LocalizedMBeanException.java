/*
 * Wraps an MBeanException, which always carries a causing Exception, around a ResourceMessage
 * built from a base name, a key and up to ten arguments. Every constructor takes the cause as its
 * third parameter and passes it to the superclass, so the usual MBeanException access to the
 * wrapped exception still works. The message itself is read only from the stored ResourceMessage:
 * getMessage and getLocalizedMessage() go through getLocalizedMessage(Locale) with the default
 * locale, and the text is rebuilt on each call.
 */
package com.hp.mw.jmx;

import com.hp.mw.common.util.ResourceMessage;

import java.util.Locale;

import javax.management.MBeanException;

/** Wrapper for
 * <code>javax.management.MBeanException</code>.
 *  @see javax.management.MBeanException
 */
public class LocalizedMBeanException
	extends MBeanException
{
	/** The base name for all message log entries. */
	public static final String CLASS = LocalizedMBeanException.class.getName();

    //--------------------------------------------------------------------------
    // Declarations
    //--------------------------------------------------------------------------

    /** The resource message. */
    protected ResourceMessage m_resourceMessage = null;




    //--------------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------------

    public LocalizedMBeanException(String baseName, String key, Exception cause)
    {
        // The cause goes to MBeanException so getTargetException and getCause return it; no
        // message string is passed up, as the text comes from the resource message instead.
        super(cause);

        // Only base name and key are recorded; the cause is not part of the resource message, so
        // the formatted text does not include it unless a caller passes it as an argument.
        m_resourceMessage = new ResourceMessage(baseName, key);
    }


    /**
     * Each larger overload keeps the same cause-first position and adds one resource argument,
     * handed to ResourceMessage in parameter order.
     */
    public LocalizedMBeanException(String baseName, String key, Exception cause,
        Object argument1)
    {
        super(cause);

        m_resourceMessage = new ResourceMessage(baseName, key, argument1);
    }


    public LocalizedMBeanException(String baseName, String key, Exception cause,
        Object argument1, Object argument2)
    {
        super(cause);

        m_resourceMessage = new ResourceMessage(baseName, key, argument1,
            argument2);
    }


    public LocalizedMBeanException(String baseName, String key, Exception cause,
        Object argument1, Object argument2, Object argument3)
    {
        super(cause);

        m_resourceMessage = new ResourceMessage(baseName, key, argument1,
            argument2, argument3);
    }


    public LocalizedMBeanException(String baseName, String key, Exception cause,
        Object argument1, Object argument2, Object argument3, Object argument4)
    {
        super(cause);

        m_resourceMessage = new ResourceMessage(baseName, key, argument1,
            argument2, argument3, argument4);
    }


    public LocalizedMBeanException(String baseName, String key, Exception cause,
        Object argument1, Object argument2, Object argument3, Object argument4,
        Object argument5)
    {
        super(cause);

        m_resourceMessage = new ResourceMessage(baseName, key, argument1,
            argument2, argument3, argument4, argument5);
    }


    public LocalizedMBeanException(String baseName, String key, Exception cause,
        Object argument1, Object argument2, Object argument3, Object argument4,
        Object argument5, Object argument6)
    {
        super(cause);

        m_resourceMessage = new ResourceMessage(baseName, key, argument1,
            argument2, argument3, argument4, argument5, argument6);
    }


    public LocalizedMBeanException(String baseName, String key, Exception cause,
        Object argument1, Object argument2, Object argument3, Object argument4,
        Object argument5, Object argument6, Object argument7)
    {
        super(cause);

        m_resourceMessage = new ResourceMessage(baseName, key, argument1,
            argument2, argument3, argument4, argument5, argument6, argument7);
    }


    public LocalizedMBeanException(String baseName, String key, Exception cause,
        Object argument1, Object argument2, Object argument3, Object argument4,
        Object argument5, Object argument6, Object argument7, Object argument8)
    {
        super(cause);

        m_resourceMessage = new ResourceMessage(baseName, key, argument1,
            argument2, argument3, argument4, argument5, argument6, argument7,
            argument8);
    }


    public LocalizedMBeanException(String baseName, String key, Exception cause,
        Object argument1, Object argument2, Object argument3, Object argument4,
        Object argument5, Object argument6, Object argument7, Object argument8,
        Object argument9)
    {
        super(cause);

        m_resourceMessage = new ResourceMessage(baseName, key, argument1,
            argument2, argument3, argument4, argument5, argument6, argument7,
            argument8, argument9);
    }


    /**
     * The widest form: a cause plus ten arguments; no constructor here takes more.
     */
    public LocalizedMBeanException(String baseName, String key, Exception cause,
        Object argument1, Object argument2, Object argument3, Object argument4,
        Object argument5, Object argument6, Object argument7, Object argument8,
        Object argument9, Object argument10)
    {
        super(cause);

        m_resourceMessage = new ResourceMessage(baseName, key, argument1,
            argument2, argument3, argument4, argument5, argument6, argument7,
            argument8, argument9, argument10);
    }




    //--------------------------------------------------------------------------
    // Methods
    //--------------------------------------------------------------------------

    public String getMessage()
    {
        // Same default-locale text as getLocalizedMessage(), so either getter gives the same
        // result.
        return getLocalizedMessage(Locale.getDefault());
    }


    /**
     * Throwable.toString uses this method, so printed stack traces show the resource text
     * alongside the cause chain.
     */
    public String getLocalizedMessage()
    {
        return getLocalizedMessage(Locale.getDefault());
    }


    /**
     * Formats the message in the given locale rather than the JVM default; the other two getters
     * reach this with Locale.getDefault().
     */
    public String getLocalizedMessage(Locale locale)
    {
        // Set by every constructor, so it is non-null here unless a subclass has replaced the
        // protected field.
        return m_resourceMessage.toString(locale);
    }


    public ResourceMessage getResourceMessage()
    {
        // Returns the stored ResourceMessage itself, so a caller can format it again for another
        // locale.
        return m_resourceMessage;
    }
}
