// Stand-in for the maker's column metadata: a column name with its type ("N" numeric, "C" character) and length.
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;
import java.rmi.RemoteException;

public interface ColumnInterface {
	String getName() throws RemoteException, ServiceException;

	Attributes getColumnAttributes() throws RemoteException, ServiceException;

	interface Attributes {
		String getSasColumnType();

		int getSasColumnLength();
	}
}
