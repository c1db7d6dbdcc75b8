package com.ralnoro.web.services.spring;

import com.ralnoro.framework.annotation.services.ServerEnvironment;
import com.ralnoro.svcs.config.client.ApplicationRegistration;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.web.services.dao.StoredProcessDAOInterface;
import com.ralnoro.web.services.maker.BindingHelper;
import com.ralnoro.web.services.maker.MakerConstants;
import com.ralnoro.web.services.maker.SPMetadata;
import com.ralnoro.web.services.maker.STPNotFoundException;
import com.ralnoro.web.services.maker.SchemaHelper;
import com.ralnoro.web.services.maker.WSGeneralException;
import com.ralnoro.web.services.maker.WSGenerationException;
import com.ralnoro.web.services.spring.endpoint.maker.GeneratedServiceInterface;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.wsdl.Definition;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.factory.WSDLFactory;

import org.apache.log4j.Logger;
import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaForm;
import org.apache.ws.commons.schema.XmlSchemaSerializer;
import org.apache.ws.commons.schema.constants.Constants;
import org.apache.ws.commons.schema.utils.NamespaceMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;
import org.springframework.web.context.ServletContextAware;
import org.springframework.ws.wsdl.WsdlDefinition;
import org.springframework.ws.wsdl.wsdl11.Wsdl4jDefinition;

/**
 * A Spring component for generating dynamic WSDL.
 *
 */
@ServerEnvironment
@Service
public class WsdlGenerator implements WsdlGeneratorInterface, ServletContextAware {

	/**
	 * Marker searched in the request path. Everything from it onward is appended to the registered
	 * external URL.
	 */
	private static final String SERVICES = "/services/";

	protected StoredProcessDAOInterface stpDAO;

	protected SchemaHelper schemaHelper;
	
	protected ConfigurationServiceInterface configService;
	
	/**
	 * Set in setServletContext and used to look up this application's registration on every
	 * request.
	 */
	protected String applicationName;

	private static final Logger LOGGER = Logger.getLogger(WsdlGenerator.class);

	/**
	 * @return The stp data access object
	 */
	public StoredProcessDAOInterface getStpDAO() {
		return this.stpDAO;
	}

	/**
	 * @param stpDAO the stp data access object to set
	 */
	@Autowired @Required
	public void setStpDAO(StoredProcessDAOInterface stpDAO) {
		this.stpDAO = stpDAO;
	}

	/**
	 * @param helper The {@link SchemaHelper} to use for generating schema elements.
	 */
	@Autowired
	public void setSchemaHelper(SchemaHelper helper) {
		this.schemaHelper = helper;
	}
	
	/**
	 * @param configService The configuration service interface to set
	 */
	@Autowired @Required
	public void setConfigService(ConfigurationServiceInterface configService) {
		this.configService = configService;
	}
	

	/**
	 * Adds the XSD portion to the given {@link Definition}.
	 * @param definition The definition that will hold the type elements.
	 * @param registry The extension registry for the schema definition to be added to.
	 * @param targetNamespace The target namespace for the WSDL.
	 * @param storedProcesses The list of stored processes to be combined in to the schema.
	 * @throws WSGenerationException If the XSD can't be created.
	 * @throws WSDLException If the Types object added to the definition parameter can't be created.
	 */
	protected void addTypes(Definition definition, ExtensionRegistry registry, String targetNamespace, List<SPMetadata> storedProcesses)
			throws WSGenerationException, WSDLException {

		// The collection and the target schema share the "tns" and "xsd" prefixes, so generated
		// elements serialise with the same prefixes.
		NamespaceMap nsList = new NamespaceMap();
		nsList.add("tns", targetNamespace);
		nsList.add("xsd", Constants.XSD_SCHEMA.getNamespaceURI());

		XmlSchemaCollection schemaCollection = new XmlSchemaCollection();
		schemaCollection.setNamespaceContext(nsList);
		XmlSchema targetSchema = new XmlSchema(targetNamespace, schemaCollection);
		targetSchema.setNamespaceContext(nsList);
		targetSchema.setTargetNamespace(targetNamespace);
		// Qualified form means local elements carry the target namespace.
		targetSchema.setElementFormDefault(new XmlSchemaForm("qualified"));

		Types types = definition.createTypes();

		//populate the schema
		this.schemaHelper.createSchema(storedProcesses, targetSchema, schemaCollection);

		//Get all the schema definitions. We store them in a collection so they can be referenced, but we
		//    only want to add the ones we specifically created to our types
		for (XmlSchema schema : schemaCollection.getXmlSchemas()) {
			// Skip the XML Schema namespace itself
			if (!("http://www.w3.org/2001/XMLSchema".equals(schema.getTargetNamespace()))) {

				// The collection can also hold the XML Schema namespace schema, which the check
				// above keeps out of wsdl:types. Every other schema becomes its own extension
				// element.
				Schema schemaExtension = (Schema) registry.createExtension(Types.class, Constants.XSD_SCHEMA);
				try {
					// A serialisation failure here aborts the whole WSDL, and get() then returns
					// null.
					schemaExtension.setElement(schema.getSchemaDocument().getDocumentElement());
				} catch (XmlSchemaSerializer.XmlSchemaSerializerException e) {
					throw new WSGenerationException("Error serializing a schema", e);
				}
				types.addExtensibilityElement(schemaExtension);
			}
		}

		definition.setTypes(types);
	}

	/**
	 * Generates the WSDL for the given service name or stored process paths.
	 * @param serviceName The name of the service.
	 * @param storedProcessPaths The stored process paths, or null for a pre-generated service.
	 * @param executionUri The URI the service is executed at.
	 * @return The generated definition, or null if it could not be generated.
	 */
	public WsdlDefinition get(String serviceName, Set<String> storedProcessPaths, String executionUri) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Got WSDL request for " + executionUri);
		}

		// Default for stored-process services. Generated services replace it with their own
		// namespace below.
		String targetNamespace = MakerConstants.DEFAULT_DYNAMIC_NS;

		Wsdl4jDefinition wsdl4definition = new Wsdl4jDefinition();

		try {
			List<SPMetadata> storedProcesses = null;
			
			if (storedProcessPaths != null) {
				storedProcesses = this.stpDAO.getStoredProcessMetadata(storedProcessPaths, true);
				// A request yields a single path, so several results only produce a warning.
				if (storedProcesses.size() > 1) {
					LOGGER.warn(String.format("Retrieved more than one metadata definition for a single stored process path (%s), using the first result", storedProcessPaths));
				}
			}
			else {
				// Null paths mean a generated service looked up by name, which supplies both its
				// processes and its target namespace.
				GeneratedServiceInterface service = this.stpDAO.getGeneratedServiceMetadata(serviceName, true);
				storedProcesses = service.getStoredProcesses();
				targetNamespace = service.getTargetNamespace();
			}
			
			// An empty list returns null rather than an empty WSDL. The servlet treats null as not
			// found and caches nothing.
			if (storedProcesses.size() < 1) {
				WSGenerationException exception = new WSGenerationException(String.format("Could not obtain stored process metadata for stored process path (%s)", storedProcessPaths));
				LOGGER.error(exception);
				return null;
			}

			WSDLFactory factory = WSDLFactory.newInstance();
			ExtensionRegistry registry = factory.newPopulatedExtensionRegistry();

			Definition definition = factory.newDefinition();
			//Add the definition to the wrapper
			wsdl4definition.setDefinition(definition);

			//Add namespaces
			definition.addNamespace("tns", targetNamespace);
			// The soap prefix is declared up front for the SOAP binding elements BindingHelper
			// adds.
			definition.addNamespace("soap", "http://schemas.xmlsoap.org/wsdl/soap/");
			definition.setTargetNamespace(targetNamespace);

			this.addTypes(definition, registry, targetNamespace, storedProcesses);

			BindingHelper.addBindings(definition, registry, serviceName, targetNamespace, storedProcesses, executionUri);

			// Returned only when both types and bindings were added.
			return wsdl4definition;

		} catch (WSDLException e) {
			// Both checked exceptions are logged and turned into null, so callers never see them
			// from this method.
			LOGGER.error("Could not generate WSDL for " + storedProcessPaths, e);
		} catch (WSGenerationException e) {
			LOGGER.error("Could not generate WSDL for " + storedProcessPaths, e);
		}
		return null;
	}

	public WsdlDefinition get(RequestInformation requestInfo)
			throws STPNotFoundException, WSGeneralException {
		String requestUri = requestInfo.getUri();

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Original request URI was " + requestUri);
		}
		
		/*
		 * Create a URI object for this request URI and use its pieces
		 */
		URI uri = null;
		try {
			// requestUri has already been through Helper.transformLocation in Utilities.
			uri = new URI(requestUri);
		} catch (URISyntaxException e) {
			LOGGER.error("Error constructing URI from '" + requestUri + "'");
			return null;
		}
		
		/*
		 * Get the external URL from the configuration service
		 */
		ApplicationRegistration registration = this.configService.getRegistration(applicationName);
		// Without a registration there is no external URL to advertise, so no WSDL is produced and
		// nothing is cached.
		if (null == registration) {
			LOGGER.error("Could not find registration in configuration service for application " + applicationName);
			return null;
		}
		
		// The WSDL advertises the registered external URL, not the host the request arrived on.
		String executionUri = registration.getExternalUrl();
		
		// Now find URI suffix
		int serviceLoc = uri.getPath().indexOf(SERVICES);
		// Example: path "/app/services/reports/Sales" with external URL E gives
		// "E/services/reports/Sales".
		if (serviceLoc > -1) {
			String suffix = uri.getPath().substring(serviceLoc);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Found suffix " + suffix + " for request " + uri);
			}
			executionUri = executionUri + suffix;
		}
		else {
			// Without the marker, the execution URI is the external URL with no suffix appended.
			LOGGER.warn(SERVICES + " was not found in request URI path '" + uri.getPath() + "'. Using original request URI");
		}

		return get(requestInfo.getServiceName(), requestInfo.getStoredProcesses(), executionUri);
	}

	public void setServletContext(ServletContext servletContext) {
		//We need to set the application name
		this.applicationName = servletContext.getInitParameter("application-name");
		if (null == this.applicationName) {
			throw new IllegalStateException("application-name context-param not found in web.xml");
		}
	}

}
