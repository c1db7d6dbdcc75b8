/*
 * Holds the service references that web service endpoints share, filled through setters, most of
 * them autowired. It also lazily builds one shared anonymous context from userService,
 * sessionService, environmentProperties, configDAO and securityContextFactory, so those must be
 * set before the first getAnonymousContext call. destroy releases that context if it was built.
 */
package com.ralnoro.web.services;

import com.ralnoro.services.information.InformationServiceInterface;
import com.ralnoro.services.session.SessionServiceInterface;
import com.ralnoro.services.user.UserServiceInterface;
import com.ralnoro.svcs.authentication.helper.SpringSecurityContextFactory;
import com.ralnoro.svcs.authentication.helper.TrustedUserFactory;
import com.ralnoro.svcs.authentication.helper.UserSessionFactory;
import com.ralnoro.web.services.dao.ConfigDAO;

import java.rmi.RemoteException;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * This is a collection class for the platform services
 * used by the web services, exposed via getters and setters.
 *
 */
public class PlatformServices {

	/**
	 * Volatile so that the double-checked creation in getAnonymousContext publishes a fully built
	 * context to threads that skip the lock.
	 */
	private volatile AnonymousContext anonymousContext;
	private UserServiceInterface userService;
	private SessionServiceInterface sessionService;
	private InformationServiceInterface informationService;
	private Properties environmentProperties;
	private ConfigDAO configDAO;
	private SpringSecurityContextFactory securityContextFactory;
	private TrustedUserFactory userFactory;
	private UserSessionFactory userSessionFactory;
	/**
	 * Dedicated lock that guards only the lazy creation of the anonymous context.
	 */
	private final Object anonContextLock=new Object();
	private static final Logger LOG = Logger.getLogger(PlatformServices.class); 
	
	/**
	 * Empty lifecycle hook.
	 */
	public synchronized void init() {}
	
	/**
	 * Destroys the shared anonymous context only if one was actually built.
	 */
	public synchronized void destroy() {
		if (anonymousContext != null) {
			anonymousContext.destroy();
		}
	}

	/**
	 * @return the environmentProperties
	 */
	public Properties getEnvironmentProperties() {
		return environmentProperties;
	}

	/**
	 * @param environmentProperties the environmentProperties to set
	 */
	public void setEnvironmentProperties(Properties environmentProperties) {
		this.environmentProperties = environmentProperties;
	}

	/**
	 * @return the informationService
	 */
	public InformationServiceInterface getInformationService() {
		return informationService;
	}

	/**
	 * @param informationService the informationService to set
	 */
	@Autowired
	@Qualifier("local")
	public void setInformationService(InformationServiceInterface informationService) {
		this.informationService = informationService;
	}

	/**
	 * @return the sessionService
	 */
	public SessionServiceInterface getSessionService() {
		return sessionService;
	}

	/**
	 * @param sessionService the sessionService to set
	 */
	@Autowired
	@Qualifier("local")
	public void setSessionService(SessionServiceInterface sessionService) {
		this.sessionService = sessionService;
	}

	/**
	 * @return the userService
	 */
	public UserServiceInterface getUserService() {
		return userService;
	}

	/**
	 * @param userService the userService to set
	 */
	@Autowired
	@Qualifier("local")
	public void setUserService(UserServiceInterface userService) {		
		this.userService = userService;
	}

	public AnonymousContext getAnonymousContext() {

		// The first check avoids locking once the context exists; the second, inside the lock,
		// keeps two racing threads from each building one.
		if (anonymousContext == null) {
			synchronized (anonContextLock) {
				if (anonymousContext == null) {
					try {
						anonymousContext = new AnonymousContext(userService, sessionService,
								environmentProperties, configDAO, securityContextFactory);
					} catch (WSException e) {
						// On failure the field stays null, so this call returns null and the next
						// call tries again.
						LOG.error("Error initializing the anonymous user context", e);
					} catch (RemoteException e) {
						LOG.error("Error initializing the anonymous user context", e);
					}
				}
			}
		}

		return anonymousContext;
	}

	public ConfigDAO getConfigDAO() {
		return configDAO;
	}

	/**
	 * Unlike most setters here, this one is not autowired, so the value comes from however the
	 * bean is configured.
	 */
	public void setConfigDAO(ConfigDAO configDAO) {
		this.configDAO = configDAO;
	}

	@Autowired
	public void setSecurityContextFactory(
			SpringSecurityContextFactory securityContextFactory) {
		this.securityContextFactory = securityContextFactory;
	}

	public SpringSecurityContextFactory getSecurityContextFactory() {
		return securityContextFactory;
	}

	@Autowired
	public void setTrustedUserFactory(TrustedUserFactory userFactory) {
		this.userFactory = userFactory;
	}

	public TrustedUserFactory getTrustedUserFactory() {
		return userFactory;
	}

	@Autowired
	public void setUserSessionFactory(UserSessionFactory userSessionFactory) {
		this.userSessionFactory = userSessionFactory;
	}

	public UserSessionFactory getUserSessionFactory() {
		return this.userSessionFactory;
	}
	
	
}
