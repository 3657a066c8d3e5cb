/*
 * Binds one MessageEndpoint to a JMX connector session and serves as its message listener,
 * serializer and proxy registry. Each incoming message body is deserialized, and when it is a
 * StubMessage its localInvoke result is serialized and sent back as the reply. While writing,
 * replaceObject swaps local listeners, input streams, subjects, primitive classes and registered
 * objects for stubs; while reading, resolveObject maps stubs back to local objects or registers
 * them as proxies for the peer. The registry is three maps guarded by this object's lock and is
 * emptied when the endpoint disconnects. startup must run before messages flow, since it creates
 * the MBeanServerStub and starts the endpoint.
 */
package com.hp.mwlabs.jmx.connector.tcp;

import com.hp.mwlabs.common.io.AdaptableObjectInputStreamWithLoader;
import com.hp.mwlabs.common.io.AdaptableObjectOutputStream;
import com.hp.mwlabs.common.io.ObjectInputStreamAdapter;
import com.hp.mwlabs.common.io.ObjectOutputStreamAdapter;
import com.hp.mwlabs.common.util.messaging.ConnectionException;
import com.hp.mwlabs.common.util.messaging.DisconnectListener;
import com.hp.mwlabs.common.util.messaging.Message;
import com.hp.mwlabs.common.util.messaging.MessageEndpoint;
import com.hp.mwlabs.common.util.messaging.MessageException;
import com.hp.mwlabs.common.util.messaging.MessageListener;
import com.hp.mwlabs.common.util.messaging.Serializer;
import com.hp.mwlabs.jmx.connector.tcp.proxy.InputStreamSkel;
import com.hp.mwlabs.jmx.connector.tcp.proxy.InputStreamStub;
import com.hp.mwlabs.jmx.connector.tcp.proxy.MBeanServerStub;
import com.hp.mwlabs.jmx.connector.tcp.proxy.NotificationListenerSkel;
import com.hp.mwlabs.jmx.connector.tcp.proxy.NotificationListenerStub;
import com.hp.mwlabs.jmx.connector.tcp.proxy.ProxyRegistry;
import com.hp.mwlabs.jmx.connector.tcp.proxy.Stub;
import com.hp.mwlabs.jmx.connector.tcp.proxy.StubMessage;
import com.hp.mwlabs.jmx.connector.tcp.proxy.StubType;
import com.hp.mwlabs.jmx.connector.tcp.proxy.SubjectStub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.rmi.server.UID;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.NotificationListener;
import javax.security.auth.Subject;

class ConnectorEndpoint
    implements DisconnectListener, MessageListener, Serializer,
        ObjectInputStreamAdapter, ObjectOutputStreamAdapter, ProxyRegistry {

    private static final String CLASS = ConnectorEndpoint.class.getName();
    private static final boolean DEBUG =
        Boolean.getBoolean(CLASS + ".debug");

    private MessageEndpoint m_messageEndpoint;
    private MBeanServerStub m_mbeanServerStub;
    /**
     * Non-null on the side that serves the MBeanServer and null on the side that only calls it;
     * startup branches on this.
     */
    private MBeanServer m_mbeanServerSkel;
    private DisconnectListener m_disconnectListener;

    /**
     * Names of the classes the connector's messages carry: every class but Subject (an array by its element class),
     * as the MBeans' own types travel too; a Subject travels only as the SubjectStub of a login handed out.
     */
    private static final String MESSAGE_CLASSES = "(?!javax\\.security\\.auth\\.Subject$).+";

    /**
     * Maps a stub id to the stub registered under it; a later registration with the same id
     * replaces the entry.
     */
    private Map m_idToStub = new HashMap();
    /**
     * Maps a stub id to its local skel and is filled only for stubs that carry one, so resolveStub
     * finds only objects that this side exported.
     */
    private Map m_idToSkel = new HashMap();
    /**
     * Keyed by the identity of both skel and target objects, so two equal but distinct listeners
     * or streams map to separate stubs.
     */
    private Map m_skelToStub = new java.util.IdentityHashMap();

    /**
     * Construct an instance.
     */
    ConnectorEndpoint(MessageEndpoint endpoint,
        DisconnectListener disconnectListener, MBeanServer mbeanServerSkel) {
        m_messageEndpoint = endpoint;
        m_disconnectListener = disconnectListener;
        m_mbeanServerSkel = mbeanServerSkel;
    }

    public void startup()
        throws ConnectionException {

        if (DEBUG)
            System.out.println("ConnectorEndpoint.startup");

        // Create the MBeanServer Stub; the server's before the handshake, so the first call finds it.
        if (m_mbeanServerSkel != null) {
            m_mbeanServerStub = new MBeanServerStub(
                m_messageEndpoint, m_messageEndpoint.getId(), m_mbeanServerSkel);
            registerStub(m_mbeanServerStub);
        }

        // Start the message endpoint.
        m_messageEndpoint.startup(this, this, this);

        // On the client the stub is built after startup and takes its id from the id property the
        // peer reports, not from this endpoint's own id.
        if (m_mbeanServerSkel == null) {
            m_mbeanServerStub = new MBeanServerStub(
                m_messageEndpoint, m_messageEndpoint.getRemoteProperties().getProperty("id"), null);
            registerStub(m_mbeanServerStub);
        }
    }

    public void shutdown() {
        if (DEBUG)
            System.out.println("ConnectorEndpoint.shutdown");
        m_messageEndpoint.shutdown();
    }

    public MessageEndpoint getMessageEndpoint() {
        return m_messageEndpoint;
    }

    public MBeanServerStub getMBeanServerStub() {
        return m_mbeanServerStub;
    }

    public void handleDisconnect(
        MessageEndpoint endpoint, ConnectionException cause) {

        // Clear proxy registry.
        clearProxies();

        // Hand off to real disconnect listener.
        if (m_disconnectListener != null) {
            // The registry is emptied before forwarding, so no stub of the dead connection
            // survives into the listener's handling.
            m_disconnectListener.handleDisconnect(endpoint, cause);
        }
    }

    public void handleMessage(Message message)
        throws Throwable {

        // Dispatch to stub for local resolution.
        Object object = deserialize(message.getBody());

        // Perform the operation and send back the serialized result.
        if (object instanceof StubMessage) {
            // The body was read through resolveObject, so stubs for objects this side exported
            // arrive as the real objects before localInvoke runs. The result is written through
            // replaceObject, and an exception from localInvoke leaves handleMessage before any
            // reply is built.
            Message reply = message.acquireReply(
                null, serialize(((StubMessage)object).localInvoke()));
            message.release();
            reply.send(null, null);
            reply.release();

        } else {
            // Any other deserialized type is refused as ILLEGAL_MESSAGE, naming its class.
            throw new MessageException(CLASS, "ILLEGAL_MESSAGE",
                object.getClass().getName());
        }
    }

    /**
     * Generate a new stub Id.
     */
    public String createStubId() {
        // A java.rmi.server.UID string, unique within the host that made it.
        return new UID().toString();
    }

    /**
     * Registers a stub with this registry.
     */
    public synchronized void registerStub(Stub stub) {
        String id = stub.getId();
        m_idToStub.put(id, stub);
        // The stub is found by id, its skel is found by id, and both the skel and the target map
        // back to the stub, so replaceObject turns either object into this stub.
        Object skel = stub.getSkel();
        if (skel != null) {
            m_idToSkel.put(id, skel);
            m_skelToStub.put(skel, stub);
        }
        Object target = stub.getTarget();
        if (target != null)
            m_skelToStub.put(target, stub);
        if (DEBUG)
            System.out.println("ConnectorEndpoint.registerStub: " +
                "stub " + stub + ", " +
                "id=" + stub.getId() + ", " +
                "skel=" + skel + ", " +
                "reg=" + this);
    }

    /**
     * Deregisters a stub from this registry, and returns the skeleton which
     * was registered with the stub if any.
     */
    public synchronized Object deregisterStub(Stub stub) {
        // Remove the stub from registries.
        m_idToStub.remove(stub.getId());
        // Skel and target entries are dropped only when a skel was registered, and the target only
        // if it still maps to this stub, since a later registration may have claimed that object.
        Object skel = m_idToSkel.remove(stub.getId());
        if (skel != null) {
            m_skelToStub.remove(skel);
            if (m_skelToStub.get(stub.getTarget()) == stub)
                m_skelToStub.remove(stub.getTarget());
        }

        if (DEBUG)
            System.out.println("ConnectorEndpoint.deregisterStub: " +
                "stub=" + stub + ", " +
                "id=" + stub.getId() + ", " +
                "skel=" + skel + ", " +
                "reg=" + this);

        // Return the skel registered with the stub, if any.
        return skel;
    }

    /**
     * Deregisters a stub by skel.
     */
    public synchronized Stub deregisterSkel(Object skel) {
        // The argument may be a skel or a target; the stub it finds leads to every other entry, so
        // one call removes all of that stub's mappings.
        Stub stub = (Stub)m_skelToStub.remove(skel);
        if (stub != null) {
            m_idToStub.remove(stub.getId());
            m_idToSkel.remove(stub.getId());
            m_skelToStub.remove(stub.getSkel());
            m_skelToStub.remove(stub.getTarget());
        }
        if (DEBUG)
            System.out.println("ConnectorEndpoint.deregisterSkel: " +
                "skel=" + skel + ", " +
                "stub=" + stub +
                (stub == null ? "" : ", id=" + stub.getId()) + ", " +
                "reg=" + this);
        return stub;
    }

    /**
     * Resolve a stub given a skel.
     */
    public synchronized Stub resolveSkel(Object skel) {
        return (Stub)m_skelToStub.get(skel);
    }

    /**
     * Resolve a skel given a stub.
     */
    public synchronized Object resolveStub(Stub stub) {
        // Null for stubs received from the peer, because only stubs with a local skel fill
        // m_idToSkel.
        Object skel = m_idToSkel.get(stub.getId());
        if (DEBUG)
            System.out.println("ConnectorEndpoint.resolveStub: " +
                "stub=" + stub + ", " +
                "id=" + stub.getId() + ", " +
                "skel=" + skel + ", " +
                "reg=" + this);
        return skel;
    }

    /**
     * Lookup a stub given a stub...
     */
    public synchronized Stub lookupStub(Stub stub) {
        // Matches by id, so it returns the registered instance even when a different stub with the
        // same id is passed in.
        return (Stub)m_idToStub.get(stub.getId());
    }

    public synchronized void clearProxies() {
        m_idToSkel.clear();
        m_idToStub.clear();
        m_skelToStub.clear();
    }

    /**
     * Serialize and object into a byte array using default stream adaptation.
     */
    public byte[] serialize(Object object)
            throws IOException {
        return serialize(object, this);
    }

    /**
     * Serialize and object into a byte array.
     */
    public byte[] serialize(Object object, ObjectOutputStreamAdapter outputStreamAdapter)
            throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        ObjectOutputStream objectStream =
            new AdaptableObjectOutputStream(byteStream, outputStreamAdapter);
        objectStream.writeObject(object);
        // close flushes the object stream's buffer into byteStream, which must happen before the
        // bytes are taken; closing the ByteArrayOutputStream leaves its bytes readable.
        objectStream.close();
        byteStream.close();
        return byteStream.toByteArray();
    }

    /**
     * Deserialize an object from a byte array using default stream adaptation and class loading.
     */
    public Object deserialize(byte[] data)
            throws IOException, ClassNotFoundException {
        // Classes are loaded through the calling thread's context class loader.
        return deserialize(data, this, Thread.currentThread().getContextClassLoader());
    }

    /**
     * Deserialize an object from a byte array.
     */
    public Object deserialize(byte[] data,
            ObjectInputStreamAdapter inputStreamAdapter, ClassLoader loader)
            throws IOException, ClassNotFoundException {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        AdaptableObjectInputStreamWithLoader objectStream =
            new AdaptableObjectInputStreamWithLoader(
                byteStream, loader, inputStreamAdapter) {
                // A class outside the message classes is refused before any object of it is read.
                protected Class resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                    if (!desc.getName().replaceAll("^\\[+L?|;$", "").matches(MESSAGE_CLASSES))
                        throw new InvalidClassException(desc.getName(), "unexpected class in message stream");
                    return super.resolveClass(desc);
                }
            };
        return objectStream.readObject();
    }

    /**
     * Replace an existing remote object given a skel (or stub) with a local
     * object.
     */
    public Object resolveObject(Object skel)
            throws IOException {

        // Objects that are neither a Stub nor a StubType pass through unchanged; a StubType turns
        // back into the primitive class that replaceObject mapped.
        Object object = skel;

        if (skel instanceof Stub) {

            Stub stub = (Stub)skel;
            // A stub whose id maps to a local skel names an object that this side exported, so the
            // real object takes its place.
            Object exist = resolveStub(stub);
            if (exist != null) {
                // Replace the stub with the known skel.
                object = exist;
                if (DEBUG)
                    System.out.println("ConnectorEndpoint.resolveObject: " +
                        "stub=" + stub + ", " +
                        "id=" + stub.getId() + ", " +
                        "skel=" + object);
            } else if (stub instanceof SubjectStub) {
                // Create a subject...
                Subject subject = new Subject();
                // For an unknown SubjectStub, a fresh empty Subject is created and registered with
                // a new SubjectStub under the peer's id; the call receives this Subject.
                Stub subjectStub = new SubjectStub(
                    m_messageEndpoint, stub.getId(), subject);
                registerStub(subjectStub);
                object = subject;
                if (DEBUG)
                    System.out.println("ConnectorEndpoint.resolveObject: " +
                        "stub=" + subjectStub + ", " +
                        "id=" + subjectStub.getId() + ", " +
                        "skel=" + subject +
                        " resolved subject stub to subject.");
            } else {

                // Other stubs are proxies for the peer's objects. A new id is bound to this
                // endpoint and registered, while a known id reuses the registered instance, so one
                // remote object keeps one local proxy.
                Stub lookup = lookupStub(stub);
                if (lookup == null) {
                    // For newly received stubs: attach current endpoint and register stub.
                    stub.setEndpoint(getMessageEndpoint());
                    registerStub(stub);
                    if (DEBUG)
                        System.out.println("ConnectorEndpoint.resolveObject: " +
                            "stub=" + stub + ", " +
                            "id=" + stub.getId() + ", " +
                            "ep=" + getMessageEndpoint() +
                            " registered new stub.");
                } else {
                    // For already known stubs: reuse the registered stub.
                    object = lookup;
                    if (DEBUG)
                        System.out.println("ConnectorEndpoint.resolveObject: " +
                            "stub=" + stub + ", " +
                            "id=" + stub.getId() + ", " +
                            "ep=" + getMessageEndpoint() +
                            " reuse registered stub.");
                }
            }

        } else if (skel instanceof StubType) {
            // Lookup primitive type.
            object = StubType.getType((StubType)skel);
        }

        return object;
    }

    /**
     * Replace a local object with a (remote) reference to the local object.
     */
    public Object replaceObject(Object object)
            throws IOException {

        // Branch order matters: NotificationListener and InputStream are tested before Stub, so
        // their own stub classes are handled here, and the Stub branch receives only other stubs.
        if (object instanceof NotificationListener) {
            Stub stub;
            if (object instanceof NotificationListenerStub) {
                stub = (Stub)object;
            } else {
                // A listener already registered as a skel or target keeps its stub and id;
                // otherwise a new skel with null second and third arguments wraps it.
                stub = resolveSkel(object);
                if (stub == null) {
                    NotificationListenerSkel skel =
                        new NotificationListenerSkel(
                            (NotificationListener)object, null, null);
                    stub = new NotificationListenerStub(m_messageEndpoint, skel);
                }
                if (DEBUG)
                    System.out.println("ConnectorEndpoint.replaceObject: " +
                        "skel=" + object + ", " +
                        "stub=" + stub + ", " +
                        "id=" + stub.getId() + ", " +
                        "reg=" + this +
                        ", replaced notification listener.");
            }
            // Registration runs on every path, including for a stub passed in as is, which re-puts
            // its entries.
            registerStub(stub);
            object = stub;

        } else if (object instanceof InputStream) {
            Stub stub;
            if (object instanceof InputStreamStub) {
                stub = (Stub)object;
            } else {
                stub = resolveSkel(object);
                if (stub == null) {
                    // The skel is given this registry.
                    InputStreamSkel skel = new InputStreamSkel((InputStream)object, this);
                    stub = new InputStreamStub(m_messageEndpoint, skel);
                }
                if (DEBUG)
                    System.out.println("ConnectorEndpoint.replaceObject: " +
                        "skel=" + object + ", " +
                        "stub=" + stub + ", " +
                        "id=" + stub.getId() + ", " +
                        "reg=" + this +
                        ", replaced stream.");
            }
            registerStub(stub);
            object = stub;

        } else if (object instanceof Subject) {
            // A Subject already mapped to a stub is sent as that stub; otherwise a new SubjectStub
            // is made and registered.
            Stub stub = resolveSkel(object);
            if (stub != null) {
                if (DEBUG)
                    System.out.println("ConnectorEndpoint.replaceObject: " +
                        "stub=" + stub + ", " +
                        "id=" + stub.getId() + ", " +
                        "skel=" + object +
                        " replaced subject with existing stub.");
                object = stub;
            } else {
                Stub subjectStub = new SubjectStub(m_messageEndpoint, object);
                registerStub(subjectStub);
                if (DEBUG)
                    System.out.println("ConnectorEndpoint.replaceObject: " +
                        "stub=" + subjectStub + ", " +
                        "id=" + subjectStub.getId() + ", " +
                        "skel=" + object +
                        " replaced subject with new stub.");
                object = subjectStub;
            }

        } else if (object instanceof Class) {
            Class skel = (Class)object;
            // Only primitive classes are mapped, to a StubType that resolveObject turns back;
            // other Class objects are written as usual.
            if (skel.isPrimitive()) {
                // Map class primative to stub type.
                StubType stub = StubType.getStub(skel);
                if (DEBUG)
                    System.out.println("ConnectorEndpoint.replaceObject: " +
                        "skel=" + skel + ", " +
                        "stub=" + stub + ", " +
                        "reg=" + this + ", " +
                        "replaced primative.");
                object = stub;
            }

        } else if (object instanceof Stub) {
            // it is a stub, but not a notification listener or stream handler
            // register and continue.
            Stub stub = (Stub)object;
            if (DEBUG)
                System.out.println("ConnectorEndpoint.replaceObject: " +
                    "stub=" + stub + ", " +
                    "id=" + stub.getId() + ", " +
                    "skel=" + stub.getSkel() + ", " +
                    "reg=" + this +
                    " registered stub.");
            registerStub(stub);

        } else {
            // Replace obects by stubs if registered.
            Stub stub = resolveSkel(object);
            // An object registered as the skel or target of a stub is sent as that stub; anything
            // else is written unchanged.
            if (stub != null) {
                if (DEBUG)
                    System.out.println("ConnectorEndpoint.replaceObject: " +
                        "skel=" + object + ", " +
                        "stub=" + stub + ", " +
                        "id=" + stub.getId() + ", " +
                        "reg=" + this +
                        " replaced skel with stub.");
                object = stub;
            }
        }

        return object;
    }
}
