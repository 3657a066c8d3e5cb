/*
 * Runs an MBeanServerStub against an MBeanServerSkel that serves a JDK MBean server on a freshly
 * probed loopback port. It checks that attribute, operation, query, notification and login calls
 * made through the stub come back as the served server's values or exceptions. start() registers
 * an Echo MBean under test:type=Echo and calls serve(), and stop() disconnects the stub before
 * stopping the skel. Login tests call stop() themselves and serve() a login-switched server, so
 * the AfterEach tears down that replacement pair. The static HELD and RELEASE latches link
 * Echo.hold to the disconnect test, and each opens only once per JVM.
 */
package com.hp.mw.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.mw.common.lang.WrapperRuntimeException;
import com.hp.mw.security.RequiresLoginException;
import com.hp.mw.security.SecurityUtils;
import com.hp.mw.security.collectors.Collector;
import com.hp.mwlabs.jmx.mbeanserver.ExtendedMBeanServerImpl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.security.auth.Subject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * MBeanServerStub against an MBeanServerSkel on a free port, serving a plain JDK MBean server.
 */
@Timeout(30)
public class MBeanServerStubTest
{
	/**
	 * Standard MBean interface for Echo: getValue and setValue form the read-write attribute
	 * "Value", and the other methods are exposed as operations.
	 */
	public interface EchoMBean
	{
		String getValue();

		void setValue(String value);

		/**
		 * Takes and returns a stream, so a call to it checks that stream arguments and results
		 * cross the connection.
		 */
		InputStream upper(InputStream in) throws Exception;

		/**
		 * Blocks the calling server thread until the test counts RELEASE down.
		 */
		void hold() throws Exception;

		String twice(String text);

		/**
		 * Takes no arguments, which lets a call pass null for both the parameters and the
		 * signature.
		 */
		String reset();
	}

	/**
	 * Extending NotificationBroadcasterSupport lets sendNotification reach every listener added
	 * for this MBean, including the stub's.
	 */
	public static class Echo extends NotificationBroadcasterSupport implements EchoMBean
	{
		private String m_value;
		/**
		 * Sequence number for notifications, pre-incremented so the first one sent carries 1.
		 */
		private long m_sequence;

		public String getValue() {
			return m_value;
		}

		public void setValue(String value) {
			m_value = value;
			// The notification message is the new value, and filters and listeners in the tests
			// read it through getMessage. One notification goes out per call, even when the value
			// does not change.
			sendNotification(new Notification("echo.value", this, ++m_sequence, value));
		}

		public InputStream upper(InputStream in) throws Exception {
			// Reads the whole input before answering and upper-cases it with the platform charset,
			// so "xyz" comes back as "XYZ".
			return new ByteArrayInputStream(new String(in.readAllBytes()).toUpperCase().getBytes());
		}

		public void hold() throws Exception {
			// HELD is counted down before waiting, so the test knows the call has reached the
			// server before it stops the skel.
			HELD.countDown();
			RELEASE.await();
		}

		public String twice(String text) {
			return text + text;
		}

		public String reset() {
			String value = m_value;
			m_value = null;
			return value;
		}
	}

	/**
	 * Collector subclass with its value set at construction, so an Answer[] can be passed where a
	 * Collector[] is declared.
	 */
	public static class Answer extends Collector
	{
		public Answer(Object value) {
			super("");
			setValue(value);
		}
	}

	/**
	 * Counted down once the hold operation is running on the server.
	 */
	static final CountDownLatch HELD = new CountDownLatch(1);
	/**
	 * Counted down by the test to let a blocked hold call return.
	 */
	static final CountDownLatch RELEASE = new CountDownLatch(1);

	/**
	 * Used both for the address the skel binds and the address the stub connects to.
	 */
	static final InetAddress HOST = InetAddress.getLoopbackAddress();

	/**
	 * JUnit creates a new test instance per test, so each test gets a fresh server.
	 */
	MBeanServer m_server = MBeanServerFactory.newMBeanServer();
	ObjectName m_name;
	MBeanServerSkel m_skel;
	MBeanServerStub m_stub;

	/**
	 * Binds port 0 to let the OS pick a free port, then closes it and returns the number. The port
	 * is only known to be free at that moment.
	 */
	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@BeforeEach
	void start() throws Exception {
		m_name = new ObjectName("test:type=Echo");
		m_server.registerMBean(new Echo(), m_name);
		serve(m_server);
	}

	/**
	 * The skel is started before the stub is built, because building a stub with nothing listening
	 * fails, as connectWithNoServerFailsAfterTheTimeout shows.
	 */
	void serve(MBeanServer server) throws Exception {
		int port = freePort();
		m_skel = new MBeanServerSkel(server, HOST, port, 5);
		m_skel.start();
		m_stub = new MBeanServerStub(HOST, port, 10);
	}

	@AfterEach
	void stop() {
		// The client is closed first, so the server side is not stopped under a live stub.
		m_stub.disconnect();
		m_skel.stop();
	}

	/** The project's server with login switched on; users alice (password secret) and bob (secret2). */
	public static ExtendedMBeanServerImpl loginSwitchedServer(Path dir) throws Exception {
		// Writes a two-user file and points the login module property at it. This property stays
		// set for the rest of the run.
		System.setProperty("signin.UsersFileLoginModule.users",
			Files.writeString(dir.resolve("users.properties"), "alice=secret\nbob=secret2\n").toString());
		// The login switch is on only while the constructor runs, and finally clears it, so
		// servers created later start without login.
		System.setProperty(ExtendedMBeanServerImpl.CLASS + ".login", "true");
		try {
			return new ExtendedMBeanServerImpl();
		} finally {
			System.clearProperty(ExtendedMBeanServerImpl.CLASS + ".login");
		}
	}

	@Test
	void callsReachTheServedMBeanServer() throws Exception {
		// Both counts come from the same server, so equal numbers show the call was answered
		// remotely.
		assertEquals(m_server.getMBeanCount(), m_stub.getMBeanCount());
		m_stub.setAttribute(m_name, new Attribute("Value", "abc"));
		assertEquals("abc", m_stub.getAttribute(m_name, "Value"));
		// getAttributes returns an AttributeList, and its first element is the requested Value.
		assertEquals("abc", ((Attribute)m_stub.getAttributes(m_name, new String[] {"Value"}).get(0)).getValue());
		InputStream result = (InputStream)m_stub.invoke(m_name, "upper",
			new Object[] {new ByteArrayInputStream("xyz".getBytes())}, new String[] {InputStream.class.getName()});
		assertEquals("XYZ", new String(result.readAllBytes()));
		assertEquals(Set.of(m_name), m_stub.queryNames(new ObjectName("test:*"), null));
		assertEquals(Echo.class.getName(), m_stub.getMBeanInfo(m_name).getClassName());
		assertTrue(m_stub.isRegistered(m_name));
		// A missing MBean is expected to surface as InstanceNotFoundException itself, not as a
		// wrapper.
		assertThrows(InstanceNotFoundException.class, () -> m_stub.getAttribute(new ObjectName("test:type=None"), "Value"));
	}

	@Test
	void notificationsAreFilteredOnTheClientAndStopOnRemove() throws Exception {
		BlockingQueue<String> first = new LinkedBlockingQueue<>();
		BlockingQueue<String> second = new LinkedBlockingQueue<>();
		// The listener calls back into the stub while it is being notified.
		NotificationListener listener = (n, handback) -> {
			try {
				first.add(handback + ":" + m_stub.getAttribute(m_name, "Value"));
			} catch (Exception e) {
				first.add(e.toString());
			}
		};
		// The first listener filters out "hidden" and carries handback "hb". The second has no
		// filter and a null handback.
		m_stub.addNotificationListener(m_name, listener, n -> !n.getMessage().equals("hidden"), "hb");
		m_stub.addNotificationListener(m_name, (n, handback) -> second.add(n.getMessage()), null, null);
		m_stub.setAttribute(m_name, new Attribute("Value", "hidden"));
		m_stub.setAttribute(m_name, new Attribute("Value", "shown"));
		// The "hidden" notification is expected to be dropped for the first listener only. Its
		// first entry is therefore "hb:shown": the handback plus the value read back through the
		// stub inside the callback.
		assertEquals("hb:shown", first.poll(10, TimeUnit.SECONDS));

		m_stub.removeNotificationListener(m_name, listener);
		m_stub.setAttribute(m_name, new Attribute("Value", "after"));
		m_stub.setAttribute(m_name, new Attribute("Value", "again"));
		// The unfiltered listener is expected to hear all four values in the order they were set.
		for (String expected : new String[] {"hidden", "shown", "after", "again"}) {
			assertEquals(expected, second.poll(10, TimeUnit.SECONDS));
		}
		// A non-blocking poll that returns null shows the removed listener got none of the later
		// notifications.
		assertEquals(null, first.poll());
	}

	@Test
	void listenersAddedAtTheSameTimeEachGetTheirOwnNotifications() throws Exception {
		BlockingQueue<Integer> heard = new LinkedBlockingQueue<>();
		// The barrier releases all ten adds at once, so registrations through the stub overlap.
		CyclicBarrier together = new CyclicBarrier(10);
		List<Callable<Object>> adds = new ArrayList<>();
		for (int i = 0; i < 10; i++) {
			final int index = i;
			adds.add(() -> {
				together.await();
				m_stub.addNotificationListener(m_name, (n, handback) -> heard.add(index), null, null);
				return null;
			});
		}
		ExecutorService threads = Executors.newFixedThreadPool(10);
		for (Future<Object> add : threads.invokeAll(adds)) {
			// get() rethrows any failure from an add, so a broken registration fails the test
			// here.
			add.get();
		}
		threads.shutdown();
		m_stub.setAttribute(m_name, new Attribute("Value", "abc"));
		Set<Integer> indexes = new HashSet<>();
		for (int i = 0; i < 10; i++) {
			indexes.add(heard.poll(10, TimeUnit.SECONDS));
		}
		// Ten distinct indexes from one notification means each concurrently added listener was
		// kept as its own registration.
		assertEquals(10, indexes.size());
	}

	@Test
	void aListenerRemovedFromOneMBeanStillHearsTheOther() throws Exception {
		ObjectName other = new ObjectName("test:type=Echo,name=other");
		m_server.registerMBean(new Echo(), other);
		BlockingQueue<String> heard = new LinkedBlockingQueue<>();
		NotificationListener listener = (n, handback) -> heard.add(n.getMessage());
		m_stub.addNotificationListener(m_name, listener, null, null);
		m_stub.addNotificationListener(other, listener, null, null);
		m_stub.removeNotificationListener(m_name, listener);
		m_stub.setAttribute(m_name, new Attribute("Value", "removed"));
		m_stub.setAttribute(other, new Attribute("Value", "kept"));
		// The first message heard is "kept", so the removal from m_name did not detach the
		// listener from the other MBean.
		assertEquals("kept", heard.poll(10, TimeUnit.SECONDS));
		m_stub.removeNotificationListener(other, listener);
		// Once nothing is left registered for the listener, a further remove is expected to throw
		// InstanceNotFoundException.
		assertThrows(InstanceNotFoundException.class, () -> m_stub.removeNotificationListener(other, listener));
	}

	@Test
	void invokeWithNullArgumentsRunsAnOperationThatTakesNone() throws Exception {
		m_stub.setAttribute(m_name, new Attribute("Value", "abc"));
		// Null parameters and signature are expected to be treated as an empty argument list, so
		// reset returns the "abc" set just before.
		assertEquals("abc", m_stub.invoke(m_name, "reset", null, null));
	}

	@Test
	void theSkelListensOnlyOnItsAddress() throws Exception {
		int port = freePort();
		MBeanServerSkel skel = new MBeanServerSkel(m_server, InetAddress.getByName("127.0.0.1"), port, 5);
		try {
			// 127.0.0.2 reaches this host too, but it is not the address the skel was given
			assertThrows(ConnectException.class, () -> new Socket(InetAddress.getByName("127.0.0.2"), port).close());
		} finally {
			skel.stop();
		}
	}

	@Test
	void fourArgumentRemoveEndsTheRegistration() throws Exception {
		NotificationListener listener = (n, handback) -> { };
		m_stub.addNotificationListener(m_name, listener, null, "hb");
		// The filter (null) and handback ("hb") match the add, so the four-argument remove ends
		// that exact registration, and the two-argument remove that follows finds nothing.
		m_stub.removeNotificationListener(m_name, listener, null, "hb");
		assertThrows(InstanceNotFoundException.class, () -> m_stub.removeNotificationListener(m_name, listener));
	}

	@Test
	void serverStopFailsTheCallInProgressAndTellsDisconnectListeners() throws Exception {
		CompletableFuture<Object> told = new CompletableFuture<>();
		// told::complete receives the object registered with the listener, so "key" shows which
		// listener was told.
		m_stub.addServerDisconnectListener(told::complete, "key");
		CompletableFuture<Object> call = CompletableFuture.supplyAsync(() -> {
			try {
				return m_stub.invoke(m_name, "hold", new Object[0], new String[0]);
			} catch (Exception e) {
				// The exception is returned rather than rethrown, so the assertion can check its
				// type.
				return e;
			}
		});
		// Stopping the skel only after HELD opens makes sure a call is in progress when the
		// connection goes away.
		HELD.await();
		m_skel.stop();
		// Releasing the hold afterwards lets the server thread finish so the stop is not left
		// waiting on it.
		RELEASE.countDown();
		assertEquals("key", told.get(10, TimeUnit.SECONDS));
		// The interrupted call is expected to fail with a WrapperRuntimeException, and every later
		// call with a RuntimeException.
		assertTrue(call.get(10, TimeUnit.SECONDS) instanceof WrapperRuntimeException);
		assertThrows(RuntimeException.class, () -> m_stub.getMBeanCount());
	}

	@Test
	void loginOverTheSocketRunsLaterCallsAsTheSubject(@TempDir Path dir) throws Exception {
		// Tears down the default pair before serve() replaces the fields with a login-switched
		// server.
		stop();
		serve(loginSwitchedServer(dir));
		assertThrows(RequiresLoginException.class, () -> m_stub.getMBeanCount());
		// The stub's prompt returns collectors: the first takes the user name and the second the
		// password.
		Collector[] collectors = m_stub.prompt();
		collectors[0].setValue("alice");
		collectors[1].setValue("secret");
		Subject subject = m_stub.login(collectors);
		assertEquals("alice", SecurityUtils.getPrimaryPrincipal(subject).getPrincipal().getName());
		// The new server does not hold the Echo MBean, so the count is 1 and reading m_name fails
		// below.
		assertEquals(1, m_stub.getMBeanCount());
		// a declared exception still arrives as itself when the call runs as the Subject
		assertThrows(InstanceNotFoundException.class, () -> m_stub.getAttribute(m_name, "Value"));
		m_stub.logout();
		assertThrows(RequiresLoginException.class, () -> m_stub.getMBeanCount());
	}

	@Test
	void arraysOfSubtypesTravelAsTheDeclaredArrayTypes(@TempDir Path dir) throws Exception {
		// A String[] is passed as the Object[] parameters, and the call is expected to succeed
		// with "ab" doubled to "abab".
		assertEquals("abab", m_stub.invoke(m_name, "twice", new String[] {"ab"}, new String[] {String.class.getName()}));
		stop();
		serve(loginSwitchedServer(dir));
		// An Answer[] goes where Collector[] is declared, and login succeeding shows the array
		// still arrives as the declared array type.
		Subject subject = m_stub.login(new Answer[] {new Answer("alice"), new Answer("secret")});
		assertEquals("alice", SecurityUtils.getPrimaryPrincipal(subject).getPrincipal().getName());
	}

	@Test
	void connectWithNoServerFailsAfterTheTimeout() throws Exception {
		int port = freePort();
		// With nothing listening on the probed port, building a stub with third argument 1 is
		// expected to throw a message starting "Failed to connect".
		Exception e = assertThrows(Exception.class, () -> new MBeanServerStub(HOST, port, 1));
		assertTrue(e.getMessage().startsWith("Failed to connect"), e.getMessage());
	}
}
