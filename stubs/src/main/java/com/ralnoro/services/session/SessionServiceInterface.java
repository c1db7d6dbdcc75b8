// Stand-in for the maker's session service: opens logical sessions for authenticated users.
package com.ralnoro.services.session;

import java.rmi.RemoteException;

public interface SessionServiceInterface {

	/** A new session for the user of that login id (a user of the users file). */
	SessionContextInterface newSessionContext(String loginId) throws RemoteException;
}
