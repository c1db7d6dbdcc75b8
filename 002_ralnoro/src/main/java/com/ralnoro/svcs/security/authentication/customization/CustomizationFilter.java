package com.ralnoro.svcs.security.authentication.customization;

import com.ralnoro.svcs.config.client.ApplicationNotFoundException;
import com.ralnoro.svcs.config.client.ApplicationRegistration;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.jasig.cas.authentication.principal.SimpleWebApplicationServiceImpl;
import org.jasig.cas.services.ServicesManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * A filter which determines if custom messages should be displayed for the user on the authentication flows.
 */
public class CustomizationFilter extends OncePerRequestFilter
{
	private ConfigurationServiceInterface configService;
	private ServicesManager servicesManager;
	private static final Logger logger = Logger.getLogger(CustomizationFilter.class);
	public static final String DIRECTIVE_PARAM = "_directive";
	
	/**
	 * The name of the locale request parameter.
	 */
	public static final String LOCALE_PARAM = "_locale";

    /**
     * 
     * Sets the configuration service.  Will be initialized by Spring.
     * 
     * @param configService Configuration service
     */	
    @Autowired
    public void setConfigService(ConfigurationServiceInterface configService) 
    {
        this.configService = configService;
    }
    
    /**
     * 
     * Sets the services manager.  Will be initialized by Spring.
     * 
     * @param servicesManager Services manager
     */
    @Autowired
    public void setServicesManager(ServicesManager servicesManager) 
    {
    	this.servicesManager = servicesManager;
    }    	
	
	/**
	* Exposes the url to redirect back to if the user is prompted for login again 
	* 
	*/
    public String getLoginUrl(HttpServletRequest request)
	{
		// Check to see if the logon URL (or logon manager application name) has been provided so that
		// we can return a logon URL that will return the user to the web application.
		String appName = request.getParameter("_sasapp");
		
		// When "_sasapp" is present, it alone decides the result. A missing registration, a
		// missing URL or a failed lookup returns null without trying the logon URL parameter.
		if (null != appName) // Check for the application name
		{		
			try
			{
				ApplicationRegistration appRegistration = configService.getRegistration(appName);
				
				// Check for the application registration. If it's missing, return null
				if (null == appRegistration)
					return null;
				
				String appUrl = appRegistration.getExternalUrl();
					
				// Check if the external application url was found.
				if (null == appUrl)
					return null;
			
				return appUrl;
			}
			catch (ApplicationNotFoundException e)
			{
				logger.warn("Logon Manager is unable to determine the application URL: " + e.getMessage());
				return null;
			}
		}
		
		// Fall back to checking the logon URL parameter
		String logonUrl = request.getParameter("sas_svcs_logon_LogonUrl");
			
		// The logon URL parameter is returned only when it matches an existing service. Otherwise
		// a warning is logged and null is returned.
		if (null != logonUrl) // Check for the logon URL
		{	
			// Ensure that the supplied URL matches some existing service
			if (servicesManager.matchesExistingService(new SimpleWebApplicationServiceImpl(logonUrl)))
			{
				return logonUrl;
			}
			
			logger.warn("Supplied logon URL '" + logonUrl + "' does not match any existing whitelisted service.");
		}
		
		return null;
	}
    
    /**
	 * is called on every request and determines which custom messages need to be displayed for the user. Stores them as request attributes.
	 * 
	 * @param request Current request
	 * 
     */
	protected void doFilterInternal(HttpServletRequest request, final HttpServletResponse response, final FilterChain filterChain) throws ServletException, IOException 
	{
		HttpServletRequest activeRequest = request;
        // Settings are read on every request. Each policy falls back to the default shown when its
        // property is absent, and any value other than "true" (case ignored) reads as false.
        Properties props = configService.getSettings("Logon Manager 9.4");
        final boolean displayLogonMessage = Boolean.parseBoolean(props.getProperty("Policy.DisplayCustomLogonMessage", "false"));
        boolean displayLogoffMessage = Boolean.parseBoolean(props.getProperty("Policy.DisplayCustomLogoffMessage","false"));
        boolean logonFromLogoff = Boolean.parseBoolean(props.getProperty("Policy.AllowUserLoginFromWebLogoff", "false"));
        boolean displayLogoffSecurityMessage = Boolean.parseBoolean(props.getProperty("Policy.DisplayLogoffSecurityMessage", "true"));
        boolean displayTimeoutSecurityMessage =  Boolean.parseBoolean(props.getProperty("Policy.DisplayTimeoutSecurityMessage", "true"));
		final boolean displayCustomTimeoutMessage =  Boolean.parseBoolean(props.getProperty("Policy.DisplayCustomTimeoutMessage", "false"));
        boolean logonFromTimeout = Boolean.parseBoolean(props.getProperty("Policy.AllowUserLoginFromWebTimeout", "true"));
		boolean logoffOnTimeout = Boolean.parseBoolean(props.getProperty("Policy.LogoffOnTimeout", "false"));
        String logonTitle = props.getProperty("Logon.Title");
		
		// Add variables to the request
		request.setAttribute("sas_svcs_logon_DisplayCustomLogonMessage", displayLogonMessage);
		request.setAttribute("sas_svcs_logon_DisplayCustomLogoffMessage",displayLogoffMessage );
		request.setAttribute("sas_svcs_logon_DisplayLogoffSecurityMessage", displayLogoffSecurityMessage);
		request.setAttribute("sas_svcs_logon_DisplayCustomTimeoutMessage", displayCustomTimeoutMessage);
		request.setAttribute("sas_svcs_logon_DisplayTimeoutSecurityMessage", displayTimeoutSecurityMessage);
		request.setAttribute("sas_svcs_logon_LogoffOnTimeout", logoffOnTimeout);
		// A missing or blank title sets no attribute, so views see null rather than an empty
		// title.
		if (null != logonTitle && logonTitle.trim().length() > 0)
        {
		    request.setAttribute("sas_svcs_logon_LogonTitle", logonTitle);
        }
		
		// Check to see if the logon url has to be set 
		String logonUrl = getLoginUrl(request);
		// The logon URL and the LogonAgain flags are exposed only when a URL was resolved and at
		// least one of the two policies allows logging on again.
		if ((logonFromLogoff || logonFromTimeout) && null != logonUrl)
		{
			request.setAttribute("sas_svcs_logon_LogonUrl", logonUrl);
			
			if (logonFromLogoff)
				request.setAttribute("sas_svcs_logon_LogonAgain", logonFromLogoff);
			
			if (logonFromTimeout)
			{
				request.setAttribute("sas_svcs_logon_LogonAgainFromTimeout", logonFromTimeout);
			}
		}
		
		//Determine if the logoff 'service' parameter
		//needs to be overridden.
		String logoffUrl = props.getProperty("Logoff.Url");
		
		String path = request.getServletPath();
		
		// Only requests whose servlet path ends in "/logout" are wrapped, and only when a
		// non-blank Logoff.Url is configured.
		if (path.endsWith("/logout") && StringUtils.hasText(logoffUrl)) {
			//'Service' parameter to logoff 'service' is overridden
			//by an explicit user-configured value. It is, therefore,
			//necessary to create a javax.servlet.http.HttpServletRequestWrapper
			//that overrides the getParameter(name) contract, and returns
			//the user-configured 'service' value. This new request will then be
			//passed up the servlet filter chain, taking the place of the original.
			activeRequest = new HttpServletRequestWrapper(request){
				// logoffUrl is captured by this anonymous class, so it must not be reassigned
				// after its declaration.
				@Override
				public String getParameter(String name) {
					// Only "service" is replaced; every other parameter comes from the original
					// request.
					if ("service".equals(name)) {
						return logoffUrl;
					}
					return super.getParameter(name);
				}
			};
		}
		
		// When a wrapper was created, it replaces the original request for the rest of the chain.
		// The attributes set above stay visible because the wrapper delegates attribute calls to
		// the request it wraps.
		filterChain.doFilter(activeRequest, response);
	}
	    	
}
