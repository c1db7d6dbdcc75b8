package com.ralnoro.svcs.security.authentication.web.support;

import com.ralnoro.svcs.security.authentication.util.SASDummyURLVerifier;
import com.ralnoro.svcs.security.authentication.util.URLVerifier;

import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jasig.cas.authentication.principal.Principal;
import org.jasig.cas.authentication.principal.Response;
import org.jasig.cas.authentication.principal.Service;
import org.jasig.cas.authentication.principal.WebApplicationService;
import org.jasig.cas.util.DefaultUniqueTicketIdGenerator;
import org.jasig.cas.util.HttpClient;
import org.jasig.cas.util.SamlUtils;
import org.jasig.cas.util.UniqueTicketIdGenerator;

/**
 * Web Application service that decorates another Web Application
 * service but sends logout requests out to the given logout url.
 * 
 * 
 */
public final class LogoutAwareWebApplicationService implements WebApplicationService, Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = Logger.getLogger(LogoutAwareWebApplicationService.class);
	
	private static final UniqueTicketIdGenerator GENERATOR = new DefaultUniqueTicketIdGenerator();

	private WebApplicationService delegate;

	String logoutUrl;
	
	/**
	 * Once true, every later logOutOfService call returns true without sending anything.
	 */
	boolean loggedOutAlready = false;
	
	HttpClient httpClient;
	
	URLVerifier endpointVerifier;
	
	
	/**
	 * Uses a SASDummyURLVerifier when no verifier is given.
	 */
	public LogoutAwareWebApplicationService(final WebApplicationService delegate, final String logoutUrl, final HttpClient httpClient){
		this(delegate, logoutUrl, httpClient, new SASDummyURLVerifier());
	}
	
	/**
     * Constructor.
     * 
     * @param delegate the web application service (CaseInsensitiveWebApplicationService)
	 * @param httpClient the client used to send the logout request
     */
    public LogoutAwareWebApplicationService(final WebApplicationService delegate, final String logoutUrl, final HttpClient httpClient, URLVerifier endpointVerifier) {
        this.delegate = delegate;
        this.logoutUrl = logoutUrl;
        this.httpClient = httpClient;
        this.endpointVerifier = endpointVerifier;
    }

    /**
     * @return The id of the decorated {@link WebApplicationService}
     */
    public String getId() {
        return this.delegate.getId();
    }

    /**
     * @return handoff to the decorated application
     */
    public Map<String, Object> getAttributes() {
    	return this.delegate.getAttributes();
    }

    /**
     * Sets the {@link Principal} on the decorated {@link WebApplicationService}
     */
    public void setPrincipal(final Principal principal) {
        this.delegate.setPrincipal(principal);
    }

    /**
     * Sends the logout request to the logout url, or triggers logout on the
     * decorated {@link WebApplicationService} if there is no logout url
     * @return true if the logout was sent successfully
     */
    public synchronized boolean logOutOfService(final String sessionIdentifier) {
    	//endpointVerifier holds on to the ids that are safe to send logouts to 
    	if (this.loggedOutAlready)
    		//this can be just result of last logout request or a no-op for a service that didn't need it
    		return true;
    	// Together with synchronized, the flag allows at most one logout attempt per instance. An
    	// id the verifier rejects is marked done and reported as success, and no request is sent.
    	if (!this.endpointVerifier.isCallableUrl(this.getId())) {
    		this.loggedOutAlready = true;
    		return true;
    	}
    	// The flag is set before handing off, so the delegate's logout is called only once.
    	if (null == this.logoutUrl) {
    		//no logout url: leave the logout to the decorated service
    		this.loggedOutAlready = true;
    		return this.delegate.logOutOfService(sessionIdentifier);    		
    	}
        //build a SAML 2.0 LogoutRequest carrying the session index
    	LOG.debug("Sending logout request for: " + this.getId());
        // The session index is the given session identifier. NameID is a fixed placeholder and the
        // ID is a fresh "LR"-prefixed ticket id.
        String logoutRequest = 
        	"<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\""
			+ GENERATOR.getNewTicketId("LR")
			+ "\" Version=\"2.0\" IssueInstant=\"" + 
			SamlUtils.getCurrentDateAndTime() + "\">" +
			"<saml:NameID xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\">@NOT_USED@</saml:NameID>" +
			"<samlp:SessionIndex>" + sessionIdentifier + "</samlp:SessionIndex>" +
			"</samlp:LogoutRequest>";
        //set this to true before actually sending to avoid starting a loop if http session expires 
    	this.loggedOutAlready = true;
        // Without a client the call returns false, but the flag is already set, so a repeated call
        // reports true.
        if (this.httpClient != null)
            return this.httpClient.sendMessageToEndPoint(this.logoutUrl, logoutRequest, true);
        return false;
    }

    /**
     * Generates the response of the decorated {@link WebApplicationService}
     */
    public Response getResponse(final String ticketId) {
        return this.delegate.getResponse(ticketId);
    }

    /**
     * @return id of the artifact returned in callback
     */
    public String getArtifactId() {
        return this.delegate.getArtifactId();
    }

    /**
     * @return handoff to the decorated application
     */
    public boolean matches(final Service service) {
    	return this.delegate.matches(service);
    }

    public String toString() {
        return this.getId();
    }



}
