// Stand-in for the maker's entry of a result package.
package com.ralnoro.services.publish;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.util.AttributeMapInterface;
import java.rmi.RemoteException;

public interface EntryInterface {
	String getDescription() throws RemoteException, ServiceException;

	AttributeMapInterface getNameValuePairs() throws RemoteException, ServiceException;
}
