// Stand-in for the maker's exception of a stored process run that cannot be started.
package com.ralnoro.services.storedprocess;

public class ExecutionException extends Exception {
	private static final long serialVersionUID = 1L;

	public ExecutionException(String message) {
		super(message);
	}
}
