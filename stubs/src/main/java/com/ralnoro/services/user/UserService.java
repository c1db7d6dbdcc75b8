// Stand-in for the maker's local user service: user contexts for the users of the users file (UserDirectory), each
// reaching the metadata server stand-in as that user (LocalServer).
package com.ralnoro.services.user;

import com.ralnoro.services.information.LocalServer;
import com.ralnoro.services.session.SessionContextInterface;

public class UserService implements UserServiceInterface {

	public UserContextInterface newUserContext(String userId, SessionContextInterface session) {
		UserDirectory.User u = UserDirectory.getDefault().getUser(userId);
		if (u == null)
			throw new IllegalArgumentException("Unknown user: " + userId);
		return new UserContext(u.getUserId(), u.getPersonName(), session, new LocalServer(u.getUserId()));
	}
}
