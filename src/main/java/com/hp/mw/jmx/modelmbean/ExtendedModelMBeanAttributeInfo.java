package com.hp.mw.jmx.modelmbean;

import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogChannelFactory;

import java.lang.reflect.Method;
import java.util.List;

import javax.management.Descriptor;
import javax.management.IntrospectionException;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;

/**
 * All attribute state (name, description, type, readable, writeable, isIs) is read back from
 * descriptor fields rather than from the superclass, so every constructor must fill the descriptor
 * for the accessors to return values.
 */
public class ExtendedModelMBeanAttributeInfo
extends ModelMBeanAttributeInfo
{
    // Class Level Data
    private static final String CLASS = ExtendedModelMBeanAttributeInfo.class.getName();
    private    transient LogChannel m_channel = LogChannelFactory.getChannel();
    private              Descriptor m_fields;

    public static final String FIELD_NAME                 = "name";
    public static final String FIELD_DESCRIPTION          = "description";
    public static final String FIELD_TYPE                 = "type";
    public static final String FIELD_GET_METHOD           = "getMethod";
    public static final String FIELD_SET_METHOD           = "setMethod";
    public static final String FIELD_DESCRIPTOR_TYPE      = "attribute";
    public static final String FIELD_VALUE                = "value";
    public static final String FIELD_DEFAULT              = "default";
    public static final String FIELD_DISPLAY_NAME         = "displayName";
    public static final String FIELD_PROTOCOL_MAP         = "protocolMap";
    public static final String FIELD_PERSIST_POLICY       = "persistPolicy";
    public static final String FIELD_PERSIST_PERIOD       = "persistPeriod";
    public static final String FIELD_CURRENCY_TIME_LIMIT  = "currencyTimeLimit";
    public static final String FIELD_LAST_UPDATED_TIME_STAMP = "lastUpdatedTimeStamp";
    public static final String FIELD_ITERABLE             = "iterable";
    public static final String FIELD_VISIBILITY           = "visibility";
    public static final String FIELD_PRESENTATION_STRING  = "presentationString";


    // ================================================================
    // CONSTRUCTORS
    // ================================================================

    /**
     * Creates an empty ExtendedModelMBeanAttributeInfo
     */
    public ExtendedModelMBeanAttributeInfo ( )
    {
        // The placeholder strings go only to the superclass. The descriptor starts empty, so
        // getName, getDescription and getType return null until fields are set.
        super ( "IGNORED", "IGNORED", "IGNORED", false, false, false, null );
        m_fields = new DescriptorSupport();
    }

    /**
     * Creates an ExtendedModelMBeanAttributeInfo from the specified
     * ModelMBeanAttributeInfo.
     *
     * @param  sourceInfo   The source ModelMBeanAttributeInfo, an exception
     *                      is thrown if this is null.
     */
    public ExtendedModelMBeanAttributeInfo ( ModelMBeanAttributeInfo sourceInfo )
    {
        super ( sourceInfo );
        m_fields = super.getDescriptor();

        // Be sure to add all required fields since the sourceInfo
        // might not be able to provide them...
        setField ( FIELD_DESCRIPTOR_TYPE,     FIELD_DESCRIPTOR_TYPE );
        // getName, getDescription and getType are overridden below to read the descriptor, so
        // these values come from the descriptor copied from sourceInfo.
        setField ( FIELD_NAME,                getName() );
        setField ( FIELD_DESCRIPTION,         getDescription() );
        setField ( FIELD_TYPE,                getType() );
    }

    /**
     * Creates an ExtendedModelMBeanAttributeInfo from getter and setter
     * methods, filling the descriptor fields from them.
     */
    public ExtendedModelMBeanAttributeInfo ( String name, String description, Method getter, Method setter, Descriptor descriptor )
    throws IntrospectionException
    {
        super ( name, description, getter, setter, descriptor );
        m_fields = super.getDescriptor();

        // Ensure that fields are set correctly
        name = toAttributeName ( name );
        setField ( FIELD_DESCRIPTOR_TYPE, FIELD_DESCRIPTOR_TYPE );
        setField ( FIELD_NAME,            name );
        setField ( FIELD_DESCRIPTION,     description );

        // Special handling for the setMethod, may have to pull the type from the method...
        if ( setter != null )
        {
            // A setter with any parameter count other than one leaves both type and setMethod
            // unset.
            Class parmTypes[] = setter.getParameterTypes();
            if ( parmTypes.length == 1 )
            {
                setField ( FIELD_TYPE,   parmTypes[0].getName() );
                setField ( FIELD_SET_METHOD, toMethodName(setter.getName()) );
            }
        }


        // Special handling for getMethod, need to be sure to mix in the return type
        if ( getter != null )
        {
            // This runs after the setter block, so when both methods are given, the getter's
            // return type overwrites the setter's parameter type.
            setField ( FIELD_TYPE, getter.getReturnType().getName() );
            setField ( FIELD_GET_METHOD, toMethodName(getter.getName()) );
        }
    }


    /**
     * Creates an ExtendedModelMBeanAttributeInfo from getter and setter
     * methods with the default descriptor.
     */
    public ExtendedModelMBeanAttributeInfo ( String name, String description, Method getter, Method setter )
    throws IntrospectionException
    {
        this ( name, description, getter, setter, null );
    }

    /**
     * Creates an ExtendedModelMBeanAttributeInfo with the specified attributes.
     *
     * @param name          name of the attribute
     * @param type          qualified name of the attribute's type
     * @param description   description of the attribute
     * @param isReadable    if true, the value of this attribute can be
     *                      retrieved
     * @param isWriteable   if true, the value of this attribute can be set
     * @param isIs          if true, the method associated with {@code isReadable()}
     *                      is of the form {@code isAttribute()}
     * @param descriptor    descriptor containing metadata
     */
    public ExtendedModelMBeanAttributeInfo ( String name, String type, String description, boolean isReadable, boolean isWriteable, boolean isIs, Descriptor descriptor )
    {
        super ( name, type, description, isReadable, isWriteable, isIs, descriptor );
        m_fields = super.getDescriptor();

        // Ensure that fields are set correctly
        setField ( FIELD_DESCRIPTOR_TYPE, FIELD_DESCRIPTOR_TYPE );
        setField ( FIELD_NAME,            name );
        setField ( FIELD_DESCRIPTION,     description );
        setField ( FIELD_TYPE,            type );

        // Capitalized only after the name field is stored, so it affects the derived method names
        // alone. For example, "count" with isIs gives "isCount".
        name = toAttributeName(name);
        if ( isWriteable )
        {
            setField ( FIELD_SET_METHOD, "set" + name );
        }
        if ( isReadable )
        {
            if ( isIs )
            {
                setField ( FIELD_GET_METHOD,     "is" + name );
            }
            else
            {
                setField ( FIELD_GET_METHOD,     "get" + name );
            }
        }
    }

    /**
     * Creates a ExtendedModelMBeanAttributeInfo with the specified attributes.
     *
     * @param name          name of the attribute
     * @param type          qualified name of the attribute's type
     * @param description   description of the attribute
     * @param isReadable    if true, the value of this attribute can be
     *                      retrieved
     * @param isWriteable   if true, the value of this attribute can be set
     * @param isIs          if true, the method associated with {@code isReadable()} provided
     *                      by access objects is of the form {@code isAttribute()}
     */
    public ExtendedModelMBeanAttributeInfo ( String name, String type, String description, boolean isReadable, boolean isWriteable, boolean isIs )
    {
        this ( name, type, description, isReadable, isWriteable, isIs, null );
    }


    // ================================================================
    // UTILITY METHODS
    // ================================================================

    public void setField ( String name, Object value )
    {
        // All setters and accessors route through the descriptor; field names are the FIELD_*
        // constants above.
        m_fields.setField(name,value);
    }

    public Object getField ( String name )
    {
        return ( m_fields == null ) ? null : m_fields.getFieldValue(name);
    }

    public Descriptor getDescriptor()
    {
        return ( m_fields == null ) ? super.getDescriptor() : m_fields;
    }

    // ================================================================
    // ACCESSORS
    // ================================================================

    public String getName()
    {
        if ( m_fields == null ) return super.getName();
        return (String)getField ( FIELD_NAME );
    }

    public String name()
    {
        return getName();
    }

    public String getDescription()
    {
        return (String)getField ( FIELD_DESCRIPTION );
    }

    public String description()
    {
        return getDescription();
    }

    public String getType()
    {
        return (String)getField ( FIELD_TYPE );
    }

    public boolean isIs()
    {
        // Derived from the stored getMethod name, not the isIs flag. Any name starting with "is"
        // counts, so "isolate" gives true.
        Object obj = ( getField(FIELD_GET_METHOD) );
        return ( (obj != null)  &&
                 (obj instanceof String) &&
                 (((String)obj).startsWith("is")) );
    }

    public boolean isReadable()
    {
        // Readable and writeable follow the presence of the method-name fields, not the booleans
        // passed to the superclass.
        return ( getField(FIELD_GET_METHOD) != null );
    }

    public boolean isWriteable()
    {
        return ( getField(FIELD_SET_METHOD) != null );
    }

    // ================================================================
    // RENDERING
    // ================================================================

    /**
     * Returns a string describing this {@code ExtendedModelMBeanAttributeInfo} object.
     * @return A human readable {@code String} describing this
     *         {@code ExtendedModelMBeanAttributeInfo} object.
     */
    public String toString()
    {
        return getDescriptor().toString();
    }

    /**
     * Return proper case JMX attribute name
     */
    private static String toAttributeName(String name)
    {
        // Null and empty names are returned unchanged. "a" becomes "A", and "fooBar" becomes
        // "FooBar".
        if ((name != null) && (name.length() > 0))
        {
            if (name.length() == 1)
            {
                name = name.toUpperCase();
            }
            else
            {
                name = name.substring(0,1).toUpperCase() + name.substring(1);
            }
        }
        return name;
    }

    /**
     * Strips any qualifying prefix up to the last '.' from a method name.
     */
    private String toMethodName ( String name )
    {
        if ( name != null )
        {
            // Keeps only the text after the last dot, e.g. "java.lang.Object.hashCode" becomes
            // "hashCode". A name with no dot, or with its only dot first (ix 0), is returned
            // unchanged.
            int ix = name.lastIndexOf('.');
            if ( ix > 0 )
            {
                if ( ix == (name.length()-1) )
                {
                    // A trailing dot, as in "pkg.", leaves nothing after it, so the result is the
                    // empty string.
                    name = "";
                }
                else
                {
                    name = name.substring(ix+1);
                }
            }
        }
        return name;
    }

    /**
     * Every element must be a ModelMBeanAttributeInfo, or arraycopy throws ArrayStoreException. A
     * null list throws NullPointerException, and an empty list gives a zero-length array.
     */
    public static ModelMBeanAttributeInfo[] toAttributeArray ( List source )
    {
        ModelMBeanAttributeInfo target[] = new ModelMBeanAttributeInfo[source.size()];
        System.arraycopy ( source.toArray(), 0, target, 0, source.size() );
        return target;
    }
}
