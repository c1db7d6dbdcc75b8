// Stand-in for the maker's information service: answers from the metadata catalog (Catalog).
package com.ralnoro.services.information;

import com.ralnoro.services.storedprocess.metadata.CatalogStoredProcess;
import com.ralnoro.services.storedprocess.metadata.StoredProcessFilter;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;
import com.ralnoro.services.user.UserContextInterface;
import java.util.ArrayList;
import java.util.List;

public class LocalInformationService implements InformationServiceInterface {

	public Object fetchEntityByKey(UserContextInterface user, String key) {
		return Catalog.get().byKey(key);
	}

	/** The stored processes that the filter accepts (the protocols are those of the one local repository). */
	public List<StoredProcessInterface> searchProtocols(UserContextInterface user, List<String> protocols, StoredProcessFilter filter) {
		List<StoredProcessInterface> found = new ArrayList<StoredProcessInterface>();
		for (CatalogStoredProcess sp : Catalog.get().storedProcesses())
			if (filter == null || filter.accepts(sp))
				found.add(sp);
		return found;
	}
}
