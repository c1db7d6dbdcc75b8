// Stand-in for the desktop application framework's text area: a plain Swing text area.
package com.ralnoro.workspace;

import javax.swing.JTextArea;

public class WATextArea extends JTextArea {
	private static final long serialVersionUID = 1L;

	public WATextArea(int rows, int cols) {
		super(rows, cols);
	}
}
