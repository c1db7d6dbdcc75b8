// Stand-in for the maker's information service: finds metadata objects (stored processes) by key or by search.
package com.ralnoro.services.information;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.storedprocess.metadata.StoredProcessFilter;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;
import com.ralnoro.services.user.UserContextInterface;
import java.rmi.RemoteException;
import java.util.List;

public interface InformationServiceInterface {
	Object fetchEntityByKey(UserContextInterface user, String key) throws RemoteException, ServiceException;

	List<StoredProcessInterface> searchProtocols(UserContextInterface user, List<String> protocols, StoredProcessFilter filter)
			throws RemoteException, ServiceException;
}
