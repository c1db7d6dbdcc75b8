/*
 * Runs a stored process for an incoming SOAP payload and builds the SOAP response from its
 * results. invokeWithServiceName reads configuration and resolves the service namespace and
 * metadata, either from the SOAP registry or from a stored-process path. It maps parameters, input
 * streams and source and target tables from the XML into a ComplexStoredProcessInput and passes
 * that to the injected executor. The results come back as output parameters, streams, tables and
 * result packages, with binary content sent as MTOM or SwA attachments; processResultPackage
 * recurses through nested packages and carries an attachment counter. parameterValueForType
 * converts each parameter element by its internal type, and validateInstanceDataWithSchema can
 * check the request and the response against schemas taken from the generated WSDL.
 */
package com.ralnoro.web.services.spring.endpoint.maker;

import com.ralnoro.MissingValues;
import com.ralnoro.prompts.DataProviderInterface;
import com.ralnoro.prompts.util.remote.PromptRemoteUtil;
import com.ralnoro.prompts.valueprovider.dynamic.DataProvider;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.publish.BinaryFileEntryInterface;
import com.ralnoro.services.publish.DatasetEntryInterface;
import com.ralnoro.services.publish.EntryInterface;
import com.ralnoro.services.publish.HTMLEntryInterface;
import com.ralnoro.services.publish.HTMLFileInterface;
import com.ralnoro.services.publish.LibraryMemberEntryInterface;
import com.ralnoro.services.publish.ReferenceEntryInterface;
import com.ralnoro.services.publish.RemoteResultSetInterface;
import com.ralnoro.services.publish.ResultPackageInterface;
import com.ralnoro.services.publish.TextFileEntryInterface;
import com.ralnoro.services.publish.ViewerEntryInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.storedprocess.metadata.DataTable;
import com.ralnoro.services.storedprocess.metadata.OutputParameter;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.util.AttributeMapInterface;
import com.ralnoro.storage.exception.ServerConnectionException;
import com.ralnoro.svcs.commons.webservice.impl.endpoint.MessageContextHolder;
import com.ralnoro.svcs.registry.client.RegisteredService;
import com.ralnoro.svcs.registry.client.SoapRegistryInterface;
import com.ralnoro.web.services.DataTargetInterface;
import com.ralnoro.web.services.OutputStreamer;
import com.ralnoro.web.services.OutputStreamerInterface;
import com.ralnoro.web.services.PlatformServices;
import com.ralnoro.web.services.RBHelper;
import com.ralnoro.web.services.SecurityContextHelper;
import com.ralnoro.web.services.Util;
import com.ralnoro.web.services.WSException;
import com.ralnoro.web.services.dao.ConfigDAO;
import com.ralnoro.web.services.maker.ComplexStoredProcessInput;
import com.ralnoro.web.services.maker.ComplexStoredProcessResults;
import com.ralnoro.web.services.maker.DataSource;
import com.ralnoro.web.services.maker.ExecuteSPInterface;
import com.ralnoro.web.services.maker.Helper;
import com.ralnoro.web.services.maker.MakerConstants;
import com.ralnoro.web.services.maker.ParameterMetadata;
import com.ralnoro.web.services.maker.ParameterValue;
import com.ralnoro.web.services.maker.SPMetadata;
import com.ralnoro.web.services.maker.STPNotFoundException;
import com.ralnoro.web.services.maker.SourceTable;
import com.ralnoro.web.services.maker.StreamMetadata;
import com.ralnoro.web.services.maker.TargetTable;
import com.ralnoro.web.services.maker.WSGeneralException;
import com.ralnoro.web.services.spring.RequestInformation;
import com.ralnoro.web.services.spring.Utilities;
import com.ralnoro.web.services.spring.WsdlGeneratorInterface;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.activation.DataHandler;
import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.OMOutputFormat;
import org.apache.axiom.om.OMText;
import org.apache.axiom.om.impl.builder.StAXBuilder;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.soap.axiom.AxiomSoapMessage;
import org.springframework.ws.transport.WebServiceConnection;
import org.springframework.ws.transport.context.TransportContext;
import org.springframework.ws.transport.context.TransportContextHolder;
import org.springframework.ws.transport.http.HttpServletConnection;
import org.springframework.ws.wsdl.WsdlDefinition;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Collaborators arrive through setters and are read on every call. Invocation keeps no per-request
 * state in fields: each call works only with locals and with the message and transport contexts
 * bound to the current thread.
 */
public class DynamicAxiomEndpointInvoker implements DynamicAxiomEndpointInvokerInterface {

	// Instance fields.
	private SoapRegistryInterface _soapRegistry;
	/**
	 * Supplies the information service used to fetch stored-process metadata for registered
	 * services.
	 */
	private PlatformServices _platformServices;

	/**
	 * Yields the global metadata properties. For registered services it also yields a per-service
	 * set, which replaces the global one after the security context has been built.
	 */
	private ConfigDAO _configDAO;

	/**
	 * Runs the stored process and returns the results from which the response is built.
	 */
	private ExecuteSPInterface _executor;

	/**
	 * Produces the service WSDL whose embedded schemas drive the optional request and response
	 * validation.
	 */
	private WsdlGeneratorInterface _wsdlGenerator;

	/**
	 * Logger.
	 */
	private static final Logger LOG = Logger.getLogger(DynamicAxiomEndpointInvoker.class);

	/**
	 * The resource bundle.
	 */
	private static ResourceBundle rb = RBHelper.getBundle(DynamicAxiomEndpointInvoker.class);

	/**
	 * invokeWithServiceName calls _configDAO at once and the other collaborators later, with no
	 * null checks, so every setter must be called before the first invocation.
	 */
	public void setPlatformServices(PlatformServices platformServices) {
		_platformServices = platformServices;
	}

	public void setSoapRegistry(SoapRegistryInterface soapRegistry) {
		_soapRegistry = soapRegistry;
	}

	public void setConfigDAO(ConfigDAO configDAO) {
		_configDAO = configDAO;
	}

	public void setExecutor(ExecuteSPInterface executor) {
		_executor = executor;
	}

	public void setWsdlGenerator(WsdlGeneratorInterface wsdlGenerator) {
		_wsdlGenerator = wsdlGenerator;
	}

	/**
	 * Decides how a dotnet-mode response nests its result. WEBOUT and OUTPUT_PARAMETER keep a
	 * separate Result element inside the Response element, while NONE makes the Response element
	 * itself act as the result.
	 */
	private enum DOTNET_RESULT_STYLE {
		NONE, WEBOUT, OUTPUT_PARAMETER
	}

	/**
	 * A package-capable stored process always maps to NONE. Otherwise stream capability wins over
	 * output parameters: a stream-capable process with one output parameter still yields WEBOUT. A
	 * process with exactly one output parameter and no stream capability yields OUTPUT_PARAMETER,
	 * and two or more parameters give NONE.
	 */
	private static DOTNET_RESULT_STYLE computeResultStyle(SPMetadata spMetadata) {
		if (spMetadata.isStreamCapable() && !spMetadata.isPackageCapable()) {
			return DOTNET_RESULT_STYLE.WEBOUT;
		} else if (spMetadata.getOutputParameters().size() == 1 && !spMetadata.isPackageCapable()) {
			return DOTNET_RESULT_STYLE.OUTPUT_PARAMETER;
		} else {
			return DOTNET_RESULT_STYLE.NONE;
		}
	}

	/**
	 * An empty or null namespace produces an unqualified name and drops the prefix, so callers can
	 * pass the service namespace without checking it. For example, ("", "Value", "n") gives a
	 * plain Value, while ("urn:x", "Value", "n") gives n:Value in urn:x.
	 */
	private static QName qname(String serviceNamespace, String localPart, String prefix) {
		QName qName = null;
		if (StringUtils.isEmpty(serviceNamespace)) {
			qName = new QName(localPart);
		} else {
			qName = new QName(serviceNamespace, localPart, prefix);
		}
		return qName;
	}

	/**
	 * Builds the whole response for one call. Every failure, checked or unchecked, leaves as a
	 * WSException with a formatted fault string. The finally block releases the security context,
	 * and the execution bag unless the run is one-way, on success and on failure alike.
	 */
	@Override
	public OMElement invokeWithServiceName(OMElement payloadElement, String serviceName, String charsetEncoding,
			OMOutputFormat outputFormat) throws WSException {

		if (LOG.isDebugEnabled()) {
			LOG.debug("Dynamic enter.");
		}

		// Get the properties.
		Properties configProps = _configDAO.getMetadataConfig();

		// Get the request and response messages.
		MessageContext messageContext = MessageContextHolder.getMessageContext();
		// Both messages stay null when no message context is bound. A null response message later
		// forces every attachment onto the MTOM path.
		AxiomSoapMessage requestMessage = null;
		AxiomSoapMessage responseMessage = null;
		if (messageContext != null) {
			requestMessage = (AxiomSoapMessage) messageContext.getRequest();
			responseMessage = (AxiomSoapMessage) messageContext.getResponse();
		}

		// Check the dotnetMode request parameter.
		Boolean dotnetQueryParm = null;
		// Only an HTTP servlet transport can carry the dotnetMode query parameter. Any value other
		// than "true" (in any case) parses to false rather than staying null, so a parameter that
		// is present always overrides the registry-based default chosen later.
		TransportContext transportContext = TransportContextHolder.getTransportContext();
		if ( transportContext != null ) {
			WebServiceConnection webServiceConnection = transportContext.getConnection();
			if (webServiceConnection != null && webServiceConnection instanceof HttpServletConnection) {
				HttpServletRequest request = ((HttpServletConnection) webServiceConnection).getHttpServletRequest();
				if (request != null) {
					String parm = request.getParameter("dotnetMode");
					if (parm != null) {
						try {
							dotnetQueryParm = Boolean.parseBoolean(parm);
						} catch (Throwable t) {
							// ignore Boolean.parseBoolean exception
						}

					}
				}
			}
		}

		// These three are declared outside the try so the finally block can clean up whatever was
		// created before a failure.
		OMElement responseElement = null;
		SecurityContextHelper securityContextHelper = null;
		ComplexStoredProcessResults results = null;
		try {
			// Compute namespaces.
			String serviceNamespace = null;
			// The payload's local name is passed to the registry-based metadata lookup. Its
			// namespace is either checked against the registry or, for a stored-process path, used
			// as the service namespace.
			QName payloadQName = payloadElement.getQName();
			String payloadNamespace = payloadQName.getNamespaceURI();
			String payloadName = payloadQName.getLocalPart();

			// Create the security context.
			boolean isAllowingAnonCnx = true;
			// Anonymous connections are allowed unless the property is present and does not parse
			// as true. A missing property keeps the default of true.
			if (configProps.containsKey("AnonymousExecution")) {
				String strAnonExecution = configProps.getProperty("AnonymousExecution");
				if (!Boolean.parseBoolean(strAnonExecution)) {
					isAllowingAnonCnx = false;
				}
			}
			// The helper is built from the global properties, before the per-service properties
			// replace configProps, so the anonymous-execution setting always comes from the global
			// configuration.
			securityContextHelper = new SecurityContextHelper(configProps, _platformServices, isAllowingAnonCnx);

			// A service name containing "/" is a stored process path
			// rather than a registered web service.
			boolean isRegisteredService = true;
			// A slash marks a stored-process path. For example, "/Shared/Reports/Sales" skips the
			// registry and keeps the global properties, while "SalesService" looks up both its
			// registry entry and its own configuration.
			if (serviceName.contains("/")) {
				isRegisteredService = false;
			} else {
				// Use the configuration of the registered service.
				configProps = _configDAO.getMetadataConfig(serviceName);
			}

			// Print out the properties.
			if (LOG.isDebugEnabled()) {
				LOG.debug("Configuration properties:");
				LOG.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
				Enumeration<?> propertyNames = configProps.propertyNames();
				while (propertyNames.hasMoreElements()) {
					String name = (String) propertyNames.nextElement();
					LOG.debug(name + "=" + configProps.getProperty(name));
				}
				LOG.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
			}

			// Only the value "swa", in any case, turns MTOM off. A missing property or any other
			// value keeps MTOM, and this choice decides how input attachments are read and how
			// output attachments are written.
			boolean isMTOMEnabled = true;
			if (configProps.getProperty("AttachmentConformance", "mtom").equalsIgnoreCase("swa")) {
				isMTOMEnabled = false;
			}

			// Get the session context.
			SessionContextInterface localSessionContext = securityContextHelper.getSessionContext();

			SPMetadata spMetadata = null;

			// Without the query parameter, dotnet mode starts as false. Only a registered service
			// that lacks the BIWS4J keyword can switch it on below.
			boolean dotnetMode = (dotnetQueryParm != null ) ? dotnetQueryParm.booleanValue() : false;

			// An unknown registered name leaves spMetadata null, which the check below turns into
			// a client fault.
			if (isRegisteredService) {
				RegisteredService rs = _soapRegistry.getSoapService(serviceName);
				if (rs != null) {
					// check namespace
					serviceNamespace = rs.getProperty("Namespace");
					// A registered service must be called in its registry namespace. A payload in
					// any other namespace is rejected before any metadata is fetched.
					if (!payloadNamespace.equals(serviceNamespace)) {
						WSException e = new WSException(rb.getString("DynamicEndpoint.wrong.namespace.ex.txt"));
						e.setClientFault(true);
						e.setErrorCode(2000);
						throw e;
					}
					// Services registered without the BIWS4J keyword are .NET style,
					// unless the request says otherwise.
					if ( ! rs.getKeywords().contains("BIWS4J") && (dotnetQueryParm == null) ) {
						dotnetMode = true;
					}
					// Get the stp metadata.
					spMetadata = Helper.getMetadataForStp(_platformServices.getInformationService(),
							localSessionContext, rs, payloadName, dotnetMode, securityContextHelper.isUsingAnonCnx());
				}
			} else {
				// For a stored-process path, the payload's own namespace becomes the service
				// namespace used for every child lookup and for the response.
				serviceNamespace = payloadNamespace;
				// Get the stp metadata.
				spMetadata = Helper.getMetadataForStp(localSessionContext, serviceName, securityContextHelper.isUsingAnonCnx());
			}

			// A missing registry entry and a failed path lookup both end here as the same client
			// fault.
			if (spMetadata == null) {
				WSException e = new WSException(rb.getString("DynamicEndpoint.stp.lookup.failed.ex.txt"));
				e.setClientFault(true);
				e.setErrorCode(2000);
				throw e;
			}

			// Kept for both request and response validation so the WSDL is generated at most once
			// per call.
			WsdlDefinition serviceWsdl = null;

			// Check the properties to see if we want request validation
			// (default: false)
			// ValidateRequestWithSchema
			if (configProps.containsKey("ValidateRequestWithSchema")) {
				String strValidateRequest = configProps.getProperty("ValidateRequestWithSchema");
				if (Boolean.parseBoolean(strValidateRequest)) {
					// getServiceWsdl returns null outside an HTTP servlet transport, and
					// validation is then skipped without any error.
					serviceWsdl = getServiceWsdl();
					if (serviceWsdl != null) {
						validateInstanceDataWithSchema(serviceWsdl, serviceNamespace, payloadElement, true);
					}
				}
			}

			// Set up the stored process input.
			ComplexStoredProcessInput storedProcess = new ComplexStoredProcessInput();
			// Parameters are keyed by prompt name. Only parameters whose elements appear in the
			// payload are added, so absent ones are simply not passed to the executor.
			Map<String, ParameterValue> inputParameters = new HashMap<String, ParameterValue>(spMetadata.getInputParameters().size());
			storedProcess.setInputParameters(inputParameters);

			OMElement parametersElement = null;

			// In dotnet mode, parameters sit directly under the payload element. Otherwise they
			// must be wrapped in a parameters element in the service namespace, and a payload
			// without that wrapper passes no parameters at all.
			Iterator<?> parametersIterator = payloadElement.getChildrenWithName(new QName(serviceNamespace, "parameters"));
			if ( dotnetMode ) {
				parametersElement = payloadElement;
			} else {
				if (parametersIterator.hasNext()) {
					parametersElement = (OMElement) parametersIterator.next();
				}
			}
			if (parametersElement != null) {
				// For each prompt definition.
				for (ParameterMetadata inputParameter : spMetadata.getInputParameters()) {
					// Each declared prompt is looked up once by name, and only the first matching
					// element is used; repeated elements for the same prompt are ignored.
					String parameterName = inputParameter.getPromptDefinition().getPromptName();
					// Get the parameter XML element.
					Iterator<?> parameterIterator = parametersElement.getChildrenWithName(new QName(serviceNamespace, parameterName));
					if (parameterIterator.hasNext()) {
						OMElement parameterElement = (OMElement) parameterIterator.next();
						// Create the parameter value.
						ParameterValue value = new ParameterValue();

						// Save the parameter metadata into the parameter value.
						value.setParameterMetadata(inputParameter);

						// Check for xsi:nil attribute.
						OMAttribute attr = parameterElement.getAttribute(new QName("http://www.w3.org/2001/XMLSchema-instance", "nil"));
						// An xsi:nil of "true" (in any case) becomes the Dot missing value. Any
						// other nil value leaves the parameter non-missing.
						if (attr != null && Boolean.valueOf(attr.getAttributeValue())) {
							// Treat xsi:nil as a missing value.
							value.setMissingValue(MissingValues.Dot);
						}

						// Check to see if the element is assigned a missing
						// value.
						attr = parameterElement.getAttribute(new QName("missing"));
						// The missing attribute is read after xsi:nil, so when both are present
						// the attribute's missing value wins. An unrecognized attribute value is a
						// client fault that names the parameter.
						if (attr != null) {
							String missingValue = attr.getAttributeValue();
							MissingValues missingValueObject = Helper.getMissingValueObject(missingValue);
							if (missingValueObject == null) {
								WSException wse = new WSException(
										MessageFormat.format(
												rb.getString("DynamicEndpoint.parameter.invalid.missingType.ex.fmt.txt"),
												parameterName));
								wse.setErrorCode(2000);
								wse.setClientFault(true);
								throw wse;
							}

							value.setMissingValue(missingValueObject);
						}

						// Compute the value.
						if (value.getMissingValue() == null) {
							// A missing value and real content exclude each other. Only
							// non-missing parameters are converted by type here, and that
							// conversion can throw a client fault for text that cannot be parsed.
							value.setValue(parameterValueForType(parameterName, parameterElement, inputParameter,
									securityContextHelper.getSessionContext().getUserContext(), dotnetMode ));
						} else {
							// We have a missing value. Make sure there is no
							// other values for this parameter.
							String text = parameterElement.getText();
							// A missing-value element must be empty. For example, <p
							// missing=".">5</p>, or one holding a child element, is rejected,
							// while <p xsi:nil="true"/> passes.
							if (parameterElement.getFirstElement() != null || (text != null && text.length() > 0)) {
								WSException wse = new WSException(
										MessageFormat.format(
												rb.getString("DynamicEndpoint.parameter.invalid.nil.ex.fmt.txt"),
												parameterName));
								wse.setErrorCode(2000);
								wse.setClientFault(true);
								throw wse;
							}
						}

						inputParameters.put(parameterName, value);
					}
				}
			}

			// Set up the streams that are inputs in the stored process.
			Map<String, OutputStreamerInterface> dataSources = new HashMap<String, OutputStreamerInterface>(spMetadata
					.getInputStreams().size());
			storedProcess.setDataSources(dataSources);
			// Input streams are read only when the metadata declares some. Each declared stream is
			// matched by name, and stream elements the metadata does not declare are ignored.
			if (spMetadata.getInputStreams().size() > 0) {
				// Get the streams XML element.
				OMElement streamsElement = null;
				// As with parameters, dotnet mode reads stream elements straight from the payload;
				// otherwise they must sit under a streams wrapper.
				if (dotnetMode) {
					streamsElement = payloadElement;
				} else {
					Iterator<OMElement> iter = payloadElement.getChildrenWithName(new QName(serviceNamespace, "streams"));
					if (iter.hasNext()) {
						streamsElement = iter.next();
					}
				}
				if (streamsElement != null) {
					Iterator<?> iter = null;
					// For each input stream required by the stp.
					for (StreamMetadata stream : spMetadata.getInputStreams()) {
						String streamName;
						String streamNamespace = serviceNamespace;
						// In dotnet mode, streams of type 0 are looked up in the attachments
						// namespace instead of the service namespace.
						if (dotnetMode && stream.getType() == 0) {
							streamNamespace = "http://support.ralnoro.com/xml/namespace/biwebservices/attachments-9.2";
						}
						streamName = stream.getName();
						iter = streamsElement.getChildrenWithName(new QName(streamNamespace, streamName));
						// Only the first element for each stream name is taken. The same iterator
						// variable is then reused for the Value lookup.
						if (iter.hasNext()) {
							// Get the stream XML element.
							OMElement streamElement = (OMElement) iter.next();
							OutputStreamerInterface outputStreamer = null;
							// Get the stream value XML element.
							OMElement valueElement = null;

							// In .NET mode, type 1 streams carry their value directly.
							if ( dotnetMode && stream.getType() == 1 ) {
								// In dotnet mode, type 1 streams hold their content in the stream
								// element itself. All other streams wrap their content in a Value
								// child.
								valueElement = streamElement;
							} else {
								// Otherwise the value is wrapped in the <Value> tag
								iter = streamElement.getChildrenWithName(new QName(streamNamespace, "Value"));
								if (iter.hasNext()) {
									valueElement = (OMElement) iter.next();
								}
							}
							// A stream element without a Value child still becomes an entry, built
							// from a null text node, so the stored process gets the stream name
							// with no content.
							if ( valueElement != null ) {
								// Attachment streams need a text node as the first child of the
								// value element. Element content or an empty value is a client
								// fault that names the stream.
								if (stream.isAttachment()) {
									// Get the attachment.
									OMNode node = valueElement.getFirstOMChild();
									if (node == null || node.getType() != OMNode.TEXT_NODE) {
										WSException wse = new WSException(MessageFormat.format(rb
												.getString("DynamicEndpoint.stream.no.attachment.ex.fmt.txt"),
												streamName));
										wse.setErrorCode(2000);
										wse.setClientFault(true);
										throw wse;
									}
									OMText valueText = (OMText) node;

									// Save the attachment as
									// an output streamer.
									if (isMTOMEnabled) {
										// With MTOM the streamer reads from the text node alone.
										// For SwA it also receives the request message.
										outputStreamer = new OutputStreamer(streamName, valueText);
									} else {
										outputStreamer = new OutputStreamer(streamName, valueText, requestMessage);
									}
								} else {
									// Save the inline xml as an output
									// streamer.
									outputStreamer = new OutputStreamer(streamName, valueElement);
								}
							} else {
								// No value element found; use an empty output streamer.
								outputStreamer = new OutputStreamer(streamName, (OMText)null);
							}

							// The contentType attribute is read from the stream element, not from
							// its Value child, and it is applied to the streamer in every branch
							// above.
							OMAttribute contentTypeAttr = streamElement.getAttribute(new QName("contentType"));
							if (contentTypeAttr != null) {
								outputStreamer.setContentType(contentTypeAttr.getAttributeValue());
							}
							dataSources.put(streamName, outputStreamer);
						}
					}
				}
			}

			// Set up the source tables.
			Map<String, SourceTable> sourceTableMap = new HashMap<String, SourceTable>(spMetadata.getInputTables()
					.size());
			// Source tables are read only from a sourceTables wrapper, in dotnet mode as well.
			if (spMetadata.getInputTables().size() > 0) {
				// Get the sourceTables XML element.
				Iterator<OMElement> iter = payloadElement.getChildrenWithName(new QName(serviceNamespace,
						"sourceTables"));
				if (iter.hasNext()) {
					OMElement sourceTablesElement = iter.next();
					// For each source table required by the stp.
					for (DataTable sourceTable : spMetadata.getInputTables()) {
						String sourceTableName = sourceTable.getParameterName();
						iter = sourceTablesElement.getChildrenWithName(new QName(serviceNamespace, sourceTableName));
						if (iter.hasNext()) {
							// Get the source table XML element.
							OMElement sourceTableElement = iter.next();
							SourceTable table = new SourceTable(sourceTableName);
							// Get the client table XML element.
							Iterator<OMElement> clientTableIter = sourceTableElement.getChildrenWithName(new QName(
									serviceNamespace, "ClientTable"));
							// Get the server table XML element.
							Iterator<OMElement> serverTableIter = sourceTableElement.getChildrenWithName(new QName(
									serviceNamespace, "ServerTable"));
							// When both ClientTable and ServerTable are given, the client table is
							// used and the server table is ignored. A table element with neither
							// still produces a SourceTable that holds only its name.
							if (clientTableIter.hasNext()) {
								table.setClientTable(true);
								OMElement clientTableElement = clientTableIter.next();
								// Get the optional xml libname options.
								iter = clientTableElement.getChildrenWithName(new QName(serviceNamespace,
										"XmlLibnameOptions"));
								if (iter.hasNext()) {
									OMElement xmlLibnameOptionsElement = iter.next();
									table.setXmlLibnameOptions(xmlLibnameOptionsElement.getText());
								}
								// Get the table value.
								iter = clientTableElement.getChildrenWithName(new QName(serviceNamespace, "Value"));
								if (iter.hasNext()) {
									OMElement valueElement = iter.next();
									// The whole Value element is stored as the table data, and the
									// member name comes from its grandchild. For
									// <Value><TABLE><CARS>…</CARS></TABLE></Value>, the member
									// name is CARS.
									table.setValue(valueElement);
									// Set the member name.
									iter = valueElement.getChildElements();
									if (iter.hasNext()) {
										OMElement tableRootElement = iter.next();
										iter = tableRootElement.getChildElements();
										if (iter.hasNext()) {
											OMElement repeatingElement = iter.next();
											table.setMembername(repeatingElement.getLocalName());
										}
									}
								}
							} else if (serverTableIter.hasNext()) {
								// A server table names existing data by library and member. Either
								// child may be absent, and the matching field then stays unset.
								OMElement serverTableElement = serverTableIter.next();
								// Get the libname.
								iter = serverTableElement.getChildrenWithName(new QName(serviceNamespace, "Libname"));
								if (iter.hasNext()) {
									OMElement libnameElement = iter.next();
									table.setLibname(libnameElement.getText());
								}
								// Get the member name.
								iter = serverTableElement.getChildrenWithName(new QName(serviceNamespace, "Membername"));
								if (iter.hasNext()) {
									OMElement membernameElement = iter.next();
									table.setMembername(membernameElement.getText());
								}
							}
							sourceTableMap.put(sourceTableName, table);
						}
					}
				}
			}
			// Add the tables to the stored process.
			storedProcess.setInputDataTables(sourceTableMap.values());

			// Set up the target tables.
			Map<String, TargetTable> targetTableMap = new HashMap<String, TargetTable>(spMetadata.getOutputTables()
					.size());
			// Target tables follow the same wrapper and precedence rules as source tables. A
			// client target, however, takes its member name from a Membername child rather than
			// from its data, because its data comes back in the response.
			if (spMetadata.getOutputTables().size() > 0) {
				// Get the targetTables XML element.
				Iterator<OMElement> iter = payloadElement.getChildrenWithName(new QName(serviceNamespace,
						"targetTables"));
				if (iter.hasNext()) {
					OMElement targetTablesElement = iter.next();
					// For each target table required by the stp.
					for (DataTable targetTable : spMetadata.getOutputTables()) {
						String targetTableName = targetTable.getParameterName();
						iter = targetTablesElement.getChildrenWithName(new QName(serviceNamespace, targetTableName));
						if (iter.hasNext()) {
							// Get the target table XML element.
							OMElement targetTableElement = iter.next();
							TargetTable table = new TargetTable(targetTableName);
							// Get the client table XML element.
							Iterator<OMElement> clientTableIter = targetTableElement.getChildrenWithName(new QName(
									serviceNamespace, "ClientTable"));
							// Get the server table XML element.
							Iterator<OMElement> serverTableIter = targetTableElement.getChildrenWithName(new QName(
									serviceNamespace, "ServerTable"));
							if (clientTableIter.hasNext()) {
								// This is a client table.
								table.setClientTable(true);
								OMElement clientTableElement = clientTableIter.next();
								// Get the optional xml libname options.
								iter = clientTableElement.getChildrenWithName(new QName(serviceNamespace,
										"XmlLibnameOptions"));
								if (iter.hasNext()) {
									OMElement xmlLibnameOptionsElement = iter.next();
									table.setXmlLibnameOptions(xmlLibnameOptionsElement.getText());
								}
								// Get the member name.
								iter = clientTableElement.getChildrenWithName(new QName(serviceNamespace, "Membername"));
								if (iter.hasNext()) {
									OMElement membernameElement = iter.next();
									table.setMembername(membernameElement.getText());
								}
							} else if (serverTableIter.hasNext()) {
								OMElement serverTableElement = serverTableIter.next();
								// Get the libname.
								iter = serverTableElement.getChildrenWithName(new QName(serviceNamespace, "Libname"));
								if (iter.hasNext()) {
									OMElement libnameElement = iter.next();
									table.setLibname(libnameElement.getText());
								}
								// Get the member name.
								iter = serverTableElement.getChildrenWithName(new QName(serviceNamespace, "Membername"));
								if (iter.hasNext()) {
									OMElement membernameElement = iter.next();
									table.setMembername(membernameElement.getText());
								}
							}
							// This map is read again after execution: the client tables in it are
							// written into the response's Tables element.
							targetTableMap.put(targetTableName, table);
						}
					}
				}
			}
			// Add the target tables to the stored process.
			storedProcess.setOutputDataTables(targetTableMap.values());

			// Execute the stored process.
			results = _executor.execute(serviceName, serviceNamespace, spMetadata, storedProcess, securityContextHelper,
					configProps);

			// Create the response element.
			OMFactory omFactory = payloadElement.getOMFactory();
			// The names come from the operation name: an operation getSales yields
			// n:getSalesResponse containing n:getSalesResult, both in the service namespace.
			QName qName = qname(serviceNamespace, spMetadata.getOperationName() + "Response", "n");
			responseElement = omFactory.createOMElement(qName);
			if (!StringUtils.isEmpty(serviceNamespace))
				responseElement.declareNamespace(serviceNamespace, "n");

			qName = qname(serviceNamespace, spMetadata.getOperationName() + "Result", "n");
			OMElement resultElement = omFactory.createOMElement(qName);

			DOTNET_RESULT_STYLE resultStyle = computeResultStyle(spMetadata);

			// In dotnet mode with style NONE, the separate result element is discarded and the
			// response element takes its place. Everything later added to resultElement then lands
			// directly in the response.
			if (dotnetMode) {
				if (resultStyle != DOTNET_RESULT_STYLE.NONE) {
					responseElement.addChild(resultElement);
				} else {
					resultElement = responseElement;
				}
			} else {
				responseElement.addChild(resultElement);
			}

			// Add the output parameters if there are any.
			if (results.getOutputParameters().size() > 0) {
				OMElement parmElement = null;
				// Outside dotnet mode, output parameters go into a Parameters element inside the
				// result. In dotnet mode they go directly under the response element: for WEBOUT
				// that makes them siblings of the result element, and for NONE resultElement
				// already is the response.
				if (!dotnetMode) {
					// Create the output parameter element.
					qName = qname(serviceNamespace, "Parameters", "n");
					parmElement = omFactory.createOMElement(qName);
					resultElement.addChild(parmElement);
				} else {
					if (resultStyle != DOTNET_RESULT_STYLE.NONE ) {
						parmElement = responseElement;
					} else {
						parmElement = resultElement;
					}
				}

				// A single output parameter in .NET mode is put into the
				// <xxxxResult/>
				if (dotnetMode && resultStyle == DOTNET_RESULT_STYLE.OUTPUT_PARAMETER ) {
					// With OUTPUT_PARAMETER, the value of the single declared parameter becomes
					// the result element's text, with no element named after the parameter. A
					// value missing from the results map becomes null text.
					OutputParameter parm = spMetadata.getOutputParameters().get( 0 );
					String parmValue = results.getOutputParameters().get(parm.getName());
					// Add the value to the element.
					OMText outputText = omFactory.createOMText(parmValue);
					resultElement.addChild(outputText);
				} else {
					// For each of the stp's output parameters.
					if (dotnetMode) {
						// Dotnet clients get their parameters ordered by name. This sorts the list
						// returned by the metadata object, so any later reader of that list sees
						// the sorted order too.
						Collections.sort(spMetadata.getOutputParameters(), new Comparator<OutputParameter>() {
							@Override
                            public int compare(OutputParameter o1, OutputParameter o2) {
								return o1.getName().compareTo(o2.getName());
							}
						});
					}
					// Every declared output parameter is written, even when the results map holds
					// no value for it.
					for (OutputParameter parm : spMetadata.getOutputParameters()) {
						// Get its value.
						String parmValue = results.getOutputParameters().get(parm.getName());
						// Add the output parameter element with the value to the
						// response.
						qName = qname(serviceNamespace, parm.getName(), "n");
						OMElement parmNameElement = omFactory.createOMElement(qName);
						parmElement.addChild(parmNameElement);
						// Add the value to the element.
						OMText outputText = omFactory.createOMText(parmValue);
						parmNameElement.addChild(outputText);
						// Add the description if there is one.
						if (!dotnetMode) {
							// Descriptions are added only outside dotnet mode, and only when they
							// are non-empty.
							if (parm.getDescription() != null && parm.getDescription().length() > 0) {
								OMAttribute attr = omFactory.createOMAttribute("description", null, parm
										.getDescription());
								parmNameElement.addAttribute(attr);
							}
						}
					}
				}
			}

			// Set up the MTOM settings.
			outputFormat.setCharSetEncoding(charsetEncoding);
			// The response is always marked SOAP 1.1 and uses the charset passed in by the caller.
			outputFormat.setSOAP11(true);

			// The MTOM threshold defaults to MakerConstants.DEFAULT_OPTIMIZED_THRESHOLD. A
			// non-numeric AttachmentOptimizedThreshold is ignored and the default is kept. SwA
			// mode sets no threshold.
			if (isMTOMEnabled) {
				// Get the optimize threshold.
				int optimizedThreshold = MakerConstants.DEFAULT_OPTIMIZED_THRESHOLD;
				String strOptimizedThreshold = configProps.getProperty("AttachmentOptimizedThreshold");
				if (strOptimizedThreshold != null) {
					try {
						optimizedThreshold = Integer.parseInt(strOptimizedThreshold);
					} catch (NumberFormatException e) {
					}
				}
				outputFormat.setOptimizedThreshold(optimizedThreshold);
			} else {
				outputFormat.setDoingSWA(true);
			}

			// Numbers the SwA attachment IDs across the whole response. The counter is passed into
			// processResultPackage and its returned value is reused, so later streams continue the
			// sequence: a package with two SwA attachments leaves 2, and the next stream gets 3.
			int attachmentCounter = 0;

			// Is there a result package?
			if (spMetadata.isPackageCapable() && results.getResultPackage() != null) {
				// Add a result package element to the response.
				attachmentCounter = processResultPackage(results.getResultPackage(), resultElement, omFactory,
						isMTOMEnabled, responseMessage, attachmentCounter);

				// doOptimize is switched on here whenever a package was written in MTOM mode, and
				// below only where an MTOM attachment is actually added.
				if (isMTOMEnabled) {
					// Optimize the attachments.
					outputFormat.setDoOptimize(true);
				}
			}

			// Are there streams?
			if (results.getDataTargets().size() > 0
					|| (spMetadata.isStreamCapable() && !spMetadata.isPackageCapable())) {
				// Create the Streams element.
				qName = qname(serviceNamespace, "Streams", "n");
				OMElement streamsElement = null;
				// In dotnet mode, streams are written straight into the result element; otherwise
				// a Streams wrapper is added to hold them.
				if (dotnetMode) {
					streamsElement = resultElement;
				} else {
					streamsElement = omFactory.createOMElement(qName, null);
					resultElement.addChild(streamsElement);
				}

				// Is there an _WEBOUT stream?
				if (spMetadata.isStreamCapable() && !spMetadata.isPackageCapable() && results.getWebout() != null) {
					// Add the _WEBOUT element to the response.
					qName = qname(serviceNamespace, "_WEBOUT", "n");
					OMElement streamElement = null;
					DataTargetInterface dataTarget = results.getWebout();
					String valueNamespace = serviceNamespace;
					String valueNsPrefix = "n";
					// For a dotnet _WEBOUT, the result element itself is the stream element.
					// Without the XMLA keyword it is moved into the attachments namespace with
					// prefix p, and its Value child is created in that namespace as well.
					if ( dotnetMode ) {
						streamElement = resultElement;
						if ( !  spMetadata.isXMLAKeywordPresent() ) {
							// change namespace and prefix for .NET processing
							valueNamespace = "http://support.ralnoro.com/xml/namespace/biwebservices/attachments-9.2";
							valueNsPrefix = "p";
							OMNamespace attachmentNs = omFactory.createOMNamespace( valueNamespace, valueNsPrefix);

							streamElement.setNamespace( attachmentNs );
						}
					} else {
						streamElement = omFactory.createOMElement(qName);
						streamsElement.addChild(streamElement);
					}

					// Add the content type attribute to the stream element.
					if (dataTarget.getContentType() != null && ( ! dotnetMode || !spMetadata.isXMLAKeywordPresent())) {
						// contentType is written unless the response is dotnet with the XMLA
						// keyword, in which case the stream element holds only the parsed dataset.
						OMAttribute attr = omFactory.createOMAttribute("contentType", null, dataTarget.getContentType());
						streamElement.addAttribute(attr);
					}

					OMElement valueElement = null;
					// Dotnet XMLA output skips the Value wrapper. Every other combination puts the
					// content inside a Value element.
					if ( spMetadata.isXMLAKeywordPresent() && dotnetMode ) {
						valueElement = streamElement; // for dataset, no Value element
					} else {
						// Create the stream Value element.
						qName = qname(valueNamespace, "Value", valueNsPrefix);
						valueElement = omFactory.createOMElement(qName);
						// The Value childElement will be set to the dataset XML or the actual item value
						streamElement.addChild(valueElement);
					}

					if ( spMetadata.isXMLAKeywordPresent() ) {
						// Convert the _WEBOUT XML into a dataset element.
						StAXBuilder builder = new StAXOMBuilder(dataTarget.getInputStream());
						// With the XMLA keyword, the _WEBOUT stream must be well-formed XML. Its
						// document element is attached under the value element, and a parse error
						// reaches the caller as a WSException fault.
						OMElement resultOutputElement = builder.getDocumentElement();
						valueElement.addChild(resultOutputElement);
					} else {
						// Add the _WEBOUT data as an attachment.
						DataSource ds = new DataSource("_WEBOUT", dataTarget.getContentType(), dataTarget
								.getInputStream());
						// Without the XMLA keyword, the _WEBOUT bytes go out as a binary
						// attachment named _WEBOUT with the data target's content type.
						DataHandler dh = new DataHandler(ds);

						// Does the stp support MTOM/XOP?
						if (!isMTOMEnabled && responseMessage != null) {
							// Add the attachment to the response message.
							attachmentCounter++;
							// SwA refers to the attachment through cid text: for counter 1 the ID
							// is "#attachment0001", so the value element holds
							// "cid:#attachment0001". Without a response message, the MTOM branch
							// is taken even when MTOM is off.
							String attachmentId = "#attachment000" + attachmentCounter;
							OMText attachmentRef = omFactory.createOMText("cid:" + attachmentId);
							responseMessage.addAttachment(attachmentId, dh);
							// Create an attachment reference in the Value
							// element.
							valueElement.addChild(attachmentRef);
						} else {
							// Use MTOM to pass the attachment back.
							OMText attachment = omFactory.createOMText(dh, true);
							valueElement.addChild(attachment);
							// Optimize the attachments.
							outputFormat.setDoOptimize(true);
						}
					}
				}
				// For each output stream.
				for (StreamMetadata outputStream : spMetadata.getOutputStreams()) {
					// Get the data result.
					DataTargetInterface dataTarget = results.getDataTargets().get(outputStream.getName());
					if (dataTarget != null) {
						InputStream resultStream = dataTarget.getInputStream();
						// An output stream that is null, or that reports no available bytes, is
						// left out of the response entirely, with no element written for it.
						if (resultStream != null && resultStream.available() > 0) {
							// Add a stream element to the response.
							qName = qname(serviceNamespace, outputStream.getName(), "n");
							OMElement streamElement = omFactory.createOMElement(qName);
							streamsElement.addChild(streamElement);
							// Create the stream value element.
							OMElement valueElement = null;

							// In dotnet mode, an XML stream is written straight into its stream
							// element, without a Value child or a contentType. Attachments, and
							// every non-dotnet stream, get a Value child and the content type.
							if ( dotnetMode && ! outputStream.isAttachment() )  {
								valueElement = streamElement;
							} else {
								qName = qname(serviceNamespace, "Value", "n");
								valueElement = omFactory.createOMElement(qName);
								streamElement.addChild(valueElement);

								// Add the content type if there is one.
								if (dataTarget.getContentType() != null) {
									OMAttribute attr = omFactory.createOMAttribute("contentType", null, dataTarget
											.getContentType());
									streamElement.addAttribute(attr);
								}
							}
							if (!outputStream.isAttachment()) {
								// Add the xml to the stream value
								// element.
								StAXBuilder builder = new StAXOMBuilder(resultStream);
								OMElement resultOutputElement = builder.getDocumentElement();
								valueElement.addChild(resultOutputElement);
							} else {
								DataSource ds = new DataSource(outputStream.getName(), dataTarget.getContentType(),
										resultStream);
								// Clearing the local leaves the DataSource as this method's only
								// holder of the stream.
								resultStream = null;
								DataHandler dh = new DataHandler(ds);

								// Does the stp support MTOM/XOP?
								if (!isMTOMEnabled && responseMessage != null) {
									// Add the attachment to the response
									// message.
									attachmentCounter++;
									// Uses the same SwA numbering as _WEBOUT, so IDs stay unique
									// across _WEBOUT, package and stream attachments.
									String attachmentId = "#attachment000" + attachmentCounter;
									OMText attachmentRef = omFactory.createOMText("cid:" + attachmentId);
									responseMessage.addAttachment(attachmentId, dh);
									// Create an attachment reference in the
									// Value element.
									valueElement.addChild(attachmentRef);
								} else {
									// Use MTOM to pass the attachment back.
									OMText attachment = omFactory.createOMText(dh, true);
									valueElement.addChild(attachment);
									// Optimize the attachments.
									outputFormat.setDoOptimize(true);
								}
							}
						}
					}
				}
			}

			// Are there target tables?
			if (targetTableMap.size() > 0) {
				// Create the tables element.
				qName = qname(serviceNamespace, "Tables", "n");
				// A Tables element is added whenever target tables were requested, even if none of
				// them is a client table and the element stays empty.
				OMElement tablesElement = omFactory.createOMElement(qName);
				resultElement.addChild(tablesElement);
				// For each target table.
				for (TargetTable table : targetTableMap.values()) {
					// Only client tables are passed back in the response.
					if (table.isClientTable()) {
						// Add a table element to the response.
						qName = qname(serviceNamespace, table.getTablename(), "n");
						OMElement tableElement = omFactory.createOMElement(qName);
						tablesElement.addChild(tableElement);
						// Create the table value element.
						qName = qname(serviceNamespace, "Value", "n");
						OMElement valueElement = omFactory.createOMElement(qName);
						tableElement.addChild(valueElement);
						// Add the table to the value element.
						// Convert the table XML InputStream into a dataset
						// element.
						InputStream is = new BufferedInputStream(new ByteArrayInputStream(table.getOutputStream()
								.toByteArray()));
						// The client table's collected output bytes are parsed as XML, so a
						// malformed table fails the whole call.
						StAXBuilder builder = new StAXOMBuilder(is);
						OMElement resultOutputElement = builder.getDocumentElement();
						valueElement.addChild(resultOutputElement);
					}
				}
			}

			// Check the properties to see if we want response validation
			// (default: false)
			// ValidateResponseWithSchema
			if (configProps.containsKey("ValidateResponseWithSchema")) {
				String strValidateResponse = configProps.getProperty("ValidateResponseWithSchema");
				if (Boolean.parseBoolean(strValidateResponse)) {
					// Reuses the WSDL fetched for request validation when that validation ran.
					if (serviceWsdl == null) {
						serviceWsdl = getServiceWsdl();
					}
					if (serviceWsdl != null) {
						// A response that fails validation is raised as a fault, even though the
						// stored process has already run.
						validateInstanceDataWithSchema(serviceWsdl, serviceNamespace, responseElement, false);
					}
				}
			}

		} catch (Throwable t) {

			// The fault text uses the exception's message, or its toString when the message is
			// empty, so an exception without a message still reports its class.
			String exMsg = (StringUtils.hasLength(t.getMessage())) ? t.getMessage() : t.toString();

			WSException e;
			// A WSException keeps its own error code and client-fault flag. Anything else is
			// wrapped in a generic WSException, and its fault string uses the wrapper's error
			// code.
			if (t instanceof WSException) {
				e = (WSException) t;
				String faultString = MessageFormat.format(rb.getString("DynamicEndpoint.faultstring.ex.fmt.txt"),
						Util.getErrorCodeString(e), serviceName, exMsg);
				e.setFaultString(faultString);
				throw e;
			} else {
				e = new WSException(rb.getString("DynamicEndpoint.unchecked.ex.txt"), t);
				String faultString = MessageFormat.format(rb.getString("DynamicEndpoint.faultstring.ex.fmt.txt"),
						Util.getErrorCodeString(e), serviceName, exMsg);
				e.setFaultString(faultString);
				throw e;
			}

		} finally {
			// Runs on every exit, including faults thrown above, and before the response element
			// is returned.
			if (securityContextHelper != null) {
				securityContextHelper.destroy();
			}

			// One-way runs keep their execution bag. Otherwise all resources in the bag are
			// destroyed once the response has been built.
			if (results != null && results.getExecutionBag() != null && !results.getExecutionBag().isOneWay()) {
				results.getExecutionBag().destroyAll();
			}
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("Dynamic exit.");
		}
		return responseElement;
	}

	/**
	 * Writes one result package as a p:Package element under parentElement and returns the updated
	 * attachment counter. Entries are dispatched on their interface type in a fixed order, so an
	 * entry that implements several types takes the first matching branch. A nested package
	 * recurses with the same settings.
	 */
	private int processResultPackage(ResultPackageInterface resultPackage, OMElement parentElement,
			OMFactory omFactory, boolean isMTOMEnabled, AxiomSoapMessage responseMsg, int attachmentCounter)
			throws RemoteException, IOException, ServiceException {

		// SwA attachments have to be added to the response message, so without one every
		// attachment falls back to MTOM.
		if (responseMsg == null)
			isMTOMEnabled = true;

		// Add a package element to the response.
		QName qName = qname("http://support.ralnoro.com/xml/namespace/biwebservices/attachments-9.2", "Package", "p");
		OMElement packageElement = omFactory.createOMElement(qName);
		parentElement.addChild(packageElement);
		String s;

		// Description
		s = resultPackage.getDescription();
		if (s != null) {
			OMAttribute attr = omFactory.createOMAttribute("description", null, s);
			packageElement.addAttribute(attr);
		}

		// Abstract
		s = resultPackage.getAbstract();
		if (s != null) {
			OMAttribute attr = omFactory.createOMAttribute("abstract", null, s);
			packageElement.addAttribute(attr);
		}

		// nameValues
		StringBuffer sb = new StringBuffer();
		// Name/value pairs are flattened into a single attribute: names a and b with values 1 and
		// 2 give nameValues="a=1,b=2". Pairs with a null value are skipped. An empty map still
		// writes an empty attribute, while a null map writes none.
		AttributeMapInterface map = resultPackage.getNameValuePairs();
		if (map != null) {
			String[] names = map.listAttributeNames();
			for (int i = 0; i < names.length; i++) {
				s = (String) map.getAttribute(names[i]);
				if (s != null) {
					sb.append(names[i]);
					sb.append("=");
					sb.append(s);
					if (i + 1 != names.length)
						sb.append(",");
				}
			}
			OMAttribute attr = omFactory.createOMAttribute("nameValues", null, sb.toString());
			packageElement.addAttribute(attr);
		}

		// Get the entries.
		EntryInterface[] entries = resultPackage.getEntries();

		// For each entry.
		if (entries.length > 0) {

			// The Entries wrapper is created only when the package has at least one entry.
			qName = qname("http://support.ralnoro.com/xml/namespace/biwebservices/attachments-9.2", "Entries", "p");
			OMElement entriesElement = omFactory.createOMElement(qName);
			packageElement.addChild(entriesElement);

			for (int i = 0; i < entries.length; i++) {

				// Save the entry element.
				EntryInterface entry = entries[i];
				qName = qname("http://support.ralnoro.com/xml/namespace/biwebservices/attachments-9.2", "Entry", "p");
				OMElement entryElement = omFactory.createOMElement(qName);
				entriesElement.addChild(entryElement);

				// Description
				s = entry.getDescription();
				if (s != null) {
					OMAttribute attr = omFactory.createOMAttribute("description", null, s);
					entryElement.addAttribute(attr);
				}

				// nameValues
				sb = new StringBuffer();
				map = entry.getNameValuePairs();
				if (map != null) {
					String[] names = map.listAttributeNames();
					for (int j = 0; j < names.length; j++) {
						s = (String) map.getAttribute(names[j]);
						if (s != null) {
							sb.append(names[j]);
							sb.append("=");
							sb.append(s);
							if (j + 1 != names.length)
								sb.append(",");
						}
					}
					OMAttribute attr = omFactory.createOMAttribute("nameValues", null, sb.toString());
					entryElement.addAttribute(attr);
				}

				// Each entry gets a type attribute naming its kind: HTML, BINARYFILE, TEXTFILE,
				// LIBRARYMEMBER:…, REFERENCE:…, VIEWER:… or NESTEDPACKAGE. An entry of none of
				// these kinds keeps only its description and nameValues.
				if (entry instanceof HTMLEntryInterface) {

					HTMLEntryInterface htmlEntry = (HTMLEntryInterface) entry;

					OMAttribute attr = omFactory.createOMAttribute("type", null, "HTML");
					entryElement.addAttribute(attr);

					// HtmlEntry
					qName = qname("http://support.ralnoro.com/xml/namespace/biwebservices/attachments-9.2", "HtmlEntry", "p");
					OMElement htmlEntryElement = omFactory.createOMElement(qName);
					entryElement.addChild(htmlEntryElement);

					// Get the HTML file.
					HTMLFileInterface htmlFile = htmlEntry.getFile();
					if (htmlFile != null) {

						// HtmlItem
						qName = qname("http://support.ralnoro.com/xml/namespace/biwebservices/attachments-9.2", "HtmlItem",
								"p");
						OMElement htmlItemElement = omFactory.createOMElement(qName);
						htmlEntryElement.addChild(htmlItemElement);

						// htmlType
						// FRAME, BODY, MISC_COMPANION, CONTENTS_COMPANION,
						// FRAME_COMPANION, BODY_COMPANION, PAGE_COMPANION

						s = "FRAME";
						// The main file is labelled BODY when its role is 1, and FRAME for every
						// other role.
						int role = htmlFile.getRole();
						if (role == 1)
							s = "BODY";

						attr = omFactory.createOMAttribute("htmlType", null, s);
						htmlItemElement.addAttribute(attr);

						qName = qname("http://support.ralnoro.com/xml/namespace/biwebservices/attachments-9.2", "Stream",
								"p");
						OMElement streamElement = omFactory.createOMElement(qName);
						htmlItemElement.addChild(streamElement);

						// name
						String name = "";
						// The file's URL also serves as the stream name; a null URL gives an empty
						// name.
						s = htmlFile.getURL();
						if (s != null)
							name = s;
						attr = omFactory.createOMAttribute("name", null, name);
						streamElement.addAttribute(attr);

						// contentType
						String contentType = "";
						// The main file defaults to text/html and gets a charset suffix when an
						// encoding is known. For example, no MIME type and encoding UTF-8 give
						// "text/html; charset=UTF-8".
						String mimetype = htmlFile.getMIMEType();
						if (mimetype != null && mimetype.length() > 0)
							contentType = mimetype;
						else
							contentType = "text/html";
						String encoding = htmlFile.getEncoding();
						if (encoding != null && encoding.length() > 0)
							contentType += ("; charset=" + encoding);
						attr = omFactory.createOMAttribute("contentType", null, contentType);
						streamElement.addAttribute(attr);

						// Value
						// Add the value element.
						qName = qname("http://support.ralnoro.com/xml/namespace/biwebservices/attachments-9.2", "Value",
								"p");
						OMElement valueElement = omFactory.createOMElement(qName);
						streamElement.addChild(valueElement);

						// Add the attachment.
						DataSource ds = new DataSource(name, contentType, htmlFile.getInputStream());
						DataHandler dh = new DataHandler(ds);

						// Each HTML file becomes its own attachment, MTOM or SwA according to the
						// flag settled at entry.
						if (isMTOMEnabled) {
							OMText attachment = omFactory.createOMText(dh, true);
							valueElement.addChild(attachment);
						} else {
							attachmentCounter++;
							String attachmentId = "#attachment000" + attachmentCounter;
							OMText attachmentRef = omFactory.createOMText("cid:" + attachmentId);
							responseMsg.addAttachment(attachmentId, dh);
							valueElement.addChild(attachmentRef);
						}
					}

					// Get the companion files.
					HTMLFileInterface[] htmlFiles = htmlEntry.getCompanionFiles();
					if (htmlFiles != null) {
						for (int j = 0; j < htmlFiles.length; j++) {
							htmlFile = htmlFiles[j];

							// HtmlItem
							qName = qname("http://support.ralnoro.com/xml/namespace/biwebservices/attachments-9.2",
									"HtmlItem", "p");
							OMElement htmlItemElement = omFactory.createOMElement(qName);
							htmlEntryElement.addChild(htmlItemElement);

							// htmlType
							// FRAME, BODY, MISC_COMPANION, CONTENTS_COMPANION,
							// FRAME_COMPANION, BODY_COMPANION, PAGE_COMPANION
							s = "MISC_COMPANION";
							// Companion roles 2, 4, 3 and 5 map to BODY_, CONTENTS_, FRAME_ and
							// PAGE_COMPANION. Any other role, including 1, is labelled
							// MISC_COMPANION.
							int role = htmlFile.getRole();
							if (role == 2)
								s = "BODY_COMPANION";
							else if (role == 4)
								s = "CONTENTS_COMPANION";
							else if (role == 3)
								s = "FRAME_COMPANION";
							else if (role == 5)
								s = "PAGE_COMPANION";

							attr = omFactory.createOMAttribute("htmlType", null, s);
							htmlItemElement.addAttribute(attr);

							qName = qname("http://support.ralnoro.com/xml/namespace/biwebservices/attachments-9.2",
									"Stream", "p");
							OMElement streamElement = omFactory.createOMElement(qName);
							htmlItemElement.addChild(streamElement);

							// name
							String name = "";
							s = htmlFile.getURL();
							if (s != null)
								name = s;
							attr = omFactory.createOMAttribute("name", null, name);
							streamElement.addAttribute(attr);

							// contentType
							String contentType = "";
							// A companion without a MIME type defaults to application/octet-stream
							// rather than text/html. The charset suffix is added in the same way
							// as for the main file.
							String mimetype = htmlFile.getMIMEType();
							if (mimetype != null && mimetype.length() > 0)
								contentType = mimetype;
							else
								contentType = "application/octet-stream";
							String encoding = htmlFile.getEncoding();
							if (encoding != null && encoding.length() > 0)
								contentType += ("; charset=" + encoding);
							attr = omFactory.createOMAttribute("contentType", null, contentType);
							streamElement.addAttribute(attr);

							// Value
							// Add the value element.
							qName = qname("http://support.ralnoro.com/xml/namespace/biwebservices/attachments-9.2",
									"Value", "p");
							OMElement valueElement = omFactory.createOMElement(qName, null);
							streamElement.addChild(valueElement);

							// Add the attachment.
							DataSource ds = new DataSource(name, contentType, htmlFile.getInputStream());
							DataHandler dh = new DataHandler(ds);

							if (isMTOMEnabled) {
								OMText attachment = omFactory.createOMText(dh, true);
								valueElement.addChild(attachment);
							} else {
								attachmentCounter++;
								String attachmentId = "#attachment000" + attachmentCounter;
								OMText attachmentRef = omFactory.createOMText("cid:" + attachmentId);
								responseMsg.addAttachment(attachmentId, dh);
								valueElement.addChild(attachmentRef);
							}
						}
					}

				} else if (entry instanceof BinaryFileEntryInterface) {

					BinaryFileEntryInterface binaryFileEntry = (BinaryFileEntryInterface) entry;

					OMAttribute attr = omFactory.createOMAttribute("type", null, "BINARYFILE");
					entryElement.addAttribute(attr);

					qName = qname("http://support.ralnoro.com/xml/namespace/biwebservices/attachments-9.2", "Stream", "p");
					OMElement streamElement = omFactory.createOMElement(qName);
					entryElement.addChild(streamElement);

					// name
					String name = "";
					// Binary, text and viewer entries use their own name and MIME type. A null
					// value becomes an empty string, and no default content type is supplied.
					s = binaryFileEntry.getName();
					if (s != null)
						name = s;
					attr = omFactory.createOMAttribute("name", null, name);
					streamElement.addAttribute(attr);

					// contentType
					String contentType = "";
					s = binaryFileEntry.getMIMEType();
					if (s != null)
						contentType = s;
					attr = omFactory.createOMAttribute("contentType", null, contentType);
					streamElement.addAttribute(attr);

					// Value
					// Add the value element.
					qName = qname("http://support.ralnoro.com/xml/namespace/biwebservices/attachments-9.2", "Value", "p");
					OMElement valueElement = omFactory.createOMElement(qName);
					streamElement.addChild(valueElement);

					// Add the attachment.
					DataSource ds = new DataSource(name, contentType, binaryFileEntry.getInputStream());
					DataHandler dh = new DataHandler(ds);

					if (isMTOMEnabled) {
						OMText attachment = omFactory.createOMText(dh, true);
						valueElement.addChild(attachment);
					} else {
						attachmentCounter++;
						String attachmentId = "#attachment000" + attachmentCounter;
						OMText attachmentRef = omFactory.createOMText("cid:" + attachmentId);
						responseMsg.addAttachment(attachmentId, dh);
						valueElement.addChild(attachmentRef);
					}

				} else if (entry instanceof TextFileEntryInterface) {

					TextFileEntryInterface textFileEntry = (TextFileEntryInterface) entry;

					OMAttribute attr = omFactory.createOMAttribute("type", null, "TEXTFILE");
					entryElement.addAttribute(attr);

					qName = qname("http://support.ralnoro.com/xml/namespace/biwebservices/attachments-9.2", "Stream", "p");
					OMElement streamElement = omFactory.createOMElement(qName);
					entryElement.addChild(streamElement);

					// name
					String name = "";
					s = textFileEntry.getName();
					if (s != null)
						name = s;
					attr = omFactory.createOMAttribute("name", null, name);
					streamElement.addAttribute(attr);

					// contentType
					String contentType = "";
					s = textFileEntry.getMIMEType();
					if (s != null)
						contentType = s;
					attr = omFactory.createOMAttribute("contentType", null, contentType);
					streamElement.addAttribute(attr);

					// Value
					qName = qname("http://support.ralnoro.com/xml/namespace/biwebservices/attachments-9.2", "Value", "p");
					OMElement valueElement = omFactory.createOMElement(qName);
					streamElement.addChild(valueElement);

					// Add the attachment.
					DataSource ds = new DataSource(name, contentType, textFileEntry.getReader());
					DataHandler dh = new DataHandler(ds);

					if (isMTOMEnabled) {
						OMText attachment = omFactory.createOMText(dh, true);
						valueElement.addChild(attachment);
					} else {
						attachmentCounter++;
						String attachmentId = "#attachment000" + attachmentCounter;
						OMText attachmentRef = omFactory.createOMText("cid:" + attachmentId);
						responseMsg.addAttachment(attachmentId, dh);
						valueElement.addChild(attachmentRef);
					}
				} else if (entry instanceof LibraryMemberEntryInterface) {

					LibraryMemberEntryInterface libMemEntry = (LibraryMemberEntryInterface) entry;

					String type = "LIBRARYMEMBER:";

					// The library member type number becomes a suffix: 1 gives type
					// "LIBRARYMEMBER:DATASET", and unmatched numbers give "LIBRARYMEMBER:Unknown".
					switch (libMemEntry.getLibraryMemberType()) {
					case 1:
						type = type + "DATASET";
						break;
					case 2:
						type = type + "CATALOG";
						break;
					case 3:
						type = type + "MDDB";
						break;
					case 4:
						type = type + "FDB";
						break;
					case 5:
						type = type + "SQLVIEW";
						break;
					default:
						type = type + "Unknown";
					}

					OMAttribute attr = omFactory.createOMAttribute("type", null, type);
					entryElement.addAttribute(attr);

					// libraryMemberName
					String libName = libMemEntry.getLibraryName();
					String memName = libMemEntry.getMemberName();
					// The two-level name joins the library and member names with a dot, so WORK
					// and SALES give WORK.SALES. A null part appears as "null".
					String datasetName = libName + "." + memName;
					attr = omFactory.createOMAttribute("libraryMemberName", null, datasetName);
					entryElement.addAttribute(attr);

					// Only dataset entries carry data; other library members are described by type
					// and name alone.
					if (entry instanceof DatasetEntryInterface) {

						DatasetEntryInterface datasetEntry = (DatasetEntryInterface) entry;
						RemoteResultSetInterface resultSet = datasetEntry.getRemoteResultSet();

						StringBuffer dataset = new StringBuffer();
						try {
							// Column names are read once, using JDBC's 1-based indexes, and then
							// used to fetch each row's values by name.
							ResultSetMetaData metadata = resultSet.getMetaData();
							int columnCount = metadata.getColumnCount();
							String[] columnNames = new String[columnCount];
							for (int j = 0; j < columnCount; j++) {
								columnNames[j] = metadata.getColumnName(j + 1);
							}

							dataset.append("<TABLE>");
							// Rows become XML text: member SALES with columns REGION and AMT gives
							// <TABLE><SALES><REGION>East</REGION><AMT>10</AMT></SALES></TABLE>.
							// Values pass through escapeXml, and a null value, which escapeXml
							// returns unchanged, is appended as the text "null".
							for (boolean moreRows = resultSet.next(); moreRows; moreRows = resultSet.next()) {
								dataset.append("<" + memName + ">");
								for (int j = 0; j < columnCount; j++) {
									dataset.append("<" + columnNames[j] + ">");
									dataset.append(escapeXml(resultSet.getString(columnNames[j])));
									dataset.append("</" + columnNames[j] + ">");
								}
								dataset.append("</" + memName + ">");
							}
							dataset.append("</TABLE>");

						} catch (SQLException sqle) {
							// SQL errors while reading the result set surface as a
							// ServiceException, which the calling method turns into a fault.
							throw new ServiceException(sqle.getMessage(), sqle);
						}

						qName = qname("http://support.ralnoro.com/xml/namespace/biwebservices/attachments-9.2", "Stream", "p");
						OMElement streamElement = omFactory.createOMElement(qName);
						entryElement.addChild(streamElement);

						// name
						attr = omFactory.createOMAttribute("name", null, datasetName);
						streamElement.addAttribute(attr);

						// contentType
						String contentType = "text/xml";
						attr = omFactory.createOMAttribute("contentType", null, contentType);
						streamElement.addAttribute(attr);

						// Value
						qName = qname("http://support.ralnoro.com/xml/namespace/biwebservices/attachments-9.2", "Value",
								"p");
						OMElement valueElement = omFactory.createOMElement(qName);
						streamElement.addChild(valueElement);

						// Add the attachment.
						DataSource ds = new DataSource(datasetName, contentType, dataset.toString());
						DataHandler dh = new DataHandler(ds);

						if (isMTOMEnabled) {
							OMText attachment = omFactory.createOMText(dh, true);
							valueElement.addChild(attachment);
						} else {
							attachmentCounter++;
							String attachmentId = "#attachment000" + attachmentCounter;
							OMText attachmentRef = omFactory.createOMText("cid:" + attachmentId);
							responseMsg.addAttachment(attachmentId, dh);
							valueElement.addChild(attachmentRef);
						}
					}

				} else if (entry instanceof ReferenceEntryInterface) {

					ReferenceEntryInterface refEntry = (ReferenceEntryInterface) entry;

					// type
					String type = "REFERENCE:" + refEntry.getReferenceType();
					// Reference entries carry only attributes, with no stream or attachment.
					OMAttribute attr = omFactory.createOMAttribute("type", null, type);
					entryElement.addAttribute(attr);

					// reference
					attr = omFactory.createOMAttribute("reference", null, refEntry.getReference());
					entryElement.addAttribute(attr);
				} else if (entry instanceof ViewerEntryInterface) {

					ViewerEntryInterface viewerEntry = (ViewerEntryInterface) entry;

					// type
					int viewerType = viewerEntry.getViewerType();
					// Viewer type 1 is labelled HTML, and every other type TEXT.
					String sViewerType = "TEXT";
					if (viewerType == 1)
						sViewerType = "HTML";
					String type = "VIEWER:" + sViewerType;
					OMAttribute attr = omFactory.createOMAttribute("type", null, type);
					entryElement.addAttribute(attr);

					qName = qname("http://support.ralnoro.com/xml/namespace/biwebservices/attachments-9.2", "Stream", "p");
					OMElement streamElement = omFactory.createOMElement(qName);
					entryElement.addChild(streamElement);

					// name
					String name = "";
					s = viewerEntry.getName();
					if (s != null)
						name = s;
					attr = omFactory.createOMAttribute("name", null, name);
					streamElement.addAttribute(attr);

					// contentType
					String contentType = "";
					s = viewerEntry.getMIMEType();
					if (s != null)
						contentType = s;
					attr = omFactory.createOMAttribute("contentType", null, contentType);
					streamElement.addAttribute(attr);

					// Value
					// Add the value element.
					qName = qname("http://support.ralnoro.com/xml/namespace/biwebservices/attachments-9.2", "Value", "p");
					OMElement valueElement = omFactory.createOMElement(qName);
					streamElement.addChild(valueElement);

					// Add the attachment.
					DataSource ds = null;
					// Viewer type 2 is read through its Reader; all other viewer types are read
					// through an input stream.
					if (viewerType == 2) {
						ds = new DataSource(name, contentType, viewerEntry.getReader());
					} else {
						ds = new DataSource(name, contentType, viewerEntry.getInputStream());
					}
					DataHandler dh = new DataHandler(ds);

					if (isMTOMEnabled) {
						OMText attachment = omFactory.createOMText(dh, true);
						valueElement.addChild(attachment);
					} else {
						attachmentCounter++;
						String attachmentId = "#attachment000" + attachmentCounter;
						OMText attachmentRef = omFactory.createOMText("cid:" + attachmentId);
						responseMsg.addAttachment(attachmentId, dh);
						valueElement.addChild(attachmentRef);
					}
				} else if (entry instanceof ResultPackageInterface) {

					ResultPackageInterface resultPackageEntry = (ResultPackageInterface) entry;

					// type
					OMAttribute attr = omFactory.createOMAttribute("type", null, "NESTEDPACKAGE");
					// The nested package is written inside this entry element and continues the
					// same counter, so SwA IDs stay unique across nesting levels.
					entryElement.addAttribute(attr);

					// Add the result package.
					attachmentCounter = processResultPackage(resultPackageEntry, entryElement, omFactory, isMTOMEnabled,
							responseMsg, attachmentCounter);

				}

			}
		}

		// Returning the counter lets the caller go on numbering after this package.
		return attachmentCounter;
	}

	// Escapes XML markup characters in a column value; null stays null.
	private static String escapeXml(String text) {
		if (text == null) {
			return null;
		}
		// Ampersands are replaced first so the entities added afterwards are not escaped a second
		// time: "a<b&c" becomes "a&lt;b&amp;c".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Converts one parameter element into the object the stored-process input expects for its
	 * internal type. Child items and range bounds are looked up in the parameter element's own
	 * namespace, under names that differ between the dotnet and standard layouts. Parse failures
	 * and missing bounds become client faults that name the parameter, and an internal type not
	 * handled here returns null.
	 */
	private static Object parameterValueForType(String parameterName, OMElement parameterElement,
			ParameterMetadata parameterMetadata, UserContextInterface userContext, boolean dotnetMode)
	throws WSException, IllegalStateException, RemoteException {
		Object value = null;

		// A parameter element without a namespace looks for children in the empty namespace.
		String serviceNamespace = (parameterElement.getNamespace() != null) ? parameterElement.getNamespace()
				.getNamespaceURI() : "";

		// Get the type
		int parameterType = parameterMetadata.getInternalType();
		// Dotnet clients send lowerBound and upperBound; other clients send LowerBound and
		// UpperBound.
		String lowerBoundName = (dotnetMode) ? "lowerBound" : "LowerBound";
		String upperBoundName = (dotnetMode) ? "upperBound" : "UpperBound";

		if (parameterType == ParameterMetadata.PARAMETER_INTERNAL_TYPE_STRING) {
			// Parameter is a string.
			value = parameterElement.getText();
		} else if (parameterType == ParameterMetadata.PARAMETER_INTERNAL_TYPE_INT) {
			// Parameter is an int.
			String sInt = parameterElement.getText();
			try {
				// Integer.valueOf rejects surrounding whitespace and decimals, so "42" passes
				// while " 42" or "4.2" is a client fault.
				value = Integer.valueOf(sInt);
			} catch (NumberFormatException e) {
				WSException wse = new WSException(MessageFormat.format(rb
						.getString("DynamicEndpoint.parameter.parse.ex.fmt.txt"), parameterName));
				wse.setErrorCode(2000);
				wse.setClientFault(true);
				throw wse;
			}
		} else if (parameterType == ParameterMetadata.PARAMETER_INTERNAL_TYPE_DOUBLE) {
			// Parameter is a double.
			String sDouble = parameterElement.getText();
			try {
				// Double.valueOf trims surrounding whitespace and accepts forms such as "1e3".
				value = Double.valueOf(sDouble);
			} catch (NumberFormatException e) {
				WSException wse = new WSException(MessageFormat.format(rb
						.getString("DynamicEndpoint.parameter.parse.ex.fmt.txt"), parameterName));
				wse.setErrorCode(2000);
				wse.setClientFault(true);
				throw wse;
			}
		} else if (parameterType == ParameterMetadata.PARAMETER_INTERNAL_TYPE_DATE) {
			// Parameter is a date.
			String sDate = parameterElement.getText();
			// parseTimestamp signals failure by returning null, which is turned into a parse fault
			// here.
			value = Util.parseTimestamp(sDate);
			if (value == null) {
				WSException wse = new WSException(MessageFormat.format(rb
						.getString("DynamicEndpoint.parameter.parse.ex.fmt.txt"), parameterName));
				wse.setErrorCode(2000);
				wse.setClientFault(true);
				throw wse;
			}
		} else if (parameterType == ParameterMetadata.PARAMETER_INTERNAL_TYPE_BOOLEAN) {
			// Parameter is a boolean.
			String sBool = parameterElement.getText();
			// Only the exact texts "0" and "1" are rewritten. Any other text, such as "yes",
			// passes through unchanged, and the value stays a String rather than a Boolean.
			if (sBool.equals("0")) {
				sBool = "false";
			} else if (sBool.equals("1")) {
				sBool = "true";
			}
			value = sBool;
		} else if (parameterType == ParameterMetadata.PARAMETER_INTERNAL_TYPE_STRINGARRAY) {
			// Parameter is a list of strings.

			// Get the items.
			List<String> itemList = new ArrayList<String>();

			// Array item names depend on the mode: string, int, double and date in dotnet mode,
			// Item otherwise. Elements with any other name are ignored, so if no item matches, the
			// result is an empty array or list.
			String itemName = ( dotnetMode ) ? "string" : "Item";

			Iterator<OMElement> itemIter = parameterElement
					.getChildrenWithName(new QName(serviceNamespace, itemName));
			while (itemIter.hasNext()) {
				OMElement itemElement = itemIter.next();
				itemList.add(itemElement.getText());
			}
			// String arrays are handed over as String[]; int and double arrays as Lists; date
			// arrays as Object[].
			value = itemList.toArray(new String[0]);
		} else if (parameterType == ParameterMetadata.PARAMETER_INTERNAL_TYPE_INTARRAY) {
			// Parameter is a list of ints.
			// Get the items.
			List<Integer> itemList = new ArrayList<Integer>();

			String itemName = ( dotnetMode ) ? "int" : "Item";

			Iterator<OMElement> itemIter = parameterElement
					.getChildrenWithName(new QName(serviceNamespace, itemName));
			while (itemIter.hasNext()) {
				OMElement itemElement = itemIter.next();
				// Get the item value.
				String sInt = itemElement.getText();
				try {
					itemList.add(Integer.valueOf(sInt));
				} catch (NumberFormatException e) {
					WSException wse = new WSException(MessageFormat.format(rb
							.getString("DynamicEndpoint.parameter.parse.ex.fmt.txt"), parameterName));
					wse.setErrorCode(2000);
					wse.setClientFault(true);
					throw wse;
				}
			}
			value = itemList;
		} else if (parameterType == ParameterMetadata.PARAMETER_INTERNAL_TYPE_DOUBLEARRAY) {
			// Parameter is a list of doubles.
			// Get the items.
			List<Double> itemList = new ArrayList<Double>();

			String itemName = ( dotnetMode ) ? "double" : "Item";

			Iterator<OMElement> itemIter = parameterElement.getChildrenWithName(new QName(serviceNamespace, itemName));
			while (itemIter.hasNext()) {
				OMElement itemElement = itemIter.next();
				String sDouble = itemElement.getText();
				try {
					itemList.add(Double.valueOf(sDouble));
				} catch (NumberFormatException e) {
					WSException wse = new WSException(MessageFormat.format(rb
							.getString("DynamicEndpoint.parameter.parse.ex.fmt.txt"), parameterName));
					wse.setErrorCode(2000);
					wse.setClientFault(true);
					throw wse;
				}
			}
			value = itemList;
		} else if (parameterType == ParameterMetadata.PARAMETER_INTERNAL_TYPE_DATEARRAY) {
			// Parameter is a list of dates.
			// Get the items.
			List<Date> itemList = new ArrayList<Date>();

			String itemName = ( dotnetMode ) ? "date" : "Item";

			Iterator<OMElement> itemIter = parameterElement.getChildrenWithName(new QName(serviceNamespace, itemName));
			while (itemIter.hasNext()) {
				OMElement itemElement = itemIter.next();
				String sDate = itemElement.getText();
				Date date = Util.parseTimestamp(sDate);
				if (date == null) {
					WSException wse = new WSException(MessageFormat.format(rb
							.getString("DynamicEndpoint.parameter.parse.ex.fmt.txt"), parameterName));
					wse.setErrorCode(2000);
					wse.setClientFault(true);
					throw wse;
				}
				itemList.add(date);
			}
			// Date items are collected as Date but handed over as an Object array.
			value = itemList.toArray(new Object[0]);
		} else if (parameterType == ParameterMetadata.PARAMETER_INTERNAL_TYPE_INTEGERRANGE) {
			// Parameter is a range of ints.
			Integer lowerValue = null;
			Integer upperValue = null;
			// Get the lower bound.
			OMElement lbElement = parameterElement.getFirstChildWithName(new QName(serviceNamespace,
					lowerBoundName));
			if (lbElement != null) {
				try {
					// A bound is parsed only when its element is present. An absent bound is
					// caught by the null checks below rather than here.
					lowerValue = new Integer(lbElement.getText());
				} catch (NumberFormatException e) {
					WSException wse = new WSException(MessageFormat.format(rb
							.getString("DynamicEndpoint.parameter.parse.lower.bound.ex.fmt.txt"), parameterName));
					wse.setErrorCode(2000);
					wse.setClientFault(true);
					throw wse;
				}
			}
			// Get the upper bound.
			OMElement ubElement = parameterElement.getFirstChildWithName(new QName(serviceNamespace,
					upperBoundName));
			if (ubElement != null) {
				try {
					upperValue = new Integer(ubElement.getText());
				} catch (NumberFormatException e) {
					WSException wse = new WSException(MessageFormat.format(rb
							.getString("DynamicEndpoint.parameter.parse.upper.bound.ex.fmt.txt"), parameterName));
					wse.setErrorCode(2000);
					wse.setClientFault(true);
					throw wse;
				}
			}

			// BIWS doesn't accept missing bound values.
			if (lowerValue == null) {
				WSException wse = new WSException(MessageFormat.format(rb
						.getString("DynamicEndpoint.parameter.missing.lower.bound.ex.fmt.txt"), parameterName));
				wse.setErrorCode(2000);
				wse.setClientFault(true);
				throw wse;
			}

			if (upperValue == null) {
				WSException wse = new WSException(MessageFormat.format(rb
						.getString("DynamicEndpoint.parameter.missing.upper.bound.ex.fmt.txt"), parameterName));
				wse.setErrorCode(2000);
				wse.setClientFault(true);
				throw wse;
			}

			// The range is a two-element array with the lower bound first, so lower 1 and upper 10
			// give {1, 10}.
			Integer[] range = new Integer[2];
			range[0] = lowerValue;
			range[1] = upperValue;
			value = range;
		} else if (parameterType == ParameterMetadata.PARAMETER_INTERNAL_TYPE_DOUBLERANGE) {
			// Parameter is a range of doubles.
			Double lowerValue = null;
			Double upperValue = null;
			// Get the lower bound.
			OMElement lbElement = parameterElement.getFirstChildWithName(new QName(serviceNamespace,
					lowerBoundName));
			if (lbElement != null) {
				try {
					// Follows the same bound rules as the integer range, but parses each bound as
					// a Double.
					lowerValue = new Double(lbElement.getText());
				} catch (NumberFormatException e) {
					WSException wse = new WSException(MessageFormat.format(rb
							.getString("DynamicEndpoint.parameter.parse.lower.bound.ex.fmt.txt"), parameterName));
					wse.setErrorCode(2000);
					wse.setClientFault(true);
					throw wse;
				}
			}
			// Get the upperbound.
			OMElement ubElement = parameterElement.getFirstChildWithName(new QName(serviceNamespace,
					upperBoundName));
			if (ubElement != null) {
				try {
					upperValue = new Double(ubElement.getText());
				} catch (NumberFormatException e) {
					WSException wse = new WSException(MessageFormat.format(rb
							.getString("DynamicEndpoint.parameter.parse.upper.bound.ex.fmt.txt"), parameterName));
					wse.setErrorCode(2000);
					wse.setClientFault(true);
					throw wse;
				}
			}

			// BIWS doesn't accept missing bound values.
			if (lowerValue == null) {
				WSException wse = new WSException(MessageFormat.format(rb
						.getString("DynamicEndpoint.parameter.missing.lower.bound.ex.fmt.txt"), parameterName));
				wse.setErrorCode(2000);
				wse.setClientFault(true);
				throw wse;
			}

			if (upperValue == null) {
				WSException wse = new WSException(MessageFormat.format(rb
						.getString("DynamicEndpoint.parameter.missing.upper.bound.ex.fmt.txt"), parameterName));
				wse.setErrorCode(2000);
				wse.setClientFault(true);
				throw wse;
			}
			Double[] range = new Double[2];
			range[0] = lowerValue;
			range[1] = upperValue;
			value = range;
		} else if (parameterType == ParameterMetadata.PARAMETER_INTERNAL_TYPE_DATERANGE) {
			// Parameter is a range of dates.
			Date lowerValue = null;
			Date upperValue = null;
			// Get the lower bound.
			OMElement lbElement = parameterElement.getFirstChildWithName(new QName(serviceNamespace,
					lowerBoundName));
			if (lbElement != null) {
				String sDate = lbElement.getText();
				// Date bounds that fail to parse use the generic parse message, not the
				// bound-specific messages used by the numeric ranges.
				lowerValue = Util.parseTimestamp(sDate);
				if (lowerValue == null) {
					WSException wse = new WSException(MessageFormat.format(rb
							.getString("DynamicEndpoint.parameter.parse.ex.fmt.txt"), parameterName));
					wse.setErrorCode(2000);
					wse.setClientFault(true);
					throw wse;
				}
			}
			// Get the upper bound.
			OMElement ubElement = parameterElement.getFirstChildWithName(new QName(serviceNamespace,
					upperBoundName));
			if (ubElement != null) {
				String sDate = ubElement.getText();
				upperValue = Util.parseTimestamp(sDate);
				if (upperValue == null) {
					WSException wse = new WSException(MessageFormat.format(rb
							.getString("DynamicEndpoint.parameter.parse.ex.fmt.txt"), parameterName));
					wse.setErrorCode(2000);
					wse.setClientFault(true);
					throw wse;
				}
			}

			// BIWS doesn't accept missing bound values.
			if (lowerValue == null) {
				WSException wse = new WSException(MessageFormat.format(rb
						.getString("DynamicEndpoint.parameter.missing.lower.bound.ex.fmt.txt"), parameterName));
				wse.setErrorCode(2000);
				wse.setClientFault(true);
				throw wse;
			}

			if (upperValue == null) {
				WSException wse = new WSException(MessageFormat.format(rb
						.getString("DynamicEndpoint.parameter.missing.upper.bound.ex.fmt.txt"), parameterName));
				wse.setErrorCode(2000);
				wse.setClientFault(true);
				throw wse;
			}

			Date[] range = new Date[2];
			range[0] = lowerValue;
			range[1] = upperValue;
			value = range;
		} else if (parameterType == ParameterMetadata.PARAMETER_INTERNAL_TYPE_STRINGRANGE) {
			// Parameter is a range of strings.
			String lowerValue = null;
			String upperValue = null;
			// Get the lower bound.
			OMElement lbElement = parameterElement.getFirstChildWithName(new QName(serviceNamespace,
					lowerBoundName));
			if (lbElement != null) {
				// String bounds are taken as text without parsing, so only their presence is
				// checked.
				lowerValue = lbElement.getText();
			}
			// Get the upper bound.
			OMElement ubElement = parameterElement.getFirstChildWithName(new QName(serviceNamespace,
					upperBoundName));
			if (ubElement != null) {
				upperValue = ubElement.getText();
			}

			// BIWS doesn't accept missing bound values.
			if (lowerValue == null) {
				WSException wse = new WSException(MessageFormat.format(rb
						.getString("DynamicEndpoint.parameter.missing.lower.bound.ex.fmt.txt"), parameterName));
				wse.setErrorCode(2000);
				wse.setClientFault(true);
				throw wse;
			}

			if (upperValue == null) {
				WSException wse = new WSException(MessageFormat.format(rb
						.getString("DynamicEndpoint.parameter.missing.upper.bound.ex.fmt.txt"), parameterName));
				wse.setErrorCode(2000);
				wse.setClientFault(true);
				throw wse;
			}

			String[] range = new String[2];
			range[0] = lowerValue;
			range[1] = upperValue;
			value = range;
		} else if (parameterType == ParameterMetadata.PARAMETER_INTERNAL_TYPE_FILELOCATION) {
			// Parameter is a file location.
			String path = parameterElement.getText();
			// Construct a file location value from the path.
			value = PromptRemoteUtil.constructFileLocationValue(path, parameterMetadata.getPromptDefinition(),
					Locale.getDefault());
		} else if (parameterType == ParameterMetadata.PARAMETER_INTERNAL_TYPE_DATASOURCE) {
			// Parameter is a data source.
			String[] dataSourcePaths = { parameterElement.getText() };
			// The data provider is built from the user context passed in by the caller. A
			// connection failure is wrapped in a WSException that keeps the cause and does not set
			// the client-fault flag.
			DataProviderInterface dp = new DataProvider(userContext);
			try {
				value = PromptRemoteUtil.constructDataSources(dataSourcePaths, dp, parameterMetadata
						.getPromptDefinition(), Locale.getDefault());
			} catch (ServerConnectionException e) {
				throw new WSException(MessageFormat.format(rb
						.getString("DynamicEndpoint.parameter.construction.ex.fmt.txt"), parameterName), e);
			}
		} else if (parameterType == ParameterMetadata.PARAMETER_INTERNAL_TYPE_DATALIBRARY) {
			// Parameter is a SAS library.
			String path = parameterElement.getText();
			// Library locations use the same kind of provider and the same error wrapping as data
			// sources.
			DataProviderInterface dp = new DataProvider(userContext);
			try {
				value = PromptRemoteUtil.constructSASLibraryLocationValue(path, dp, parameterMetadata
						.getPromptDefinition(), Locale.getDefault());
			} catch (ServerConnectionException e) {
				throw new WSException(MessageFormat.format(rb
						.getString("DynamicEndpoint.parameter.construction.ex.fmt.txt"), parameterName), e);
			}
		} else if (parameterType == ParameterMetadata.PARAMETER_INTERNAL_TYPE_DATASOURCEITEM)// DataSourceColumnValue
		{
			// Gather up the data source paths and item names.
			List<String> dataSourcePaths = new ArrayList<String>();
			// Paths and item names are collected in parallel lists, one pair per DataSourceItem,
			// so index i in each list refers to the same item. A missing Path or ItemName child is
			// a client fault.
			List<String> itemNames = new ArrayList<String>();
			Iterator<OMElement> datasourceitemIter = parameterElement.getChildrenWithName(new QName(serviceNamespace,
					"DataSourceItem"));
			while (datasourceitemIter.hasNext()) {
				OMElement datasourceitemElement = datasourceitemIter.next();

				// Get the path.
				OMElement pathElement = datasourceitemElement.getFirstChildWithName(new QName(serviceNamespace, "Path"));
				if (pathElement == null) {
					WSException wse = new WSException(MessageFormat.format(rb
							.getString("DynamicEndpoint.parameter.missing.datasource.path.ex.fmt.txt"), parameterName));
					wse.setErrorCode(2000);
					wse.setClientFault(true);
					throw wse;
				}
				dataSourcePaths.add(pathElement.getText());

				// Get the itemName.
				OMElement nameElement = datasourceitemElement.getFirstChildWithName(new QName(serviceNamespace,
						"ItemName"));
				if (nameElement == null) {
					WSException wse = new WSException(MessageFormat.format(rb
							.getString("DynamicEndpoint.parameter.missing.datasource.itemname.ex.fmt.txt"), parameterName));
					wse.setErrorCode(2000);
					wse.setClientFault(true);
					throw wse;
				}
				itemNames.add(nameElement.getText());
			}

			DataProviderInterface dp = new DataProvider(userContext);
			try {
				value = PromptRemoteUtil.constructDataSourceColumnValues(dataSourcePaths.toArray(new String[0]),
						itemNames.toArray(new String[0]), dp, parameterMetadata.getPromptDefinition(),
						Locale.getDefault());
			} catch (ServerConnectionException e) {
				throw new WSException(MessageFormat.format(rb
						.getString("DynamicEndpoint.parameter.construction.ex.fmt.txt"), parameterName), e);
			}
		} else if (parameterType == ParameterMetadata.PARAMETER_INTERNAL_TYPE_OLAPMEMBERNAME)// OLAP Members
		{
			// Gather up the unique names and labels.

			List<String> uniqueNames = new ArrayList<String>();
			// Labels are optional: a missing Label adds null, which keeps the label list aligned
			// with the unique names.
			List<String> labels = new ArrayList<String>();

			Iterator<OMElement> olapmemberIter = parameterElement.getChildrenWithName(new QName(serviceNamespace,
					"OlapMember"));
			while (olapmemberIter.hasNext()) {
				OMElement olapmemberElement = olapmemberIter.next();
				// Get the unique name.
				OMElement uniqueNameElement = olapmemberElement.getFirstChildWithName(new QName(serviceNamespace,
						"UniqueName"));
				if (uniqueNameElement == null) {
					WSException wse = new WSException(MessageFormat.format(rb
							.getString("DynamicEndpoint.parameter.missing.olapmember.unqiuename.ex.fmt.txt"), parameterName));
					wse.setErrorCode(2000);
					wse.setClientFault(true);
					throw wse;
				}
				uniqueNames.add(uniqueNameElement.getText());

				// Get the label.
				String label = null;
				OMElement labelElement = olapmemberElement.getFirstChildWithName(new QName(serviceNamespace,
						"Label"));
				if (labelElement != null) {
					label = labelElement.getText();
				}
				labels.add(label);
			}

			// Construct the OLAP member values.
			value = PromptRemoteUtil.constructOLAPMemberNameValues(uniqueNames.toArray(new String[0]), labels
					.toArray(new String[0]), parameterMetadata.getPromptDefinition(), Locale.getDefault());
		}

		return value;
	}


	/**
	 * Returns the generated WSDL for the current HTTP request. It returns null when no transport
	 * context exists or the connection is not servlet-based, and callers treat null as "skip
	 * validation".
	 */
	private WsdlDefinition getServiceWsdl() throws WSGeneralException, STPNotFoundException {
		WsdlDefinition wsdlDefinition = null;

		TransportContext transportContext = TransportContextHolder.getTransportContext();
		if ( transportContext != null ) {
			WebServiceConnection webServiceConnection = transportContext.getConnection();
			if ( webServiceConnection instanceof HttpServletConnection ) {
				HttpServletConnection connection = (HttpServletConnection) webServiceConnection;
				HttpServletRequest request = connection.getHttpServletRequest();

				RequestInformation info = Utilities.getRequestInformation( request );
				wsdlDefinition = _wsdlGenerator.get( info );

			}
		}

		return wsdlDefinition;
	}

	private void validateInstanceDataWithSchema( WsdlDefinition wsdlDefinition, String serviceNamespace, OMElement instanceData, boolean isRequest ) throws WSException {

		// Copied into a final local so the anonymous error handler below can choose between the
		// request and response messages.
		final boolean lIsRequest = isRequest;

		try {

			DOMResult result = new DOMResult();

			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			// An identity transform copies the WSDL source into a DOM so its schema elements can
			// be picked out.
			transformer.transform( wsdlDefinition.getSource(), result);

			Node node = result.getNode();
			// If the transform yields anything other than a document node, validation is skipped
			// without any error.
			if (node.getNodeType() == Node.DOCUMENT_NODE) {
				Document document = (Document)node;
				Element root = document.getDocumentElement();

				List<Source> schemas = new ArrayList<Source>();

				NodeList nodeList = root.getElementsByTagNameNS("http://schemas.xmlsoap.org/wsdl/", "types");
				// Only the first wsdl:types element is searched. A WSDL without one builds the
				// schema from an empty list of sources.
				if ( nodeList.getLength() > 0 ) {
					Element types = (Element)nodeList.item(0);
					nodeList = types.getElementsByTagNameNS("http://www.w3.org/2001/XMLSchema", "schema");
					for ( int i = 0; i < nodeList.getLength(); ++i ) {
						Element schema = (Element)nodeList.item(i);

						DOMSource source = new DOMSource( schema );
						String targetNamespace = schema.getAttribute("targetNamespace");
						// Schemas of other namespaces go first; the BIWS and
						// service schemas go last.
						if ( "http://www.ralnoro.com/xml/namespace/biwebservices".equals(targetNamespace) ||
								serviceNamespace.equals(targetNamespace) ) {
							schemas.add( source );
						} else {
							schemas.add( 0, source );
						}
					}
				}

				SchemaFactory schemaFactory = SchemaFactory.newInstance( "http://www.w3.org/2001/XMLSchema" );

				// If the schemas cannot be compiled, newSchema throws a SAXException, which
				// becomes a schema-validation fault in the catch below.
				Schema schema = schemaFactory.newSchema( schemas.toArray(new Source[0]) );

				Validator validator = schema.newValidator();

				// Errors and fatal errors become client-fault WSExceptions wrapped in a
				// SAXException, so the first one stops validation and the catch below can unwrap
				// and rethrow it. Warnings are only logged.
				validator.setErrorHandler(new ErrorHandler() {
					@Override
					public void error(SAXParseException exception) throws SAXException {
						String exMsg = null;
						if ( lIsRequest ) {
							exMsg = MessageFormat.format( rb.getString("DynamicEndpoint.request.validation.error.ex.fmt.txt"), exception.getMessage() );
						} else {
							exMsg = MessageFormat.format( rb.getString("DynamicEndpoint.response.validation.error.ex.fmt.txt"), exception.getMessage() );
						}
						if ( LOG.isDebugEnabled() ) {
							LOG.debug( exMsg );
						}
						WSException wse = new WSException( exMsg );
						wse.setErrorCode(2000);
						wse.setClientFault(true);
						throw new SAXException( wse );
					}

					@Override
					public void fatalError(SAXParseException exception) throws SAXException {
						String exMsg = null;
						if ( lIsRequest ) {
							exMsg = MessageFormat.format( rb.getString("DynamicEndpoint.request.validation.fatalError.ex.fmt.txt"), exception.getMessage() );
						} else {
							exMsg = MessageFormat.format( rb.getString("DynamicEndpoint.response.validation.fatalError.ex.fmt.txt"), exception.getMessage() );
						}
						if ( LOG.isDebugEnabled() ) {
							LOG.debug( exMsg );
						}
						WSException wse = new WSException( exMsg );
						wse.setErrorCode(2000);
						wse.setClientFault(true);
						throw new SAXException( wse );
					}

					@Override
					public void warning(SAXParseException exception) throws SAXException {
						if ( LOG.isDebugEnabled() ) {
							String logMsg = null;
							if ( lIsRequest ) {
								logMsg = MessageFormat.format( rb.getString("DynamicEndpoint.request.validation.warning.fmt.txt"), exception.getMessage() );
							} else {
								logMsg = MessageFormat.format( rb.getString("DynamicEndpoint.response.validation.warning.fmt.txt"), exception.getMessage() );
							}
							LOG.debug(logMsg);
						}
					}
				});

				StringWriter writer = new StringWriter();
				// The Axiom tree is serialized to a string and validated as a stream, so the
				// validator works on the element as serialized text.
				instanceData.serialize(writer);

				StringReader reader = new StringReader(writer.toString());

				validator.validate( new StreamSource(reader) );
			}
		} catch ( TransformerFactoryConfigurationError e ) {
			// Transformer, DOM, stream and I/O failures are only logged at debug level, and the
			// call then continues as if validation had passed.
			if ( LOG.isDebugEnabled() ) {
				LOG.debug("Schema validation exception occurred.",e );
			}
		} catch ( TransformerConfigurationException e ) {
			if ( LOG.isDebugEnabled() ) {
				LOG.debug("Schema Validation exception occurred.",e );
			}
		} catch ( TransformerException e ) {
			if ( LOG.isDebugEnabled() ) {
				LOG.debug("Schema validation exception occurred.",e );
			}
		} catch ( DOMException e ) {
			if ( LOG.isDebugEnabled() ) {
				LOG.debug("Schema validation exception occurred.",e );
			}
		} catch ( SAXException e ) {
			if ( LOG.isDebugEnabled() ) {
				LOG.debug("Schema validation exception occurred.",e );
			}
			// A SAXException carrying a WSException is rethrown as that WSException, keeping its
			// client-fault flag. Any other SAXException becomes a plain WSException built from its
			// message.
			Throwable t = e.getCause();
			if ( t instanceof WSException ) {
				throw (WSException)t;
			} else {
				throw new WSException( MessageFormat.format( rb.getString("DynamicEndpoint.schema.validation.failed.ex.fmt.txt"), e.getMessage() ) );
			}
		} catch ( XMLStreamException e ) {
			if ( LOG.isDebugEnabled() ) {
				LOG.debug("Schema validation exception occurred.",e );
			}
		} catch ( IOException e ) {
			if ( LOG.isDebugEnabled() ) {
				LOG.debug("Schema validation exception occurred.",e );
			}
		}
	}

}
