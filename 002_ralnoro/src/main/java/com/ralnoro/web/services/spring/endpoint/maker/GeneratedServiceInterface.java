package com.ralnoro.web.services.spring.endpoint.maker;

import com.ralnoro.web.services.maker.SPMetadata;

import java.util.List;

/**
 * Interface for generated services, providing the stored process metadata,
 * target namespace and keywords needed to serve them.
 */
public interface GeneratedServiceInterface {
	/**
	 * @return a list of the stored process metadata objects for the stored
	 *         processes that the service generated for.
	 */
	public List<SPMetadata> getStoredProcesses();

	/**
	 * @return the target namespace for this generated service
	 */
	public String getTargetNamespace();

	/**
	 * @return returns the keywords associated with the service.
	 */
	public List<String> getKeywords();
}
