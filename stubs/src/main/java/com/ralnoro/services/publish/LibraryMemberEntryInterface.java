// Stand-in for the maker's library member entry of a result package (type 1 data set, 2 catalog, 3 MDDB, 4 FDB, 5 SQL view).
package com.ralnoro.services.publish;

import com.ralnoro.services.ServiceException;
import java.rmi.RemoteException;

public interface LibraryMemberEntryInterface extends EntryInterface {
	int getLibraryMemberType() throws RemoteException, ServiceException;

	String getLibraryName() throws RemoteException, ServiceException;

	String getMemberName() throws RemoteException, ServiceException;
}
