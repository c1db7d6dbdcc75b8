// Stand-in for the maker's JAAS login module of the metadata server (realm "CAS"): checks the user id and password
// against the users file (UserDirectory) and puts an OMIServerPrincipal into the subject.
package com.ralnoro.services.security.login;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import com.ralnoro.services.user.UserDirectory;

public class OMILoginModule implements LoginModule {

	private Subject subject;
	private CallbackHandler handler;
	private OMIServerPrincipal principal;
	private boolean committed;

	public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
		this.subject = subject;
		this.handler = callbackHandler;
	}

	public boolean login() throws LoginException {
		NameCallback name = new NameCallback("user");
		PasswordCallback password = new PasswordCallback("password", false);
		try {
			handler.handle(new Callback[] { name, password });
		} catch (Exception e) {
			throw new LoginException("Cannot read the credentials: " + e);
		}
		char[] pw = password.getPassword();
		String given = pw == null ? null : new String(pw);
		// the logon form marks a password that was encoded before it was sent
		if (given != null && given.endsWith("_Encoded_"))
			given = given.substring(0, given.length() - "_Encoded_".length());
		UserDirectory.User user = UserDirectory.getDefault().authenticate(name.getName(), given);
		password.clearPassword();
		if (user == null)
			throw new FailedLoginException("Invalid user id or password: " + name.getName());
		principal = new OMIServerPrincipal(user.getUserId(), user.getPersonName());
		return true;
	}

	public boolean commit() {
		if (principal == null)
			return false;
		subject.getPrincipals().add(principal);
		committed = true;
		return true;
	}

	public boolean abort() {
		principal = null;
		return true;
	}

	public boolean logout() {
		if (committed)
			subject.getPrincipals().remove(principal);
		principal = null;
		committed = false;
		return true;
	}
}
