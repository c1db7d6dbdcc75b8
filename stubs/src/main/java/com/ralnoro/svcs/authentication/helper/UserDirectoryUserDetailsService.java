// Stand-in for the maker's user lookup for Spring Security (e.g. a WS-Security UsernameToken check): the users of
// the users file with their passwords.
package com.ralnoro.svcs.authentication.helper;

import java.util.Collections;

import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

import com.ralnoro.services.user.UserDirectory;
import com.ralnoro.util.SasPasswordEncodingException;
import com.ralnoro.util.SasPasswordString;

public class UserDirectoryUserDetailsService implements UserDetailsService {

	public UserDetails loadUserByUsername(String username) {
		UserDirectory.User u = UserDirectory.getDefault().getUser(username);
		if (u == null)
			throw new UsernameNotFoundException("Unknown user: " + username);
		try {
			return new User(u.getUserId(), SasPasswordString.decode(u.getPassword()),
					Collections.singletonList(new SimpleGrantedAuthority("ROLE_USER")));
		} catch (SasPasswordEncodingException e) {
			throw new UsernameNotFoundException("Bad stored password of " + username);
		}
	}
}
