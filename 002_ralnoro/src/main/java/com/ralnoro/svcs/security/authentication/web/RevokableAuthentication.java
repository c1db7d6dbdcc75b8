package com.ralnoro.svcs.security.authentication.web;

import org.springframework.security.core.Authentication;

/**
 * An Authentication whose credentials (ticket or session behind it) can be
 * revoked when the request that used it ends.
 */
public interface RevokableAuthentication extends Authentication {
    /**
     * Revokes the authentication: it is no longer authenticated afterwards.
     */
    void revoke();
}
