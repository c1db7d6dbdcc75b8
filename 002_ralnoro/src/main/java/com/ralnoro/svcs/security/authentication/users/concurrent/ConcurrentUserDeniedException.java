package com.ralnoro.svcs.security.authentication.users.concurrent;

/**
 * Thrown when a user who already has a logon session logs on again while concurrent logons are disabled.
 */
public class ConcurrentUserDeniedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ConcurrentUserDeniedException(String message) {
        super(message);
    }
}
