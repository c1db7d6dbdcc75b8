// Stand-in for the maker's factory of the trusted (server) user: the user flagged "trusted" in the users file, with a
// session that lives as long as the application.
package com.ralnoro.svcs.authentication.helper;

import java.rmi.RemoteException;

import com.ralnoro.services.session.SessionServiceInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.user.UserDirectory;

public class TrustedUserFactory {

	private SessionServiceInterface sessionService;
	private UserContextInterface trustedUser;

	public void setSessionService(SessionServiceInterface sessionService) {
		this.sessionService = sessionService;
	}

	public synchronized UserContextInterface getTrustedUserContext() throws RemoteException {
		if (trustedUser == null || trustedUser.getSessionContext().isDestroyed()) {
			UserDirectory.User u = UserDirectory.getDefault().getUserWithFlag("trusted");
			if (u == null)
				throw new IllegalStateException("No trusted user in the users file");
			trustedUser = sessionService.newSessionContext(u.getUserId()).getUserContext();
		}
		return trustedUser;
	}
}
