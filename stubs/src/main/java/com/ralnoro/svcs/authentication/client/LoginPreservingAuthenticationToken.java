// Stand-in for the maker's authentication token that keeps the login id (e.g. "sasadm@saspw") beside the principal.
package com.ralnoro.svcs.authentication.client;

import java.util.Collection;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

public class LoginPreservingAuthenticationToken extends UsernamePasswordAuthenticationToken {

	private static final long serialVersionUID = 1L;

	private final String loginId;

	public LoginPreservingAuthenticationToken(String principal, String credentials,
			Collection<? extends GrantedAuthority> authorities, String loginId) {
		super(principal, credentials, authorities);
		this.loginId = loginId;
	}

	public String getLoginId() {
		return loginId;
	}
}
