package com.ralnoro.web.services.spring.endpoint.maker;

import com.ralnoro.svcs.commons.webservice.impl.endpoint.AbstractAxiomEndpoint;
import com.ralnoro.svcs.commons.webservice.impl.endpoint.MessageContextHolder;
import com.ralnoro.web.services.maker.Helper;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMOutputFormat;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.soap.axiom.AxiomSoapMessage;

/**
 * This is the web service endpoint for all dynamically created web services.
 * The dynamic endpoint invoker that is passed to this class does the actual
 * execution of the stored process for the service, and this class just passes
 * calls to that while managing the output format of the response message.
 */
public class DynamicAxiomEndpoint extends AbstractAxiomEndpoint {
	private DynamicAxiomEndpointInvokerInterface _dynamicEndpointInvoker;

	public void setDynamicEndpointInvoker(
			DynamicAxiomEndpointInvokerInterface dynamicEndpointInvoker) {
		_dynamicEndpointInvoker = dynamicEndpointInvoker;
	}

	/**
	 * Runs the invoker for the service at the current context path and returns its payload. The
	 * invoker must be set before the first call. The response charset is passed in so the invoker
	 * can record it in the output format.
	 */
	public OMElement invokeInternal(OMElement sourcePayloadElement)
			throws Exception {
		OMElement targetPayloadElement = null;
		MessageContext messageContext = MessageContextHolder.getMessageContext();
		AxiomSoapMessage responseMessage = (AxiomSoapMessage)messageContext.getResponse();
		//
		// create an output format for the invoker to fill in while it
		// processes the stored process results.
		//
		OMOutputFormat outputFormat = new OMOutputFormat();
		// The output format is applied to the response only after the invoker returns, so whatever
		// it filled in takes effect.
		targetPayloadElement = _dynamicEndpointInvoker
				.invokeWithServiceName(sourcePayloadElement,
						Helper.getServiceContextPath(),
						responseMessage.getAxiomMessage().getCharsetEncoding(),
						outputFormat);
		//
		// set the output format on the response message.
		//
		responseMessage.setOutputFormat(outputFormat);
		return targetPayloadElement;
	}
}
