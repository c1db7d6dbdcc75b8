// Stand-in for the maker's file of an HTML entry (role 1 body, 2 body companion, 3 frame companion, 4 contents companion, 5 page companion).
package com.ralnoro.services.publish;

import com.ralnoro.services.ServiceException;
import java.io.InputStream;
import java.rmi.RemoteException;

public interface HTMLFileInterface {
	int getRole() throws RemoteException, ServiceException;

	String getURL() throws RemoteException, ServiceException;

	String getMIMEType() throws RemoteException, ServiceException;

	String getEncoding() throws RemoteException, ServiceException;

	InputStream getInputStream() throws RemoteException, ServiceException;
}
