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
import org.apache.axis2.AxisFault;

/**
 * 
 * <code>WebServiceMaker</code> class enables you to easily call RPC-based web
 * serives on BI Server from the Java API. Shared classes are used so that it is
 * possible to pass the DeployedComponent for the service to this class, or just
 * pass the endpoint directly.
 * 
 */
public class WebServiceMaker {
    /**
     * Each constructor sets exactly one of deployedComponent and endpoint. getEndpoint derives
     * endpoint from the component on first use and caches it.
     */
    protected DeployedComponent deployedComponent;

    protected URL endpoint;

    /**
     * The metadata name to use to retrieve the web service maker
     * logical/deployed web service from the metadata repository.
     */
    public static final String METADATA_NAME = "WebServiceMaker";

    /**
     * The name of the registered SAS application used to locate the web
     * service maker for the Java-based BI Web Services.
     */
    public static final String REGISTERED_SAS_APPLICATION_IDENTIFIER = "Registered SAS Application";

    /**
     * The name of the web services software component of .NET-based BI Web
     * Services.
     */
    public static final String BIWEBSERVICES_DOTNET_IDENTIFIER = "BI Web Services for .NET 9.2";

    /**
     * The name of the web services software component of Java-based BI Web
     * Services.
     */
    public static final String BIWEBSERVICES_JAVA_IDENTIFIER = "BI Web Services for Java 9.4";

    /**
     * This constructor takes a DeployedComponent as a parameter.
     * 
     * @param deployedComponent
     */
    public WebServiceMaker(DeployedComponent deployedComponent) {
        this.deployedComponent = deployedComponent;
    }

    /**
     * This constructor takes an URL.
     * 
     * @param endpoint
     */
    public WebServiceMaker(URL endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * This method returns the endpoint of the underlying DeployedComponent.
     * 
     * @return This returns the endpoint (URL) of the passed in DeployedComponent
     * 
     * @throws RemoteException
     * @throws MdException
     */
    public URL getEndpoint() throws RemoteException, MdException {
        // Resolution runs only while no endpoint is known. If nothing is found or the URL is
        // malformed, endpoint stays null and null is returned, so the next call tries again.
        if (endpoint == null && deployedComponent != null) {
            boolean useJavaInference = false; // should we infer Java pooled-server infer based on BIWS .NET like connection?
            TCPIPConnection tcpipConnection = null;

            int numConnections = deployedComponent.getSourceConnections() == null ? 0 : deployedComponent.getSourceConnections().size();

            // When there are source connections, the first TCPIPConnection wins and other
            // connection types are skipped.
            if (deployedComponent.getSourceConnections() != null && numConnections > 0) {
                // pooled server does not have more than one source connection hopefully
                for (Iterator it = deployedComponent.getSourceConnections().iterator(); it.hasNext();) {
                    Object connection = it.next();

                    if (connection instanceof TCPIPConnection) {
                        tcpipConnection = (TCPIPConnection) connection;
                        break;
                    }
                }
            } else {
                // No source connections (not a pooled server or a bug in the server deployment).
                // Inspect the unpooled/unmanaged Java server registered host that roughly matches a pooled server host
                SoftwareComponent parentSC = deployedComponent.getDescriptiveComponent();

                // if a managed/unpooled server Java, infer stored process service location
                if (parentSC != null && parentSC.getName().equals(BIWEBSERVICES_JAVA_IDENTIFIER)) {
                    // Without source connections, only a component described as the Java BI Web
                    // Services is inspected. Its deployed components are searched for the
                    // registered application entry. Only that entry's first source connection is
                    // used, and only if it is a TCPIPConnection.
                    for (Iterator it = parentSC.getDeployedComponents().iterator(); it.hasNext();) {
                        DeployedComponent dc = (DeployedComponent) it.next();

                        // if there is a REGISTERED_SAS_APPLICATION_IDENTIFIER component inspect its first
                        // source connection to see if it is a TCPIPConnection
                        if (dc.getName().equals(REGISTERED_SAS_APPLICATION_IDENTIFIER)) {
                            if (dc.getSourceConnections() != null) {
                                Iterator scIt = dc.getSourceConnections().iterator();
                                if (scIt.hasNext()) {
                                    Object connection = scIt.next();
                                    if (connection instanceof TCPIPConnection) {
                                        tcpipConnection = (TCPIPConnection) connection;
                                        // we need to infer a Java pooled-server style endpoint from this
                                        useJavaInference = true;
                                    }
                                }

                            }

                            // Stop at the first registered entry that yielded a connection;
                            // otherwise keep scanning the remaining components.
                            if (tcpipConnection != null) {
                                break;
                            }
                        }
                    }
                }
            }

            // if we have a connection we can at least return a URL
            if (tcpipConnection != null) {
                // A malformed URL is swallowed here, leaving endpoint null.
                try {
                    String path = tcpipConnection.getService();

                    // If we piggy-backed usage of a REGISTERED_SAS_APPLICATION_IDENTIFIER on an unpooled
                    // BIWEBSERVICES_JAVA_IDENTIFIER we need to add the BIWS Java service suffix to the registered URL
                    if (useJavaInference) {
                        // The registered path lacks the maker's own service path, so it is
                        // appended. For example, "/ws" and "/ws/" both become
                        // "/ws/services/WebServiceMaker".
                        if (!path.endsWith("/")) {
                            path += "/";
                        }

                        path += "services/WebServiceMaker";
                    }

                    endpoint = new URL(tcpipConnection.getCommunicationProtocol(), tcpipConnection.getHostName(), tcpipConnection.getPort(),
                                    path);
                } catch (MalformedURLException e) {
                }
            }
        }

        return endpoint;
    }

    /**
     * This delets a service from the endpoint associated with the deployed
     * component
     * 
     * @param serviceName
     *            the name of the web service to delete
     * @param username
     * @param password
     * @throws RemoteException
     * @throws MdException
     * @throws AxisFault
     */
    public void deleteService(String serviceName, String username, String password) throws RemoteException, MdException, AxisFault {

        // Create BIWebServiceClient (rather than Axis2 ServiceClient) so that default NBA SOAP
        // authentication settings are setup for our server
        BIWebServiceClient client;
        // A new client is built on every call, so the endpoint, action and timeout are read afresh
        // each time.
        client = new BIWebServiceClient(getEndpoint(), BIWebServiceClient.REMOVE_WEB_SERVICE_ACTION_92, username, password);

        OMElement payload = GetRemoveWebServiceElement(serviceName);
        // The reply is not inspected. A server-side failure surfaces only as an AxisFault from
        // sendReceive.
        client.sendReceive(payload);

    }

    /**
     * This deletes a service from the endpoint associated with the deployed
     * component
     * 
     * @param serviceName
     *            The name of the web service to delete
     * @param userContext
     * @throws ServiceException
     * @throws RemoteException
     * @throws MdException
     */
    public void deleteService(String serviceName, UserContextInterface userContext) throws ServiceException, RemoteException, MdException {
        // Retrieve generated OTP (one time password)
        Credentials creds = GetOTP(userContext);
        // A new one-time password is generated for each delete.
        deleteService(serviceName, creds.username, creds.password);
    }

    /**
     * Makes an RPC web service using the web service maker. Returns the URL of
     * the web service
     * 
     * @param webServiceName
     *            Name of the new web service
     * @param stps
     * @param namespace
     * @param keywords
     * @param username
     * @param password
     * @param createMetadata
     *            whether metadata should be created or not
     * @return web services URL
     * @throws AxisFault
     * @throws RemoteException
     * @throws MdException
     * @throws MalformedURLException
     */
    public URL makeWebService(String webServiceName, String[] stps, String namespace, String[] keywords, String username, String password,
                    boolean createMetadata) throws AxisFault, RemoteException, MdException, MalformedURLException {
        // Checked before any endpoint lookup or network call.
        if (stps == null || stps.length < 1) {
            throw new IllegalArgumentException("You must include stored processes to create a web service");
        }

        // Create BIWebServiceClient (rather than Axis2 ServiceClient) so that default NBA SOAP
        // authentication settings are setup for our server
        BIWebServiceClient client;
        client = new BIWebServiceClient(getEndpoint(), BIWebServiceClient.MAKE_WEB_SERVICE_ACTION_92, username, password);

        OMElement payload = getMakeWebServiceElement(webServiceName, stps, namespace, keywords, createMetadata);

        // The service URL is the text of the reply's first child element. Null or empty text gives
        // null, and text that is not a URL throws MalformedURLException.
        OMElement result = client.sendReceive(payload);
        if (result != null) {
            OMElement elem = result.getFirstElement();
            String ret = elem.getText();
            return ((ret == null) || ret.length() <= 0) ? null : new URL(ret);
        } else {
            // Unlike in listWebServices, a missing reply is treated as an error here.
            throw new AxisFault("Web Service Maker did not return a result");
        }

    }

    /**
     * This makes an RPC web service using the web service maker. Returns the
     * URL of the web service
     * 
     * @param webServiceName
     *            Name of the new web service
     * @param stps
     * @param namespace
     * @param keywords
     * @param userContext
     * @param createMetadata
     *            Whether metadata should be created or not
     * @return web services URL
     * @throws AxisFault
     * @throws RemoteException
     * @throws MdException
     * @throws MalformedURLException
     * @throws ServiceException
     */
    public URL makeWebService(String webServiceName, String[] stps, String namespace, String[] keywords, UserContextInterface userContext,
                    boolean createMetadata) throws AxisFault, RemoteException, MdException, MalformedURLException, ServiceException {
        // Repeated here so that no one-time password is generated for a request that would be
        // rejected anyway.
        if (stps == null || stps.length < 1) {
            throw new IllegalArgumentException("You must include stored processes to create a web service");
        }

        // Retrieve generated OTP (one time password)
        Credentials creds = GetOTP(userContext);

        return makeWebService(webServiceName, stps, namespace, keywords, creds.username, creds.password, createMetadata);
    }

    /**
     * Lists web services in the currentproject session's server.
     * 
     * @param userContext
     *            the user context of the current thread
     * @return a list of deployed web services
     * @throws AxisFault
     * @throws RemoteException
     * @throws MdException
     * @throws ServiceException
     */
    public List listWebServices(UserContextInterface userContext) throws AxisFault, RemoteException, MdException, ServiceException {

        List retList = new ArrayList();

        // Retrieve generated OTP (one time password)
        Credentials creds = GetOTP(userContext);

        // Create BIWebServiceClient (rather than Axis2 ServiceClient) so that default NBA SOAP
        // authentication settings are setup for our server
        BIWebServiceClient client;
        // The one-time password is generated before the endpoint is looked up, so it is used up
        // even if no endpoint is found.
        client = new BIWebServiceClient(getEndpoint(), BIWebServiceClient.LIST_WEB_SERVICES_ACTION_92, creds.username, creds.password);

        OMElement payload = getListWebServicesElement();

        OMElement result = client.sendReceive(payload);
        // A null reply yields an empty list rather than an error.
        if (result != null) {
            OMElement listResult = result.getFirstElement();
            for (Iterator children = listResult.getChildElements(); children.hasNext();) {
                OMElement elem = (OMElement) children.next();
                // Only children named "string" are kept, in document order; all other elements are
                // skipped.
                if (elem.getLocalName().equals("string")) {
                    String serviceName = elem.getText();
                    retList.add(serviceName);
                }
            }
        }
        return retList;
    }

    /**
     * Get whole OMElement for the RemoveWebService method.
     * 
     * @param serviceName
     * @return
     */
    public static OMElement GetRemoveWebServiceElement(String serviceName) {
        // All request elements use the service namespace as the default namespace (empty prefix),
        // so they are written without a prefix.
        OMFactory fac = OMAbstractFactory.getOMFactory();

        // Create namespace
        OMNamespace omNs = fac.createOMNamespace(BIWebServiceClient.WEB_SERVICES_NS_92, "");

        // <RemoveWebService>
        OMElement method = fac.createOMElement("RemoveWebService", omNs);
        {
            // <serviceName>
            // </serviceName>
            OMElement serviceNameEl = fac.createOMElement("serviceName", omNs);
            OMText serviceNameText = fac.createOMText(serviceNameEl, serviceName);
            serviceNameEl.addChild(serviceNameText);
            method.addChild(serviceNameEl);
        }
        // </RemoveWebService>

        return method;

    }

    /**
     * Gets the credentials from the server and using One Time Password (OTP)
     * 
     * @param userContext
     *            the user context of the current thread
     * @return the password and user name creds
     * @throws ServiceException
     * @throws RemoteException
     */
    protected static Credentials GetOTP(UserContextInterface userContext) throws ServiceException, RemoteException {
        // Asks the auth server for a fresh one-time password. The principal and credential are
        // turned into strings for the SOAP UsernameToken.
        Credentials creds = new Credentials();

        ServerInterface authServer = userContext.getAuthServer();
        UserIdentityInterface id = authServer.generatePassword(null);

        creds.username = id.getPrincipal().toString();
        creds.password = id.getCredential().toString();

        return creds;
    }

    /**
     * Get the whole OMElement for the MakeWebService method.
     * 
     * @param webServiceName
     * @param stps
     * @param namespace
     * @param keywords
     * @param createMetadata
     * @return The OMElement for the MakeWebService method
     */
    public static OMElement getMakeWebServiceElement(String webServiceName, String[] stps, String namespace, String[] keywords,
                    boolean createMetadata) {
        // The children appear in the order they are added: storedProcessPaths, serviceName,
        // serviceNamespace, keywords, then publishMetadata.
        OMFactory fac = OMAbstractFactory.getOMFactory();

        // Create namespace
        OMNamespace omNs = fac.createOMNamespace(BIWebServiceClient.WEB_SERVICES_NS_92, "");
        // <MakeWebService>
        OMElement method = fac.createOMElement("MakeWebService", omNs);
        {
            // These variables are reused for every <string> element, in both the stored process
            // paths and the keywords.
            OMElement stringElement = null;
            OMText stringElementText = null;
            // <storedProcessPaths>
            OMElement storedProcessPaths = fac.createOMElement("storedProcessPaths", omNs);
            {
                // Add strings to stored processes
                for (int i = 0; i < stps.length; ++i) {
                    // <string>
                    stringElement = fac.createOMElement("string", omNs);
                    // Add text
                    stringElementText = fac.createOMText(stringElement, stps[i]);
                    // Keeps the text inline in the message instead of allowing it to be sent as an
                    // MTOM attachment.
                    stringElementText.setOptimize(false);
                    stringElement.addChild(stringElementText);
                    // </string>
                    storedProcessPaths.addChild(stringElement);
                }
            }
            method.addChild(storedProcessPaths);
            // </storedProcessPaths>

            // <serviceName>
            OMElement serviceName = fac.createOMElement("serviceName", omNs);
            {
                // Add text
                OMText serviceNameText = fac.createOMText(serviceName, webServiceName);
                serviceNameText.setOptimize(false);
                serviceName.addChild(serviceNameText);
            }
            method.addChild(serviceName);
            // </serviceName>

            // <serviceNamespace>
            OMElement serviceNamespace = fac.createOMElement("serviceNamespace", omNs);
            {
                // Add text
                if (namespace != null) {
                    OMText serviceNamespaceText = fac.createOMText(serviceNamespace, namespace);
                    serviceNamespaceText.setOptimize(false);
                    serviceNamespace.addChild(serviceNamespaceText);
                }
            }
            // The serviceNamespace element is sent even when namespace is null, and is then empty.
            // Likewise, keywords is sent empty when keywords is null.
            method.addChild(serviceNamespace);
            // </serviceNamespace>

            // <keywords>
            OMElement keywordsEl = fac.createOMElement("keywords", omNs);
            {
                // Add strings to keywords
                if (keywords != null) {
                    for (int i = 0; i < keywords.length; ++i) {
                        // <string>
                        stringElement = fac.createOMElement("string", omNs);
                        // Add text
                        stringElementText = fac.createOMText(stringElement, keywords[i]);
                        stringElementText.setOptimize(false);
                        stringElement.addChild(stringElementText);
                        // </string>
                        keywordsEl.addChild(stringElement);
                    }
                }
            }
            // </keywords>
            method.addChild(keywordsEl);

            // <publishMetadata>
            // </publishMetadata>
            OMElement publishMetadataEl = fac.createOMElement("publishMetadata", omNs);
            {
                // Sent as the text "true" or "false".
                OMText publishMetadataText = fac.createOMText(publishMetadataEl, String.valueOf(createMetadata));
                publishMetadataEl.addChild(publishMetadataText);
            }
            method.addChild(publishMetadataEl);
        }
        // </MakeWebService>

        return method;

    }

    /**
     * Get the whole OMElement for the ListWebServices method.
     * 
     * @return The OMElement for the ListWebServices method
     */
    public static OMElement getListWebServicesElement() {
        // ListWebServices takes no arguments, so the request is a single empty element.
        OMFactory fac = OMAbstractFactory.getOMFactory();

        // Create namespace
        OMNamespace omNs = fac.createOMNamespace(BIWebServiceClient.WEB_SERVICES_NS_92, "");

        // <ListWebServices>
        return fac.createOMElement("ListWebServices", omNs);
    }

    /**
     * A simple class to pass around user name and password values.
     */
    protected static class Credentials {
        /**
         * Plain field holder, filled in by GetOTP.
         */
        public String username;

        public String password;
    }

}
