// Stand-in for the maker's server connection helper: maps a logical server's class identifier to a server type.
package com.ralnoro.services.connection;

public final class Server {
	/** Server type of a workspace server. */
	public static final int SERVER_TYPE_WORKSPACE = 1;
	/** Server type of a stored process server. */
	public static final int SERVER_TYPE_STOREDPROCESS = 2;
	/** Class identifier of a workspace server. */
	public static final String CLSID_WORKSPACE = "WORKSPACE";
	/** Class identifier of a stored process server. */
	public static final String CLSID_STOREDPROCESS = "STOREDPROCESS";

	private Server() {
	}

	/** The server type of a class identifier: 1 workspace, 2 stored process, 0 unknown. */
	public static int clsidToServerType(String clsid) {
		if (CLSID_WORKSPACE.equalsIgnoreCase(clsid))
			return SERVER_TYPE_WORKSPACE;
		return CLSID_STOREDPROCESS.equalsIgnoreCase(clsid) ? SERVER_TYPE_STOREDPROCESS : 0;
	}
}
