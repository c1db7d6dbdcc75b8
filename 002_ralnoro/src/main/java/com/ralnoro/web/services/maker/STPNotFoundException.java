package com.ralnoro.web.services.maker;

import com.ralnoro.web.services.WSException;

/**
 * Thrown when the stored process a web service refers to cannot be found.
 */
public class STPNotFoundException extends WSException {
	private static final long serialVersionUID = 1L;

	public STPNotFoundException(String msg) {
		super(msg);
	}
}
