package com.ralnoro.web.services.xmla;

import com.ralnoro.web.services.WSBaseException;

/**
 * An error of an XML for Analysis Discover or Execute request.
 */
public class XMLAException extends WSBaseException {
	private static final long serialVersionUID = 1L;

	public XMLAException(String msg) {
		super(msg);
	}

	public XMLAException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
