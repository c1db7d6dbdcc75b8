package com.ralnoro.web.services.spring.endpoint.maker;

import com.ralnoro.web.services.WSException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMOutputFormat;

/**
 * Internal interface used by dynamically created web services to execute the
 * stored process associated with the service.
 */
public interface DynamicAxiomEndpointInvokerInterface {
	/**
	 * Invokes a stored process based on the passed in string for the target
	 * service.
	 * 
	 * @param payloadElement
	 *            passed in payload for the web service
	 * @param serviceName
	 *            name of the invoked service
	 * @param xmlEncoding
	 *            xml encoding to put in the outputFormat.
	 * @param outputFormat
	 *            output format for returned element
	 * @return the response payload element
	 */
	public OMElement invokeWithServiceName(OMElement payloadElement,
			String serviceName, String xmlEncoding, OMOutputFormat outputFormat)
			throws WSException;
}
