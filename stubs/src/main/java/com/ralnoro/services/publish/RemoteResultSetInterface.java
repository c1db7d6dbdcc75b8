// Stand-in for the maker's remote result set: the rows of a data set entry.
package com.ralnoro.services.publish;

import java.rmi.RemoteException;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public interface RemoteResultSetInterface {
	ResultSetMetaData getMetaData() throws RemoteException, SQLException;

	boolean next() throws RemoteException, SQLException;

	String getString(String column) throws RemoteException, SQLException;
}
