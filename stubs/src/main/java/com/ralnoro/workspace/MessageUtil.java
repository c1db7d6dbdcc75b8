// Stand-in for the desktop application framework's message dialogs: a modal message dialog with the details below.
package com.ralnoro.workspace;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class MessageUtil {

	/** @param type a JOptionPane message type (0 = error) */
	public static void displayDetailsMessage(String msg, String title, int type, Component details) {
		JPanel panel = new JPanel(new BorderLayout(0, 8));
		panel.add(new JLabel(msg), BorderLayout.NORTH);
		if (details != null)
			panel.add(details, BorderLayout.CENTER);
		JOptionPane.showMessageDialog(null, panel, title, type);
	}
}
