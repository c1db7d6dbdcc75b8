package com.ralnoro.web.services.spring.endpoint.xmla;

import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.svcs.commons.webservice.impl.endpoint.AbstractAxiomEndpoint;
import com.ralnoro.web.services.PlatformServices;
import com.ralnoro.web.services.RBHelper;
import com.ralnoro.web.services.SecurityContextHelper;
import com.ralnoro.web.services.Util;
import com.ralnoro.web.services.WSBaseException;
import com.ralnoro.web.services.dao.ConfigDAO;
import com.ralnoro.web.services.xmla.Discover;
import com.ralnoro.web.services.xmla.PropertiesBag;
import com.ralnoro.web.services.xmla.RestrictionsBag;
import com.ralnoro.web.services.xmla.XMLAConstants;
import com.ralnoro.web.services.xmla.XMLAException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.impl.builder.StAXBuilder;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.log4j.Logger;

/**
 * The Discover endpoint implementation, extending from AxiomEndpoint. This class provides
 * support for the 'Discover' operation, and uses dependency injection to set up its
 * dependencies. The entry point for this class/operation is the invokeInternal method.
 */
public class DiscoverAxiomEndpoint extends AbstractAxiomEndpoint
{
   /**
    * Both are set by injection; invokeInternal uses them without null checks.
    */
   private ConfigDAO _configDAO;
   private PlatformServices _platformServices;
   
   private static final Logger LOG = Logger.getLogger(DiscoverAxiomEndpoint.class);
   private static final ResourceBundle rb = RBHelper.getBundle(DiscoverAxiomEndpoint.class);
   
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
    * by the Discover operation.
    * 
    * @param configDAO An instance of a ConfigDAO implementation.
    */
   public void setConfigDAO(ConfigDAO configDAO)
   {
      _configDAO = configDAO;
   }

   
   /**
    * This is the entry point for this operation.  The base class invokes this method.
    * The following is the Discover WSDL schema:
    * 
    * <p><code>
    * <![CDATA[
    * 
    * <element name="Discover" type="tns:Discover" />
    * 
    * <complexType name="Discover">
    *     <sequence>
    *         <element name="RequestType" type="xsd:string" minOccurs="1" maxOccurs="1" />
    *         <element name="Restrictions" type="tns:Restrictions" minOccurs="0" maxOccurs="1" />
    *         <element name="Properties" type="tns:Properties" minOccurs="0" maxOccurs="1" />
    *     </sequence>
    * </complexType>
    * 
    * <complexType name="Restrictions">
    *     <sequence>
    *         <any process="strict" minOccurs="0" maxOccurs="unbounded" />
    *     </sequence>
    * </complexType>
    * 
    * <complexType name="Properties">
    *     <sequence>
    *         <any process="strict" minOccurs="0" maxOccurs="unbounded" />
    *     </sequence>
    * </complexType>
    * 
    * <element name="DiscoverResponse" type="tns:DiscoverResponse" />
    * 
    * <complexType name="DiscoverResponse">
    *     <sequence>
    *         <element name="return" type="tns:return" minOccurs="0" maxOccurs="1" />
    *     </sequence>
    * </complexType>
    * 
    * <complexType name="return">
    *     <sequence minOccurs="0" maxOccurs="unbounded">
    *         <any />
    *     </sequence>
    * </complexType>
    * 
    * ]]>
    * </code></p>
    * 
    * @param payloadElement The payload element of the Discover service.
    * @return The Discover response payload element.
    */
   public OMElement invokeInternal(OMElement payloadElement) throws Exception
   {
      if (LOG.isDebugEnabled())
      {
         LOG.debug("Discover enter.");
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
         
         // Once the key exists, only "true" in any case keeps anonymous connections; "yes", "1" or
         // an empty value turn them off. Without the key they stay allowed.
         if (configProps.containsKey("AnonymousExecution"))
         {
            String strAnonExecution = configProps.getProperty("AnonymousExecution");  
            if (!Boolean.parseBoolean(strAnonExecution))
            {
               isAllowingAnonCnx = false;
            }
         }
         
         String requestType = null;
         
         PropertiesBag propertiesBag = new PropertiesBag();
         RestrictionsBag restrictionsBag = new RestrictionsBag();
         
         OMElement requestTypeElement = payloadElement.getFirstChildWithName(XMLAConstants.REQUESTTYPE_TAG);
         if(requestTypeElement != null)
         {
            requestType = requestTypeElement.getText();
         }
         
         // Only a missing RequestType element gets here, since the test is for null rather than
         // empty text. This is a client fault with code 2000.
         if(requestType == null)
         {
            XMLAException e = new XMLAException(rb.getString("DiscoverEndpoint.missing.request.type.ex.txt"));
            e.setErrorCode(2000);
            e.setClientFault(true);
            throw e;
         }
         
         OMElement propertiesElement = payloadElement.getFirstChildWithName(XMLAConstants.PROPERTIES_TAG);
         
         if(propertiesElement != null)
         {
            // Only the first child element is looked at; if it is not PropertyList, the bag keeps
            // its defaults.
            OMElement propertyListElement = propertiesElement.getFirstElement();
            if(propertyListElement != null && "PropertyList".equals(propertyListElement.getLocalName()))
            {
               propertiesBag.parseProperties(propertyListElement);
            }
         }
         
         // Checked before restrictions are parsed and before any session is opened, so a wrong or
         // missing provider name faults without a login. The match is exact, case included.
         if(!"SASSPS".equals(propertiesBag.getProviderName()))
         {
            XMLAException e = new XMLAException(MessageFormat.format(rb.getString("DiscoverEndpoint.provider.ex.fmt.txt"), "SASSPS"));
            e.setErrorCode(2000);
            e.setClientFault(true);
            throw e;
         }
         
         
         OMElement restrictionsElement = payloadElement.getFirstChildWithName(XMLAConstants.RESTRICTIONS_TAG);
         
         if(restrictionsElement != null)
         {
            OMElement restrictionListElement = restrictionsElement.getFirstElement();
            if(restrictionListElement != null && "RestrictionList".equals(restrictionListElement.getLocalName()))
            {
               restrictionsBag.parseRestrictions(restrictionListElement);
            }
         }
         
         // Created only after every request check passes; the finally block releases it on success
         // and failure, and its null check covers faults thrown before this line.
         securityContextHelper = new SecurityContextHelper(configProps, _platformServices, isAllowingAnonCnx,
               propertiesBag.getUserName(), propertiesBag.getPassword(), propertiesBag.getDomain());
         SessionContextInterface localSessionContext = securityContextHelper.getSessionContext();
         
         Discover discover = new Discover(requestType, restrictionsBag, propertiesBag);
         
         OMFactory omFactory = payloadElement.getOMFactory();
         
         responseElement = omFactory.createOMElement(XMLAConstants.DISCOVERRESPONSE_TAG);
         responseElement.declareNamespace("urn:schemas-microsoft-com:xml-analysis", "n");
         
         OMElement returnElement = omFactory.createOMElement(XMLAConstants.RETURN_TAG); 
         responseElement.addChild(returnElement);
         
         String rowsetNS = discover.getSchemaNS();
         
         // The root element's namespace comes from the Discover object built from the request
         // type, so schema and rows share that namespace.
         QName qName = new QName(rowsetNS, "root", "r");
         OMElement rootElement = omFactory.createOMElement(qName);
         rootElement.declareNamespace(rowsetNS, "r");      
         
         returnElement.addChild(rootElement);
         
         // Schema is added before data, so within root the schema element always precedes the
         // rows.
         if((propertiesBag.getContentType() == XMLAConstants.CONTENT_TYPE_SCHEMA) || 
            (propertiesBag.getContentType() == XMLAConstants.CONTENT_TYPE_SCHEMADATA))
         {
            InputStream schemaStream = discover.getSchema();
            StAXBuilder builder = new StAXOMBuilder(schemaStream);
            OMElement schemaElement = builder.getDocumentElement();
            rootElement.addChild(schemaElement);
         }
         
         // Data is fetched even when only the schema was asked for; the test below then drops it.
         String data = discover.getData(localSessionContext, _platformServices.getInformationService());
         
         // Empty data adds nothing, leaving root with at most the schema.
         if(((propertiesBag.getContentType() == XMLAConstants.CONTENT_TYPE_DATA) ||
             (propertiesBag.getContentType() == XMLAConstants.CONTENT_TYPE_SCHEMADATA)) &&
             (data.length() > 0))
         {
            // Data may hold several sibling rows with no common parent; the wrapper gives the
            // parser one root. E.g. "<row/><row/>" becomes "<Data><row/><row/></Data>", and only
            // the rows move under root.
            StringBuffer sb = new StringBuffer("<Data>");
            sb.append(data);
            sb.append("</Data>");
            
            XMLStreamReader xmlReader = XMLInputFactory.newInstance().createXMLStreamReader(new ByteArrayInputStream(sb.toString().getBytes("UTF-8")));               
            StAXBuilder builder = new StAXOMBuilder(omFactory, xmlReader);
            OMElement dataElement = builder.getDocumentElement();
            
            // collect first, then move, so the iterator is not disturbed
            Iterator<?> childIter = dataElement.getChildElements();
            List<OMElement> toAdd = new ArrayList<OMElement>();
            while(childIter.hasNext())
            {
               OMElement childElement = (OMElement)childIter.next();
               toAdd.add(childElement);
            }
            
            for(OMElement childElement : toAdd)
               rootElement.addChild(childElement);
            
         }
      }
      catch(Throwable t)
      {
         
         // Known exceptions keep their code and client flag; only the fault string is replaced
         // with one built from the code.
         if(t instanceof WSBaseException)
         {            
            WSBaseException e = (WSBaseException)t;
            String faultString = MessageFormat.format(rb.getString("DiscoverEndpoint.faultstring.ex.fmt.txt"), Util.getErrorCodeString(e));
            e.setFaultString(faultString);
            throw e;
         }
         
         // Anything else, Errors included, is wrapped with the original as cause, so the fault
         // resolver can list that cause in the fault detail.
         XMLAException e = new XMLAException(MessageFormat.format(rb.getString("DiscoverEndpoint.unchecked.ex.fmt.txt"), t.getClass().getName(), t.getMessage()), t);
         String faultString = MessageFormat.format(rb.getString("DiscoverEndpoint.faultstring.ex.fmt.txt"), Util.getErrorCodeString(e));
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
         LOG.debug("Discover exit.");
      }
            
      return responseElement;
   }   
}
