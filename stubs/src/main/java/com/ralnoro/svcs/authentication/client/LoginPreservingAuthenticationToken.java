// Stand-in for the maker's login-preserving authentication token: a user name and password token; the login id that
// its callers pass (e.g. "sasadm@saspw") is not read here.
package com.ralnoro.svcs.authentication.client;

import java.util.Collection;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

public class LoginPreservingAuthenticationToken extends UsernamePasswordAuthenticationToken {

	private static final long serialVersionUID = 1L;

	public LoginPreservingAuthenticationToken(String principal, String credentials,
			Collection<? extends GrantedAuthority> authorities, String loginId) {
		super(principal, credentials, authorities);
	}
}
