// Stand-in for the maker's result package of a stored process run: description, name/value pairs and entries (also an entry itself when nested).
package com.ralnoro.services.publish;

import com.ralnoro.services.ServiceException;
import java.rmi.RemoteException;

public interface ResultPackageInterface extends EntryInterface {
	String getAbstract() throws RemoteException, ServiceException;

	EntryInterface[] getEntries() throws RemoteException, ServiceException;
}
