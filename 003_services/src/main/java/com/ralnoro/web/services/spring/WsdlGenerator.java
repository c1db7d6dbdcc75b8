package com.ralnoro.web.services.spring;

import com.ralnoro.framework.annotation.services.ServerEnvironment;
import com.ralnoro.svcs.config.client.ApplicationRegistration;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.web.services.dao.StoredProcessDAOInterface;
import com.ralnoro.web.services.maker.BindingHelper;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaForm;
import org.apache.ws.commons.schema.XmlSchemaSerializer;
import org.apache.ws.commons.schema.constants.Constants;
import org.apache.ws.commons.schema.utils.NamespaceMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.context.ServletContextAware;
import org.springframework.ws.wsdl.WsdlDefinition;
import org.springframework.ws.wsdl.wsdl11.Wsdl4jDefinition;

/**
 * Provides the ability to get WSDL documents from the stored process.
 * 
 */
@ServerEnvironment
@Service
public class WsdlGenerator implements WsdlGeneratorInterface, ServletContextAware
{
   /**
    * This must stay equal to the prefix Utilities uses, because both split the request path at it.
    */
   private static final String SERVICES = "/services/";
   protected StoredProcessDAOInterface stpDAO;
   protected SchemaHelper schemaHelper;

   protected ConfigurationServiceInterface configService;
   protected String applicationName;

   private static final Logger LOGGER = LogManager.getLogger(WsdlGenerator.class);

   /**
    * The default constructor has been deprecated. Use the proper constructors instead.
    * 
    * @deprecated
    */
   @Deprecated
   public WsdlGenerator()
   {

   }

   /**
    * Constructor taking the configuration service and the stored process data access object.
    * 
    * @param configurationService
    *           a configuration service to obtain the service location information
    * @param storedProcessDAO
    *           a stored process data access object, used to find and generate schemas, if necessary.
    */
   public WsdlGenerator(
      final ConfigurationServiceInterface configurationService,
      final StoredProcessDAOInterface storedProcessDAO)
   {
      if (null == configurationService)
      {
         throw new IllegalArgumentException("The com.ralnoro.svcs.config.client.ConfigurationServiceInterface must be specified.");
      }
      if (null == storedProcessDAO)
      {
         throw new IllegalArgumentException("The com.ralnoro.web.services.dao.StoredProcessDAOInterface must be specified.");
      }
      // This constructor leaves schemaHelper null until setSchemaHelper is called, and addTypes
      // dereferences it.
      this.configService = configurationService;
      this.stpDAO = storedProcessDAO;
   }

   /**
    * Constructor without the config service.
    * 
    * @param storedProcessDAO
    *           a stored process data access object, used to find and generate schemas, if necessary.
    * @param helper
    *           a schema helper, used to create the schema types during WSDL generation.
    */
   public WsdlGenerator(final StoredProcessDAOInterface storedProcessDAO, final SchemaHelper helper)
   {
      if (null == helper)
      {
         throw new IllegalArgumentException("The com.ralnoro.web.services.maker.SchemaHelper must be specified.");
      }
      if (null == storedProcessDAO)
      {
         throw new IllegalArgumentException("The com.ralnoro.web.services.dao.StoredProcessDAOInterface must be specified.");
      }
      // This constructor leaves configService null. get(RequestInformation) calls it, so only the
      // three-argument get works without a setter.
      this.schemaHelper = helper;
      this.stpDAO = storedProcessDAO;
   }

   /**
    * 
    * @param configurationService
    *           a configuration service to obtain the service location information
    * @param storedProcessDAO
    *           a stored process data access object, used to find and generate schemas, if necessary.
    * @param helper
    *           a schema helper, used to create the schema types during WSDL generation.
    */
   public WsdlGenerator(
      final ConfigurationServiceInterface configurationService,
      final StoredProcessDAOInterface storedProcessDAO,
      final SchemaHelper helper)
   {
      if (null == configurationService)
      {
         throw new IllegalArgumentException("The com.ralnoro.svcs.config.client.ConfigurationServiceInterface must be specified.");
      }
      if (null == helper)
      {
         throw new IllegalArgumentException("The com.ralnoro.web.services.maker.SchemaHelper must be specified.");
      }
      if (null == storedProcessDAO)
      {
         throw new IllegalArgumentException("The com.ralnoro.web.services.dao.StoredProcessDAOInterface must be specified.");
      }
      this.configService = configurationService;
      this.schemaHelper = helper;
      this.stpDAO = storedProcessDAO;
   }

   /**
    * Returns the stored process data access object.
    * 
    * @return
    */
   public StoredProcessDAOInterface getStpDAO()
   {
      return stpDAO;
   }

   /**
    * Sets the stored process data access object used to retrieve stored process metadata.
    * 
    * @deprecated
    * @param stpDAO
    */
   @Deprecated
   @Autowired
   public void setStpDAO(final StoredProcessDAOInterface stpDAO)
   {
      // The setters accept null and bypass the constructor checks.
      this.stpDAO = stpDAO;
   }

   /**
    * The schema helper creates the schema types for the generated WSDL. If not set, a NullPointerException will be
    * thrown upon calls.
    * 
    * @param The
    *           schemaHelper
    */
   @Autowired
   public void setSchemaHelper(final SchemaHelper helper)
   {
      this.schemaHelper = helper;
   }

   /**
    * Sets the configuration service, which is used to derive the location URI for the web service.
    * 
    * @deprecated
    * @param configService
    */
   @Deprecated
   @Autowired
   public void setConfigService(final ConfigurationServiceInterface configService)
   {
      this.configService = configService;
   }

   /**
    * Adds all of the types (schemas) from generated parameters
    * 
    * @param definition
    *           the WSDL definition reference
    * @param registry
    *           extension registry
    * @param targetNamespace
    *           target namespace for the schema definitions
    * @param storedProcesses
    *           list of meta-data objects used to generate the parameters
    */
   protected void addTypes(
      final Definition definition,
      final ExtensionRegistry registry,
      final String targetNamespace,
      final List<SPMetadata> storedProcesses) throws WSGenerationException, WSDLException
   {
      // "tns" and "xsd" are bound on both the collection and the target schema, so serialized
      // types refer to each other with the same prefixes.
      NamespaceMap nsList = new NamespaceMap();
      nsList.add("tns", targetNamespace);
      nsList.add("xsd", Constants.XSD_SCHEMA.getNamespaceURI());
      XmlSchemaCollection schemaCollection = new XmlSchemaCollection();
      schemaCollection.setNamespaceContext(nsList);
      XmlSchema targetSchema = new XmlSchema(targetNamespace, schemaCollection);
      targetSchema.setNamespaceContext(nsList);
      targetSchema.setTargetNamespace(targetNamespace);
      // Qualified form means local elements carry the target namespace in instance documents.
      targetSchema.setElementFormDefault(new XmlSchemaForm("qualified"));
      Types types = definition.createTypes();
      // createSchema may add more schemas to the collection besides targetSchema; every one is
      // embedded below.
      schemaHelper.createSchema(storedProcesses, targetSchema, schemaCollection);
      for (XmlSchema schema : schemaCollection.getXmlSchemas())
      {
         // The collection also holds the XML Schema namespace itself, which must not be embedded
         // in the WSDL types.
         if (!"http://www.w3.org/2001/XMLSchema".equals(schema.getTargetNamespace()))
         {
            Schema schemaExtension =
               (Schema) registry.createExtension(Types.class, Constants.XSD_SCHEMA);
            try
            {
               schemaExtension.setElement(schema.getSchemaDocument().getDocumentElement());
            }
            catch (XmlSchemaSerializer.XmlSchemaSerializerException e)
            {
               // Wrapped so that callers handle only WSGenerationException and WSDLException.
               throw new WSGenerationException("Error serializing a schema", e);
            }
            types.addExtensibilityElement(schemaExtension);
         }
      }

      definition.setTypes(types);
   }

   /**
    * Generates a {@link WsdlDefinition} for the web service described by the specified stored processes, or by the
    * generated service of the given name if no stored process paths are given.
    * 
    * @param serviceName
    *           the name of the service
    * @param storedProcessPaths
    *           the paths to the stored processes on the server, or null for a generated service
    * @param executionUri
    *           the location URI of the service
    * @return the WSDL, as an instance of a WSDL definition implementation or null if it could not be generated
    */
   public WsdlDefinition get(String serviceName, Set<String> storedProcessPaths, String executionUri)
   {
      // This is the default for stored process services; a generated service replaces it with its
      // own namespace.
      String targetNamespace = "http://www.ralnoro.com/xml/namespace/biwebservices";
      if (LOGGER.isDebugEnabled())
      {
         LOGGER.debug("Got WSDL request for " + executionUri);
      }
      Wsdl4jDefinition wsdl4definition = new Wsdl4jDefinition();
      List<SPMetadata> storedProcesses;
      try
      {	
         // Null paths mean a generated service looked up by name; a set of paths means stored
         // processes.
         if(storedProcessPaths!=null)
         {
            storedProcesses = this.stpDAO.getStoredProcessMetadata(storedProcessPaths, true);
            if(storedProcesses.size()>1)
            {
               // Several results are only logged, not rejected.
               LOGGER.warn(String.format("Retrieved more than one metadata definition for a single stored process path (%s), using the first result", storedProcessPaths));
            }
         }
         else
         {
            GeneratedServiceInterface service = this.stpDAO.getGeneratedServiceMetadata(serviceName, true);
            storedProcesses = service.getStoredProcesses();
            targetNamespace = service.getTargetNamespace();
         }
         // we MUST have a stored process path result
         if(storedProcesses.size()<1)
         {
            // An empty result yields null rather than an empty WSDL; the exception is built only
            // for logging and never thrown.
            WSGenerationException exception = new WSGenerationException(String.format("Could not obtain stored process metadata for stored process path (%s)", storedProcessPaths));
            LOGGER.error(exception);
            return null;
         }
         WSDLFactory factory = WSDLFactory.newInstance();
         ExtensionRegistry registry = factory.newPopulatedExtensionRegistry();

         Definition definition = factory.newDefinition();
         wsdl4definition.setDefinition(definition);

         // "tns" here names the same namespace as the "tns" binding in addTypes.
         definition.addNamespace("tns", targetNamespace);
         definition.addNamespace("soap", "http://schemas.xmlsoap.org/wsdl/soap/");

         definition.setTargetNamespace(targetNamespace);

         // addTypes and BindingHelper receive the same namespace and metadata list.
         addTypes(definition, registry, targetNamespace, storedProcesses);
         BindingHelper.addBindings(
            definition,
            registry,
            serviceName,
            targetNamespace,
            storedProcesses,
            executionUri);
      }
      catch (WSDLException e)
      {
         // Failures are logged and returned as null, never thrown; the partly built definition is
         // discarded.
         LOGGER.error("Could not generate WSDL for " + storedProcessPaths, e);
         return null;
      }
      catch (WSGenerationException e)
      {
         LOGGER.error("Could not generate WSDL for " + storedProcessPaths, e);
         return null;
      }

      return wsdl4definition;
   }

   @Override
   public WsdlDefinition get(RequestInformation requestInfo) throws STPNotFoundException, WSGeneralException
   {
      String requestUri = requestInfo.getUri();
      if (LOGGER.isDebugEnabled())
      {
         LOGGER.debug("Original request URI was " + requestUri);
      }

      URI uri = null;
      try
      {
         // Example: external URL E and request path "/ctx/services/Folder/Proc" give the location
         // E + "/services/Folder/Proc".
         uri = new URI(requestUri);
      }
      catch (URISyntaxException e)
      {
         LOGGER.error("Error constructing URI from '" + requestUri + "'");
         return null;
      }

      // applicationName is set in setServletContext. Without a registration, no WSDL is produced.
      ApplicationRegistration registration = configService.getRegistration(applicationName);
      if (null == registration)
      {
         LOGGER.error("Could not find registration in configuration service for application "
            + applicationName);
         return null;
      }

      String executionUri = registration.getExternalUrl();

      int serviceLoc = uri.getPath().indexOf(SERVICES);
      if (serviceLoc > -1)
      {
         String suffix = uri.getPath().substring(serviceLoc);
         if (LOGGER.isDebugEnabled())
         {
            LOGGER.debug("Found suffix " + suffix + " for request " + uri);
         }
         executionUri += suffix;
      }
      else
      {
         // In this case the location is the external URL with nothing appended.
         LOGGER.warn("/services/ was not found in request URI path '" + uri.getPath()
            + "'. Using original request URI");
      }
      return get(requestInfo.getServiceName(), requestInfo.getStoredProcesses(), executionUri);
   }

   @Override
   public void setServletContext(ServletContext servletContext)
   {
      // A missing context-param fails when the servlet context is injected, before any WSDL
      // request.
      this.applicationName = servletContext.getInitParameter("application-name");
      if (null == applicationName)
      {
         throw new IllegalStateException("application-name context-param not found in web.xml");
      }
   }
}
