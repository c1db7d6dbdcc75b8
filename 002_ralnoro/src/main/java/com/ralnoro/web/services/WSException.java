/*
 * Subclass of WSBaseException with no state of its own; its constructors forward message and
 * cause, so fault details come from inherited setters.
 */
package com.ralnoro.web.services;

/**
 * A WSException is thrown when an error occurs.
 */
public class WSException extends WSBaseException {
    private static final long serialVersionUID = 1L;

    public WSException() {
    }

    public WSException(String msg) {
        super(msg);
    }

    public WSException(Throwable cause) {
        super(cause);
    }

    public WSException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
