package com.hp.mwlabs.jmx.mbeanserver.swing;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.security.collectors.Collector;

import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Modal dialog that shows the collectors' prompts in a table whose values the user fills in.
 * The collectors are edited in place.
 */
public class LoginDialog
{
	private Frame m_owner;
	private Collector[] m_collectors;
	private boolean m_valid = false;

	public LoginDialog(Frame owner, Collector[] collectors) {
		m_owner = owner;
		m_collectors = collectors;
	}

	/**
	 * Blocks until the user presses OK or cancels.
	 */
	public void show() {
		JTable table = new JTable(new LoginTableModel(m_collectors));
		table.setPreferredScrollableViewportSize(new Dimension(360, table.getRowHeight() * m_collectors.length));
		int option = JOptionPane.showConfirmDialog(m_owner, new JScrollPane(table),
			ResourceManager.getString(SwingConnector.CLASS, "LOGIN_TITLE", "Login"),
			JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		// A value still being typed reaches the collector only when its edit is stopped.
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}
		m_valid = (option == JOptionPane.OK_OPTION);
	}

	/**
	 * Whether the dialog was closed with OK.
	 */
	public boolean isValid() {
		return m_valid;
	}

	public Collector[] getCollectors() {
		return m_collectors;
	}
}
