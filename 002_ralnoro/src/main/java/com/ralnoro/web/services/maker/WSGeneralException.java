package com.ralnoro.web.services.maker;

import com.ralnoro.web.services.WSException;

/**
 * A general failure while serving a generated web service.
 */
public class WSGeneralException extends WSException {
	private static final long serialVersionUID = 1L;

	public WSGeneralException(String msg) {
		super(msg);
	}
}
