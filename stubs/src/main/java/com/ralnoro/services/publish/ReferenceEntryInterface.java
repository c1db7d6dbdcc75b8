// Stand-in for the maker's reference entry of a result package (a URL or other reference).
package com.ralnoro.services.publish;

import com.ralnoro.services.ServiceException;
import java.rmi.RemoteException;

public interface ReferenceEntryInterface extends EntryInterface {
	String getReferenceType() throws RemoteException, ServiceException;

	String getReference() throws RemoteException, ServiceException;
}
