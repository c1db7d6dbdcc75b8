package com.ralnoro.web.services.common;

import com.ralnoro.workspace.Workspace;
import com.ralnoro.workspace.WorkspaceFile;

import java.io.IOException;
import java.net.URL;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.neethi.Policy;
import org.apache.rampart.policy.model.RampartConfig;
import org.apache.wss4j.common.ext.WSPasswordCallback;

/**
 * A helper extension of Axis' ServiceClient and configures the client behavior based on 
 * endpoint and credentials. 
 */
public class BIWebServiceClient extends ServiceClient {
    /**
     * Remoting Service Manager Namespace
     */
    public final static String WEB_SERVICES_NS_92 = "http://support.ralnoro.com/xml/namespace/biwebservices/webservicemaker-9.2";
    /**
     * ListWebServices Action URI 9.2
     */
    public final static String LIST_WEB_SERVICES_ACTION_92 = WEB_SERVICES_NS_92 + "/ListWebServices";
    /**
     * MakeWebService Action URI
     */
    public final static String MAKE_WEB_SERVICE_ACTION_92 = WEB_SERVICES_NS_92 + "/MakeWebService";
    /**
     * RemoveWebService Action URI
     */
    public final static String REMOVE_WEB_SERVICE_ACTION_92 = WEB_SERVICES_NS_92 + "/RemoveWebService";

    /**
     * 15 Minute Default Timeout
     */
    private final static int DEFAULT_CLIENT_TIMEOUT = 900000;
    private Options _options;
    
    private class PWCBHandler implements CallbackHandler
    {
    	private String _username;
    	private String _password;
    	
    	public PWCBHandler(String username, String password)
    	{
    		_username = username;
    		_password = password;
    	}
    	
    	/* (non-Javadoc)
    	 * @see javax.security.auth.callback.CallbackHandler#handle(javax.security.auth.callback.Callback[])
    	 */
    	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
    	{
    		// Only the first callback whose identifier equals the configured user gets the
    		// password; any others are left unchanged. Every entry must be a WSPasswordCallback,
    		// or the cast throws ClassCastException.
    		for(int i = 0; i < callbacks.length; i++)
    		{
    			WSPasswordCallback pwcb = (WSPasswordCallback) callbacks[i];
    			if(pwcb.getIdentifier().equals(_username))
    			{
    				pwcb.setPassword(_password);
    				break;
    			}
    		}
    	}
    }

    /**
     * Helper method to set options on a ServiceClient instance.
     * 
     * @param endpoint The url of the endpoint to interact with
     * @param action The SOAP action URI
     * @param user The user name to pass if required
     * @param password The password to pass if required
     * @param timeoutInMillis A timeout indication in milliseconds
     * @throws AxisFault
     */
    private void setOptions(String endpoint, String action, String user, String password, int timeoutInMillis) throws AxisFault
    {
        // Boxed because Options properties are stored as objects.
        Integer timeout = new Integer(timeoutInMillis);
        // Reuses any Options the client already holds, so properties set earlier on it are kept
        // and only the ones below are overwritten.
        _options = getOptions() == null ? new Options() : getOptions();
        _options.setTo(new EndpointReference(endpoint));
        _options.setAction(action);
        _options.setCallTransportCleanup(true);
        _options.setTransportInProtocol("http");
        // SOAP 1.1 envelope namespace, matching the SOAP 1.1 factory used for the WS-Security
        // header in WebServiceMaker.
        _options.setSoapVersionURI("http://schemas.xmlsoap.org/soap/envelope/");
        // Chunking and MTOM are turned off so the request goes out as one plain XML body.
        _options.setProperty("__CHUNKED__", "false");
        _options.setProperty("enableMTOM","false");
        // The same value is used for both the socket read timeout and the connect timeout. With
        // the default, both are 900000 ms, which is 15 minutes.
        _options.setProperty("SO_TIMEOUT", timeout);
        _options.setProperty("CONNECTION_TIMEOUT",timeout);
        _options.setProperty("mustUnderstand", "0");
        // Hands the options to the client before the credential block. The credential properties
        // below are then added to this same Options object rather than passed in again.
        setOptions(_options);
        // Security is configured only when both user and password are non-null. If either is null,
        // no Rampart policy, password callback or user name is set and addressing is not engaged.
        if (user != null && password != null) {
        	_options.setProperty("WSAddressingVersion", "http://schemas.xmlsoap.org/ws/2004/08/addressing");
        	_options.setProperty("passwordCallbackRef", new PWCBHandler(user, password));
        	_options.setProperty("user", user);
        	Policy policy = new Policy();
        	RampartConfig rampartConfig= new RampartConfig();
        	rampartConfig.setUser(user);
        	// Rampart receives the handler by class name here, while a ready instance built with
        	// the user and password is also stored under passwordCallbackRef.
        	rampartConfig.setPwCbClass(PWCBHandler.class.getName());
        	policy.addAssertion(rampartConfig);
        	_options.setProperty("rampartPolicy", policy);
            _options.setUserName(user);
            _options.setPassword(password);
            // Engaging the addressing module can fail with AxisFault, which the constructors pass
            // on to the caller.
            this.engageModule("addressing");
        }
    }

    /**
     * Sets the options using the client timeout from the workspace application defaults,
     * falling back to the default timeout when no workspace is available.
     */
    private void setOptions(String endpoint, String action, String user, String password) throws AxisFault
    {
        // The default applies when no workspace is available (IllegalStateException) or when the
        // property is absent. The configured value is read in milliseconds.
        int timeout = DEFAULT_CLIENT_TIMEOUT;
        try {
        	WorkspaceFile workspaceFile = Workspace.getWorkspace().getAppDefaultsFile();
        	timeout = workspaceFile.getPropertyInt("com.ralnoro.metadata.logical.webservices.ClientTimeout.int", DEFAULT_CLIENT_TIMEOUT);
        } catch (IllegalStateException e) {
        }
        setOptions(endpoint, action, user, password, timeout);
    }


   public BIWebServiceClient(String epr, String action, String user, String password)
   throws AxisFault
   {
      super();
      setOptions(epr, action, user, password);
   }


    public BIWebServiceClient(URL endpoint, String action, String user, String password)
            throws AxisFault {
        // The URL is passed on in its external string form.
        this(endpoint.toExternalForm(), action, user, password);
    }

    /**
     * Creates a client that uses the given configuration context.
     */
    public BIWebServiceClient(String epr, String action, String user, String password, ConfigurationContext ctx) throws AxisFault {
        // Uses the given configuration context instead of the default one created by super().
        super(ctx, null);
        setOptions(epr,action,user,password);
    }
}
