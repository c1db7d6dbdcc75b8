// Stand-in for the maker's binary file entry of a result package.
package com.ralnoro.services.publish;

import com.ralnoro.services.ServiceException;
import java.io.InputStream;
import java.rmi.RemoteException;

public interface BinaryFileEntryInterface extends EntryInterface {
	String getName() throws RemoteException, ServiceException;

	String getMIMEType() throws RemoteException, ServiceException;

	InputStream getInputStream() throws RemoteException, ServiceException;
}
