// Stand-in for the maker's metadata object: any object of the metadata repository.
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;
import java.rmi.RemoteException;

public interface MetadataInterface {
	/** Re-reads the object from the repository (drops what is cached). */
	void refresh() throws RemoteException, ServiceException;
}
