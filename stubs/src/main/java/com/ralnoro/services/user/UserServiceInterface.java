// Stand-in for the maker's user service: builds the user context of a session's user.
package com.ralnoro.services.user;

import com.ralnoro.services.session.SessionContextInterface;

public interface UserServiceInterface {

	/** A user context for a user of the users file; IllegalArgumentException for an unknown user. */
	UserContextInterface newUserContext(String userId, SessionContextInterface session);
}
