// Stand-in for the maker's HTML entry of a result package: a main file and companion files.
package com.ralnoro.services.publish;

import com.ralnoro.services.ServiceException;
import java.rmi.RemoteException;

public interface HTMLEntryInterface extends EntryInterface {
	HTMLFileInterface getFile() throws RemoteException, ServiceException;

	HTMLFileInterface[] getCompanionFiles() throws RemoteException, ServiceException;
}
