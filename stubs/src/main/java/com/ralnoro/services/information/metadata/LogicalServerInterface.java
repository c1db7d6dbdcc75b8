// Stand-in for the maker's logical server metadata (the server a stored process runs on).
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;
import java.rmi.RemoteException;

public interface LogicalServerInterface {
	String getClassIdentifier() throws RemoteException, ServiceException;
}
