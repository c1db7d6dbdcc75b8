// Stand-in for the maker's data set entry of a result package: a library member with its rows.
package com.ralnoro.services.publish;

import com.ralnoro.services.ServiceException;
import java.rmi.RemoteException;

public interface DatasetEntryInterface extends LibraryMemberEntryInterface {
	RemoteResultSetInterface getRemoteResultSet() throws RemoteException, ServiceException;
}
