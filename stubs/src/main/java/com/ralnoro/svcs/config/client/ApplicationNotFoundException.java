// Stand-in for the maker's exception of an application that the configuration service does not know (unchecked:
// one caller catches it, another neither catches nor declares it).
package com.ralnoro.svcs.config.client;

public class ApplicationNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ApplicationNotFoundException(String message) {
		super(message);
	}
}
