/*
 * Fetches stored process metadata for web service generation on behalf of the secured user. The
 * work is delegated to Helper, and remote and service failures are converted into
 * WSGenerationException. The soap registry, information service and user context are injected
 * through setters and must be set before either lookup runs. getGeneratedServiceMetadata combines
 * a named service's registry entry with its stored process metadata to build a GeneratedService.
 */
package com.ralnoro.web.services.dao;

import com.ralnoro.framework.annotation.services.ServerEnvironment;
import com.ralnoro.services.information.InformationServiceInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.svcs.registry.client.RegisteredService;
import com.ralnoro.svcs.registry.client.SoapRegistryInterface;
import com.ralnoro.web.services.WSException;
import com.ralnoro.web.services.maker.Helper;
import com.ralnoro.web.services.maker.SPMetadata;
import com.ralnoro.web.services.maker.WSGenerationException;
import com.ralnoro.web.services.spring.endpoint.maker.GeneratedService;
import com.ralnoro.web.services.spring.endpoint.maker.GeneratedServiceInterface;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

@ServerEnvironment
@Repository
public class StoredProcessDAO implements StoredProcessDAOInterface {
	
	private final static Logger LOGGER = Logger.getLogger(StoredProcessDAO.class);
		
	protected UserContextInterface secureUser;
	protected SoapRegistryInterface soapRegistry;
	protected InformationServiceInterface informationService;
	
	public void setInformationService(InformationServiceInterface informationService) {
		this.informationService = informationService;
	}

	public SoapRegistryInterface getSoapRegistry() {
		return soapRegistry;
	}

	public void setSoapRegistry(SoapRegistryInterface soapRegistry) {
		this.soapRegistry = soapRegistry;
	}

	public UserContextInterface getSecureUser() {
		return secureUser;
	}

	public void setSecureUser(UserContextInterface securedUser) {
		this.secureUser = securedUser;
	}
		
	public List<SPMetadata> getStoredProcessMetadata(Set<String> storedProcessPaths, boolean refresh) throws WSGenerationException {
		
		try {
			SessionContextInterface sessionContext = secureUser.getSessionContext();
			
			// The path set becomes an array for Helper, so an empty set gives an empty array; the
			// refresh flag is passed through unchanged.
			return Helper.processMetadata(sessionContext, storedProcessPaths.toArray(new String[storedProcessPaths.size()]), refresh);
		} catch (RemoteException e) {
			// Remote failures are logged here before being wrapped, while a WSException below is
			// only wrapped.
			LOGGER.error("Could not get metadata for stored processes", e);
			throw new WSGenerationException("Remote exception trying to access stored process", e);
		} catch (WSException e) {
			
			throw new WSGenerationException("Exception trying to process metadata for stored processes", e);
		} 
	}

	public GeneratedServiceInterface getGeneratedServiceMetadata(String serviceName, boolean refresh) throws WSGenerationException {
		try {
			RegisteredService service = soapRegistry.getSoapService(serviceName);
			// An unregistered name fails at once instead of producing an empty service.
			if(service == null){
				throw new WSGenerationException("No generated service with name "+serviceName);
			}
			// Metadata is resolved from the registry entry with the secured user's session
			// context, honouring the refresh flag.
			List<SPMetadata> storedProcesses = Helper.getMetadataForService(informationService, secureUser.getSessionContext(), service, refresh);
			// The generated service's target namespace comes from the registered service's
			// Namespace property.
			String targetNamespace = service.getProperty("Namespace");
			return new GeneratedService(serviceName, targetNamespace, storedProcesses, null);
		} catch (RemoteException e) {
			throw new WSGenerationException(e);
		} catch (WSException e) {
			throw new WSGenerationException(e);
		} 
	}

}
