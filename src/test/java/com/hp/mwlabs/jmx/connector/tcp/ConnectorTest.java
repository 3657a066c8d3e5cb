/*
 * Tests ConnectorServer and ConnectorClient. The server exposes an MBeanServer on a TCP port, and
 * client.connect returns a SecureMBeanServer proxy whose calls run on the server. Probe is a
 * standard MBean with an attribute, arithmetic, a failing operation, streams in both directions, a
 * notification and the caller's principal. serve reserves a port, starts the server and connects,
 * and close shuts both down after each test. The tests cover calls and how exceptions map,
 * registering and removing notification listeners, streams passed by reference, refusing bodies of
 * unexpected classes, closing, and separate logins over one connection.
 */
package com.hp.mwlabs.jmx.connector.tcp;

import static org.junit.jupiter.api.Assertions.*;

import com.hp.mw.jmx.MBeanServerStubTest;
import com.hp.mw.jmx.SecureMBeanServer;
import com.hp.mw.security.RequiresLoginException;
import com.hp.mw.security.SecurityUtils;
import com.hp.mw.security.collectors.Collector;
import com.hp.mwlabs.common.util.messaging.Message;
import com.hp.mwlabs.common.util.messaging.RemoteException;
import com.hp.mwlabs.jmx.connector.tcp.proxy.BasicStub;
import com.hp.mwlabs.jmx.mbeanserver.ExtendedMBeanServerImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.security.auth.Subject;
import javax.security.auth.login.FailedLoginException;

import org.example.shop.Till;
import org.example.shop.TillException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(30)
class ConnectorTest {

    /**
     * JMX pairs Probe with this interface by name, giving a Value attribute and the remaining
     * methods as operations.
     */
    public interface ProbeMBean {
        int getValue();
        void setValue(int value);
        int add(int n);
        void fail() throws Exception;
        String readAll(InputStream in) throws IOException;
        InputStream open();
        void emit();
        String whoAmI();
    }

    public static class Probe extends NotificationBroadcasterSupport implements ProbeMBean {
        private int m_value;
        public int getValue() { return m_value; }
        public void setValue(int value) { m_value = value; }
        /**
         * Updates the value and returns the new one: with 40, add(2) returns 42 and leaves 42.
         */
        public int add(int n) { return m_value += n; }
        public void fail() throws Exception { throw new Exception("probe failed"); }
        public String readAll(InputStream in) throws IOException { return new String(in.readAllBytes()); }
        public InputStream open() { return new ByteArrayInputStream("from server".getBytes()); }
        /**
         * The source is the Probe itself, and listeners see whatever handback they registered
         * with.
         */
        public void emit() { sendNotification(new Notification("probe", this, 1)); }
        public String whoAmI() {
            // Reads the Subject of the calling access context, so the result shows which login the
            // server ran the call under.
            return SecurityUtils.getPrimaryPrincipal(Subject.getSubject(AccessController.getContext()))
                .getPrincipal().getName();
        }
    }

    /**
     * A static initializer cannot throw the checked exception of ObjectName's constructor, so name
     * wraps it.
     */
    static final ObjectName PROBE = name("test:type=Probe");

    ConnectorServer server;
    ConnectorClient client = new ConnectorClient();
    int port;

    static ObjectName name(String name) {
        try {
            return new ObjectName(name);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    SecureMBeanServer serve(MBeanServer mbeanServer) throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Properties properties = new Properties();
        properties.setProperty("port", String.valueOf(port));
        server = new ConnectorServer(mbeanServer);
        server.startup(properties);
        // The returned proxy sends each MBeanServer call over the connection.
        return client.connect("127.0.0.1", port);
    }

    SecureMBeanServer serveProbe() throws Exception {
        MBeanServer mbeanServer = new ExtendedMBeanServerImpl();
        mbeanServer.registerMBean(new Probe(), PROBE);
        return serve(mbeanServer);
    }

    static Subject login(SecureMBeanServer mbs, String user, String password) throws Exception {
        // prompt supplies the collectors, with the user name first and the password second; login
        // turns them into a Subject.
        Collector[] collectors = mbs.prompt();
        collectors[0].setValue(user);
        collectors[1].setValue(password);
        return mbs.login(collectors);
    }

    static Object whoAmI(SecureMBeanServer mbs, Subject subject) throws Exception {
        // doAs makes the subject current for the call, so the server can tell which caller made
        // it.
        return Subject.doAs(subject, (PrivilegedExceptionAction<Object>)() -> mbs.invoke(PROBE, "whoAmI", null, null));
    }

    @AfterEach
    void close() {
        // Nothing is closed when no server was started, or when closeEndsBothSides has already
        // shut it down and cleared the field.
        if (server != null) {
            client.close();
            server.shutdown();
        }
    }

    @Test
    void remoteCallsAndExceptions() throws Exception {
        SecureMBeanServer mbs = serveProbe();
        mbs.setAttribute(PROBE, new Attribute("Value", 40));
        // "int" names the primitive, so the server matches add(int) and unboxes the Integer
        // argument.
        assertEquals(42, mbs.invoke(PROBE, "add", new Object[] {2}, new String[] {"int"}));
        assertEquals(42, mbs.getAttribute(PROBE, "Value"));
        assertTrue(mbs.queryNames(name("test:*"), null).contains(PROBE));
        // At least 2, because the server also holds its delegate MBean besides the probe.
        assertTrue(mbs.getMBeanCount() >= 2);
        assertTrue(java.util.Arrays.asList(mbs.getDomains()).contains("test"));
        assertThrows(InstanceNotFoundException.class, () -> mbs.getAttribute(name("test:type=None"), "Value"));
        // The checked exception from the operation arrives wrapped in MBeanException, with the
        // probe's exception as its target.
        MBeanException e = assertThrows(MBeanException.class, () -> mbs.invoke(PROBE, "fail", null, null));
        assertEquals("probe failed", e.getTargetException().getMessage());
    }

    @Test
    void anMBeansOwnExceptionArrivesAsItself() throws Exception {
        MBeanServer mbeanServer = new ExtendedMBeanServerImpl();
        ObjectName till = name("shop:type=Till");
        mbeanServer.registerMBean(new Till(), till);
        SecureMBeanServer mbs = serve(mbeanServer);
        MBeanException e = assertThrows(MBeanException.class,
            () -> mbs.invoke(till, "charge", new Object[] {1}, new String[] {"int"}));
        // Calling charge(1) on Till must yield Till's own TillException as the target, not a
        // substitute class.
        assertInstanceOf(TillException.class, e.getTargetException());
        assertEquals("bad input", e.getTargetException().getMessage());
    }

    @Test
    void notificationsKeepTheHandbackOnTheClient() throws Exception {
        SecureMBeanServer mbs = serveProbe();
        BlockingQueue<Object> handbacks = new LinkedBlockingQueue<>();
        NotificationListener listener = (notification, handback) -> handbacks.add(handback);
        mbs.addNotificationListener(PROBE, listener, null, "mine");
        mbs.invoke(PROBE, "emit", null, null);
        assertEquals("mine", handbacks.poll(10, TimeUnit.SECONDS));
        mbs.removeNotificationListener(PROBE, listener);
        // After the two-argument remove, no registration is left, so a second remove fails.
        assertThrows(ListenerNotFoundException.class, () -> mbs.removeNotificationListener(PROBE, listener));
    }

    @Test
    void removingAListenerEndsEachOfItsRegistrationsWithThatMBean() throws Exception {
        SecureMBeanServer mbs = serveProbe();
        BlockingQueue<Object> handbacks = new LinkedBlockingQueue<>();
        NotificationListener listener = (notification, handback) -> handbacks.add(handback);
        ObjectName delegate = name("JMImplementation:type=MBeanServerDelegate");
        mbs.addNotificationListener(PROBE, listener, null, "first");
        mbs.addNotificationListener(PROBE, listener, null, "second");
        mbs.addNotificationListener(delegate, listener, null, "delegate");
        // Removing the listener from PROBE ends both of its registrations there, and the delegate
        // registration is ended separately. No handback within a second then shows that emit
        // reached no listener.
        mbs.removeNotificationListener(PROBE, listener);
        mbs.invoke(PROBE, "emit", null, null);
        mbs.removeNotificationListener(delegate, listener);
        assertNull(handbacks.poll(1, TimeUnit.SECONDS));
        assertThrows(ListenerNotFoundException.class, () -> mbs.removeNotificationListener(PROBE, listener));
    }

    @Test
    void fourArgumentRemoveEndsTheRegistration() throws Exception {
        SecureMBeanServer mbs = serveProbe();
        NotificationListener listener = (notification, handback) -> { };
        mbs.addNotificationListener(PROBE, listener, null, "mine");
        // Removal with a matching filter and handback ends the only registration, so the
        // two-argument remove then finds none.
        mbs.removeNotificationListener(PROBE, listener, null, "mine");
        assertThrows(ListenerNotFoundException.class, () -> mbs.removeNotificationListener(PROBE, listener));
    }

    @Test
    void inputStreamsTravelByReference() throws Exception {
        SecureMBeanServer mbs = serveProbe();
        // A client-side stream is read on the server, and a stream the server returns is read on
        // the client.
        assertEquals("from client", mbs.invoke(PROBE, "readAll",
            new Object[] {new ByteArrayInputStream("from client".getBytes())}, new String[] {InputStream.class.getName()}));
        try (InputStream in = (InputStream)mbs.invoke(PROBE, "open", null, null)) {
            assertEquals("from server", new String(in.readAllBytes()));
        }
    }

    @Test
    void aBodyOfAClassNoMessageCarriesIsRefusedUnread() throws Exception {
        SecureMBeanServer mbs = serveProbe();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(body)) {
            // A Subject is sent as the raw message body straight through the endpoint, bypassing
            // the stub, and the server rejects it with InvalidClassException as the root cause.
            out.writeObject(new Subject());
        }
        Message message = ((BasicStub)mbs).getEndpoint().acquireMessage(null, body.toByteArray());
        message.send();
        RemoteException e = assertThrows(RemoteException.class, () -> message.waitForReply(0));
        assertInstanceOf(InvalidClassException.class, e.getRootCause());
        message.release();
    }

    @Test
    void closeEndsBothSides() throws Exception {
        SecureMBeanServer mbs = serve(MBeanServerFactory.newMBeanServer());
        // A fresh MBeanServer holds only its delegate, hence a count of 1.
        assertEquals(1, mbs.getMBeanCount());
        client.close();
        server.shutdown();
        // Clearing the field keeps the AfterEach method from shutting down a second time.
        server = null;
        // Connecting must fail now that the server no longer listens on the port.
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());
        // While it disconnects the endpoint still takes messages (and a send fails); once it has
        // disconnected it refuses them.
        while (true) {
            // Polls every 10 ms until acquireMessage throws IllegalStateException, the sign that
            // the endpoint has finished disconnecting.
            try {
                ((BasicStub)mbs).getEndpoint().acquireMessage(null, new byte[0]).release();
            } catch (IllegalStateException disconnected) {
                break;
            }
            Thread.sleep(10);
        }
        // Once the endpoint has disconnected, calls through the proxy fail the same way.
        assertThrows(IllegalStateException.class, () -> mbs.getMBeanCount());
    }

    @Test
    void loginsOnOneConnectionKeepApart(@TempDir Path dir) throws Exception {
        ExtendedMBeanServerImpl mbeanServer = MBeanServerStubTest.loginSwitchedServer(dir);
        // Registering the probe on the local server needs a logged-in subject, so it is done
        // inside doAs.
        Subject.doAs(login(mbeanServer, "alice", "secret"), (PrivilegedExceptionAction<Object>)() -> mbeanServer.registerMBean(new Probe(), PROBE));
        SecureMBeanServer mbs = serve(mbeanServer);
        // A remote call made without any subject is refused until someone logs in.
        assertThrows(RequiresLoginException.class, () -> mbs.invoke(PROBE, "whoAmI", null, null));
        Subject alice = login(mbs, "alice", "secret");
        // Two logins on the same connection each get their own Subject, and calls made under each
        // report that user.
        Subject bob = login(mbs, "bob", "secret2");
        assertEquals("alice", whoAmI(mbs, alice));
        assertEquals("bob", whoAmI(mbs, bob));
    }

    @Test
    void aWrongPasswordFailsTheLogin(@TempDir Path dir) throws Exception {
        SecureMBeanServer mbs = serve(MBeanServerStubTest.loginSwitchedServer(dir));
        // A wrong password fails the login with FailedLoginException and a fixed message.
        FailedLoginException e = assertThrows(FailedLoginException.class, () -> login(mbs, "alice", "wrong"));
        assertEquals("Wrong user name or password", e.getMessage());
    }
}
