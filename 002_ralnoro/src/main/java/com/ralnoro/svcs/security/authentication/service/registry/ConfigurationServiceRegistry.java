package com.ralnoro.svcs.security.authentication.service.registry;

import com.ralnoro.framework.commons.holders.ClientApplicationNameHolder;
import com.ralnoro.framework.services.config.dao.ServiceURL;
import com.ralnoro.framework.services.config.dao.ServiceURLDAO;
import com.ralnoro.svcs.config.client.ApplicationRegistration;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.svcs.config.client.SiteConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.jasig.cas.services.RegisteredService;
import org.jasig.cas.services.RegisteredServiceImpl;
import org.jasig.cas.services.ReloadableServicesManager;
import org.jasig.cas.services.ServiceRegistryDao;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;
import org.springframework.web.context.ServletContextAware;

/**
 *
 * A {@link ServiceRegistryDao} that utilizes a {@link ConfigurationServiceInterface}
 * to create a collection of services to validated against.
 * It reads the configuration for <code>ServiceUrl.PerformCheck</code> od the global
 * site to determine whether to use this. If not then this means any service can log into cas.
 * It reads the constant list of allowed keep alive and spring security context urls as well as 
 * the comma delimited <code>ServiceUrl.Allowed</code> from configuration service.
 * It also reads the <code>sas.development.mode</code> system property and allows services
 * running locally doing development to log in to the CAS.
 * It lastly reads a remote {@link ServiceURLDAO} if one is available to get
 * the list of streaming file services and their servlet contexts so they are allowed to log in.
 *
 */
public class ConfigurationServiceRegistry implements ServiceRegistryDao, ServletContextAware {
	
	private static final Logger logger = Logger
			.getLogger(ConfigurationServiceRegistry.class);
	
	/**
	 * Configuration setting used for determining whether to do a check or not
	 */
	private static final String PERFORM_CHECK = "ServiceUrl.PerformCheck";
	
	/**
	 * Configuration setting with comma separated matches for urls that can log into the CAS server.
	 */
	private static final String ALLOW_URLS = "ServiceUrl.Allowed";
	
	/**
	 * Always registered while checking is on, and also at construction, so these are present
	 * before the first load.
	 */
	private static final Set<String> SYSTEM_URLS = new HashSet<String>(Arrays.asList(new String[]{
			"http://com.ralnoro.svcs.authentication.helper.SpringSecurityContextFactory",
			"http://LazySecurityContext",
			"http://tgt.keepali.ve"
	}));


	private ConfigurationServiceInterface configurationService;
	
	private String currentApplicationName;
	
	private ServletContext servletContext;
	
	/**
	 * Keyed by service id, the URL pattern, so adding the same pattern twice replaces one entry
	 * rather than adding another.
	 */
	private Map<String, RegisteredService> registeredServices = 
			new HashMap<String, RegisteredService>(40);
	
	private ReloadableServicesManager servicesManager;
	
	private ServiceURLDAO serviceUrlDao;
	
	/**
	 * Starts at 0 and is consumed on every new save, even when an existing id is reused, so ids
	 * need not be contiguous.
	 */
	private long nextId;

	@Autowired
	public ConfigurationServiceRegistry(ConfigurationServiceInterface configurationService) {
		this.configurationService = configurationService;
		// Registering here gives a usable registry before loadServices has ever run.
		for(String url : SYSTEM_URLS)
		{
			addUrl(url);
		}
	}
	
	@Autowired(required=false)
	public void setServiceURLDAO(ServiceURLDAO serviceUrlDao)
	{
		this.serviceUrlDao = serviceUrlDao;
	}
	
	@Autowired
	public void setServicesManager(ReloadableServicesManager servicesManager)
	{
		this.servicesManager = servicesManager;
	}
	
	public void setApplicationName(String currentApplicationName) {
		this.currentApplicationName = currentApplicationName;
	}
	
	@Override
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}
	
	ServletContext getServletContext()
	{
		return this.servletContext;
	}
	
	/**
	 * Load entries from the configuration service given the current set of
	 * application registrations and whether check is on.
	 * @return True if successfully loaded entries and check is on, false otherwise
	 */
	boolean loadConfigServiceEntries()
	{
		SiteConfiguration configuration = getCurrentConfiguration();
		String property = null;
		// Checking stays on unless the setting is present and parses as true, so a missing setting
		// or configuration means checking.
		boolean performCheck = true;
		if(null != configuration &&
			null != (property = configuration.getConfigurationProperty(PERFORM_CHECK)))
		{
			performCheck = Boolean.parseBoolean(property);
			if(logger.isDebugEnabled())
			{
				logger.debug("Found value "+property+" for "+PERFORM_CHECK+" in configuration settings");
			}
		}
		else if(logger.isDebugEnabled())
		{
			logger.debug("Performing check by default since no "+PERFORM_CHECK+" setting was present in configuration settings");
		}
		
		if(!performCheck)
		{
			logger.debug("Not performing check as configured in configuration service.");
			synchronized(this)
			{
				// Clears every entry, including the system URLs, and the false return makes
				// loadServices skip the DAO and development entries.
				registeredServices.clear();
			}
			return false;
		}
		
		// Entries are only added while checking is on, so a pattern dropped from configuration
		// stays registered until checking is switched off.
		for(String url : SYSTEM_URLS)
		{
			addUrl(url);
		}
		for(String url : getDefaultUrls())
		{
			addUrl(url);
		}
		for(String url : getConfiguredUrls(configuration))
		{
			addUrl(url);
		}
		
		return true;
	}
	
	/**
	 * Load entries from the remote ServiceURLDAO if configured,
	 * allowing every servlet context it reports for the streaming file service.
	 */
	void loadServiceUrlDaoEntries()
	{
		if(null == serviceUrlDao)
		{
			if(logger.isDebugEnabled())
			{
				logger.debug("Skipping loading services from ServiceURLDAO since one is not available");
			}
			return;
		}
		ServiceURL request = new ServiceURL();
		request.setService("com.ralnoro.svcs.content.streaming.spi.StreamSupportService-jcrStreamingFile");
		List<ServiceURL> urls = serviceUrlDao.getServiceURLsForService(request);
		final boolean debug = logger.isDebugEnabled();
		if(debug)
		{
			logger.debug("Got "+urls.size()+" autodiscovered URLs for /sas/auto/stream/:com.ralnoro.svcs.content.streaming.spi.StreamSupportService-jcrStreamingFile");
		}
		for(ServiceURL discoveredUrl : urls)
		{
			if(debug)
			{
				logger.debug("Adding url from auto discovered services: "+discoveredUrl);
			}
			String url = discoveredUrl.getServletContext();
			if(!StringUtils.hasText(url))
			{
				logger.warn("Skipping blank url");
				continue;
			}
			if(!url.endsWith("/"))
			{
				url = url + "/";
			}
			url = url + "**";
			addUrl(url);
		}
	}
	
	/**
	 * Add some localhost and company domain entries if in development mode
	 */
	void loadDevelopmentModeEntries()
	{
		// True only when the system property is set to "true", ignoring case.
		if(Boolean.getBoolean("sas.development.mode"))
		{
			addUrl("http*://localhost/**");
			addUrl("http*://localhost:*/**");
			addUrl("http*://company.example/**");
			addUrl("http*://company.example:*/**");
			addUrl("http*://*.company.example/**");
			addUrl("http*://*.company.example:*/**");
		}
	}
	
	
	/**
	 * Configuration is loaded first because its result decides whether the DAO and development
	 * entries are added, and the reload comes last so the manager sees every entry.
	 */
	public void loadServices() {
		if(logger.isDebugEnabled())
		{
			logger.debug("Loading services");
		}
		boolean performCheck = loadConfigServiceEntries();
		if(performCheck)
		{
			loadServiceUrlDaoEntries();
			loadDevelopmentModeEntries();
		}
		
		if(null != servicesManager)
		{
			servicesManager.reload();
		}
		else
		{
			logger.warn("Could not reload services manager since it was null");
		}
	}

	/**
	 * Get the configured urls for allowed services from configuration
	 * service.
	 * @return the urls
	 */
	Set<String> getConfiguredUrls(SiteConfiguration configuration) {
		
		final String value = configuration
				.getConfigurationProperty(ALLOW_URLS);
		if(logger.isDebugEnabled())
		{
			logger.debug("Configuration service has "+ALLOW_URLS+" value: "+value);
		}
		if(!StringUtils.hasText(value))
		{
			return Collections.emptySet();
		}
		// Parsing into a set collapses duplicate patterns.
		return StringUtils.commaDelimitedListToSet(value);
	}

	/**
	 * Get the default urls calculated from the set of registrations
	 * @return the default urls for external and internal url require access
	 */
	Set<String> getDefaultUrls() {
		List<ApplicationRegistration> registrations = configurationService
				.getRegistrations();
		// Each registration yields up to two patterns, one per connection, though the default-port
		// form can add more.
		Set<String> urls = new HashSet<String>(registrations.size() * 2);
		for (ApplicationRegistration registration : registrations) {
			urls.addAll(getUrls(registration));
		}
		return urls;
	}

	/**
	 * Get the urls for a single registration from the configuration service
	 * @param registration The registration to do
	 * @return the urls from the external and internal connection details
	 */
	Set<String> getUrls(ApplicationRegistration registration) {
		Set<String> urls = new HashSet<String>(2);
		urls.addAll(getUrls(registration.getExternalProtocol(),
				registration.getExternalHost(),
				registration.getExternalPort(), registration
						.getExternalContext()));
		urls.addAll(getUrls(registration.getProtocol(),
				registration.getHost(), registration.getPort(), registration
						.getContext()));
		return urls;
	}

	/**
	 * Get the positive matches for urls for a given registered application, returns
	 * the url with port and with default scheme port
	 * @param protocol The protocol
	 * @param host The host
	 * @param port The port
	 * @param context The context path (without host and port)
	 * @return urls
	 */
	Set<String> getUrls(String protocol, String host, int port,
			String context) {
		Set<String> urls = new HashSet<String>(2);
		StringBuilder sb = new StringBuilder(protocol.toLowerCase(Locale.ENGLISH));
		sb.append("://");
		sb.append(host.toLowerCase(Locale.ENGLISH));
		StringBuilder contextBuilder = new StringBuilder(context.length());
		if (!context.startsWith("/")) {
			contextBuilder.append('/');
		}
		contextBuilder.append(context);
		if (!context.endsWith("/")) {
			contextBuilder.append('/');
		}
		contextBuilder.append("**");
		// The protocol is compared as passed in, before lowercasing, so the port-free form needs
		// exactly "http" or "https".
		if ((80 == port && "http".equals(protocol))
				|| (443 == port && protocol.equals("https"))) {
			urls.add(sb.toString() + contextBuilder.toString());
		}
		sb.append(':');
		sb.append(port);
		sb.append(contextBuilder);
		urls.add(sb.toString());
		return urls;
	}

	/**
	 * Get the site configuration using the application name
	 * @return the site configuration
	 */
	SiteConfiguration getCurrentConfiguration() {
		if (null == configurationService) {
			logger.warn("No configuration service configured. Cannot obtain site settings.");
			return new SiteConfiguration();
		}
		
		// Cached after the first lookup, so later changes in the holder are not seen by this
		// registry.
		if (null == currentApplicationName) {
			currentApplicationName = ClientApplicationNameHolder
					.getBaseApplicationName();
		}
		SiteConfiguration configuration = null;
		if (null == currentApplicationName) {
			if (logger.isDebugEnabled()) {
				logger.debug("Could not determine current application name. Using site configuration.");
			}
			// Without an application name the site-wide configuration is used, otherwise only that
			// application's settings.
			configuration = configurationService.getSiteConfiguration();
		} else {
			configuration = new SiteConfiguration();
			configuration.setConfiguration(configurationService
					.getSettings(currentApplicationName));
		}
		return configuration;
	}
	
	/**
	 * Fills the name from the servlet context only when no name was set explicitly, so
	 * setApplicationName takes precedence.
	 */
	@PostConstruct
	void initAppNameFromServletContext()
	{
		String applicationName = null;
		ServletContext servletContext = getServletContext();
		if(null == currentApplicationName && null != servletContext && 
				null != (applicationName = servletContext.getInitParameter("application-name")))
		{
			if(logger.isDebugEnabled())
			{
				logger.debug("Setting application name from servlet context init parameter application-name to "+applicationName);
			}
			setApplicationName(applicationName);
		}		
	}
	
	public void addUrl(String url)
	{
		if(logger.isDebugEnabled())
		{
			logger.debug("Adding URL "+url);
		}
			RegisteredServiceImpl registeredService = new RegisteredServiceImpl();
			registeredService.setAllowedToProxy(true);
			registeredService.setAnonymousAccess(false);
			registeredService.setEnabled(true);
			registeredService.setIgnoreAttributes(true);
			registeredService.setServiceId(url);
			registeredService.setSsoEnabled(true);
			save(registeredService);
	}

	@Override
	public synchronized RegisteredService save(
			RegisteredService registeredService) {
		// Only RegisteredServiceImpl instances still carrying id -1 get an id here; others are
		// stored with the id they already have.
		if(-1 == registeredService.getId() && registeredService instanceof RegisteredServiceImpl)
		{
			long newId = nextId++;
			// Re-saving an existing pattern keeps its earlier id, so ids stay stable across
			// reloads.
			if(registeredServices.containsKey(registeredService.getServiceId()))
			{
				newId = registeredServices.get(registeredService.getServiceId()).getId();
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Setting id " + newId + " for registered service "
						+ registeredService.getServiceId());
			}
			((RegisteredServiceImpl)registeredService).setId(newId);
		}
		// Returns the entry that was replaced, or null when the pattern is new.
		return registeredServices.put(registeredService.getServiceId(),
				registeredService);
	}

	@Override
	public synchronized boolean delete(RegisteredService registeredService) {
		return null != registeredServices
				.remove(registeredService.getServiceId());
	}

	@Override
	public synchronized List<RegisteredService> load() {
		return new ArrayList<RegisteredService>(registeredServices.values());
	}

	@Override
	public synchronized RegisteredService findServiceById(long id) {
		// Linear scan over all entries; the first match wins if two services share an id.
		for (RegisteredService service : registeredServices.values()) {
			if (id == service.getId()) {
				return service;
			}
		}
		return null;
	}


}
