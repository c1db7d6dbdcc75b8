// Stand-in for the maker's registration of services in the service registry.
package com.ralnoro.svcs.registry.client;

public interface ServiceRegistrationInterface {

	void register(RegisteredService service);

	void unregister(RegisteredService service);
}
