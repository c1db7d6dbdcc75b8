// Stand-in for the maker's checked exception of a failed connection to a server.
package com.ralnoro.storage.exception;

public class ServerConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServerConnectionException(String message) {
		super(message);
	}

	public ServerConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
