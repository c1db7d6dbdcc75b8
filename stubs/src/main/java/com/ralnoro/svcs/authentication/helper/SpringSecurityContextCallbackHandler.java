// Stand-in for the maker's WS-Security callback handler: once WSS4J has checked a UsernameToken, the caller's Spring
// Security context is the platform's own for that user (its credentials a credential id, not the token's password),
// cleared after the call.
package com.ralnoro.svcs.authentication.helper;

import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.ws.soap.security.callback.CleanupCallback;
import org.springframework.ws.soap.security.wss4j.callback.AbstractWsPasswordCallbackHandler;
import org.springframework.ws.soap.security.wss4j.callback.UsernameTokenPrincipalCallback;

public class SpringSecurityContextCallbackHandler extends AbstractWsPasswordCallbackHandler {

	private SpringSecurityContextFactory securityContextFactory;

	public void setSecurityContextFactory(SpringSecurityContextFactory securityContextFactory) {
		this.securityContextFactory = securityContextFactory;
	}

	@Override
	protected void handleUsernameTokenPrincipal(UsernameTokenPrincipalCallback callback) {
		SecurityContextHolder.setContext(securityContextFactory.newSecurityContextWithLoginId(callback.getPrincipal().getName()));
	}

	@Override
	protected void handleCleanup(CleanupCallback callback) {
		SecurityContextHolder.clearContext();
	}
}
