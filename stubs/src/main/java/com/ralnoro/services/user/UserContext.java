// Stand-in for the maker's user context: user id and person name of a session's user, and the metadata server
// (the one ServerInterface of the stand-in metadata repository).
package com.ralnoro.services.user;

import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

public class UserContext implements UserContextInterface {

	private final String userId;
	private final String personName;
	private final SessionContextInterface sessionContext;
	private final ServerInterface authServer;

	public UserContext(String userId, String personName, SessionContextInterface sessionContext, ServerInterface authServer) {
		this.userId = userId;
		this.personName = personName;
		this.sessionContext = sessionContext;
		this.authServer = authServer;
	}

	public ServerInterface getAuthServer() {
		return authServer;
	}

	/** The stand-in has one metadata server, which answers to every server name. */
	public ServerInterface getServer(String name) {
		return authServer;
	}

	public SessionContextInterface getSessionContext() {
		return sessionContext;
	}

	public String getUserId() {
		return userId;
	}

	public String getPersonName() {
		return personName;
	}

	@Override
	public String toString() {
		return "UserContext[" + userId + "]";
	}
}
