package com.ralnoro.web.services.maker;

import com.ralnoro.web.services.WSException;

/**
 * Thrown when the WSDL or schema of a web service cannot be generated.
 */
public class WSGenerationException extends WSException {
	private static final long serialVersionUID = 1L;

	public WSGenerationException(String msg) {
		super(msg);
	}

	public WSGenerationException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public WSGenerationException(Throwable cause) {
		super(cause);
	}
}
