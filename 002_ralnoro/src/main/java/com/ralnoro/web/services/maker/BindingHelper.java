/*
 * Writes the SOAP part of a generated WSDL into a supplied Definition: one document-style binding
 * and its port type, plus, for every stored process, an operation with literal request and
 * response messages. It then adds a service that carries a documentation element and a single port
 * whose SOAP address is the given address. Util supplies the qualified names for the binding, port
 * type, port and response elements. getAddressingAction derives each operation's SOAP action from
 * the target namespace. Message parts reference schema elements by name, so the schema in the same
 * definition has to declare matching elements.
 */
package com.ralnoro.web.services.maker;

import java.util.List;

import javax.wsdl.Binding;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.apache.ws.commons.schema.constants.Constants;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BindingHelper {

	private static final Logger LOGGER = Logger.getLogger(BindingHelper.class);

	/**
	 * Adds a SOAPBinding and its associated port, service, message parts, and operations declarations to the 
	 * supplied Definition
	 */ 
	public static void addBindings(Definition def, ExtensionRegistry registry, String serviceName, String targetNamespace, List<SPMetadata> spList, String address) throws WSDLException {
		// prepare binding
		Binding binding = def.createBinding();
		// setUndefined(false) marks the binding as fully defined in this document rather than as a
		// reference.
		binding.setUndefined(false);
		binding.setQName(Util.getBindingName(targetNamespace, serviceName));
		def.addBinding(binding);

		// create SOAP metadata for binding
		SOAPBinding soapBinding = (SOAPBinding) registry.createExtension(Binding.class, MakerConstants.SOAP_BINDING);
		binding.addExtensibilityElement(soapBinding);
		// Document style with literal bodies means each message carries a single schema element
		// rather than typed RPC parameters.
		soapBinding.setStyle("document");
		soapBinding.setTransportURI("http://schemas.xmlsoap.org/soap/http");

		// create portType element in <portType>
		PortType portType = def.createPortType();
		portType.setQName(Util.getQNameForPortType(targetNamespace, serviceName));
		portType.setUndefined(false);
		binding.setPortType(portType);
		def.addPortType(portType);

		// An empty list still yields a binding and a port type, just without operations.
		for (SPMetadata meta : spList) {
			// generate operation elements under <portType> and <binding>
			BindingOperation bindingOp = def.createBindingOperation();
			bindingOp.setName(meta.getOperationName());
			SOAPOperation soapOp = (SOAPOperation) registry.createExtension(BindingOperation.class, MakerConstants.SOAP_OPERATION);
			// Each operation gets its own SOAP action, built from the namespace and the operation
			// name.
			soapOp.setSoapActionURI(getAddressingAction(targetNamespace, meta.getOperationName()));
			bindingOp.addExtensibilityElement(soapOp);
			BindingInput bindingInput = def.createBindingInput();
			bindingOp.setBindingInput(bindingInput);
			SOAPBody soapBodyIn = (SOAPBody) registry.createExtension(BindingInput.class, MakerConstants.SOAP_BODY);
			soapBodyIn.setUse("literal");
			bindingInput.addExtensibilityElement(soapBodyIn);
			BindingOutput bindingOut = def.createBindingOutput();
			bindingOp.setBindingOutput(bindingOut);
			SOAPBody soapBodyOut = (SOAPBody) registry.createExtension(BindingInput.class, MakerConstants.SOAP_BODY);
			soapBodyOut.setUse("literal");
			bindingOut.addExtensibilityElement(soapBodyOut);
			binding.addBindingOperation(bindingOp);

			// Add operation to port type
			Operation operation = def.createOperation();
			operation.setUndefined(false);
			portType.addOperation(operation);
			operation.setName(meta.getOperationName());

			// Add messages element to <definition>, and reference to <operation></operation> element in <portType>
			Input opIn = def.createInput();
			operation.setInput(opIn);
			Message opInMessage = def.createMessage();
			opIn.setMessage(opInMessage);
			opInMessage.setUndefined(false);
			// The request message and its part both use the operation name as their QName, so the
			// request element in the schema must carry exactly that name.
			opInMessage.setQName(new QName(targetNamespace, meta.getOperationName()));
			def.addMessage(opInMessage);

			// add message part to the request message element
			Part opInMessagePart = def.createPart();
			opInMessage.addPart(opInMessagePart);
			opInMessagePart.setName("parameters");
			opInMessagePart.setElementName(new QName(targetNamespace, meta.getOperationName()));

			// Add messages element to <definition> for the response
			QName response = new QName(targetNamespace, Util.getElementNameForResponse(meta.getOperationName()));
			Output opOut = def.createOutput();
			operation.setOutput(opOut);
			Message opOutMessage = def.createMessage();
			opOut.setMessage(opOutMessage);
			opOutMessage.setUndefined(false);
			opOutMessage.setQName(response);
			def.addMessage(opOutMessage);

			// add message part to the response message element
			Part opOutMessagePart = def.createPart();
			opOutMessage.addPart(opOutMessagePart);
			opOutMessagePart.setName("parameters");
			opOutMessagePart.setElementName(response);
		}

		// Create service declaration
		Service service = def.createService();
		service.setQName(new QName(serviceName));

		// Add documentation element.

    // Use a namespace aware document builder
    DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
    docBuilderFactory.setNamespaceAware(true);
    docBuilderFactory.setIgnoringElementContentWhitespace(true);

    // Create an xml schema dom document using the org.apache.ws.commons.schema constants
    try {
    	
      DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
      DOMImplementation domImpl = docBuilder.getDOMImplementation();
      

      // Create an empty XML schema document from the DOM implementation
      Document domDoc = domImpl.createDocument(Constants.XSD_SCHEMA.getNamespaceURI(), "schema", null);

      // Create documentation element for wsdl
      Element docEl = domDoc.createElementNS("http://schemas.xmlsoap.org/wsdl/", "documentation");

      // An existing non-blank prefix for the WSDL namespace is reused. Otherwise wsdl is declared
      // on the definition, so the element's prefix resolves.
      String prefix = def.getPrefix("http://schemas.xmlsoap.org/wsdl/");

      if (null != prefix && !"".equals(prefix.trim())) {
        docEl.setPrefix(prefix);
      } else {
        prefix = "wsdl";
        def.addNamespace(prefix, "http://schemas.xmlsoap.org/wsdl/");
        docEl.setPrefix(prefix);
      }

      docEl.setTextContent("Generated by SAS BI Web Services");
      service.setDocumentationElement(docEl);
    } catch (ParserConfigurationException e) {
      // A failure here only drops the documentation; the service and its port are still added
      // below.
      LOGGER.error("Could not instantiate DOM document builder to create WSDL documentation element. Documentation element will be omitted.", e);
    }

		def.addService(service);
		Port port = def.createPort();
		service.addPort(port);
		port.setBinding(binding);
		port.setName(Util.getPortName(serviceName));
		// The port's SOAP address carries the caller-supplied endpoint address unchanged.
		SOAPAddress soapAddress = (SOAPAddress) registry.createExtension(Port.class, MakerConstants.SOAP_ADDRESS);
		soapAddress.setLocationURI(address);
		port.addExtensibilityElement(soapAddress);

	}

	/**
	 * Builds the SOAP action URI for an operation by appending its name to the target namespace.
	 */ 
	public static String getAddressingAction(String targetNamespace, String operationName)
	{
		StringBuffer addressingAction = new StringBuffer(targetNamespace);
		// A namespace starting with urn gets a colon separator and any other gets a slash, unless
		// it already ends with one. For example, urn:abc plus run gives urn:abc:run, and tns or
		// tns/ plus run gives tns/run. A null namespace fails with NullPointerException in the
		// StringBuffer constructor.
		if (targetNamespace.startsWith("urn")) {
			if (!targetNamespace.endsWith(":")) {
				addressingAction.append(":");
			}
		} else if (!targetNamespace.endsWith("/")) {
			addressingAction.append("/");
		}
		addressingAction.append(operationName);
		return addressingAction.toString();
	}

}
