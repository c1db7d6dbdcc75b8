// Stand-in for the maker's map of named attributes (name/value pairs of result package entries).
package com.ralnoro.services.util;

import java.rmi.RemoteException;

import com.ralnoro.services.ServiceException;

public interface AttributeMapInterface {

	String[] listAttributeNames() throws RemoteException, ServiceException;

	Object getAttribute(String name) throws RemoteException, ServiceException;
}
