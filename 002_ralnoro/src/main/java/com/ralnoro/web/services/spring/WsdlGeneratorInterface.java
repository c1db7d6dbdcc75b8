package com.ralnoro.web.services.spring;

import com.ralnoro.web.services.maker.STPNotFoundException;
import com.ralnoro.web.services.maker.WSGeneralException;

import org.springframework.ws.wsdl.WsdlDefinition;

/**
 * Defines the interface to a WSDL generator service. Used by {@link MessageDispatcherServlet}.
 *
 */
public interface WsdlGeneratorInterface {

	/**
	 * A null return means no WSDL for this request. MessageDispatcherServlet then returns null and
	 * caches nothing.
	 */
	public abstract WsdlDefinition get(RequestInformation requestInfo)
			throws STPNotFoundException, WSGeneralException;

}
