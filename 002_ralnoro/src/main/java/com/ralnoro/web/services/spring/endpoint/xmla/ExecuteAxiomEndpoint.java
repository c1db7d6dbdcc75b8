package com.ralnoro.web.services.spring.endpoint.xmla;

import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.svcs.commons.webservice.impl.endpoint.AbstractAxiomEndpoint;
import com.ralnoro.web.services.ExecutionBag;
import com.ralnoro.web.services.PlatformServices;
import com.ralnoro.web.services.RBHelper;
import com.ralnoro.web.services.SecurityContextHelper;
import com.ralnoro.web.services.Util;
import com.ralnoro.web.services.WSBaseException;
import com.ralnoro.web.services.dao.ConfigDAO;
import com.ralnoro.web.services.xmla.CommandBag;
import com.ralnoro.web.services.xmla.Execute;
import com.ralnoro.web.services.xmla.PropertiesBag;
import com.ralnoro.web.services.xmla.XMLAConstants;
import com.ralnoro.web.services.xmla.XMLAException;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.impl.builder.StAXBuilder;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.log4j.Logger;

/**
 * The Execute endpoint implementation, extending from AxiomEndpoint. This class provides
 * support for the 'Execute' operation, and uses dependency injection to set up its
 * dependencies. The entry point for this class/operation is the invokeInternal method.
 */
public class ExecuteAxiomEndpoint extends AbstractAxiomEndpoint
{   
   /**
    * Both are set by injection; invokeInternal uses them without null checks.
    */
   private ConfigDAO _configDAO;
   private PlatformServices _platformServices;
   
   private static final Logger LOG = Logger.getLogger(ExecuteAxiomEndpoint.class);
   private static final ResourceBundle rb = RBHelper.getBundle(ExecuteAxiomEndpoint.class);
   
   /**
    * Gets the PlatformServices instance.
    * @returns The current PlatformServices instance.
    */
   public PlatformServices getPlatformServices()
   {
      return _platformServices;
   }
   
   /**
    * Sets the PlatformServices instance.
    * @param platformServices The PlatformServices instance.
    */
   public void setPlatformServices(PlatformServices platformServices)
   {
      _platformServices = platformServices;
   }
   
   /**
    * Set the DAO for reading the xml-for-analysis section of the configuration used
    * by the Execute operation.
    * 
    * @param configDAO An instance of a ConfigDAO implementation.
    */
   public void setConfigDAO(ConfigDAO configDAO)
   {
      _configDAO = configDAO;
   }
   
   /**
    * This is the entry point for this operation.  The base class invokes this method.
    * The following is the Execute WSDL schema:
    * 
    * <p><strong>Request:</strong></p>
    * 
    * <p><code>
    * <![CDATA[
    * 
    * <element name="Execute" type="tns:Execute" />
    * 
    * <complexType name="Execute">
    *     <sequence>
    *         <element name="Command" type="tns:Command" minOccurs="1" maxOccurs="1" />
    *         <element name="Properties" type="tns:Properties" minOccurs="0" maxOccurs="1" />
    *     </sequence>
    * </complexType>
    * 
    * <complexType name="Command">
    *     <sequence>
    *         <any process="strict" minOccurs="1" maxOccurs="1" />
    *     </sequence>
    * </complexType>
    * 
    * <complexType name="Properties">
    *     <sequence>
    *         <any process="strict" minOccurs="0" maxOccurs="unbounded" />
    *     </sequence>
    * </complexType>
    * 
    * <element name="ExecuteResponse" type="tns:ExecuteResponse" />
    * 
    * <complexType name="ExecuteResponse">
    *     <sequence>
    *         <element name="return" type="tns:return" minOccurs="0" maxOccurs="1" />
    *     </sequence>
    * </complexType>
    * 
    * <complexType name="return">
    *     <sequence minOccurs="0" maxOccurs="1">
    *         <any minOccurs="0" maxOccurs="unbounded" />
    *     </sequence>
    * </complexType>
    * 
    * ]]>
    * </code></p>
    * 
    * @param payloadElement The payload element of the Execute service.
    * @return The Execute response payload element.
    */
   public OMElement invokeInternal(OMElement payloadElement) throws Exception
   {
      if (LOG.isDebugEnabled())
      {
         LOG.debug("Execute enter.");
      }
      
      Properties configProps = _configDAO.getMetadataConfig("XMLA");
      
      OMElement responseElement = null;
      
      SecurityContextHelper securityContextHelper = null;

      try
      {
         // AnonymousExecution=true (DEFAULT)
         //    Anonymous connections are allowed
         //    Connections may be configured (explictly set)
         // AnonymousExecution=false
         //    Anonymous connections are disallowed
         //    Only configured connections
         boolean isAllowingAnonCnx = true;
         
         // Once the key exists, only "true" in any case keeps anonymous connections; any other
         // value turns them off. Without the key they stay allowed.
         if (configProps.containsKey("AnonymousExecution"))
         {
            String strAnonExecution = configProps.getProperty("AnonymousExecution");  
            if (!Boolean.parseBoolean(strAnonExecution))
            {
               isAllowingAnonCnx = false;
            }
         }
         
         PropertiesBag propertiesBag = new PropertiesBag();
         
         OMElement propertiesElement = payloadElement.getFirstChildWithName(XMLAConstants.PROPERTIES_TAG);
         
         if(propertiesElement != null)
         {
            OMElement propertyListElement = propertiesElement.getFirstElement();
            if(propertyListElement != null && "PropertyList".equals(propertyListElement.getLocalName()))
            {
               propertiesBag.parseProperties(propertyListElement);
            }
         }
         
         // Checked before the command is parsed and before any session is opened, so a wrong or
         // missing provider name faults without a login.
         if(!"SASSPS".equals(propertiesBag.getProviderName()))
         {
            XMLAException e = new XMLAException(MessageFormat.format(rb.getString("ExecuteEndpoint.provider.ex.fmt.txt"), "SASSPS"));
            e.setErrorCode(2000);
            e.setClientFault(true);
            throw e;
         }
         
         CommandBag commandBag = new CommandBag();
         
         OMElement commandElement = payloadElement.getFirstChildWithName(XMLAConstants.COMMAND_TAG);

         if(commandElement != null)
         {
            // Only the first child element is looked at; anything but StoredProcess leaves the
            // command bag empty, and it is passed to Execute as it is.
            OMElement storedProcessElement = commandElement.getFirstElement();
            if(storedProcessElement != null && "StoredProcess".equals(storedProcessElement.getLocalName()))
            {
               commandBag.parseCommand(storedProcessElement);
            }
         }
            
         // Created only after the provider check passes; the outer finally releases it, and its
         // null check covers faults thrown before this line.
         securityContextHelper = new SecurityContextHelper(configProps, _platformServices, isAllowingAnonCnx,
               propertiesBag.getUserName(), propertiesBag.getPassword(), propertiesBag.getDomain());
         SessionContextInterface localSessionContext = securityContextHelper.getSessionContext();
         
         Execute execute = new Execute(commandBag, propertiesBag, configProps, _platformServices.getInformationService());
         
         if (LOG.isDebugEnabled())
         {  
            LOG.debug("Configuration properties:");
            LOG.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
            Enumeration<?> propertyNames = configProps.propertyNames();
            while (propertyNames.hasMoreElements())
            {
               String name = (String) propertyNames.nextElement();
               LOG.debug(name + "=" + configProps.getProperty(name));
            }
            LOG.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
         }
         
         OMFactory omFactory = payloadElement.getOMFactory();
         
         responseElement = omFactory.createOMElement(XMLAConstants.EXECUTERESPONSE_TAG);
         responseElement.declareNamespace("urn:schemas-microsoft-com:xml-analysis", "n");
         
         OMElement returnElement = omFactory.createOMElement(XMLAConstants.RETURN_TAG); 
         responseElement.addChild(returnElement);

         // The bag carries the session into the execution. destroyAll in the inner finally
         // releases what it holds before the outer finally destroys the session context.
         ExecutionBag executionBag = new ExecutionBag();
         executionBag.setSessionContext(localSessionContext);

         InputStream resultStream = null;
         try
         {
            resultStream = execute.execute(executionBag);
            // Any of the three content types adds the result. A stream with no bytes available at
            // once counts as empty and adds nothing.
            if ( ((propertiesBag.getContentType() == XMLAConstants.CONTENT_TYPE_DATA) || 
                 (propertiesBag.getContentType() == XMLAConstants.CONTENT_TYPE_SCHEMA) ||
                 (propertiesBag.getContentType() == XMLAConstants.CONTENT_TYPE_SCHEMADATA))
                 && (resultStream != null) && ((resultStream.available() > 0)) )
            {
               StAXBuilder builder = new StAXOMBuilder(resultStream);               
               OMElement resultElement = builder.getDocumentElement();
               resultStream = null;  // builder.getDocumentElement will assume ownership of the stream
               returnElement.addChild(resultElement);
            }
         }
         finally
         {
            // Closed here only when the builder did not take it: on failure, or when no result was
            // added.
            if (resultStream != null)
            {
               try{
                  resultStream.close();
               } catch(IOException e){/** close quietly **/}
            }
            executionBag.destroyAll();
         }   
      }
      catch(Throwable t)
      {
         // Known exceptions keep their code and client flag; only the fault string is replaced
         // with one built from the code.
         if(t instanceof WSBaseException)
         {
            WSBaseException e = (WSBaseException)t;
            String faultString = MessageFormat.format(rb.getString("ExecuteEndpoint.faultstring.ex.fmt.txt"), Util.getErrorCodeString(e));
            e.setFaultString(faultString);
            throw e;
         }
         
         // Anything else, Errors included, is wrapped with the original as cause before its fault
         // string is set.
         XMLAException e = new XMLAException(MessageFormat.format(rb.getString("ExecuteEndpoint.unchecked.ex.fmt.txt"), t.getClass().getName(), t.getMessage()), t);
         String faultString = MessageFormat.format(rb.getString("ExecuteEndpoint.faultstring.ex.fmt.txt"), Util.getErrorCodeString(e));
         e.setFaultString(faultString);
         throw e;
      }
      finally
      {
         if(securityContextHelper != null)
         {
            securityContextHelper.destroy();
         }
      }
      if (LOG.isDebugEnabled())
      {
         LOG.debug("Execute exit.");
      }
      
      return responseElement;
   }   
}
