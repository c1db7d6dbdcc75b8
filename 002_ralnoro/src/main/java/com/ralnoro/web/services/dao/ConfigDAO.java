/*
 * Serves merged configuration properties by caching global settings and per-service properties
 * read from the configuration service and SOAP registry. init must run after the three setters,
 * because it builds the DAO's own security context and then fills the cache through populateCache.
 * Registry lookups in populateCache and getWebServiceMakerServiceUrl put that context on the
 * thread and restore the caller's context in a finally block. Methods are annotated as read or
 * write operations so the companion lock advice can tell cache rebuilds apart from reads.
 */
package com.ralnoro.web.services.dao;

import com.ralnoro.framework.annotation.ReadOperation;
import com.ralnoro.framework.annotation.WriteOperation;
import com.ralnoro.svcs.authentication.client.LoginPreservingAuthenticationToken;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.svcs.registry.client.RegisteredService;
import com.ralnoro.svcs.registry.client.ServiceRegistryInterface;
import com.ralnoro.svcs.registry.client.SoapRegistryInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextImpl;

public class ConfigDAO {

	private static final Logger logger = Logger.getLogger(ConfigDAO.class);
	
	private ConfigurationServiceInterface configService;
	private ServiceRegistryInterface serviceRegistry;
	private SoapRegistryInterface soapRegistry;
	/**
	 * Fixed identity created in init and installed on the thread only while the DAO calls the
	 * configuration service and registry on its own behalf.
	 */
	private SecurityContext securityContext;
	
	private Properties cachedGlobalConfigProps = new Properties();
	/**
	 * Keyed by service name. A name the registry did not know maps to an empty Properties, so its
	 * lookup is not repeated until the cache is rebuilt.
	 */
	private Map<String, Properties> cachedServicesConfigProps = new HashMap<String, Properties>();
	
	
	public void setConfigService(ConfigurationServiceInterface configService) {
		this.configService = configService;
	}

	public void setServiceRegistry(ServiceRegistryInterface serviceRegistry) {
		this.serviceRegistry = serviceRegistry;
	}	

	public void setSoapRegistry(SoapRegistryInterface soapRegistry) {
		this.soapRegistry = soapRegistry;
	}
	
	public void init(){
		securityContext = new SecurityContextImpl();
		Authentication auth = new LoginPreservingAuthenticationToken("sasadm", "", new ArrayList<>(), "sasadm@saspw");
		securityContext.setAuthentication(auth);
		populateCache();
	}
	
	@WriteOperation
	public void reload(){
		// The backing services reload first, so the rebuilt cache reflects their fresh data.
		configService.reload();
		serviceRegistry.reload();
		populateCache();
	}
	
	@ReadOperation
	public Properties getMetadataConfig(){
		Properties configProps = new Properties();
		// A copy is returned, so callers can change it without touching the cache.
		configProps.putAll(cachedGlobalConfigProps);
		return configProps;
	}
	
	@WriteOperation
	public Properties getMetadataConfig(String serviceName){
		Properties configProps = new Properties();
		configProps.putAll(cachedGlobalConfigProps);
		
		Properties serviceProps = cachedServicesConfigProps.get(serviceName);
		
		
		if(serviceProps == null){
			logger.debug("Cached service properties not available for "+serviceName+". Retrieving from service registry");
			RegisteredService service = soapRegistry.getSoapService(serviceName);
			if(service != null){
				serviceProps = service.getProperties();
			} else {
				serviceProps = new Properties();
			}
			cachedServicesConfigProps.put(serviceName, serviceProps);
		}
		logger.debug("Service properties for "+serviceName+": "+serviceProps);
		
		// Service entries are applied last, so they win on shared keys. For example, global
		// timeout=30 and service timeout=60 yield 60.
		configProps.putAll(serviceProps);
		return configProps;
	}
	
	@WriteOperation
	private void populateCache(){
					
			// Both caches are cleared before any lookup starts. If a lookup throws, they stay
			// partly filled until the next reload.
			cachedGlobalConfigProps.clear();
			cachedServicesConfigProps.clear();

			// The caller's context is remembered so the thread's own authentication is put back
			// afterwards, even when a lookup throws.
			SecurityContext callerContext = SecurityContextHolder.getContext();
			try {
				
				// Set the security context to grab the global configuration
				SecurityContextHolder.setContext(securityContext);

				Properties metaProps = configService.getSettings("BI Web Services for Java 9.4");
				if (null != metaProps) {
					cachedGlobalConfigProps.putAll(metaProps);
				}

				RegisteredService service = soapRegistry.getSoapService("WebServiceMaker");
				if (service != null) {
					// Registry properties are merged after the configuration settings, so they
					// override keys of the same name.
					cachedGlobalConfigProps.putAll(service.getProperties());
				}

				service = soapRegistry.getSoapService("XMLA");

				if (service != null) {
					cachedServicesConfigProps.put("XMLA", service.getProperties());
				}

			} finally {
				SecurityContextHolder.setContext(callerContext);
			}
	
	}
	
	/**
	 * 
	 * @return the service url for the web service maker. If the serviceName is not registered it
	 * returns the servicename.
	 */
	public String getWebServiceMakerServiceUrl(){
		String serviceUrl = "WebServiceMaker";
		SecurityContext callerContext = SecurityContextHolder.getContext();
		try {
			// This uses the same context swap as populateCache. The lookup runs under the DAO's
			// identity, and the caller's context is restored in finally.
			SecurityContextHolder.setContext(securityContext);
			RegisteredService service = soapRegistry.getSoapService("WebServiceMaker");
			if(null != service){
				serviceUrl = service.getUrl();
			}
		} finally {
			SecurityContextHolder.setContext(callerContext);
		}
		
		return serviceUrl;
	}
}
