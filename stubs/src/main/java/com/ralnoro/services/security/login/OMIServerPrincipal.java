// Stand-in for the maker's principal of a user signed in to the metadata server: user id and person name.
package com.ralnoro.services.security.login;

import java.io.Serializable;
import java.security.Principal;

public class OMIServerPrincipal implements Principal, Serializable {

	private static final long serialVersionUID = 1L;

	private final String userId;
	private final String userName;

	public OMIServerPrincipal(String userId, String userName) {
		this.userId = userId;
		this.userName = userName;
	}

	public String getUserId() {
		return userId;
	}

	/** The person name of the user. */
	public String getUserName() {
		return userName;
	}

	public String getName() {
		return userId;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof OMIServerPrincipal && ((OMIServerPrincipal) o).userId.equals(userId);
	}

	@Override
	public int hashCode() {
		return userId.hashCode();
	}

	@Override
	public String toString() {
		return "OMIServerPrincipal[" + userId + "]";
	}
}
