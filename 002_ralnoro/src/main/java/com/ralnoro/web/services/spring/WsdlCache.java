/*
 * Keeps dynamic WSDL in a HashMap keyed by RequestInformation, whose equality uses only the
 * service name and stored-process set, not the URI. reload is exposed over JMX and empties the
 * map, so later requests regenerate their WSDL.
 */
package com.ralnoro.web.services.spring;

import java.util.HashMap;

import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * A simple cache used by the {@link MessageDispatcherServlet} to cache dynamic WSDL.
 */
@ManagedResource(description = "Acme BIWS Message Dispatcher Servlet")
public class WsdlCache extends HashMap<RequestInformation, CachedWsdlDefinition> implements WsdlCacheInterface {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean contains(RequestInformation request) {
		return super.containsKey(request);
	}

	@Override
	public CachedWsdlDefinition get(RequestInformation request) {
		// Returns null for an absent key, which is why callers check contains first.
		return super.get(request);
	}
	@Override
	public CachedWsdlDefinition put(RequestInformation request, CachedWsdlDefinition wsdl) {
		// Returns the entry that was replaced, or null.
		return super.put(request, wsdl);
	}

	@Override
	@ManagedOperation(description = "Resets the WSDL definition cache by clearing all WSDL entries")
	public void reload() {
		super.clear();
	}

}
