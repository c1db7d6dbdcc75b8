/*
 * Contract for loading stored process metadata, either for an explicit set of paths or for every
 * stored process behind a registered generated service, failing with WSGenerationException.
 */
package com.ralnoro.web.services.dao;

import com.ralnoro.web.services.maker.SPMetadata;
import com.ralnoro.web.services.maker.WSGenerationException;
import com.ralnoro.web.services.spring.endpoint.maker.GeneratedServiceInterface;

import java.util.List;
import java.util.Set;

public interface StoredProcessDAOInterface {

	public List<SPMetadata> getStoredProcessMetadata(Set<String> storedProcessPaths, boolean refresh) throws WSGenerationException ;
	
	public GeneratedServiceInterface getGeneratedServiceMetadata(String serviceName, boolean refresh) throws WSGenerationException;


}
