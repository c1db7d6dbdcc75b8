/*
 * Turns each request into a service that can send its own logout: the simple web-application
 * service is wrapped for case-insensitive matching, then in LogoutAwareWebApplicationService
 * together with a logout URL and the URL verifier. The logout URL is derived from a map of
 * external to internal application URLs, loaded lazily from the configuration service and shared
 * by all requests.
 */
package com.ralnoro.svcs.security.authentication.web.support;

import com.ralnoro.svcs.config.client.Application;
import com.ralnoro.svcs.config.client.ApplicationRegistration;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.svcs.security.authentication.util.SASDummyURLVerifier;
import com.ralnoro.svcs.security.authentication.util.URLVerifier;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.jasig.cas.authentication.principal.SimpleWebApplicationServiceImpl;
import org.jasig.cas.authentication.principal.WebApplicationService;
import org.jasig.cas.web.support.AbstractSingleSignOutEnabledArgumentExtractor;

/**
 * Argument extractor for use with Global Logout.
 * 
 * This class creates an {@link LogoutAwareWebApplicationService} that wraps a CaseInsensitiveWebApplicationService
 * 
 */
public class LogoutAwareArgumentExtractor extends AbstractSingleSignOutEnabledArgumentExtractor
{
	
	/**
	 * Keys are registered external URLs and values the matching internal URLs; a concurrent map
	 * lets request threads read while another thread fills it.
	 */
	ConcurrentHashMap<String,String> urlMap = new ConcurrentHashMap<String,String>();
	
	ConfigurationServiceInterface configService;
	
	/**
	 * Used unless setURLVerifier supplies another; passed to every service built here to decide
	 * which ids may receive logouts.
	 */
	URLVerifier endpointVerifier = new SASDummyURLVerifier();

	/**
	 * Must be set before the first request, because initializeUrlMap reads it.
	 */
	public void setConfigurationService(ConfigurationServiceInterface configService) {
		this.configService = configService;
	}
	
	public void setURLVerifier(URLVerifier endpointVerifier) {
		this.endpointVerifier = endpointVerifier;
	}
	
	protected WebApplicationService extractServiceInternal(final HttpServletRequest request)
	{
		// Runs on every request but loads only while the map is empty.
		this.initializeUrlMap();
		SimpleWebApplicationServiceImpl delegate = SimpleWebApplicationServiceImpl.createServiceFrom(request, this.getHttpClientIfSingleSignOutEnabled());
		if (null == delegate)
			return delegate;
		String logoutUrl = null;
		String originalService = request.getParameter("service");
		if (null != originalService) {
			String matchedUrl = "";
			for(Map.Entry<String,String> urls : urlMap.entrySet()){
			    String externalUrl = urls.getKey();
			    // The longest matching prefix wins whatever the iteration order: with keys X and
			    // X/app, service X/app/page uses X/app, and with value Y the logout URL becomes
			    // Y/page.
			    if (originalService.startsWith(externalUrl) && externalUrl.length() > matchedUrl.length()){
			    	logoutUrl = urls.getValue() + originalService.substring(externalUrl.length());
			    	matchedUrl = externalUrl;
			    }
			}
		}
        // logoutUrl stays null when there is no service parameter or no prefix matches, leaving
        // logout to the wrapped service.
        return new LogoutAwareWebApplicationService(new CaseInsensitiveWebApplicationService(delegate), logoutUrl, this.getHttpClientIfSingleSignOutEnabled(), this.endpointVerifier);
	}
	
	/**
	 * With no registered applications the map stays empty and is re-read next time; for duplicate
	 * external URLs the last one put wins.
	 */
	private synchronized void initializeUrlMap(){
		if (urlMap.isEmpty()){
			List<Application> applications = this.configService.getApplications();
			for (Application application : applications){
				ApplicationRegistration registration = application.getRegistration();
				if (null != registration){
					urlMap.put(registration.getExternalUrl(), registration.getUrl());
				}
			}
		}
	}
	
}
