// Stand-in for the maker's physical table metadata (the template of a data table: name and columns).
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;
import java.rmi.RemoteException;
import java.util.List;

public interface PhysicalTableInterface {
	List<ColumnInterface> getColumns() throws RemoteException, ServiceException;

	String getTableName() throws RemoteException, ServiceException;
}
