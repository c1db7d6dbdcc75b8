/*
 * Operations the dispatcher servlet uses to check, fetch and store cached WSDL, plus reload.
 */
package com.ralnoro.web.services.spring;

public interface WsdlCacheInterface {

	public CachedWsdlDefinition get(RequestInformation request);

	public CachedWsdlDefinition put(RequestInformation request,
			CachedWsdlDefinition wsdl);

	public boolean contains(RequestInformation request);

	public void reload();
}
