/*
 * Drives SwingConnector against a server that needs a login. Each connector call is handed to the
 * event thread through a CompletableFuture, while the test thread polls for the open option pane,
 * types into its login table and picks a button. The tests cover a login whose Subject is kept for
 * later calls, a cancel, three failed attempts, servers that need no login, and the login table
 * ignoring an edit to an empty row.
 */
package com.hp.mwlabs.jmx.mbeanserver.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.jmx.MBeanServerStubTest;
import com.hp.mw.security.LocalizedFailedLoginException;
import com.hp.mw.security.collectors.Collector;
import com.hp.mwlabs.jmx.mbeanserver.ExtendedMBeanServerImpl;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Path;
import java.security.PrivilegedExceptionAction;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * SwingConnector over the project's server with login switched on; the test answers the
 * dialogs the way a user would. Needs a display (Xvfb in CI). The calls run on the event thread,
 * as in a Swing program: a modal dialog shown from another thread can be answered before its
 * modal loop starts, and then never returns.
 */
@Timeout(60)
class SwingConnectorTest
{
	static final ObjectName DELEGATE = name("JMImplementation:type=MBeanServerDelegate");

	SwingConnector m_connector = new SwingConnector();
	ExtendedMBeanServerImpl m_server;

	/**
	 * Turns the checked exception into an unchecked one so that names can be built in a static
	 * field and inside lambdas.
	 */
	static ObjectName name(String name) {
		try {
			return new ObjectName(name);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	@BeforeEach
	void loginSwitchedServer(@TempDir Path dir) throws Exception {
		// Fails at once with a clear message, rather than waiting until the class timeout when no
		// dialog can appear.
		assertFalse(GraphicsEnvironment.isHeadless(), "the login dialog needs a display; run the tests under xvfb-run");
		m_server = MBeanServerStubTest.loginSwitchedServer(dir);
		m_connector.setMBeanServer(m_server);
	}

	/** Waits for the next option pane, fills its login table if it has one, and closes it. */
	static void answer(Object option, String... values) throws Exception {
		// Has no bound of its own; the class-wide 60-second timeout ends a wait for a pane that
		// never opens.
		while (true) {
			for (Window window : Window.getWindows()) {
				JOptionPane pane = window.isShowing() ? find(JOptionPane.class, window) : null;
				// UNINITIALIZED_VALUE means the pane has not been answered yet, so a pane that is
				// still showing after an earlier answer is skipped.
				if (pane != null && pane.getValue() == JOptionPane.UNINITIALIZED_VALUE) {
					// The table edits and the answer run on the event thread and have finished
					// before this method returns.
					SwingUtilities.invokeAndWait(() -> {
						JTable table = find(JTable.class, pane);
						for (int i = 0; i < values.length; i++) {
							// Column 1 holds the values, and row i takes values[i]; with no
							// values, as for a cancel or an error box, the table is never touched.
							table.setValueAt(values[i], i, 1);
						}
						pane.setValue(option);
					});
					return;
				}
			}
			Thread.sleep(50);
		}
	}

	/**
	 * Depth-first search that checks the component itself first and returns the first match, or
	 * null when there is none.
	 */
	static <T> T find(Class<T> type, Component component) {
		if (type.isInstance(component)) {
			return type.cast(component);
		}
		if (component instanceof Container) {
			for (Component child : ((Container)component).getComponents()) {
				T found = find(type, child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Any exception is returned as the future's value rather than failing it, so that tests can
	 * check its type and message.
	 */
	CompletableFuture<Object> call() {
		return CompletableFuture.supplyAsync(() -> {
			try {
				return m_connector.doPrivilegedAction(
					(PrivilegedExceptionAction)() -> m_server.isRegistered(DELEGATE));
			} catch (Exception e) {
				return e;
			}
		}, SwingUtilities::invokeLater);
	}

	@Test
	void aCallThatNeedsLoginOpensTheDialogAndRunsAsTheSubject() throws Exception {
		// The invokeLater executor runs the call on the event thread, where the modal login dialog
		// can block it safely.
		CompletableFuture<Boolean> call = CompletableFuture.supplyAsync(() -> m_connector.isRegistered(DELEGATE), SwingUtilities::invokeLater);
		answer(JOptionPane.OK_OPTION, "alice", "secret");
		assertTrue(call.get(30, TimeUnit.SECONDS));
		// the Subject is kept: no second dialog, and a declared exception arrives as itself
		assertEquals(1, m_connector.getMBeanCount());
		assertThrows(InstanceNotFoundException.class, () -> m_connector.getAttribute(name("test:type=None"), "Value"));
	}

	@Test
	void cancelGivesLoginRequired() throws Exception {
		CompletableFuture<Object> call = call();
		answer(JOptionPane.CANCEL_OPTION);
		// Cancelling fails the call with the localized message stored under this key.
		assertFailure("LOGIN_REQUIRED", call.get(30, TimeUnit.SECONDS));
	}

	@Test
	void threeWrongLoginsGiveTooManyLoginAttempts() throws Exception {
		CompletableFuture<Object> call = call();
		// Each wrong login is followed by an error box that must be closed before the next login
		// dialog opens; after the third attempt the call fails.
		for (int i = 0; i < 3; i++) {
			answer(JOptionPane.OK_OPTION, "alice", "wrong");
			answer(JOptionPane.OK_OPTION); // the error box
		}
		assertFailure("TOO_MANY_LOGIN_ATTEMPTS", call.get(30, TimeUnit.SECONDS));
	}

	@Test
	void aServerThatNeedsNoLoginRunsTheCallWithNoDialog() throws Exception {
		// Both servers are called straight from the test thread, because neither one asks for a
		// login and so no dialog is shown.
		m_connector.setMBeanServer(new ExtendedMBeanServerImpl());
		assertTrue(m_connector.isRegistered(DELEGATE));
		m_connector.setMBeanServer(MBeanServerFactory.newMBeanServer());
		assertEquals(1, m_connector.getMBeanCount());
	}

	@Test
	void anEditInTheValueOfAnEmptyLoginRowIsIgnored() {
		Collector password = new Collector("Password");
		// The null collector makes row 0 an empty row: an edit to it is dropped and its value
		// reads back as null.
		LoginTableModel model = new LoginTableModel(new Collector[] {null, password});
		model.setValueAt("alice", 0, 1);
		model.setValueAt("secret", 1, 1);
		assertEquals(null, model.getValueAt(0, 1));
		assertEquals("secret", password.getValue());
	}

	/**
	 * The expected message is looked up from SwingConnector's resources under the same key.
	 */
	static void assertFailure(String key, Object failure) {
		assertTrue(failure instanceof LocalizedFailedLoginException, String.valueOf(failure));
		assertEquals(ResourceManager.getString(SwingConnector.CLASS, key, null), ((Exception)failure).getMessage());
	}
}
