// Stand-in for the maker's data source or target of a stored process (a stream or a table).
package com.ralnoro.services.storedprocess.metadata;

import com.ralnoro.services.ServiceException;
import java.rmi.RemoteException;

public interface DataSourceOrTarget {
	/** True for an input (source), false for an output (target). */
	boolean isSource() throws RemoteException, ServiceException;
}
