// Stand-in for the maker's factory of local sessions: the session of the authentication on the thread (one per
// authentication, opened at first use, a new one once it is destroyed).
package com.ralnoro.svcs.authentication.helper;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.WeakHashMap;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.session.SessionServiceInterface;

public class UserSessionFactory {

	private final Map<Authentication, SessionContextInterface> sessions = new WeakHashMap<Authentication, SessionContextInterface>();
	private SessionServiceInterface sessionService;

	public void setSessionService(SessionServiceInterface sessionService) {
		this.sessionService = sessionService;
	}

	/** The session of the thread's authenticated user, or null when the thread has none. */
	public synchronized SessionContextInterface getLocalSession() {
		SecurityContext ctx = SecurityContextHolder.getContext();
		Authentication auth = ctx == null ? null : ctx.getAuthentication();
		if (auth == null || !auth.isAuthenticated())
			return null;
		SessionContextInterface session = sessions.get(auth);
		if (session == null || session.isDestroyed()) {
			try {
				session = sessionService.newSessionContext(auth.getName());
			} catch (RemoteException e) {
				throw new IllegalStateException("Cannot open a session for " + auth.getName(), e);
			}
			sessions.put(auth, session);
		}
		return session;
	}
}
