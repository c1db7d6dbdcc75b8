// Stand-in for the maker's exception of stored-password encoding.
package com.ralnoro.util;

public class SasPasswordEncodingException extends Exception {

	private static final long serialVersionUID = 1L;

	public SasPasswordEncodingException(String message) {
		super(message);
	}
}
