// Stand-in for the maker's local session service: sessions live in memory until destroyed.
package com.ralnoro.services.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ralnoro.services.user.UserServiceInterface;

public class SessionService implements SessionServiceInterface {

	private final Map<String, SessionContext> sessions = new ConcurrentHashMap<String, SessionContext>();
	private UserServiceInterface userService;

	public void setUserService(UserServiceInterface userService) {
		this.userService = userService;
	}

	public SessionContextInterface newSessionContext(String loginId) {
		SessionContext session = new SessionContext(this, userService, loginId);
		sessions.put(session.getId(), session);
		return session;
	}

	void remove(SessionContext session) {
		sessions.remove(session.getId());
	}

	/** Destroys the sessions still open when the application stops. */
	public void destroy() {
		for (SessionContext s : sessions.values())
			s.destroy();
	}
}
