/*
 * Makes sure each authenticated user exists in an identity REST service. For any request with a
 * principal, it sends a HEAD request for that user. If the service answers 404, it creates the
 * user, taking an optional display name and email from configured request headers, and then
 * optionally adds the user to a configured group by following that group's "members" link. Every
 * call carries HTTP Basic credentials built from the admin user and password. afterPropertiesSet
 * must run first, because it decodes the password and creates the RestTemplate. The service URL
 * itself is resolved from the URL generator on the first authenticated request.
 */
package com.ralnoro.svcs.security.authentication.filters;

import com.ralnoro.svcs.config.client.UrlGeneratorInterface;
import com.ralnoro.util.SasPasswordEncodingException;
import com.ralnoro.util.SasPasswordString;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.Principal;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.jasig.cas.client.util.CommonUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Filter class for auto provisioning SAS local users
 */
public final class UserAutoProvisioningFilter extends OncePerRequestFilter {
	
	private static final Logger _logger = Logger.getLogger (UserAutoProvisioningFilter.class); 

	/**
	 * The service name handed to the URL generator to resolve the identity service's base URL.
	 */
	private final String WIP_IDENTITY_SERVICE = "Web Infra Platform Identity Services 9.4";	
	private String adminUser = null;
	private String adminPassword = null;
	private String groupName = null;
	private String nameHeader = null;
	private String emailHeader = null;
	private UrlGeneratorInterface urlGenerator;
	/**
	 * Filled once, on the first authenticated request, from urlGenerator, overwriting any earlier
	 * value; all REST paths are appended to it.
	 */
	private String identityServiceUrl = null;
	/**
	 * The volatile flag plus the lock give double-checked initialization: after the flag is seen
	 * true, threads skip the lock and read the URL it guards.
	 */
	volatile boolean isInitialized = false;
	final Object initLock = new Object();
	/**
	 * Created in afterPropertiesSet, using clientHttpRequestFactory when one was set; it is null
	 * until then.
	 */
	RestTemplate restTemplate;
	private ClientHttpRequestFactory clientHttpRequestFactory = null;

	/**
	 * Set the ClientHttpRequestFactory for the RestTemplate to use
	 * The default is null, meaning that RestTemplate will use its default
	 * request factory.
	 * @param clientHttpRequestFactory the ClientHttpRequestFactory to set
	 */
	public void setClientHttpRequestFactory(ClientHttpRequestFactory clientHttpRequestFactory) {
		this.clientHttpRequestFactory = clientHttpRequestFactory;
	}

	/**
	 * @return the adminUser
	 */
	public String getAdminUser() {
		return adminUser;
	}

	/**
	 * @param adminUser the adminUser to set
	 */
	public void setAdminUser(String adminUser) {
		this.adminUser = adminUser;
	}

	/**
	 * @return the adminPassword
	 */
	public String getAdminPassword() {
		return adminPassword;
	}

	/**
	 * @param adminPassword the adminPassword to set
	 */
	public void setAdminPassword(String adminPassword) {
		this.adminPassword = adminPassword;
	}

	/**
	 * @return the groupName
	 */
	public String getGroupName() {
		return this.groupName;
	}

	/**
	 * @param groupName the groupName to set
	 */
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * @return the headername to search for the user's full name
	 */
	public String getNameHeader() {
		return this.nameHeader;
	}

	/**
	 * @param nameHeader the headername to set to search for the user's full name
	 */
	public void setNameHeader(String nameHeader) {
		this.nameHeader = nameHeader;
	}

	/**
	 * @return the email header name
	 */
	public String getEmailHeader() {
		return this.emailHeader;
	}

	/**
	 * @param emailHeader the email header name to set
	 */
	public void setEmailHeader(String emailHeader) {
		this.emailHeader = emailHeader;
	}

	/*
     * Initialize the filter.
     */
	public void afterPropertiesSet() {
		CommonUtils.assertTrue (CommonUtils.isNotBlank(this.identityServiceUrl) || this.urlGenerator != null, "identityServiceUrl or urlGenerator must be set");
		CommonUtils.assertTrue (CommonUtils.isNotBlank(this.adminUser) && CommonUtils.isNotBlank(this.adminPassword), "adminUser and adminPassword must be set");
		// An encoded admin password is replaced by its decoded form here, so getAuthHeaders always
		// sends the plain value. A decoding failure stops start-up with an IllegalStateException.
		if( SasPasswordString.isEncoded(this.adminPassword) ) {
			try {
				this.adminPassword = SasPasswordString.decode( this.adminPassword );
			} catch (SasPasswordEncodingException e) {
				throw new IllegalStateException( "Unable to decode password for " + this.adminUser + ": " + e.getMessage() );
			}
		}
		if(this.clientHttpRequestFactory != null) {
			this.restTemplate = new RestTemplate(this.clientHttpRequestFactory);
		} else {
			this.restTemplate = new RestTemplate();
		}
	}

	public synchronized void destroy() {
		// nothing to do
	}

	public void setUrlGenerator(UrlGeneratorInterface urlGenerator) {
		this.urlGenerator = urlGenerator;
	}
	
	public void doFilterInternal (final HttpServletRequest request, final HttpServletResponse response, final FilterChain filterChain) throws IOException, ServletException {

		final Principal principal = request.getUserPrincipal();
		if ( principal != null ) {
			// The URL is resolved lazily and only when a principal is present; anonymous requests
			// never touch urlGenerator.
			if( !isInitialized ) {
				synchronized (initLock) {
					if (!isInitialized) {
						this.identityServiceUrl = urlGenerator.generateInternalUrl (WIP_IDENTITY_SERVICE, "", "");
						_logger.debug("Identity service URL is " + this.identityServiceUrl);
						isInitialized = true;
					}
				}
			}
			
			try {
				// Every authenticated request costs at least one HEAD call; creation and the group
				// add follow only when the user is missing.
				if (! userExists(principal.getName())) {
					String displayName = null;
					if( CommonUtils.isNotBlank(this.nameHeader) ) {
						displayName = request.getHeader(this.nameHeader);
					}
					String emailAddress = null;
					if( CommonUtils.isNotBlank(this.emailHeader) ) {
						emailAddress = request.getHeader(this.emailHeader);
					}				
					// addGroupMember is still attempted when createUser only logs a non-OK status;
					// it is skipped only if createUser throws.
					createUser(principal.getName(),displayName,emailAddress);
					if( CommonUtils.isNotBlank(this.groupName) ) {
						addGroupMember(principal.getName(), this.groupName);
					}
				}
			}
			catch ( HttpClientErrorException ex ) {
				_logger.error(ex.getMessage());
				if( ex.getStatusCode() == HttpStatus.UNAUTHORIZED ) {
					_logger.error("Try giving " + this.adminUser + " the user administration or unrestricted role");
				}
			}
		}

		filterChain.doFilter(request, response);
	}

    /**
     * Checks if the specified user exists
     */
	private boolean userExists(String username) throws HttpClientErrorException {
		try {
			// The URI template expands {username}, so the name is URL-encoded into the path rather
			// than concatenated raw.
			ResponseEntity<String> response =
					restTemplate.exchange(
							this.identityServiceUrl + "/rest/users/{username}", 
							HttpMethod.HEAD, 
							new HttpEntity<String>("parameters", getAuthHeaders()), 
							String.class, 
							username);
			// Any status other than 200, such as 204, is treated as "user missing", which leads to
			// a create attempt.
			if ( response.getStatusCode() != HttpStatus.OK ) {
				return false;
			}
			if( _logger.isDebugEnabled() ) {
				_logger.debug("User '" + username + "' already exists");
			}
			return true; 
		}
		catch(HttpClientErrorException ex) {
			// Only 404 means the user is absent; any other client error is rethrown to
			// doFilterInternal, which logs it and skips provisioning.
			if( ex.getStatusCode().value() == 404 ) {
				if( _logger.isDebugEnabled() ) {
					_logger.debug("User '" + username + "' does not exist");
				}
				return false;
			}
			else throw ex;
		}
	}
	
	/*
	 * Creates a user using the identity service.
	 */
	private void createUser(String username, String displayName, String emailAddress) {
		String postContent = null;
		try{
			JSONObject jUser = new JSONObject();
			jUser.put("description", "Auto-Provisioned User");
			// A blank or missing display-name header falls back to the login name, so "name" is
			// never empty. The login name also serves as the id and as the only external login id.
			jUser.put("name", CommonUtils.isNotBlank(displayName) ? displayName : username);	
			jUser.put("id", username);
			JSONArray externalLoginIds = new JSONArray();
			externalLoginIds.put(username);
			jUser.put("externalLoginIds", externalLoginIds);
			// The email entry is added only for a non-blank header value, giving a one-element
			// emailAddresses array labelled primary.
			if( CommonUtils.isNotBlank(emailAddress) ) {
				JSONObject jEmailAddress = new JSONObject();
				jEmailAddress.put("value", emailAddress);
				jEmailAddress.put("type", "custom");
				jEmailAddress.put("label", "primary");
				JSONArray jEmailAddresses = new JSONArray();
				jEmailAddresses.put(jEmailAddress);
				jUser.put("emailAddresses", jEmailAddresses);
			}
			postContent = jUser.toString();
		} catch ( JSONException e ) {
			_logger.error("JSONException creating JSON object: " + e.getMessage() );
			return;
		}
		
		HttpHeaders headers = getAuthHeaders();
		headers.set("Content-Type", "application/vnd.sas.identity.user+json");
		HttpEntity<String> entity = new HttpEntity<String>(postContent, headers);
		ResponseEntity<String> response = restTemplate.exchange(identityServiceUrl + "/rest/users", HttpMethod.POST, entity, String.class);
		if (response.getStatusCode() == HttpStatus.OK) {
			_logger.debug("Created new user " + username);		
		} else {
			// body contains JSON data with error details
			try {
				// On a non-200 reply, the body is expected to hold JSON with errorCode and
				// message; if it cannot be parsed, only the HTTP status is logged.
				JSONObject error = new JSONObject(response.getBody());
				_logger.error("Attempt to create user '" + username + "' returned error code " 
						+ error.get("errorCode") + ": " + error.get("message"));
			} catch(JSONException ex) {
				_logger.error("Attempt to create user '" + username + "' returned HTTP status code " + response.getStatusCode());
			}
		}
	}
	
	/*
	 * Add group member using identity service
	 */
	private void addGroupMember(String username, String groupName) {
		URI membersHref = null;
		String postContent = null;
		
		// Use the identity service to retrieve the current group details
		HttpHeaders headers = getAuthHeaders();
		headers.set("Accept", "application/json");
		HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
		// The group is looked up by name, with the name expanded through the URI template, to find
		// where member requests are posted.
		ResponseEntity<String> response = restTemplate.exchange(
				identityServiceUrl + "/rest/groups/{groupName}", HttpMethod.GET, entity, String.class, groupName);		
        
        // Parse the JSON for the 'members' href...
        try {
			if (response.getStatusCode() == HttpStatus.OK) {
	        	JSONObject group = new JSONObject(response.getBody());
	            JSONArray links = group.getJSONArray("links"); 

	            if (links != null) {
					for (int i = 0; i < links.length(); i++) {
						JSONObject link = links.getJSONObject(i);
						// The first link whose rel is "members" is taken, and its href is used as
						// given.
						if ("members".equals(link.get("rel"))) {
							membersHref = new URI(link.getString("href"));
							break;
						}
					}
	            }
			} else {
				// body contains JSON data with error details
				JSONObject error = new JSONObject(response.getBody());
				_logger.error("Attempt to get group '" + groupName + "' returned error code " 
						+ error.get("errorCode") + ": " + error.get("message"));
				return;
			}
		} catch ( URISyntaxException use ) {
			_logger.error("Invalid URI syntax for href: " + use.getMessage() );
			return;
		} catch ( JSONException je ) {
			_logger.error("Unable to parse JSON from response: " + je.getMessage() );
			return;
		}

        // Reached when the group has no "members" link; no member request is sent.
        if (membersHref == null) {
			_logger.error("Could not locate href for the members relation of group " + groupName);
			return;
        }
        
        // Create the JSON data structure for the user to add to the group.
        try{
			JSONObject json = new JSONObject();
			json.put("id", username);
			json.put("type", "user");
			postContent = json.toString();
		} catch ( JSONException e ) {
			_logger.error("JSONException creating JSON object: " + e.getMessage() );
			return;
		}
        
		// These are the same headers used for the GET, so the Accept header set earlier is sent
		// again along with this content type.
		headers.set("Content-Type", "application/vnd.sas.identity.group.member.request+json");
		entity = new HttpEntity<String>(postContent, headers);
		// Posts to the absolute href taken from the group document rather than to a path built
		// from identityServiceUrl.
		response = restTemplate.exchange(membersHref, HttpMethod.POST, entity, String.class);
		if (response.getStatusCode() == HttpStatus.OK) {
			_logger.debug("Added " + username + " to group " + groupName);		
		} else {
			// body contains JSON data with error details
			try {
				JSONObject error = new JSONObject(response.getBody());
				_logger.error("Attempt to add user '" + username + "' to group '" + groupName + "' returned error code " 
						+ error.get("errorCode") + ": " + error.get("message"));
			} catch(JSONException ex) {
				_logger.error("Attempt to add user '" + username + "' to group '" + groupName + "' returned HTTP status code " + response.getStatusCode());
			}
		}
	}
	
	private HttpHeaders getAuthHeaders() {
		// Builds the Basic credential from "user:password" encoded as UTF-8 and then Base64, so
		// user "u" with password "p" gives "Basic dTpw". A new header object is returned on each
		// call, so callers can add to it freely.
		String auth = this.adminUser + ":" + this.adminPassword;
		byte[] encodedAuth;
		try {
			encodedAuth = Base64.encodeBase64( 
					auth.getBytes("UTF-8") );
		}
		catch( UnsupportedEncodingException ex ) {
			throw new IllegalStateException( ex.getMessage() );
		}
		String  authHeader = "Basic " + new String( encodedAuth );
		HttpHeaders headers = new HttpHeaders();
		headers.set( "Authorization", authHeader );
		return headers;
	}
}
