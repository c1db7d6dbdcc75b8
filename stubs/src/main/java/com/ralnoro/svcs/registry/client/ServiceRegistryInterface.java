// Stand-in for the maker's service registry.
package com.ralnoro.svcs.registry.client;

public interface ServiceRegistryInterface {

	/** The service of that name, or null. */
	RegisteredService getService(String name);

	void reload();
}
