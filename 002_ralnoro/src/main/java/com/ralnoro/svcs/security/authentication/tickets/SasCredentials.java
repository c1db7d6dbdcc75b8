/*
 * Username and password credentials that also carry an authClientRequest flag, false unless set,
 * for the authentication code to read.
 */
package com.ralnoro.svcs.security.authentication.tickets;

import org.jasig.cas.authentication.principal.UsernamePasswordCredentials;

public class SasCredentials extends UsernamePasswordCredentials {

    boolean authClientRequest = false;

    public void setAuthClientRequest(boolean authClientRequest) {
        this.authClientRequest = authClientRequest;
    }

    public boolean isAuthClientRequest() {
        return authClientRequest;
    }
}
