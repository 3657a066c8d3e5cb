/*
 * Builds JMX ModelMBeanInfo metadata for a managed object in three ways. An instance gathers
 * attribute and operation infos through the setters and add methods, then getModelMBeanInfo turns
 * them into arrays. The static XML path reads an Attribute/Operation metadata document from a URL
 * and pairs each entry with accessor methods found on the target. The static introspection path
 * uses the JavaBeans Introspector on the target's class. buildInfoFromTargetOrURL links the static
 * paths: it derives a classpath URL from the target's class name, tries the XML document, and on
 * any failure logs a warning and falls back to introspection.
 */
package com.hp.mw.jmx.modelmbean;

import com.hp.mw.common.io.LocalizedFileNotFoundException;
import com.hp.mw.common.io.LocalizedIOException;
import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.common.util.logging.LogMessage;
import com.hp.mw.common.xml.DomUtils;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.Descriptor;
import javax.management.MBeanParameterInfo;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ModelMBeanInfoBuilder {
    public static final String CLASS = ModelMBeanInfoBuilder.class.getName();
    /**
     * The metadata URL is this prefix, then the class name as passed through dotsToSlashes, then
     * METADATA_SUFFIX.
     */
    public static final String CLASSPATH_PREFIX = "classpath:///";
    public static final String METADATA_SUFFIX = ".mbean";

    /**
     * Shared by all static builders; messages are identified by CLASS as base name plus a numeric
     * key (1 to 6 below), so keys must stay in step with the channel's message bundle.
     */
    private static LogChannel s_channel = LogChannelFactory.getChannel();

    /**
     * Instance state filled by the setters and add methods and read only by getModelMBeanInfo; the
     * lists keep insertion order and accept duplicates.
     */
    private String m_className = null;
    private String m_description = null;
    private List m_constructors = new ArrayList();
    private List m_attributes = new ArrayList();
    private List m_operations = new ArrayList();
    private List m_notifications = new ArrayList();
    private Descriptor m_descriptor = null;

    /**
     * Each list is copied into a new array sized to its current contents, so later adds do not
     * change an info already returned, and a second call includes them.
     */
    public ModelMBeanInfo getModelMBeanInfo() {

        return new ModelMBeanInfoSupport(m_className, m_description,
            toAttributeArray(m_attributes),
            toConstructorArray(m_constructors),
            toOperationArray(m_operations),
            toNotificationArray(m_notifications),
            m_descriptor);
    }

    public void setDescription(String description) {
        m_description = description;
    }

    public void setClassName(String className) {
        m_className = className;
    }

    public void setMBeanDescriptor(Descriptor descriptor) {
        m_descriptor = descriptor;
    }

    public void addConstructor() {
    }
    
    /**
     * Upper-cases only the first character, e.g. "port" gives "Port"; an empty name makes
     * setCharAt(0) throw StringIndexOutOfBoundsException, unlike toAttributeName.
     */
    public static String getPropertyMethodString(String propertyName) {
        StringBuffer propertyMethodString = new StringBuffer(propertyName);
        propertyMethodString.setCharAt(0, Character.toUpperCase(propertyMethodString.charAt(0)));
        return propertyMethodString.toString();
    }
    
    /**
     * An empty prefix makes the attribute name equal to the plain property name.
     */
    public void addProperty(String propertyName, boolean isReadOnly, Object targetObject, String propertyDescription) {
        addProperty("", propertyName, isReadOnly, targetObject, propertyDescription);
    }
    
    /**
     * Registers one attribute plus a getter operation, and a setter operation unless read-only,
     * all pointing at targetObject through the targetObject/ObjectReference descriptor fields; a
     * null name, target or prefix makes the call do nothing.
     */
    public void addProperty(String propertyNamePrefix, String propertyName, 
                                boolean isReadOnly, Object targetObject, String propertyDescription) {
        if (null == propertyName || null == targetObject || propertyNamePrefix == null) {
            return;
        }
        // This is a common utility function for setting a property
        // Attribute
        // Operation (getter/setter)
        String propertyMethodString = getPropertyMethodString(propertyName);
        // With prefix "http" and property "port" the attribute becomes "httpPort"; with an empty
        // prefix it stays "port".
        String attributeName = propertyNamePrefix.length() == 0 ? propertyName : propertyNamePrefix + propertyMethodString;
        
        DescriptorSupport ds = new DescriptorSupport();
        ds.setField("name", attributeName);
        ds.setField("descriptorType", "attribute");
        ds.setField("displayName", propertyName);
        ds.setField("targetObject", targetObject);
        ds.setField("targetObjectType", "ObjectReference");
        // The getter name is always "get" plus the capitalised property, even for boolean
        // properties.
        ds.setField("getMethod", "get" + propertyMethodString);
        if (!isReadOnly) {
            ds.setField("setMethod", "set" + propertyMethodString);
        }
        // Readable in every case, writable only when not read-only, and never flagged as an
        // is-getter.
        ModelMBeanAttributeInfo amai = new ModelMBeanAttributeInfo
        		(attributeName, propertyDescription, "attribute", true, !isReadOnly, false, ds);
        addAttribute(amai);
        
        ds = new DescriptorSupport();
        ds.setField("name", "get" + propertyMethodString);
        ds.setField("descriptorType", "operation");
        ds.setField("displayName", "get" + propertyMethodString);
        ds.setField("targetObject", targetObject);
        ds.setField("targetObjectType", "ObjectReference");
        ds.setField("role", "getter");
        // The getter operation takes no parameters and has ACTION_INFO impact.
        ModelMBeanOperationInfo amoi = new ModelMBeanOperationInfo
			("get" + propertyMethodString, "operation", new MBeanParameterInfo[0], propertyDescription, ModelMBeanOperationInfo.ACTION_INFO, ds);
        addOperation(amoi);
        
        if (!isReadOnly) {
            MBeanParameterInfo[] propSignature = new MBeanParameterInfo[1];
            // The setter's single parameter is named after the property, matching the "set"
            // operation registered with ACTION impact.
            propSignature[0] = new MBeanParameterInfo(propertyName, propertyDescription, propertyName);
            ds = new DescriptorSupport();
            ds.setField("name", "set" + propertyMethodString);
            ds.setField("descriptorType", "operation");
            ds.setField("displayName", "set" + propertyMethodString);
            ds.setField("targetObject", targetObject);
            ds.setField("targetObjectType", "ObjectReference");
            ds.setField("role", "setter");
            amoi = new ModelMBeanOperationInfo
				("set" + propertyMethodString, "operation", propSignature, propertyDescription, ModelMBeanOperationInfo.ACTION, ds);
            addOperation(amoi);
        }
    }    
    
    public void addNotification() {
    }
    
    /**
     * Appends without checking for an existing attribute of the same name.
     */
    public void addAttribute(ModelMBeanAttributeInfo attributeInfo) {
        m_attributes.add(attributeInfo);
    }
    
    public void addOperation(ModelMBeanOperationInfo operationInfo) {
        m_operations.add(operationInfo);
    }
    
    public void addDescriptor()  {
    }
    
    /**
     * Any Throwable from the URL path counts as failure: a malformed URL, a missing file or a
     * parse error. It is logged as warning key 2 with the target's class name and the cause, and
     * introspection is used instead.
     */
    public static ModelMBeanInfo buildInfoFromTargetOrURL(Object target, Map roleMap) 
                            throws IntrospectionException, javax.management.IntrospectionException {
        
        ModelMBeanInfo rtn = null;
        try {
            rtn = buildInfoFromURL(target, toMBeanURL(target), roleMap);
        } catch (Throwable t) {
            LogMessage msg = s_channel.getMessage(LogConstants.LOG_LEVEL_WARNING);
            msg.setBaseName(CLASS);
            msg.setKey(2);
            msg.addValue(target.getClass().getName());
            msg.addValue(t);
            msg.log();
            rtn = null;
        }
        // Also covers a null result from the URL path, so the caller gets an info built one way or
        // the other.
        if (rtn == null) {
            rtn = buildInfoFromTarget(target);
        }
        
        return rtn;
    }
    
    /**
     * Maps every JavaBeans property with an accessor to an attribute and every method descriptor
     * to an operation; no constructors, notifications or MBean descriptor are supplied.
     */
    public static ModelMBeanInfo buildInfoFromTarget(Object target) 
                            throws IntrospectionException, javax.management.IntrospectionException {
        
        // Introspecting the full class hierarchy includes members inherited from Object, such as
        // the "class" property and Object's public methods.
        BeanInfo beanInfo = Introspector.getBeanInfo(target.getClass());
        PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();
        ModelMBeanAttributeInfo[] mmbais = new ModelMBeanAttributeInfo[propertyDescriptors.length];
        int attrInfoCount = 0;
        for (int i = 0; i < propertyDescriptors.length; i++) {
            PropertyDescriptor pd = propertyDescriptors[i];

            DescriptorSupport mmbDescriptor = new DescriptorSupport();

            Method getter = pd.getReadMethod();
            Method setter = pd.getWriteMethod();
            
            // A property with neither a read nor a write method is logged at info level with key 5
            // and left out, which is why the array may need trimming afterwards.
            if (getter == null && setter == null) {
                s_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, 5, pd.getName());
                continue;
            }
            
            // Attribute names are capitalised, e.g. property "port" becomes attribute "Port".
            mmbDescriptor.setField("name", toAttributeName(pd.getName()));
            mmbDescriptor.setField("descriptorType", "attribute");
            mmbDescriptor.setField("displayName", pd.getDisplayName());
            mmbDescriptor.setField("iterable", "false");
            mmbDescriptor.setField("value", null);
            mmbDescriptor.setField("currencyTimeLimit", "-1");
            
            if (getter != null) {
                mmbDescriptor.setField("getMethod", pd.getReadMethod().getName());
            }
            
            if (setter != null) {
                mmbDescriptor.setField("setMethod", pd.getWriteMethod().getName());
            }

            // This constructor derives the attribute's type and read/write/is flags from the given
            // Method objects.
            ModelMBeanAttributeInfo mmbai = new ModelMBeanAttributeInfo 
                (toAttributeName(pd.getName()), 
                 pd.getShortDescription(),
                 pd.getReadMethod(),
                 pd.getWriteMethod(),
                 mmbDescriptor);
            
            mmbais[attrInfoCount++] = mmbai;
            
        }
        // Trims the array to the filled entries, e.g. 5 properties with one skipped leaves 4
        // entries copied into a new array of length 4.
        if (attrInfoCount != propertyDescriptors.length) {
            ModelMBeanAttributeInfo[] tmpArray = mmbais;
            mmbais = new ModelMBeanAttributeInfo[attrInfoCount];
            System.arraycopy(tmpArray, 0, mmbais, 0, attrInfoCount);
        }
        
        MethodDescriptor[] methodDescriptors = beanInfo.getMethodDescriptors();
        // Sized to all method descriptors, because this loop skips none.
        ModelMBeanOperationInfo[] mmboi = new ModelMBeanOperationInfo[methodDescriptors.length];
        
        for (int i = 0; i < methodDescriptors.length; i++) {
            MethodDescriptor md = methodDescriptors[i];
            
            DescriptorSupport opDescriptor = new DescriptorSupport();
            opDescriptor.setField("name", md.getName());
            opDescriptor.setField("descriptorType", "operation");
            opDescriptor.setField("displayName", md.getDisplayName());
            opDescriptor.setField("role", "operation");
            
            mmboi[i] = new ModelMBeanOperationInfo
                (md.getShortDescription(),
                 md.getMethod(),
                 opDescriptor);
        }
        // Null constructor and notification arrays are treated by MBeanInfo as empty, and this
        // constructor form supplies a default MBean descriptor.
        return new ModelMBeanInfoSupport(target.getClass().getName(), null, mmbais, 
                                         null, mmboi, null);
    }
    
    /**
     * Always asks for attribute names to be passed through toUpperCammel.
     */
    public static ModelMBeanInfo buildInfoFromURL(Object target, URL url, Map roleMap) 
            throws IntrospectionException, javax.management.IntrospectionException, 
            ClassNotFoundException, LocalizedIOException,
            IOException {
        return buildMBeanInfoFromURL(target, url, roleMap, true);
    }
    
    /**
     * Reads the document, turns each Attribute element into an attribute info plus getter/setter
     * operations, each Operation element into an operation, then builds the MBean descriptor from
     * the root element; makeUpperCammel decides whether attribute names go through toUpperCammel
     * before methods are looked up.
     */
    public static ModelMBeanInfo buildMBeanInfoFromURL(Object target, URL url, Map roleMap, boolean makeUpperCammel) 
							        throws IntrospectionException, javax.management.IntrospectionException, 
							        ClassNotFoundException, LocalizedIOException,
							        IOException {

	    // Input stream for reading metadata
	    BufferedInputStream is = null;
	    // Managed bean description
	    String description = null;
	    // List of constructors
	    ModelMBeanConstructorInfo[] constructors = null;
	    // List of attributes
	    List attributes = new ArrayList();
	    // List of operations
	    List opList = new ArrayList();
	    // Temporary attribute information
	    String attributeName = null;
	    // These per-element variables live outside the loops and are reassigned for each element.
	    String attributeType = null;
	    String attributeDescription = null;
	    String attributeAccess = null;
	    String[] getterRoles = null;
	    String[] setterRoles = null;
	    String attributeXPath = null;
	    String attributeSysProp = null;
	    boolean isReadable = false;
	    boolean isWritable = false;
	    Method getterMethod = null;
	    Method setterMethod = null;
	    // Temporary operation information
	    String operationName = null;
	    String operationType = null;
	    String operationDescription = null;
	    int operationImpact = 0;
	    String[] operationRoles = null;
	    
	    // Attempt to connect
	    try {
	        // Localized exceptions raised while opening the stream pass through unchanged; any
	        // other IOException is wrapped with key 3 and the URL.
	        URLConnection connection = url.openConnection();
	        is = new BufferedInputStream(connection.getInputStream());
	    } catch (LocalizedFileNotFoundException ex) {
	        throw ex;
	    } catch (LocalizedIOException ex) {
	        throw ex;
	    } catch (IOException ex) {
	        throw new LocalizedIOException(CLASS, 3, ex, url);
	    }
	    
	    // Construct the model bean info
	    Element root = null;  // Document root element
	    
	    // Parse
	    try {
	        // Any parse failure is wrapped with key 4, and the finally block closes the stream
	        // whether or not parsing succeeded.
	        Document document = DomUtils.parseDocument(is);
	        root = document.getDocumentElement();
	    } catch (Throwable t) {
	        throw new LocalizedIOException(CLASS, 4, t);
	    } finally {
	        is.close();
	    }
	    
	    // Determine attributes
	    NodeList attributeList = root.getElementsByTagName("Attribute");
	    int length = attributeList.getLength();
	    for (int i = 0; i < length; i++) {
	        
	        // Access the attribute element
	        Element element = (Element) attributeList.item(i);
	        
	        // Create the descriptor
	        DescriptorSupport descriptor = new DescriptorSupport();
	        
	        // Extract attribute information
	        if (makeUpperCammel) {
	            // The same normalised name is used for the descriptor, the info and the accessor
	            // lookup, so this choice affects which methods are found.
	            attributeName = ModelMBeanUtils.toUpperCammel(element.getAttribute("name")); 
	        } else {
	            attributeName = element.getAttribute("name"); 
	        }
	        attributeDescription = element.getAttribute("desc"); 
	        // The bean description is the last description read
	        description = attributeDescription;
	        attributeType = ModelMBeanUtils.toClassName(element.getAttribute("type"));
	        // An absent XML attribute yields an empty string, which the checks below treat as full
	        // access; lower-casing lets "READ" or "Write" match.
	        attributeAccess = element.getAttribute("access").toLowerCase();
	        getterRoles = getRoleList(element.getAttribute("getterRoles"), roleMap);
	        setterRoles = getRoleList(element.getAttribute("setterRoles"), roleMap);
	        attributeXPath = element.getAttribute("xpath");
	        attributeSysProp = element.getAttribute("sysProperty");
	        
	        // Have to utilize reflection to check access control, and to extract methods
	        isReadable = false;
	        isWritable = false;
	        getterMethod = null;
	        setterMethod = null;
	        // Check read access
	        if ((attributeAccess.trim().length() == 0) ||
	            (attributeAccess.indexOf("read") != -1)) {
	            isReadable = true;
	            getterMethod = ModelMBeanUtils.selectGetterMethod(target, attributeName, 
	                attributeType, element.getAttribute("getter"));
	        }
	        // Check write access
	        if ((attributeAccess.trim().length() == 0) ||
	            (attributeAccess.indexOf("write") != -1)) {
	            isWritable = true;
	            setterMethod = ModelMBeanUtils.selectSetterMethod(target, attributeName, 
	                attributeType, element.getAttribute("setter"));
	        }
	        
	        // *******************
	        // LEGACY SUPPORT
	        //
	        // When the access value grants neither read nor write access,
	        // fall back to the accessor methods that were found, or to full
	        // access when there are none.

	        if (!isReadable && !isWritable) {
	            if ((setterMethod == null) && (getterMethod == null)) {
	                // XXX assume that no access specifiers *and* no accessor methods 
	                // are both errors and should be treated as if all access 
	                // was desired
	                isReadable = true;
	                isWritable = true;
	                // definitely do NOT enable isIs
	            } else {
	                if (setterMethod != null) {
	                    isWritable = true;
	                }
	                if (getterMethod != null) {
	                    isReadable = true;
	                }
	            }
	        }
	        // End legacy support
	        // *******************
	        
            descriptor.setField("name", attributeName);
            descriptor.setField("descriptorType", "attribute");
            descriptor.setField("displayName", attributeName);
            descriptor.setField("getterRoles", getterRoles);
            descriptor.setField("setterRoles", setterRoles);
            descriptor.setField("xpath", attributeXPath);
            descriptor.setField("sysProperty", attributeSysProp);
            descriptor.setField("iterable", "false");
            descriptor.setField("value", null);
            descriptor.setField("currencyTimeLimit", "-1");
            // A getter whose name does not start with "get", e.g. "isEnabled", marks the attribute
            // as an is-getter.
            boolean isIs = false;
            if (getterMethod != null) {
                isIs = (!getterMethod.getName().startsWith("get"));
                descriptor.setField("getMethod", ModelMBeanUtils.toSimpleName(getterMethod.getName()));
            }
            if (setterMethod != null) {
                descriptor.setField("setMethod", ModelMBeanUtils.toSimpleName(setterMethod.getName()));
            }

            // Create the attribute information, and add to the attribute list
	        try {
	            ModelMBeanAttributeInfo info = new ModelMBeanAttributeInfo(attributeName,
	                attributeType, attributeDescription, isReadable, isWritable, isIs, descriptor);
	            attributes.add(info);
	        } catch (Exception e) {
	            s_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, 1, attributeName, url, target, e);
	        }

            // The getter operation has no parameters, returns the attribute's type and has INFO
            // impact; its descriptor carries the getter roles under "roles".
            if (getterMethod != null) {
                // For each getter and setter found, create an operation metadata instance.
                DescriptorSupport getterDescriptor = new DescriptorSupport();
                // Extract the operation information
                operationName = ModelMBeanUtils.toSimpleName(getterMethod.getName()); 
                operationDescription = attributeDescription; 
                operationType = attributeType;
                // Convenience descriptors for getter operations
                getterDescriptor.setField("name", operationName);
                getterDescriptor.setField("descriptorType", "operation");
                getterDescriptor.setField("displayName", operationName);
                getterDescriptor.setField("roles",  getterRoles);
                getterDescriptor.setField("role", "operation");
                // Default signature of none
                MBeanParameterInfo[] signature = new MBeanParameterInfo[0];
                // Add the operation
                opList.add(new ModelMBeanOperationInfo(operationName, 
                    operationDescription, signature, operationType, 
                    ModelMBeanOperationInfo.INFO, getterDescriptor));
            }
            // The setter operation returns "void" and takes one parameter named and typed after
            // the attribute. It has ACTION impact, as it changes the attribute.
            if (setterMethod != null) {
                // For each getter and setter found, create an operation metadata instance.
                DescriptorSupport setterDescriptor = new DescriptorSupport();
                // Extract the operation information
                operationName = ModelMBeanUtils.toSimpleName(setterMethod.getName()); 
                operationDescription = attributeDescription; 
                operationType = "void";
                // Convenience descriptors for setter operations
                setterDescriptor.setField("name", operationName);
                setterDescriptor.setField("descriptorType", "operation");
                setterDescriptor.setField("displayName", operationName);
                setterDescriptor.setField("roles", setterRoles);
                setterDescriptor.setField("role", "operation");
                // Signature of the single value parameter
                MBeanParameterInfo[] signature = new MBeanParameterInfo[1];
                signature[0] = new MBeanParameterInfo(attributeName,
                    attributeType, attributeDescription);
                // Add the operation
                opList.add(new ModelMBeanOperationInfo(operationName, 
                    operationDescription, signature, operationType, 
                    ModelMBeanOperationInfo.ACTION, setterDescriptor));
            }
        }
        
	    // Determine operations
	    NodeList operationList = root.getElementsByTagName("Operation");
	    // Operations come only from explicit Operation elements and are appended after the
	    // accessor operations.
	    length = operationList.getLength();
	    for (int i = 0; i < length; i++) {
	        // Access the operation element
	        Element element = (Element) operationList.item(i);
	        
	        // Create the descriptor
	        DescriptorSupport descriptor = new DescriptorSupport();
	        
	        // Extract the operation information
	        operationName = element.getAttribute("name"); 
	        operationDescription = element.getAttribute("desc"); 
	        // The bean description is the last description read
	        description = operationDescription;
	        operationType = ModelMBeanUtils.toClassName(element.getAttribute("type"));
	        // Impact is derived from the impact text by toImpact.
	        operationImpact = ModelMBeanUtils.toImpact(element.getAttribute("impact"));
	        operationRoles = getRoleList(element.getAttribute("roles"), roleMap);
	        
	        descriptor.setField("name", operationName);
	        descriptor.setField("descriptorType", "operation");
	        descriptor.setField("displayName", operationName);
	        descriptor.setField("roles", operationRoles);
            descriptor.setField("currencyTimeLimit" ,"-1");
	        descriptor.setField("role", "operation");

	        // Parameters are taken in document order, which fixes the signature order used both
	        // for the info and for the method lookup.
	        NodeList parameterList = element.getElementsByTagName("Parameter");
	        int numParameters = parameterList.getLength();
	        MBeanParameterInfo[] signature = new MBeanParameterInfo[numParameters];
	        String[] parameterTypes = new String[numParameters];
	        for (int j = 0; j < numParameters; j++) {
	            Element paramElement = (Element) parameterList.item(j);
	            parameterTypes[j] = ModelMBeanUtils.toClassName(paramElement.getAttribute("type"));
	            signature[j] = new MBeanParameterInfo(paramElement.getAttribute("name"),
	                parameterTypes[j], paramElement.getAttribute("desc"));
	        }
	        
	        // Ensure operation exists on target
	        Method method = ModelMBeanUtils.selectOperationMethod(target, operationName, parameterTypes);
	        if (method == null) {
	            // the operation does not exist
	            s_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, 6, operationName, target.getClass());
	        }
	        
	        // Create the operation information, and add to the operation list
	        opList.add(new ModelMBeanOperationInfo(operationName, 
	            operationDescription, signature, operationType, operationImpact, descriptor));
	    }
	    
	    // Create DescriptorSupport for bean
        DescriptorSupport modelMBeanDescriptor = new DescriptorSupport();
        modelMBeanDescriptor.setField("name", target.getClass().getName());
        modelMBeanDescriptor.setField("descriptorType",  "MBean");
        modelMBeanDescriptor.setField("description",  root.getAttribute("desc"));
        modelMBeanDescriptor.setField("iterable", "false");
        modelMBeanDescriptor.setField("value" , null);
        modelMBeanDescriptor.setField("currencyTimeLimit" ,"-1");
        modelMBeanDescriptor.setField("type", root.getAttribute("type"));
        // Adds object-name fields from a DynamicName or FixedName child, if either is present.
        putNameInDescriptor(modelMBeanDescriptor, root);
        String persistPolicy = root.getAttribute("persistPolicy");
        // Set only when non-blank, so a blank value leaves the field out entirely.
        if (!isEmpty(persistPolicy)) {
            modelMBeanDescriptor.setField("persistPolicy", persistPolicy);
        }
        String enforceWithoutSecurityService = root.getAttribute("enforceWithoutSecurityService");
        if (!isEmpty(enforceWithoutSecurityService)) {
            modelMBeanDescriptor.setField("enforceWithoutSecurityService", enforceWithoutSecurityService);
        }

	    // The constructors array is never filled on this path and notifications are null, so the
	    // info lists neither.
	    return new ModelMBeanInfoSupport(target.getClass().getName(), 
	        description,
	        toAttributeArray(attributes), 
	        constructors, 
	        toOperationArray(opList), 
	        null, 
	        modelMBeanDescriptor);
    }
    
    /**
     * Only the first DynamicName is used, and it takes precedence over any FixedName; FixedName
     * supplies just a name-suffix from its text. With neither element present, no name fields are
     * set.
     */
    private static void putNameInDescriptor(DescriptorSupport modelMBeanDescriptor, Element root) {
        NodeList dynamicNames = root.getElementsByTagName("DynamicName");
        if (dynamicNames != null && dynamicNames.getLength() > 0) {
            Node n = dynamicNames.item(0);
            modelMBeanDescriptor.setField("attribute",  
                    DomUtils.getAttributeValue(n, "attribute"));
            modelMBeanDescriptor.setField("name-prefix", 
                    DomUtils.getAttributeValue(n, "name-prefix"));
            modelMBeanDescriptor.setField("name-suffix", 
                DomUtils.getAttributeValue(n, "name-suffix"));
        } else {
            NodeList name = root.getElementsByTagName("FixedName");
            if (name != null && name.getLength() > 0) {
                modelMBeanDescriptor.setField("name-suffix", 
                    DomUtils.getNodeText(name.item(0)));
            }
        }
    }

    /**
     * Splits on spaces, commas, semicolons and pipes and removes duplicates through a HashSet, so
     * order is unspecified. With a roleMap, each token is translated and unmapped tokens are
     * dropped. Without one, tokens are kept as written: "admin, ops|admin" gives {"admin", "ops"}.
     */
    private static String[] getRoleList(String rolesStr, Map roleMap) {
        String[] rtn = null;
        StringTokenizer st = null;
        String nextToken = null;
        int tokenCount = 0;
        Set roles = null;
        String role = null;
        Iterator it = null;
        int i = 0;
        
        // Null or blank input returns null rather than an empty array.
        if (rolesStr != null && rolesStr.trim().length() > 0) {
            st = new StringTokenizer(rolesStr, " ,;|");
            tokenCount = st.countTokens();
            // Input made only of delimiters, e.g. " , ", passes the blank check but has no tokens,
            // so it also returns null.
            if (tokenCount > 0) {
                roles = new HashSet();
                while (st.hasMoreTokens()) {
                    nextToken = st.nextToken().trim();
                    if (nextToken.length() > 0) {
                        if (roleMap == null) {
                            roles.add(nextToken);
                        } else {
                            role = (String)roleMap.get(nextToken);
                            if (role != null) {
                                roles.add(role.trim());
                            }
                        }
                    }
                }
                
                // If a roleMap maps none of the tokens, the result is an empty array, not null.
                rtn = new String[roles.size()];
                it = roles.iterator();
                i = 0;
                while (it.hasNext()) {
                    rtn[i] = (String)it.next();
                    i++;
                }
            }
        }
        
        return rtn;
    }
    
    /**
     * Copies the list into a typed array; an element of another type makes System.arraycopy throw
     * ArrayStoreException.
     */
    public static ModelMBeanConstructorInfo[] toConstructorArray(List constructorList) {
        ModelMBeanConstructorInfo[] mmbcis = new ModelMBeanConstructorInfo[constructorList.size()];
        System.arraycopy(constructorList.toArray(), 0, mmbcis, 0, constructorList.size());
        return mmbcis;
    }
    
    /**
     * Same copy as toConstructorArray, for attribute infos.
     */
    public static ModelMBeanAttributeInfo[] toAttributeArray(List attributeList) {
        ModelMBeanAttributeInfo[] attributeArray = new ModelMBeanAttributeInfo[attributeList.size()];
        System.arraycopy(attributeList.toArray(), 0, attributeArray, 0, attributeList.size());
        return attributeArray;
    }
    
    /**
     * Same copy as toConstructorArray, for operation infos.
     */
    public static ModelMBeanOperationInfo[] toOperationArray(List operationList) {
        ModelMBeanOperationInfo[] mmboi = new ModelMBeanOperationInfo[operationList.size()];
        System.arraycopy(operationList.toArray(), 0, mmboi, 0, operationList.size());
        return mmboi;
    }
    
    /**
     * Same copy as toConstructorArray, for notification infos.
     */
    public static ModelMBeanNotificationInfo[] toNotificationArray(List notificationList) {
        ModelMBeanNotificationInfo[] mmbni = new ModelMBeanNotificationInfo[notificationList.size()];
        System.arraycopy(notificationList.toArray(), 0, mmbni, 0, notificationList.size());
        return mmbni;
    }

    /**
     * Capitalises the first character and keeps the rest: "port" gives "Port", "x" gives "X", and
     * "" gives "" without an exception.
     */
    public static String toAttributeName(String origName) {
        int origLen = origName.length();
        StringBuffer tmpName = new StringBuffer(origLen);
        
        if (origLen > 0) {
            tmpName.append(origName.substring(0,1).toUpperCase());
        }
        
        if (origLen > 1) {
            tmpName.append(origName.substring(1));
        }
        
        return tmpName.toString();
    }
    
    /**
     * Get the URL of the metadata file
     */
    public static URL toMBeanURL(Object target) throws MalformedURLException {
        // A "classpath" URL parses only if a handler for that protocol is installed; otherwise new
        // URL throws MalformedURLException, which buildInfoFromTargetOrURL catches before falling
        // back to introspection.
        StringBuffer sb = new StringBuffer();
        sb.append(CLASSPATH_PREFIX).append(ModelMBeanUtils.dotsToSlashes(target.getClass().getName())).append(METADATA_SUFFIX);
        return new URL(sb.toString());
    }
    
    /**
     * Treats null and whitespace-only values alike, so optional root attributes with only spaces
     * are skipped.
     */
    private static boolean isEmpty(String value) {
        return value == null || value.trim().length() == 0;
    }
        
    public static void main(String[] args) {
        new ModelMBeanInfoBuilder();
    }
}
