package com.ralnoro.web.services.common;

import com.ralnoro.metadata.remote.DeployedComponent;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.SoftwareComponent;
import com.ralnoro.metadata.remote.TCPIPConnection;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.user.UserIdentityInterface;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMText;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axis2.AxisFault;

/**
 *  Helper class for working with SAS Web Service Maker and its service endpoint.
 *  That involves discovering the endpoint from DeployedComponent metadata; building,
 *  deleting, and listing services from SAS Web Service Maker Manager; building up OMElements to 
 *  invoke SAS Web Service Maker Manager; etc.
 */
public class WebServiceMaker {

	public static final String METADATA_NAME = "WebServiceMaker";
	/**
	 * Compared with the names of deployed components under the parent software component.
	 */
	public static final String REGISTERED_SAS_APPLICATION_IDENTIFIER = "Registered SAS Application";
	public static final String BIWEBSERVICES_DOTNET_IDENTIFIER = "BI Web Services for .NET 9.2";
	/**
	 * Compared with the name of the parent software component when looking up the endpoint.
	 */
	public static final String BIWEBSERVICES_JAVA_IDENTIFIER = "BI Web Services for Java 9.4";

	/**
	 * Exactly one of the two fields is set by each constructor; endpoint is filled in later by
	 * getEndpoint.
	 */
	protected DeployedComponent deployedComponent;
	protected URL endpoint;
	
	/**
	 * Constructor for WebServiceMaker where we know the DeployedComponent
	 * @param deployedComponent
	 */
	public WebServiceMaker(DeployedComponent deployedComponent) {
		this.deployedComponent = deployedComponent;
	}
	
	/**
	 * Constructor for WebServiceMaker where we know the endpoint
	 * @param endpoint
	 */
	public WebServiceMaker(URL endpoint)
	{
		this.endpoint = endpoint;
	}

	/**
	 * Get the endpoint to invoke the WebServiceMaker web service
	 * @return an endpoint for WebServiceMaker Web Service
	 * @throws RemoteException
	 * @throws MdException
	 */
	public URL getEndpoint() throws RemoteException, MdException {
		// The endpoint is resolved once and cached in the field. An endpoint given to the
		// constructor skips the lookup entirely.
		if (endpoint == null && deployedComponent != null) {

			TCPIPConnection tcpipConnection = null;
			boolean useJavaInference = false;

			int numConnections = deployedComponent
					.getSourceConnections() == null ? 0 : deployedComponent
					.getSourceConnections().size();
			// The component's own source connections take precedence. The parent lookup runs only
			// when that list is null or empty. A non-empty list without any TCP/IP connection
			// leaves the endpoint unresolved.
			if ((deployedComponent
					.getSourceConnections() != null)
					&& (numConnections > 0)) {
				// check for the source connections if there is any and choose
				// the first connection that is of tcp/ip type
				for (java.util.Iterator i = deployedComponent
						.getSourceConnections().iterator(); i
						.hasNext();) {
					Object connection = i.next();
					// The first TCP/IP connection in iteration order wins; any later ones are
					// ignored.
					if (connection instanceof TCPIPConnection) {
						tcpipConnection = (TCPIPConnection) connection;
						break;
					}
				}
			} else {
				// traverse the parent software component for the connection
				SoftwareComponent parentSC = deployedComponent
						.getDescriptiveComponent();
				// The fallback applies only when the parent software component carries the Java
				// identifier name.
				if (parentSC != null
						&& parentSC
								.getName()
								.equals(WebServiceMaker.BIWEBSERVICES_JAVA_IDENTIFIER)) {
					// search for deployed component that is registered sas application
					for (Iterator it = parentSC.getDeployedComponents()
							.iterator(); it.hasNext();) {
						DeployedComponent dc = (DeployedComponent) it.next();
						if (dc.getName().equals(
								WebServiceMaker.REGISTERED_SAS_APPLICATION_IDENTIFIER)) {
							// use its first connection if that is a tcpip connection
							if (dc.getSourceConnections() != null) {
								Iterator scIt = dc
										.getSourceConnections().iterator();
								// Only the first connection of each registered application is
								// considered. If it is not TCP/IP, the search moves on to the next
								// deployed component with that name.
								if (scIt.hasNext()) {
									Object connection = scIt.next();
									if (connection instanceof TCPIPConnection) {
										tcpipConnection = (TCPIPConnection) connection;
										useJavaInference = true;
									}
								}

							}

							if (tcpipConnection != null) {
								break;
							}
						}
					}
				}
			}

			if (tcpipConnection != null) {
				try {
					String path = tcpipConnection.getService();
					// A connection found through the registered application points at the
					// application root, so "services/WebServiceMaker" is appended. For example,
					// "/app" and "/app/" both become "/app/services/WebServiceMaker". A connection
					// found directly on the deployed component is used as is.
					if (useJavaInference) {
						if (!(path.endsWith("/")))
							path += "/";
						path += "services/WebServiceMaker";
					}
					// Built from protocol, host, port and path. On MalformedURLException the field
					// stays null, so this call returns null and the next call tries again.
					endpoint = new URL(tcpipConnection
							.getCommunicationProtocol(), tcpipConnection
							.getHostName(),
							tcpipConnection.getPort(), path);
				} catch (MalformedURLException e) {
				}
			}

		}

		// May be null when neither constructor value leads to a TCP/IP connection.
		return endpoint;

	}

	
	/**
	 * Delete a given web service from SAS Web Service Maker Manager
	 * @param serviceName - Service name to delete
	 * @param username - User calling delete
	 * @param password - User calling delete's password
	 * @throws RemoteException
	 * @throws MdException
	 * @throws AxisFault
	 */
	public void deleteService(String serviceName, String username, String password) throws RemoteException, MdException, AxisFault {
	  // Credentials travel twice: through the client options (Rampart and HTTP) and in the
	  // explicit WS-Security header added below.
	  BIWebServiceClient client = new BIWebServiceClient(getEndpoint(), BIWebServiceClient.REMOVE_WEB_SERVICE_ACTION_92, username, password);
      SOAPHeaderBlock securityElement = getSecurityElement(username, password);
      client.addHeader(securityElement);
      OMElement payload = GetRemoveWebServiceElement(serviceName);
      
      // The response body is ignored; a failure reaches the caller as AxisFault.
      client.sendReceive(payload);
	}
	
	/**
	 * Delete a given web service from SAS Web Service Maker Manager
	 * @param serviceName - Service name to delete
	 * @param userContext - User calling delete
	 * @throws ServiceException
	 * @throws RemoteException
	 * @throws MdException
	 */
	public void deleteService(String serviceName, UserContextInterface userContext) throws ServiceException, RemoteException, MdException {
		// Fresh credentials are requested from the authentication server on every call.
		Credentials creds = GetOTP(userContext);
		deleteService(serviceName, creds.username, creds.password);
	}
	
	/**
	 * Create a web service based on a set of provided stored process paths
	 * @param webServiceName - the name to call the service
	 * @param stps - A String[] that points to stored processes in the repository
	 * @param namespace - the namespace of the service, may be null
	 * @param keywords - keywords for the service, may be null
	 * @param username - User calling making service
	 * @param password - User calling making service's password
	 * @param createMetadata - boolean flag to turn off creation of metadata or not
	 * @throws AxisFault
	 * @throws RemoteException
	 * @throws MdException
	 * @throws MalformedURLException
	 */
	 public URL makeWebService(String webServiceName, String[] stps, String namespace, String[] keywords, String username, String password, boolean createMetadata)
      throws AxisFault, RemoteException, MdException, MalformedURLException 
     {
	     // Checked before any endpoint lookup or network call.
	     if (stps == null || stps.length < 1)
         {
	    	throw new IllegalArgumentException("You must include stored processes to create a web service");
         }

        BIWebServiceClient client = new BIWebServiceClient(getEndpoint(), BIWebServiceClient.MAKE_WEB_SERVICE_ACTION_92, username, password);
        SOAPHeaderBlock securityElement = getSecurityElement(username, password);
        client.addHeader(securityElement);
        OMElement payload = getMakeWebServiceElement(webServiceName, stps, namespace, keywords, createMetadata);
        OMElement result = client.sendReceive(payload);

        if (result != null) 
        {
            // The text of the first child element is taken as the URL of the new service. Empty
            // text yields null, and text that does not parse throws MalformedURLException.
            OMElement elem = result.getFirstElement();
            String wsUrl = elem.getText();
            if( wsUrl != null && wsUrl.length() > 0 )
                return new URL( wsUrl );
            else
                return null;
        } 
        else
        {
        	// A missing response is treated as an error here, while listWebServices returns an
        	// empty list in the same case.
        	throw new AxisFault("Web Service Maker did not return a result");
        }
    }
	 
     /**
      * Create a web service based on a set of provided stored process paths
      * @param webServiceName - the name to call the service
      * @param stps - A String[] that points to stored processes in the repository
      * @param namespace - the namespace of the service, may be null
      * @param keywords - keywords for the service, may be null
      * @param userContext - User calling making service
      * @param createMetadata - boolean flag to turn off creation of metadata or not
      * @throws AxisFault
      * @throws RemoteException
      * @throws MdException
      * @throws MalformedURLException
      * @throws ServiceException
      */
    public URL makeWebService(String webServiceName, String[] stps, String namespace, String[] keywords, UserContextInterface userContext, boolean createMetadata)
         throws AxisFault, RemoteException, MdException, MalformedURLException, ServiceException 
    {
        // Validated before GetOTP, so invalid input never triggers a credential request.
        if (stps == null || stps.length < 1)
        {
           throw new IllegalArgumentException("You must include stored processes to create a web service");
        }
        Credentials creds = GetOTP(userContext);
        return makeWebService(webServiceName, stps, namespace, keywords, creds.username, creds.password, createMetadata);
    }
    
	/**
	 * Get a list of services from SAS Web Service Maker Manager
	 * @return a List<String> of service names
	 * @param userContext - User calling making service
	 * @throws ServiceException
	 * @throws RemoteException
	 * @throws MdException
	 * @throws AxisFault
	 */
	public List listWebServices(UserContextInterface userContext) throws AxisFault, RemoteException, MdException, ServiceException {
		// Stays empty when the response is null or has no "string" children.
		List retList = new ArrayList();
		Credentials creds = GetOTP(userContext);
		BIWebServiceClient client = new BIWebServiceClient(getEndpoint(), BIWebServiceClient.LIST_WEB_SERVICES_ACTION_92, creds.username, creds.password);
		SOAPHeaderBlock securityElement = getSecurityElement(creds.username, creds.password);
		OMElement payload = getListWebServicesElement();
		client.addHeader(securityElement);
		OMElement result = client.sendReceive(payload);

		if( result != null )
        {
            OMElement listResult = result.getFirstElement();
            Iterator children = listResult.getChildElements();
            while( children.hasNext() )
            {
                OMElement elem = (OMElement)children.next();
                // Children are matched by local name only, so the namespace prefix does not
                // matter; elements with any other name are skipped.
                if( elem.getLocalName().equals("string") )
                {
                    // each string element holds a service name
                    String serviceName = elem.getText();
                    retList.add( serviceName );
                }
            }
        }
		return retList;
	}

	/**
	 * Create an OMElement to delete a specific service from SAS WebServiceMaker Manager.
	 * This is meant as a helper method in order to simplify calling the WebServiceMaker Manager SOAP endpoint.
	 * A sample of the SOAP this method is representing:
	<?xml version="1.0" encoding="UTF-8"?>
	<SOAP-ENV:Envelope
		xmlns:SOAP-ENV="http://schemas.xmlsoap.org/soap/envelope/"
		xmlns:xsd="http://www.w3.org/2001/XMLSchema"
		xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
		xmlns:SOAP-ENC="http://schemas.xmlsoap.org/soap/encoding/">
		<SOAP-ENV:Body SOAP-ENV:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/">
			<ns1:RemoveWebService
			  xmlns:ns1="http://support.ralnoro.com/xml/namespace/biwebservices/webservicemaker-9.2">
				<serviceName>ac651c07a33eac68b50f692624d7dd21</serviceName>
			</ns1:RemoveWebService>
		</SOAP-ENV:Body>
	</SOAP-ENV:Envelope>
	 
	 * @param serviceName - Service name to delete
	 * @return OMElement representing a delete operation for SAS WebServiceMaker Manager
	 */
	public static OMElement GetRemoveWebServiceElement(String serviceName) {
		// An empty prefix makes this a default namespace, so the child elements created with omNs
		// are in the same namespace.
		OMFactory fac = OMAbstractFactory.getOMFactory();
		OMNamespace omNs = fac
				.createOMNamespace(
						"http://support.ralnoro.com/xml/namespace/biwebservices/webservicemaker-9.2",
						"");
		OMElement method = fac.createOMElement("RemoveWebService", omNs);

		OMElement serviceNameEl = fac.createOMElement("serviceName", omNs);

		OMText serviceNameText = fac.createOMText(serviceNameEl,
				serviceName);
		serviceNameEl.addChild(serviceNameText);
		method.addChild(serviceNameEl);

		return method;
	}

	/**
	 * Utility method to obtain one time credentials from the authentication server of a UserContextInterface
	 * @param userContext
	 * @return Credentials object
	 * @throws ServiceException
	 * @throws RemoteException
	 */
	protected static Credentials GetOTP(UserContextInterface userContext) throws ServiceException, RemoteException {
		Credentials creds = new Credentials();
		ServerInterface authServer = userContext.getAuthServer();
		// The password is generated with a null argument. The principal and credential objects are
		// turned into strings with toString.
		UserIdentityInterface id = authServer.generatePassword(null);
		creds.username = id.getPrincipal().toString();
		creds.password = id.getCredential().toString();
		return creds;
	}

	/**
	 * Create an OMElement to call the MakeWebService method on SAS Web
	 * Service Maker Manager.  This is meant as a helper method in order to simplify
	 * calling the WebServiceMakerManager SOAP endpoint.
	 * <BR>
	<?xml version="1.0" encoding="UTF-8"?>
	<SOAP-ENV:Envelope
	    xmlns:SOAP-ENV="http://schemas.xmlsoap.org/soap/envelope/"
	    xmlns:xsd="http://www.w3.org/2001/XMLSchema"
	    xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
	    xmlns:SOAP-ENC="http://schemas.xmlsoap.org/soap/encoding/">
	  <SOAP-ENV:Body SOAP-ENV:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/">
	    <ns1:MakeWebService
	        xmlns:ns1="http://support.ralnoro.com/xml/namespace/biwebservices/webservicemaker-9.2">
	      <storedProcessPaths><string>/User Folders/sampleuser/My Folder/Test</string></storedProcessPaths>
	    </ns1:MakeWebService>
	  </SOAP-ENV:Body>
	</SOAP-ENV:Envelope>

	 * @param webServiceName - The webService name
	 * @param stps - the array of stored processes to create a service for
	 * @param namespace - the namespace of the service, may be null
	 * @param keywords - keywords for the service, may be null
	 * @param createMetadata - flag to set create metadata or not
	 * @return return OMElement representing a make operation for SAS Web Service Maker Manager
	 */
	public static OMElement getMakeWebServiceElement(String webServiceName, String[] stps, String namespace, String[] keywords, boolean createMetadata) {
		
		
		OMFactory fac = OMAbstractFactory.getOMFactory();
		OMNamespace omNs = fac.createOMNamespace(
						"http://support.ralnoro.com/xml/namespace/biwebservices/webservicemaker-9.2",
						"");
		OMElement method = fac.createOMElement("MakeWebService", omNs);
		OMElement stringElement = null;
		OMText stringElementText = null;
		OMElement storedProcessPaths = fac.createOMElement("storedProcessPaths", omNs);
		// The stored process paths keep the array order, and each one is wrapped in its own
		// "string" element.
		for(int i = 0; i < stps.length; i++)
		{
			stringElement = fac.createOMElement("string", omNs);
			stringElementText = fac.createOMText(stringElement, stps[i]);
			// setOptimize(false) keeps the text inline in the XML instead of marking it as a
			// candidate for an MTOM attachment.
			stringElementText.setOptimize(false);
			stringElement.addChild(stringElementText);
			storedProcessPaths.addChild(stringElement);
		}
		method.addChild(storedProcessPaths);
		
		OMElement serviceName = fac.createOMElement("serviceName", omNs);
		OMText serviceNameText = fac.createOMText(serviceName,webServiceName);
		serviceNameText.setOptimize(false);
		serviceName.addChild(serviceNameText);
		method.addChild(serviceName);
		
		// serviceNamespace and keywords are always emitted, just left empty when the argument is
		// null. The request therefore always has the same five children in fixed order:
		// storedProcessPaths, serviceName, serviceNamespace, keywords, publishMetadata.
		OMElement serviceNamespace = fac.createOMElement("serviceNamespace", omNs);
		if( namespace != null )
        {
			OMText serviceNamespaceText = fac.createOMText(serviceNamespace,namespace);
			serviceNamespaceText.setOptimize(false);
			serviceNamespace.addChild(serviceNamespaceText);
        }
		method.addChild(serviceNamespace);
		
		OMElement keywordsEl = fac.createOMElement("keywords", omNs);
        if( keywords != null )
        {
            for( int i = 0; i < keywords.length; i++)
            {
            	stringElement = fac.createOMElement("string", omNs);
            	stringElementText = fac.createOMText(stringElement, keywords[i]);
            	stringElementText.setOptimize(false);
            	stringElement.addChild(stringElementText);
            	keywordsEl.addChild(stringElement);
            }
        }
        method.addChild(keywordsEl);
        
        OMElement publishMetadataEl = fac.createOMElement("publishMetadata",omNs);
        // String.valueOf yields "true" or "false".
        OMText publishMetadataText = fac.createOMText(publishMetadataEl,String.valueOf(createMetadata));
        publishMetadataEl.addChild(publishMetadataText);
		method.addChild(publishMetadataEl);
		
		return method;
	}

	/**
	 * Create an OMElement to call the ListWebService method on SAS Web
	 * Service Maker Manager.  This is meant as a helper method in order to simplify
	 * calling the WebServiceMakerManager SOAP endpoint.
	 *
	<?xml version="1.0" encoding="UTF-8"?>
	<SOAP-ENV:Envelope
		xmlns:SOAP-ENV="http://schemas.xmlsoap.org/soap/envelope/"
		xmlns:xsd="http://www.w3.org/2001/XMLSchema"
		xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
		xmlns:SOAP-ENC="http://schemas.xmlsoap.org/soap/encoding/">
		<SOAP-ENV:Body SOAP-ENV:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/">
			<ns1:ListWebServices
				xmlns:ns1="http://support.ralnoro.com/xml/namespace/biwebservices/webservicemaker-9.2" />
		</SOAP-ENV:Body>
	</SOAP-ENV:Envelope>
	 * @return return an OMElement representing a list operation for SAS Web Service Maker Manager
	 */
	
	public static OMElement getListWebServicesElement() {
		OMFactory fac = OMAbstractFactory.getOMFactory();
		OMNamespace omNs = fac
				.createOMNamespace(
						"http://support.ralnoro.com/xml/namespace/biwebservices/webservicemaker-9.2",
						"");
		// The request element has no children; the operation takes no arguments.
		return fac.createOMElement("ListWebServices", omNs);
	}

	/**
	 * Holder for the user name and password returned by GetOTP.
	 */
	protected static class Credentials {
		/**
		 * One time username POJO
		 */
		public String username;
		
		/**
		 * One time password POJO
		 */
		public String password;
	}
	
	public static final String WSSECURITY_XML_NAMESPACE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	public static final String WSSECURITY_PASS_TYPE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText";

	/**
	 * Create a WS-Security header so we can pass a one time username/password. Sample:
	<wsse:Security SOAP-ENV:mustUnderstand="0"
	xmlns:wsse="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd">
		<wsse:UsernameToken>
			<wsse:Username>USERNAME_PLACEHOLDER</wsse:Username>
			<wsse:Password Type="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText">PASSWORD_PLACEHOLDER</wsse:Password>
		</wsse:UsernameToken>
	</wsse:Security>	
	 * @param userName - one time use username
	 * @param password - one time use password
	 * @return SOAPHeaderBlock representing WS-Security one time password header 
	 */
	public static SOAPHeaderBlock getSecurityElement(String userName, String password)
	{
		   // SOAP 1.1 factory, matching the envelope version set in BIWebServiceClient.
		   SOAPFactory soapFactory =  OMAbstractFactory.getSOAP11Factory();
		   OMNamespace securityOMNamespace = soapFactory.createOMNamespace(WSSECURITY_XML_NAMESPACE,"wsse");
		   // Header blocks are used for the nested elements as well, all in the wsse namespace.
		   SOAPHeaderBlock soapHeader = soapFactory.createSOAPHeaderBlock("Security", securityOMNamespace);
		   
		   // <wsse:UsernameToken > tag creation
		   SOAPHeaderBlock userTokenSOAPHeaderBlock = soapFactory.createSOAPHeaderBlock("UsernameToken", securityOMNamespace);
		  
		   // <wsse:Username> tag creation
		   SOAPHeaderBlock userNameSOAPHeaderBlock = soapFactory.createSOAPHeaderBlock("Username", securityOMNamespace);
		   userNameSOAPHeaderBlock.setText(userName);
		  
		   // <wsse:Password Type="..#PasswordText"> tag creation
		   SOAPHeaderBlock passwordSOAPHeaderBlock = soapFactory.createSOAPHeaderBlock("Password", securityOMNamespace);
		   // The Type value marks the password as plain text under the username token profile; the
		   // null namespace leaves the attribute unqualified.
		   passwordSOAPHeaderBlock.addAttribute("Type", WSSECURITY_PASS_TYPE, null);
		   passwordSOAPHeaderBlock.setText(password);

		   userTokenSOAPHeaderBlock.addChild(userNameSOAPHeaderBlock);
		   userTokenSOAPHeaderBlock.addChild(passwordSOAPHeaderBlock);
		   // Nesting is Security, then UsernameToken, then Username followed by Password.
		   soapHeader.addChild(userTokenSOAPHeaderBlock);
		  
		   return soapHeader;
	}

}
