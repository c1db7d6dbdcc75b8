// Stand-in for the maker's desktop application framework (the host program of the client library): the running
// workspace, one per JVM, with its application defaults file.
package com.ralnoro.workspace;

public class Workspace {
	private static final Workspace WORKSPACE = new Workspace();
	private final WorkspaceFile appDefaultsFile = new WorkspaceFile();

	public static Workspace getWorkspace() {
		return WORKSPACE;
	}

	public WorkspaceFile getAppDefaultsFile() {
		return appDefaultsFile;
	}
}
