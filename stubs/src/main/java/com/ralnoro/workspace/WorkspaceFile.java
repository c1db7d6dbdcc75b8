// Stand-in for the desktop application framework's application defaults file: the stand-in holds no stored
// settings, so every setting (e.g. the web services client timeout) answers its default.
package com.ralnoro.workspace;

public class WorkspaceFile {

	public int getPropertyInt(String key, int dflt) {
		return dflt;
	}
}
