package com.ralnoro.web.services.common;

import com.ralnoro.workspace.Workspace;
import com.ralnoro.workspace.WorkspaceFile;

import java.io.IOException;
import java.net.URL;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.xml.namespace.QName;

import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.Parameter;
import org.apache.rampart.handler.config.OutflowConfiguration;
import org.apache.ws.security.WSPasswordCallback;

/**
 * This is a base class that subclasses ServiceClient and serves as a base BI Web Services client.  This class causes HTTP to only be used
 * and sets approriate timeouts.  Also, this class provides a CallbackHandler for WS-Security 
 *
 */
public class BIWebServiceClient extends ServiceClient {
    /* The namespace for BI Web Services 9.2  */
    public static final String WEB_SERVICES_NS_92 = "http://support.ralnoro.com/xml/namespace/biwebservices/webservicemaker-9.2";

    /* The ListWebServices Action URI for BI Web Services 9.2 */
    public static final String LIST_WEB_SERVICES_ACTION_92 = WEB_SERVICES_NS_92 + "/ListWebServices";

    /* The MakeWebService Action URI for BI Web Services 9.2 */
    public static final String MAKE_WEB_SERVICE_ACTION_92 = WEB_SERVICES_NS_92 + "/MakeWebService";

    /* The RemoveWebService Action URI for BI Web Services 9.2 */
    public static final String REMOVE_WEB_SERVICE_ACTION_92 = WEB_SERVICES_NS_92 + "/RemoveWebService";

    /**
     * The Options instance installed on this client. The WS-Security properties below are added to
     * it after it has already been installed with setOptions.
     */
    private Options _options;

    /**
     * This callback handler provides the password for the One Time Password (OTP) for WSSecurity.
     */
    private class PWCBHandler implements CallbackHandler {
        private String _username;
        private String _password;

        public PWCBHandler(String username, String password) {
            _username = username;
            _password = password;
        }

        /**
         * Fills in the password only for the first callback whose identifier equals the configured
         * user, and leaves the other callbacks unset. Every callback is cast to
         * WSPasswordCallback, so a callback of another type ends in a ClassCastException.
         */
        public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
            for (int i = 0; i < callbacks.length; i++) {
                WSPasswordCallback pwcb = (WSPasswordCallback) callbacks[i];
                if (pwcb.getIdentifier().equals(_username)) {
                    pwcb.setPassword(_password);
                    break;
                }
            }
        }
    }

    /**
     * Rampart outflow settings. Each outgoing request gets a UsernameToken and a Timestamp, and
     * the password is sent as plain text rather than as a digest. The password itself comes from
     * the handler registered under passwordCallbackRef, matched by uName.
     */
    private Parameter getOutflowConfiguration(String uName) {
        OutflowConfiguration outflow = new OutflowConfiguration();
        outflow.setActionItems("UsernameToken Timestamp");
        outflow.setUser(uName);
        outflow.setPasswordType("PasswordText");

        return outflow.getProperty();
    }

    /**
     * This method creates a set of client Axis Options with the given parameters
     * @param endpoint The web service endpoint
     * @param action The web service SOAP action
     * @param user BI Server Web Authentication Service user
     * @param password BI Server Web Authentication Service password
     * @throws AxisFault
     */
    private void setOptions(String endpoint, String action, String user, String password, int timeoutInMillis) throws AxisFault {
        // Boxed because Axis2 option properties hold objects. The same value serves as both the
        // socket read timeout and the connect timeout.
        Integer timeout = Integer.valueOf(timeoutInMillis);

        // Keeps any Options the client already holds and adds to them rather than replacing them.
        _options = (getOptions() == null) ? new Options() : getOptions();
        _options.setTo(new EndpointReference(endpoint));
        _options.setAction(action);
        _options.setCallTransportCleanup(true);
        // Restricts the transport to HTTP with SOAP 1.1 envelopes.
        _options.setTransportInProtocol("http");
        _options.setSoapVersionURI("http://schemas.xmlsoap.org/soap/envelope/");

        // HTTP chunking and MTOM are both switched off, so each request goes out as a single plain
        // SOAP message.
        _options.setProperty("__CHUNKED__", "false");
        _options.setProperty("enableMTOM", "false");
        _options.setProperty("SO_TIMEOUT", timeout);
        _options.setProperty("CONNECTION_TIMEOUT", timeout);

        _options.setProperty("mustUnderstand", "0");
        setOptions(_options);

        // !!!! BEGIN WS-SECURITY CONFIG ZONE

        // Config parameters for Rampart ws-security module
        if ((user != null) && (password != null)) {
            // Config parameters for addressing
            _options.setProperty("WSAddressingVersion", "http://schemas.xmlsoap.org/ws/2004/08/addressing");

            // Create password callback handler (Axis2 security module "Rampart" takes a password callback handler ref rather than a password)
            PWCBHandler handler = new PWCBHandler(user, password);
            // Security is set up only when both user and password are non-null. If either is
            // missing, neither module is engaged here and no security properties are set.
            _options.setProperty("passwordCallbackRef", handler);
            _options.setProperty("user", user);

            // Config for Rampart
            _options.setProperty("OutflowSecurity", getOutflowConfiguration(user));
            // Engaging a module that the configuration context cannot find fails with AxisFault,
            // and that fault escapes from the constructor.
            engageModule(new QName("addressing"));
            engageModule(new QName("rampart"));
        }

        // !!!! END WS-SECURITY CONFIG ZONE
    }

    /**
     * This method creates a set of client Axis Options with the given parameters
     * @param endpoint The web service endpoint
     * @param action The web service SOAP action
     * @param user BI Server Web Authentication Service user
     * @param password BI Server Web Authentication Service password
     * @throws AxisFault
     */
    private void setOptions(String endpoint, String action, String user, String password) throws AxisFault {
        WorkspaceFile workspaceFile = Workspace.getWorkspace().getAppDefaultsFile();
        // The timeout is read from the application defaults file on every construction. When the
        // property is absent it defaults to 900000 ms, which is 15 minutes.
        int timeout = workspaceFile.getPropertyInt("com.ralnoro.metadata.logical.webservices.ClientTimeout.int", 900000);

        setOptions(endpoint, action, user, password, timeout);
    }

    /**
     * This constructor creates a new instance of SOAP web service client
     * @param epr the endpoint of the web service
     * @param action the SOAP action of the web service
     * @param userid the optional user name to use for the endpoint's web authentication service 
     * @param password the optional password to use for the endpoint's web authentication service
     * @throws AxisFault
     */
    public BIWebServiceClient(String epr, String action, String userid, String password) throws AxisFault {
        // Set all Axis options
        setOptions(epr, action, userid, password);
    }

    /**
     * This constructor creates a new instance of SOAP web service client
     * @param endpoint the endpoint of the web service
     * @param action the SOAP action of the web service
     * @param userid the optional user name to use for the endpoint's web authentication service 
     * @param password the optional password to use for the endpoint's web authentication service
     * @throws AxisFault
     */
    public BIWebServiceClient(URL endpoint, String action, String userid, String password) throws AxisFault {
        this(endpoint.toExternalForm(), action, userid, password);
    }

    /**
     * This constructor creates a new instance of SOAP web service client
     * @param epr the endpoint of the web service
     * @param action the SOAP action of the web service
     * @param userid the optional user name to use for the endpoint's web authentication service 
     * @param password the optional password to use for the endpoint's web authentication service
     * @param ctx the ConfigurationContext to use for the ServiceClient
     * @throws AxisFault
     */
    public BIWebServiceClient(String epr, String action, String userid, String password, ConfigurationContext ctx) throws AxisFault {
        // Uses the given ConfigurationContext with no AxisService, so the client works with an
        // anonymous service. The other constructors rely on ServiceClient's default context.
        super(ctx, null);

        // Set all Axis options
        setOptions(epr, action, userid, password);
    }
}
