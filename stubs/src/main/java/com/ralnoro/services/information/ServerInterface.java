// Stand-in for the maker's metadata server connection: lookup by path, its repository, one-time passwords.
package com.ralnoro.services.information;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.user.UserIdentityInterface;
import java.rmi.RemoteException;

public interface ServerInterface {
	MetadataInterface getObjectByPath(PathUrl path) throws RemoteException, ServiceException;

	Repository getFoundationRepository() throws RemoteException, ServiceException;

	/** Issues a one-time password for the signed-in user (the argument is unused by the callers: null). */
	UserIdentityInterface generatePassword(Object options) throws RemoteException, ServiceException;

	/** A metadata repository of the server. */
	interface Repository {
		String getUrl();
	}
}
