// Stand-in for the maker's registry of SOAP services.
package com.ralnoro.svcs.registry.client;

import java.util.List;
import java.util.Map;

public interface SoapRegistryInterface {

	/** The service of that name, or null. */
	RegisteredService getSoapService(String name);

	/** The services (by name) that every filter accepts. */
	Map<String, RegisteredService> getSoapServices(List<ServiceFilterInterface> filters);
}
