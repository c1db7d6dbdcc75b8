// Stand-in for the maker's user context: the signed-in user of a session, with the metadata server it reaches.
package com.ralnoro.services.user;

import java.rmi.RemoteException;

import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

public interface UserContextInterface {

	/** The metadata server that authenticated the user. */
	ServerInterface getAuthServer();

	/** The metadata server of the given name, or null. */
	ServerInterface getServer(String name);

	SessionContextInterface getSessionContext() throws RemoteException;

	String getUserId();

	String getPersonName();
}
