// Stand-in for the maker's viewer entry of a result package (viewer type 1 HTML, 2 text).
package com.ralnoro.services.publish;

import com.ralnoro.services.ServiceException;
import java.io.InputStream;
import java.io.Reader;
import java.rmi.RemoteException;

public interface ViewerEntryInterface extends EntryInterface {
	int getViewerType() throws RemoteException, ServiceException;

	String getName() throws RemoteException, ServiceException;

	String getMIMEType() throws RemoteException, ServiceException;

	Reader getReader() throws RemoteException, ServiceException;

	InputStream getInputStream() throws RemoteException, ServiceException;
}
