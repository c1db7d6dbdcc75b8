// Stand-in for the maker's text file entry of a result package.
package com.ralnoro.services.publish;

import com.ralnoro.services.ServiceException;
import java.io.Reader;
import java.rmi.RemoteException;

public interface TextFileEntryInterface extends EntryInterface {
	String getName() throws RemoteException, ServiceException;

	String getMIMEType() throws RemoteException, ServiceException;

	Reader getReader() throws RemoteException, ServiceException;
}
