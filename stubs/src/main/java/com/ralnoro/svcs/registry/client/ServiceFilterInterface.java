// Stand-in for the maker's filter of registered services.
package com.ralnoro.svcs.registry.client;

public interface ServiceFilterInterface {

	boolean accept(RegisteredService service);
}
