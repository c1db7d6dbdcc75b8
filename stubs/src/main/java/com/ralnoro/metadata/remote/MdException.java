// Stand-in for the maker's metadata access exception.
package com.ralnoro.metadata.remote;

public class MdException extends Exception {
	private static final long serialVersionUID = 1L;

	public MdException(String message) {
		super(message);
	}
}
