// Stand-in for the maker's Spring-WS endpoint on Axiom: hands the request payload element to invokeInternal(OMElement)
// with the message context held in MessageContextHolder, and writes the element that it returns as the response
// payload. Needs the AxiomSoapMessageFactory.
package com.ralnoro.svcs.commons.webservice.impl.endpoint;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPBody;
import org.springframework.ws.WebServiceMessage;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.server.endpoint.MessageEndpoint;
import org.springframework.ws.soap.axiom.AxiomSoapMessage;

import com.ralnoro.svcs.registry.client.ServiceRegistrationInterface;
import com.ralnoro.svcs.registry.client.SoapRegistryInterface;

public abstract class AbstractAxiomEndpoint implements MessageEndpoint {

	protected SoapRegistryInterface _soapRegistry;
	protected ServiceRegistrationInterface _serviceRegistration;

	public abstract OMElement invokeInternal(OMElement payload) throws Exception;

	public void invoke(MessageContext messageContext) throws Exception {
		MessageContext previous = MessageContextHolder.getMessageContext();
		MessageContextHolder.setMessageContext(messageContext);
		try {
			OMElement response = invokeInternal(body(messageContext.getRequest()).getFirstElement());
			if (response != null)
				body(messageContext.getResponse()).addChild(response);
		} finally {
			MessageContextHolder.setMessageContext(previous);
		}
	}

	private static SOAPBody body(WebServiceMessage message) {
		if (!(message instanceof AxiomSoapMessage))
			throw new IllegalStateException("AbstractAxiomEndpoint needs the AxiomSoapMessageFactory, not " + message.getClass().getName());
		return ((AxiomSoapMessage) message).getAxiomMessage().getSOAPEnvelope().getBody();
	}
}
