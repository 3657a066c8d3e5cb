/*
 * Client-side proxy for a secure MBean server: each supported call becomes a StubMessage sent over
 * a MessageEndpoint. Most proxied methods follow one path. They pass their name to checkRemote,
 * then pack their arguments in declared order into an Object array together with the matching
 * reflected Method constant. The message is sent with the shared TIMEOUT and the reply is cast.
 * Declared checked exceptions and RuntimeExceptions pass through, and anything else is wrapped in
 * WrapperRuntimeException. The instantiate, deserialize, registerMBean and unregisterMBean calls,
 * and the add that takes a listener ObjectName, throw UnsupportedOperationException and send
 * nothing. Notification listeners are never sent themselves: each add sends a
 * NotificationListenerStub backed by a skeleton held here, and records it per listener in an
 * identity map guarded by this stub's monitor, which the matching remove reads back to know what
 * to unregister.
 */
package com.hp.mwlabs.jmx.connector.tcp.proxy;

import com.hp.mw.common.lang.LocalizedIllegalArgumentException;
import com.hp.mw.common.lang.WrapperRuntimeException;
import com.hp.mw.security.collectors.Collector;
import com.hp.mwlabs.common.util.messaging.MessageEndpoint;

import java.io.ObjectInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.security.auth.login.LoginException;

/**
 * Besides the standard MBeanServer operations, the SecureMBeanServer side adds prompt, login and
 * logout, which are proxied exactly like the attribute and query calls and rethrow LoginException
 * as itself.
 */
public class MBeanServerStub extends BasicStub implements com.hp.mw.jmx.SecureMBeanServer {
    
    /**
     * Fully qualified class name, passed as the first argument of every WrapperRuntimeException
     * and of the LocalizedIllegalArgumentException raised by getMethod.
     */
    private static final String CLASS = MBeanServerStub.class.getName();
    
    /**
     * Passed unchanged as the timeout of every remote send in this class; no method chooses its
     * own value.
     */
    private static final long TIMEOUT = 0;
    
    /**
     * Array class tokens used in the parameter-type lists below; they must stay declared above the
     * Method lookups that use them, since a static initializer may not read a later-declared field
     * by its simple name.
     */
    private static final Class OBJECT_ARRAY_CLASS = Object[].class;
    
    private static final Class STRING_ARRAY_CLASS = String[].class;
    
    private static final Class BYTE_ARRAY_CLASS = byte[].class;
    
    /**
     * Reflected handles for each overload, resolved once while the class initializes, through
     * getMethod against this class. The numeric suffix only tells overloads apart; each constant
     * supplies the name given to checkRemote and is handed to the StubMessage along with the
     * arguments.
     */
    private static final Method ADD_NOTIFICATION_LISTENER_1_METHOD = getMethod("addNotificationListener", new Class[] {ObjectName.class, NotificationListener.class, NotificationFilter.class, Object.class});
    
    /**
     * Resolved even though the matching method only throws; its toString supplies the
     * UnsupportedOperationException message.
     */
    private static final Method ADD_NOTIFICATION_LISTENER_2_METHOD = getMethod("addNotificationListener", new Class[] {ObjectName.class, ObjectName.class, NotificationFilter.class, Object.class});
    
    private static final Method CREATE_MBEAN_1_METHOD = getMethod("createMBean", new Class[] {String.class, ObjectName.class});
    
    private static final Method CREATE_MBEAN_2_METHOD = getMethod("createMBean", new Class[] {String.class, ObjectName.class, ObjectName.class});
    
    private static final Method CREATE_MBEAN_3_METHOD = getMethod("createMBean", new Class[] {String.class, ObjectName.class, ObjectName.class, OBJECT_ARRAY_CLASS, STRING_ARRAY_CLASS});
    
    private static final Method CREATE_MBEAN_4_METHOD = getMethod("createMBean", new Class[] {String.class, ObjectName.class, OBJECT_ARRAY_CLASS, STRING_ARRAY_CLASS});
    
    /**
     * The deserialize, instantiate, registerMBean and unregisterMBean handles are read only to
     * build the UnsupportedOperationException message in their methods.
     */
    private static final Method DESERIALIZE_1_METHOD = getMethod("deserialize", new Class[] {ObjectName.class, BYTE_ARRAY_CLASS});
    
    private static final Method DESERIALIZE_2_METHOD = getMethod("deserialize", new Class[] {String.class, BYTE_ARRAY_CLASS});
    
    private static final Method DESERIALIZE_3_METHOD = getMethod("deserialize", new Class[] {String.class, ObjectName.class, BYTE_ARRAY_CLASS});
    
    private static final Method GET_ATTRIBUTE_METHOD = getMethod("getAttribute", new Class[] {ObjectName.class, String.class});
    
    private static final Method GET_ATTRIBUTES_METHOD = getMethod("getAttributes", new Class[] {ObjectName.class, STRING_ARRAY_CLASS});
    
    private static final Method GET_DEFAULT_DOMAIN_METHOD = getMethod("getDefaultDomain", new Class[] {});
    
    private static final Method GET_MBEAN_COUNT_METHOD = getMethod("getMBeanCount", new Class[] {});
    
    private static final Method GET_MBEAN_INFO_METHOD = getMethod("getMBeanInfo", new Class[] {ObjectName.class});
    
    private static final Method GET_OBJECT_INSTANCE_METHOD = getMethod("getObjectInstance", new Class[] {ObjectName.class});
    
    private static final Method INSTANTIATE_1_METHOD = getMethod("instantiate", new Class[] {String.class});
    
    private static final Method INSTANTIATE_2_METHOD = getMethod("instantiate", new Class[] {String.class, ObjectName.class});
    
    private static final Method INSTANTIATE_3_METHOD = getMethod("instantiate", new Class[] {String.class, OBJECT_ARRAY_CLASS, STRING_ARRAY_CLASS});
    
    private static final Method INSTANTIATE_4_METHOD = getMethod("instantiate", new Class[] {String.class, ObjectName.class, OBJECT_ARRAY_CLASS, STRING_ARRAY_CLASS});
    
    private static final Method IS_INSTANCE_OF_METHOD = getMethod("isInstanceOf", new Class[] {ObjectName.class, String.class});
    
    private static final Method IS_REGISTERED_METHOD = getMethod("isRegistered", new Class[] {ObjectName.class});
    
    private static final Method QUERY_MBEANS_METHOD = getMethod("queryMBeans", new Class[] {ObjectName.class, QueryExp.class});
    
    private static final Method QUERY_NAMES_METHOD = getMethod("queryNames", new Class[] {ObjectName.class, QueryExp.class});
    
    private static final Method REGISTER_MBEAN_METHOD = getMethod("registerMBean", new Class[] {Object.class, ObjectName.class});
    
    private static final Method REMOVE_NOTIFICATION_LISTENER_1_METHOD = getMethod("removeNotificationListener", new Class[] {ObjectName.class, NotificationListener.class});
    
    private static final Method REMOVE_NOTIFICATION_LISTENER_2_METHOD = getMethod("removeNotificationListener", new Class[] {ObjectName.class, ObjectName.class});
    
    private static final Method SET_ATTRIBUTE_METHOD = getMethod("setAttribute", new Class[] {ObjectName.class, Attribute.class});
    
    private static final Method SET_ATTRIBUTES_METHOD = getMethod("setAttributes", new Class[] {ObjectName.class, AttributeList.class});
    
    private static final Method UNREGISTER_MBEAN_METHOD = getMethod("unregisterMBean", new Class[] {ObjectName.class});
    
    private static final Method INVOKE_METHOD = getMethod("invoke", new Class[] {ObjectName.class, String.class, OBJECT_ARRAY_CLASS, STRING_ARRAY_CLASS});
    
    /**
     * Handles for the SecureMBeanServer calls; LOGIN_METHOD matches on Collector[] exactly, so a
     * change to the parameter type of login must be mirrored here or class initialization fails.
     */
    private static final Method PROMPT_METHOD = getMethod("prompt", new Class[] {});
    
    private static final Method LOGIN_METHOD = getMethod("login", new Class[] {Collector[].class});
    
    private static final Method LOGOUT_METHOD = getMethod("logout", new Class[] {});
    
    private static final Method GET_DOMAINS_METHOD = getMethod("getDomains", new Class[] {});
    
    /**
     * For each listener added through this stub, the NotificationListenerStub of each time it was
     * added: the server knows those, not the listener.
     */
    private transient Map m_listenerStubs;
    
    /**
     * Hands all three arguments to BasicStub together with a fixed false flag; the methods below
     * reach the endpoint only through getEndpoint, never through a field of this class.
     */
    public MBeanServerStub(MessageEndpoint endpoint, String mbeanServerName, MBeanServer mbeanServer) {
        super(endpoint, mbeanServerName, mbeanServer, false);
    }

    /**
     * Registers a listener by proxy: the listener, filter and handback are wrapped in a
     * NotificationListenerSkel held on this side, and only a NotificationListenerStub pointing at
     * it is sent, with the filter and handback slots of the message left null. The stub is
     * recorded only after the send returns normally, so a failed add leaves no entry for
     * removeNotificationListener to try.
     */
    public void addNotificationListener(ObjectName objectName,
            NotificationListener notificationListener,
            NotificationFilter notificationFilter, Object handback)
            throws InstanceNotFoundException {
        // checkRemote is given only the method name and runs before any stub or skeleton is built,
        // so if it throws nothing is created or recorded.
        checkRemote(ADD_NOTIFICATION_LISTENER_1_METHOD.getName());
        try {
            // A fresh stub and skeleton are built on every call, so adding the same listener twice
            // yields two distinct stubs, and both are recorded.
            NotificationListenerStub stub = new NotificationListenerStub(getEndpoint(), new NotificationListenerSkel(notificationListener, notificationFilter, handback));
            new StubMessage(this, ADD_NOTIFICATION_LISTENER_1_METHOD, new Object[] {objectName, stub, null, null}).remoteInvoke(getEndpoint(), TIMEOUT);
            // The map is created lazily and read and written only under this monitor, which keeps
            // concurrent adds and removes from losing entries; being transient, it is not carried
            // along if the stub is serialized.
            synchronized (this) {
                if (m_listenerStubs == null)
                    m_listenerStubs = new IdentityHashMap();
                // Keyed by identity, not equals: two equal but distinct listener objects keep
                // separate lists. Example: adding L to MBeans A and B, in that order, leaves L
                // mapped to the list s1, s2.
                if (!m_listenerStubs.containsKey(notificationListener))
                    m_listenerStubs.put(notificationListener, new ArrayList());
                ((List)m_listenerStubs.get(notificationListener)).add(stub);
            }
        } catch (InstanceNotFoundException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw exception;
        } catch (Throwable exception) {
            // Any other Throwable, including an Error since Error is not a RuntimeException, is
            // wrapped under the UNDECLARED_THROWABLE key because this method may declare nothing
            // else. The same catch shape repeats in every proxied method below.
            throw new WrapperRuntimeException(CLASS, "UNDECLARED_THROWABLE", exception);
        }
    }

    /**
     * Listener registration by ObjectName is refused outright: nothing is checked or sent, and no
     * stub is recorded, which is why the ObjectName removal overloads need no bookkeeping.
     */
    public void addNotificationListener(ObjectName objectName1, ObjectName objectName2,
            NotificationFilter notificationFilter, Object handback)
            throws InstanceNotFoundException {
        throw new java.lang.UnsupportedOperationException(ADD_NOTIFICATION_LISTENER_2_METHOD.toString());
    }

    /**
     * Every checked exception this overload declares is caught and rethrown as itself.
     * MBeanRegistrationException extends MBeanException, so its catch has to come before the
     * MBeanException one for the code to compile.
     */
    public ObjectInstance createMBean(String className, ObjectName objectName)
            throws javax.management.ReflectionException, javax.management.InstanceAlreadyExistsException, javax.management.MBeanRegistrationException, javax.management.MBeanException, javax.management.NotCompliantMBeanException {
        checkRemote(CREATE_MBEAN_1_METHOD.getName());
        try {
            // A reply of any type other than ObjectInstance fails the cast with
            // ClassCastException, which reaches the caller through the RuntimeException catch.
            return (ObjectInstance)new StubMessage(this, CREATE_MBEAN_1_METHOD, new Object[] {className, objectName}).remoteInvokeWithResult(getEndpoint(), TIMEOUT);
        } catch (javax.management.InstanceAlreadyExistsException exception) {
            throw exception;
        } catch (javax.management.NotCompliantMBeanException exception) {
            throw exception;
        } catch (javax.management.MBeanRegistrationException exception) {
            throw exception;
        } catch (javax.management.ReflectionException exception) {
            throw exception;
        } catch (javax.management.MBeanException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw exception;
        } catch (Throwable exception) {
            throw new WrapperRuntimeException(CLASS, "UNDECLARED_THROWABLE", exception);
        }
    }

    /**
     * Same as the two-argument form with a loader name added; InstanceNotFoundException is
     * declared here too, so it is rethrown rather than wrapped.
     */
    public ObjectInstance createMBean(String className, ObjectName objectName1,
            ObjectName objectName2)
            throws javax.management.ReflectionException, javax.management.InstanceAlreadyExistsException, javax.management.MBeanRegistrationException, javax.management.MBeanException, javax.management.NotCompliantMBeanException, javax.management.InstanceNotFoundException {
        checkRemote(CREATE_MBEAN_2_METHOD.getName());
        try {
            return (ObjectInstance)new StubMessage(this, CREATE_MBEAN_2_METHOD, new Object[] {className, objectName1, objectName2}).remoteInvokeWithResult(getEndpoint(), TIMEOUT);
        } catch (javax.management.InstanceNotFoundException exception) {
            throw exception;
        } catch (javax.management.InstanceAlreadyExistsException exception) {
            throw exception;
        } catch (javax.management.NotCompliantMBeanException exception) {
            throw exception;
        } catch (javax.management.MBeanRegistrationException exception) {
            throw exception;
        } catch (javax.management.ReflectionException exception) {
            throw exception;
        } catch (javax.management.MBeanException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw exception;
        } catch (Throwable exception) {
            throw new WrapperRuntimeException(CLASS, "UNDECLARED_THROWABLE", exception);
        }
    }

    /**
     * Combines the loader name with constructor arguments; parameterArray and signatureArray go
     * out as given, with no check here that their lengths match or that either is non-null.
     */
    public ObjectInstance createMBean(String className, ObjectName objectName1,
            ObjectName objectName2, Object[] parameterArray,
            String[] signatureArray)
            throws javax.management.ReflectionException, javax.management.InstanceAlreadyExistsException, javax.management.MBeanRegistrationException, javax.management.MBeanException, javax.management.NotCompliantMBeanException, javax.management.InstanceNotFoundException {
        checkRemote(CREATE_MBEAN_3_METHOD.getName());
        try {
            return (ObjectInstance)new StubMessage(this, CREATE_MBEAN_3_METHOD, new Object[] {className, objectName1, objectName2, parameterArray, signatureArray}).remoteInvokeWithResult(getEndpoint(), TIMEOUT);
        } catch (javax.management.InstanceNotFoundException exception) {
            throw exception;
        } catch (javax.management.InstanceAlreadyExistsException exception) {
            throw exception;
        } catch (javax.management.NotCompliantMBeanException exception) {
            throw exception;
        } catch (javax.management.MBeanRegistrationException exception) {
            throw exception;
        } catch (javax.management.ReflectionException exception) {
            throw exception;
        } catch (javax.management.MBeanException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw exception;
        } catch (Throwable exception) {
            throw new WrapperRuntimeException(CLASS, "UNDECLARED_THROWABLE", exception);
        }
    }

    /**
     * Constructor-argument form without a loader name; InstanceNotFoundException is not declared
     * here, so a reply carrying one would be wrapped as UNDECLARED_THROWABLE.
     */
    public ObjectInstance createMBean(String className, ObjectName objectName,
            Object[] parameterArray, String[] signatureArray)
            throws javax.management.ReflectionException, javax.management.InstanceAlreadyExistsException, javax.management.MBeanRegistrationException, javax.management.MBeanException, javax.management.NotCompliantMBeanException {
        checkRemote(CREATE_MBEAN_4_METHOD.getName());
        try {
            return (ObjectInstance)new StubMessage(this, CREATE_MBEAN_4_METHOD, new Object[] {className, objectName, parameterArray, signatureArray}).remoteInvokeWithResult(getEndpoint(), TIMEOUT);
        } catch (javax.management.InstanceAlreadyExistsException exception) {
            throw exception;
        } catch (javax.management.NotCompliantMBeanException exception) {
            throw exception;
        } catch (javax.management.MBeanRegistrationException exception) {
            throw exception;
        } catch (javax.management.ReflectionException exception) {
            throw exception;
        } catch (javax.management.MBeanException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw exception;
        } catch (Throwable exception) {
            throw new WrapperRuntimeException(CLASS, "UNDECLARED_THROWABLE", exception);
        }
    }

    /**
     * The three deserialize overloads refuse locally with UnsupportedOperationException, using the
     * reflected signature as the message; checkRemote is not called and nothing is sent.
     */
    public ObjectInputStream deserialize(ObjectName objectName, byte[] data)
            throws javax.management.InstanceNotFoundException,
            javax.management.OperationsException {
        throw new java.lang.UnsupportedOperationException(DESERIALIZE_1_METHOD.toString());
    }

    public ObjectInputStream deserialize(String className, byte[] data)
            throws javax.management.OperationsException, javax.management.ReflectionException {
        throw new java.lang.UnsupportedOperationException(DESERIALIZE_2_METHOD.toString());
    }

    public ObjectInputStream deserialize(String className, ObjectName objectName,
            byte[] data)
            throws javax.management.InstanceNotFoundException,
            javax.management.OperationsException, javax.management.ReflectionException {
        throw new java.lang.UnsupportedOperationException(DESERIALIZE_3_METHOD.toString());
    }

    public Object getAttribute(ObjectName objectName, String attributeName)
            throws javax.management.MBeanException,
            javax.management.AttributeNotFoundException, javax.management.InstanceNotFoundException, javax.management.ReflectionException {
        checkRemote(GET_ATTRIBUTE_METHOD.getName());
        try {
            // The reply is returned without a cast, so no attribute value type is rejected here.
            return new StubMessage(this, GET_ATTRIBUTE_METHOD, new Object[] {objectName, attributeName}).remoteInvokeWithResult(getEndpoint(), TIMEOUT);          
        } catch (javax.management.ReflectionException exception) {
            throw exception;
        } catch (javax.management.InstanceNotFoundException exception) {
            throw exception;
        } catch (javax.management.AttributeNotFoundException exception) {
            throw exception;
        } catch (javax.management.MBeanException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw exception;
        } catch (Throwable exception) {
            throw new WrapperRuntimeException(CLASS, "UNDECLARED_THROWABLE", exception);
        }
    }

    /**
     * attributeArray is sent as the caller passed it; only InstanceNotFoundException and
     * ReflectionException are declared, so any other checked exception is wrapped.
     */
    public AttributeList getAttributes(ObjectName objectName, String[] attributeArray)
            throws javax.management.InstanceNotFoundException, javax.management.ReflectionException {
        checkRemote(GET_ATTRIBUTES_METHOD.getName());
        try {
            return (AttributeList)new StubMessage(this, GET_ATTRIBUTES_METHOD, new Object[] {objectName, attributeArray}).remoteInvokeWithResult(getEndpoint(), TIMEOUT);
        } catch (javax.management.InstanceNotFoundException exception) {
            throw exception;
        } catch (javax.management.ReflectionException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw exception;
        } catch (Throwable exception) {
            throw new WrapperRuntimeException(CLASS, "UNDECLARED_THROWABLE", exception);
        }
    }

    /**
     * No checked exception is declared, so every checked exception from the send ends up wrapped,
     * while RuntimeExceptions pass through.
     */
    public String getDefaultDomain() {
        checkRemote(GET_DEFAULT_DOMAIN_METHOD.getName());
        try {
            return (String)new StubMessage(this, GET_DEFAULT_DOMAIN_METHOD, new Object[] {}).remoteInvokeWithResult(getEndpoint(), TIMEOUT);
        } catch (RuntimeException exception) {
            throw exception;
        } catch (Throwable exception) {
            throw new WrapperRuntimeException(CLASS, "UNDECLARED_THROWABLE", exception);
        }
    }

    public String[] getDomains() {
        checkRemote(GET_DOMAINS_METHOD.getName());
        try {
            // A reply that is not a String array fails the cast with ClassCastException.
            return (String[])new StubMessage(this, GET_DOMAINS_METHOD, new Object[] {}).remoteInvokeWithResult(getEndpoint(), TIMEOUT);
        } catch (RuntimeException exception) {
            throw exception;
        } catch (Throwable exception) {
            throw new WrapperRuntimeException(CLASS, "UNDECLARED_THROWABLE", exception);
        }
    }

    public Integer getMBeanCount() {
        checkRemote(GET_MBEAN_COUNT_METHOD.getName());
        try {
            // A null reply comes back as null here, since casting null to Integer does not fail.
            return (Integer)new StubMessage(this, GET_MBEAN_COUNT_METHOD, new Object[] {}).remoteInvokeWithResult(getEndpoint(), TIMEOUT);
        } catch (RuntimeException exception) {
            throw exception;
        } catch (Throwable exception) {
            throw new WrapperRuntimeException(CLASS, "UNDECLARED_THROWABLE", exception);
        }
    }

    /**
     * IntrospectionException is declared and rethrown as itself alongside
     * InstanceNotFoundException and ReflectionException.
     */
    public MBeanInfo getMBeanInfo(ObjectName objectName)
            throws javax.management.InstanceNotFoundException,
            javax.management.IntrospectionException, javax.management.ReflectionException {
        checkRemote(GET_MBEAN_INFO_METHOD.getName());
        try {
            return (MBeanInfo)new StubMessage(this, GET_MBEAN_INFO_METHOD, new Object[] {objectName}).remoteInvokeWithResult(getEndpoint(), TIMEOUT);
        } catch (javax.management.InstanceNotFoundException exception) {
            throw exception;
        } catch (javax.management.IntrospectionException exception) {
            throw exception;
        } catch (javax.management.ReflectionException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw exception;
        } catch (Throwable exception) {
            throw new WrapperRuntimeException(CLASS, "UNDECLARED_THROWABLE", exception);
        }
    }

    public ObjectInstance getObjectInstance(ObjectName objectName)
            throws javax.management.InstanceNotFoundException {
        checkRemote(GET_OBJECT_INSTANCE_METHOD.getName());
        try {
            return (ObjectInstance)new StubMessage(this, GET_OBJECT_INSTANCE_METHOD, new Object[] {objectName}).remoteInvokeWithResult(getEndpoint(), TIMEOUT);
        } catch (javax.management.InstanceNotFoundException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw exception;
        } catch (Throwable exception) {
            throw new WrapperRuntimeException(CLASS, "UNDECLARED_THROWABLE", exception);
        }
    }

    /**
     * The four instantiate overloads refuse locally without calling checkRemote or sending
     * anything, so no object is built from a class name through this stub.
     */
    public Object instantiate(String className)
            throws javax.management.ReflectionException, javax.management.MBeanException {
        throw new java.lang.UnsupportedOperationException(INSTANTIATE_1_METHOD.toString());
    }

    public Object instantiate(String className, ObjectName objectName)
            throws javax.management.ReflectionException,
            javax.management.MBeanException, javax.management.InstanceNotFoundException {
        throw new java.lang.UnsupportedOperationException(INSTANTIATE_2_METHOD.toString());
    }

    public Object instantiate(String className, Object[] parameterArray,
            String[] signatureArray)
            throws javax.management.ReflectionException, javax.management.MBeanException {
        throw new java.lang.UnsupportedOperationException(INSTANTIATE_3_METHOD.toString());
    }

    public Object instantiate(String className, ObjectName objectName,
            Object[] parameterArray, String[] signatureArray)
            throws javax.management.ReflectionException,
            javax.management.MBeanException, javax.management.InstanceNotFoundException {
        throw new java.lang.UnsupportedOperationException(INSTANTIATE_4_METHOD.toString());
    }

    public boolean isInstanceOf(ObjectName objectName, String className)
            throws javax.management.InstanceNotFoundException {
        checkRemote(IS_INSTANCE_OF_METHOD.getName());
        try {
            // The reply is unboxed from Boolean: a null reply would throw NullPointerException,
            // and a non-Boolean reply would throw ClassCastException, both reaching the caller
            // through the RuntimeException catch.
            return ((Boolean)new StubMessage(this, IS_INSTANCE_OF_METHOD, new Object[] {objectName, className}).remoteInvokeWithResult(getEndpoint(), TIMEOUT)).booleanValue();
        } catch (javax.management.InstanceNotFoundException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw exception;
        } catch (Throwable exception) {
            throw new WrapperRuntimeException(CLASS, "UNDECLARED_THROWABLE", exception);
        }
    }

    public boolean isRegistered(ObjectName objectName) {
        checkRemote(IS_REGISTERED_METHOD.getName());
        try {
            // Same unboxing as isInstanceOf, but no checked exception is declared, so an
            // InstanceNotFoundException in the reply would be wrapped.
            return ((Boolean)new StubMessage(this, IS_REGISTERED_METHOD, new Object[] {objectName}).remoteInvokeWithResult(getEndpoint(), TIMEOUT)).booleanValue();
        } catch (RuntimeException exception) {
            throw exception;
        } catch (Throwable exception) {
            throw new WrapperRuntimeException(CLASS, "UNDECLARED_THROWABLE", exception);
        }
    }

    public Set queryMBeans(ObjectName objectName, QueryExp queryExp) {
        checkRemote(QUERY_MBEANS_METHOD.getName());
        try {
            // The reply Set is returned as received; its element types are not checked here.
            return (Set)new StubMessage(this, QUERY_MBEANS_METHOD, new Object[] {objectName, queryExp}).remoteInvokeWithResult(getEndpoint(), TIMEOUT);
        } catch (RuntimeException exception) {
            throw exception;
        } catch (Throwable exception) {
            throw new WrapperRuntimeException(CLASS, "UNDECLARED_THROWABLE", exception);
        }
    }

    public Set queryNames(ObjectName objectName, QueryExp queryExp) {
        checkRemote(QUERY_NAMES_METHOD.getName());
        try {
            // Same as queryMBeans with its own Method handle; a null name or query is sent as null
            // without a check here.
            return (Set)new StubMessage(this, QUERY_NAMES_METHOD, new Object[] {objectName, queryExp}).remoteInvokeWithResult(getEndpoint(), TIMEOUT);
        } catch (RuntimeException exception) {
            throw exception;
        } catch (Throwable exception) {
            throw new WrapperRuntimeException(CLASS, "UNDECLARED_THROWABLE", exception);
        }
    }

    /**
     * Registration of a caller-supplied object is refused locally, like unregisterMBean, with
     * nothing sent.
     */
    public ObjectInstance registerMBean(Object object, ObjectName objectName)
            throws javax.management.InstanceAlreadyExistsException,
            javax.management.MBeanRegistrationException, javax.management.NotCompliantMBeanException {
        throw new java.lang.UnsupportedOperationException(REGISTER_MBEAN_METHOD.toString());
    }

    /**
     * Tries each stub recorded for the listener against the given MBean, since the list is keyed
     * only by listener and keeps no MBean name. Example: L was added to A as s1 and to B as s2.
     * Removing L from A sends s1, which is removed and brings the count to 1, then s2, which is
     * not found at A. The call returns normally and only s1 leaves the list.
     */
    public void removeNotificationListener(ObjectName objectName,
            NotificationListener notificationListener)
            throws javax.management.InstanceNotFoundException,
            javax.management.ListenerNotFoundException {
        checkRemote(REMOVE_NOTIFICATION_LISTENER_1_METHOD.getName());
        try {
            // Each stub the listener was added as is removed; the listener fails as not found only
            // if none of them is registered with the MBean. One never added here is sent as itself.
            List added;
            Object[] stubs;
            // The list is copied into an array under the lock, so the sends below run without
            // holding the monitor even if other threads change the live list meanwhile.
            synchronized (this) {
                added = m_listenerStubs == null ? null : (List)m_listenerStubs.get(notificationListener);
                // An absent or emptied list falls back to sending the listener object itself; an
                // entry is never dropped from the map, so a listener whose stubs have all been
                // removed takes this branch on its next removal.
                stubs = added == null || added.isEmpty() ? new Object[] {notificationListener} : added.toArray();
            }
            javax.management.ListenerNotFoundException notFound = null;
            int removed = 0;
            // stubs always holds at least one element, so the loop sends at least once.
            for (int i = 0; i < stubs.length; i++) {
                try {
                    // The reply is read but discarded. A ListenerNotFoundException counts only if every
                    // stub gives one; other exceptions from the send reach the caller.
                    new StubMessage(this, REMOVE_NOTIFICATION_LISTENER_1_METHOD, new Object[] {objectName, stubs[i]}).remoteInvokeWithResult(getEndpoint(), TIMEOUT);
                    removed++;
                    // Only a stub the server accepted leaves the list; when added is null the
                    // array holds the bare listener, which was never recorded.
                    if (added != null)
                        synchronized (this) { added.remove(stubs[i]); }
                } catch (javax.management.ListenerNotFoundException exception) {
                    notFound = exception;
                }
            }
            // notFound cannot be null here: each pass either counts a removal, records a
            // ListenerNotFoundException, or leaves the method with another exception, and there is
            // at least one pass. An exception on a later stub after an earlier success leaves that
            // earlier removal done and its list entry gone.
            if (removed == 0)
                throw notFound;
        } catch (javax.management.ListenerNotFoundException exception) {
            throw exception;
        } catch (javax.management.InstanceNotFoundException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw exception;
        } catch (Throwable exception) {
            throw new WrapperRuntimeException(CLASS, "UNDECLARED_THROWABLE", exception);
       }
    }

    /**
     * Sends the listener name directly with no bookkeeping, since ObjectName listeners are never
     * added through this stub.
     */
    public void removeNotificationListener(ObjectName objectName1,
            ObjectName objectName2)
            throws javax.management.InstanceNotFoundException,
            javax.management.ListenerNotFoundException {
        checkRemote(REMOVE_NOTIFICATION_LISTENER_2_METHOD.getName());
        try {
            new StubMessage(this, REMOVE_NOTIFICATION_LISTENER_2_METHOD, new Object[] {objectName1, objectName2}).remoteInvokeWithResult(getEndpoint(), TIMEOUT);
        } catch (javax.management.ListenerNotFoundException exception) {
            throw exception;
        } catch (javax.management.InstanceNotFoundException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw exception;
        } catch (Throwable exception) {
            throw new WrapperRuntimeException(CLASS, "UNDECLARED_THROWABLE", exception);
        }
    }

    /**
     * Filter and handback are dropped, so this removes by listener name alone, exactly as the
     * two-argument form does.
     */
    public void removeNotificationListener(ObjectName objectName1,
            ObjectName objectName2, NotificationFilter notificationFilter,
            Object handback)
            throws javax.management.InstanceNotFoundException,
            javax.management.ListenerNotFoundException {
        removeNotificationListener(objectName1, objectName2);
    }

    /**
     * Filter and handback are ignored: every stub recorded for this listener is tried, not only
     * one added with this filter and handback, since the recorded stubs are not told apart by
     * them.
     */
    public void removeNotificationListener(ObjectName objectName,
            NotificationListener notificationListener,
            NotificationFilter notificationFilter, Object handback)
            throws javax.management.InstanceNotFoundException,
            javax.management.ListenerNotFoundException {
        removeNotificationListener(objectName, notificationListener);
    }

    public void setAttribute(ObjectName objectName, Attribute attribute)
            throws javax.management.InstanceNotFoundException,
            javax.management.AttributeNotFoundException,
            javax.management.InvalidAttributeValueException,
            javax.management.MBeanException, javax.management.ReflectionException {
        checkRemote(SET_ATTRIBUTE_METHOD.getName());
        try {
            // Sent with remoteInvoke, as in addNotificationListener, and no result is read; the
            // five declared exceptions pass through and any other checked one is wrapped.
            new StubMessage(this, SET_ATTRIBUTE_METHOD, new Object[] {objectName, attribute}).remoteInvoke(getEndpoint(), TIMEOUT);
        } catch (javax.management.InvalidAttributeValueException exception) {
            throw exception;
        } catch (javax.management.ReflectionException exception) {
            throw exception;
        } catch (javax.management.AttributeNotFoundException exception) {
            throw exception;
        } catch (javax.management.InstanceNotFoundException exception) {
            throw exception;
        } catch (javax.management.MBeanException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw exception;
        } catch (Throwable exception) {
            throw new WrapperRuntimeException(CLASS, "UNDECLARED_THROWABLE", exception);
        }
    }

    public AttributeList setAttributes(ObjectName objectName,
            AttributeList attributeList)
            throws javax.management.InstanceNotFoundException,
            javax.management.ReflectionException {
        checkRemote(SET_ATTRIBUTES_METHOD.getName());
        try {
            // Unlike setAttribute, the reply is read and cast to AttributeList before being
            // returned.
            return (AttributeList)new StubMessage(this, SET_ATTRIBUTES_METHOD, new Object[] {objectName, attributeList}).remoteInvokeWithResult(getEndpoint(), TIMEOUT);
        } catch (javax.management.InstanceNotFoundException exception) {
            throw exception;
        } catch (javax.management.ReflectionException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw exception;
        } catch (Throwable exception) {
            throw new WrapperRuntimeException(CLASS, "UNDECLARED_THROWABLE", exception);
        }
    }

    /**
     * Unregistration is refused locally, with nothing sent.
     */
    public void unregisterMBean(ObjectName objectName)
            throws javax.management.InstanceNotFoundException,
            javax.management.MBeanRegistrationException {
        throw new java.lang.UnsupportedOperationException(UNREGISTER_MBEAN_METHOD.toString());
    }

    public Object invoke(ObjectName objectName, String methodName,
            Object[] parameterArray, String[] signatureArray)
            throws javax.management.InstanceNotFoundException,
            javax.management.MBeanException, javax.management.ReflectionException {
        checkRemote(INVOKE_METHOD.getName());
        try {
            // The operation name, arguments and signature are sent in that order as given, and the
            // result comes back without a cast.
            return new StubMessage(this, INVOKE_METHOD, new Object[] {objectName, methodName, parameterArray, signatureArray}).remoteInvokeWithResult(getEndpoint(), TIMEOUT);
        } catch (javax.management.InstanceNotFoundException exception) {
            throw exception;
        } catch (javax.management.MBeanException exception) {
            throw exception;
        } catch (javax.management.ReflectionException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw exception;
        } catch (Throwable exception) {
            throw new WrapperRuntimeException(CLASS, "UNDECLARED_THROWABLE", exception);
        }
    }
    
    public Collector[] prompt() throws LoginException {
        checkRemote(PROMPT_METHOD.getName());
        try {
            // The reply is cast to Collector[]; LoginException passes through as itself, and other
            // checked exceptions are wrapped.
            return (Collector[])new StubMessage(this, PROMPT_METHOD, new Object[] {}).remoteInvokeWithResult(getEndpoint(), TIMEOUT);
        } catch (javax.security.auth.login.LoginException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw exception;
        } catch (Throwable exception) {
            throw new WrapperRuntimeException(CLASS, "UNDECLARED_THROWABLE", exception);
        }
    }

    public javax.security.auth.Subject login(Collector[] collectors) throws LoginException {
        checkRemote(LOGIN_METHOD.getName());
        try {
            // The collectors array is the single element of the argument array, so it travels as
            // one value; the reply is cast to Subject.
            return (javax.security.auth.Subject)new StubMessage(this, LOGIN_METHOD, new Object[] {collectors}).remoteInvokeWithResult(getEndpoint(), TIMEOUT);
        } catch (javax.security.auth.login.LoginException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw exception;
        } catch (Throwable exception) {
            throw new WrapperRuntimeException(CLASS, "UNDECLARED_THROWABLE", exception);
        }
    }

    public void logout() throws LoginException {
        checkRemote(LOGOUT_METHOD.getName());
        try {
            // Sent with remoteInvokeWithResult even though the reply is discarded, as the listener
            // removals do.
            new StubMessage(this, LOGOUT_METHOD, new Object[] {}).remoteInvokeWithResult(getEndpoint(), TIMEOUT);
        } catch (javax.security.auth.login.LoginException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw exception;
        } catch (Throwable exception) {
            throw new WrapperRuntimeException(CLASS, "UNDECLARED_THROWABLE", exception);
        }
    }
    
    /**
     * Resolves a public method of this class by exact name and parameter types; Class.getMethod
     * also finds inherited public methods. Every Method constant calls this while static fields
     * initialize, so a mismatch raises the unchecked LocalizedIllegalArgumentException, class
     * initialization fails, and the first use of MBeanServerStub throws
     * ExceptionInInitializerError.
     */
    private static final Method getMethod(String methodName, Class[] parameterTypeArray) {
        try {
            return MBeanServerStub.class.getMethod(methodName, parameterTypeArray);
        } catch (NoSuchMethodException exception) {            
            throw new LocalizedIllegalArgumentException(CLASS, "NO_SUCH_METHOD", methodName, parameterTypeArray);
        }
    }
}
