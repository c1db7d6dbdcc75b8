// Stand-in for the maker's factory of Spring Security contexts signed in to the metadata server: checks user ids and
// passwords against the users file (UserDirectory) and refuses unknown users and wrong passwords.
package com.ralnoro.svcs.authentication.helper;

import java.util.ArrayList;
import java.util.UUID;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

import com.ralnoro.services.user.UserDirectory;

public class SpringSecurityContextFactory implements AuthenticationProvider {

	/** The platform's sign-in as a Spring Security provider: the result's credentials are a credential id. */
	public Authentication authenticate(Authentication request) {
		return newSecurityContext(request.getName(), String.valueOf(request.getCredentials()), false).getAuthentication();
	}

	public boolean supports(Class<?> authentication) {
		return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
	}

	/**
	 * A context for the user of that password. The credentials of the context's authentication are the password when
	 * keepPassword is set, else a new credential id (the audit records it as the session id).
	 */
	public SecurityContext newSecurityContext(String userId, String password, boolean keepPassword) {
		UserDirectory.User u = UserDirectory.getDefault().authenticate(userId, password);
		if (u == null)
			throw new BadCredentialsException("Invalid user id or password for " + userId);
		return newContext(u, keepPassword ? password : null);
	}

	/** A context for a user whom the caller (the container or a trusted party) has authenticated already. */
	public SecurityContext newSecurityContextWithLoginId(String loginId) {
		UserDirectory.User u = UserDirectory.getDefault().getUser(loginId);
		if (u == null)
			throw new UsernameNotFoundException("Unknown user: " + loginId);
		return newContext(u, null);
	}

	private SecurityContext newContext(UserDirectory.User u, String credentials) {
		UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken(u.getUserId(),
				credentials != null ? credentials : UUID.randomUUID().toString(), new ArrayList<GrantedAuthority>());
		SecurityContext ctx = new SecurityContextImpl();
		ctx.setAuthentication(token);
		return ctx;
	}
}
