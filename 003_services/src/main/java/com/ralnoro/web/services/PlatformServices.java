/*
 * Holds the platform service objects and factories that are set through setters, and hands them
 * out through getters; the user, session and information services are injected with the "local"
 * qualifier. The only thing it builds itself is the anonymous context, created on first request
 * from the user and session services, environment properties, config DAO and security context
 * factory. Those must therefore be set before getAnonymousContext is first called. destroy
 * releases the anonymous context if one was built.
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Provides access to the various platform services, such as IS, SS, and US.
 */
public class PlatformServices {
	/**
	 * volatile makes the unlocked first read in getAnonymousContext see a fully published context.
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
	 * Lock used only when building the anonymous context, separate from the monitor that init and
	 * destroy synchronize on.
	 */
	private final Object anonContextLock = new Object();
	// log4j2 logger
    private static final Logger LOG = LogManager.getLogger(PlatformServices.class);

    public PlatformServices() {
	}

	/**
	 * Does nothing; the dependencies arrive through the setters.
	 */
	public synchronized void init() {		
	}
	
	public synchronized void destroy() {
		// Does nothing when the anonymous context was never requested or failed to build.
		if (anonymousContext!=null)
			anonymousContext.destroy();
	}

	/**
	 * @return Properties obtained from the system environment properties.
	 */
	public Properties getEnvironmentProperties() {
		return environmentProperties;
	}

	/**
	 * Sets the system environment properties.
	 * @param environmentProperties
	 */
	public void setEnvironmentProperties(Properties environmentProperties) {
		this.environmentProperties = environmentProperties;
	}

	/**
	 * @return the information service object, if configured.  Null otherwise.
	 */
	public InformationServiceInterface getInformationService() {
		return informationService;
	}

	/**
	 * Sets the information service object
	 * @param informationService
	 */
	@Autowired @Qualifier("local")
	public void setInformationService(InformationServiceInterface informationService) {
		this.informationService = informationService;
	}

	/**
	 * @return the SessionService object, if configured.  Null otherwise.
	 */
	public SessionServiceInterface getSessionService() {
		return sessionService;
	}

	/**
	 * Sets the SessionService object.
	 * @param sessionService
	 */
	@Autowired @Qualifier("local")
	public void setSessionService(SessionServiceInterface sessionService) {
		this.sessionService = sessionService;
	}

	/**
	 * @return the UserService object, if configured.  Null otherwise.
	 */
	public UserServiceInterface getUserService() {
		return userService;
	}

	/**
	 * Sets the UserService object.
	 * @param userService
	 */
	@Autowired @Qualifier("local")
	public void setUserService(UserServiceInterface userService) {
		this.userService = userService;
	}
	
	/**
	 * Lazily creates the anonymous user context.
	 */
	public AnonymousContext getAnonymousContext() {
		// Double-checked creation: the unlocked check skips locking once the context exists, and
		// the second check inside the lock stops two threads from both building it.
		if (anonymousContext==null) {
			synchronized (anonContextLock) {
				if (anonymousContext==null) {
					try {
						// If the constructor throws WSException or RemoteException, the error is
						// logged and the field stays null. The method then returns null, and the
						// next call tries again.
						anonymousContext = 
								new AnonymousContext(userService, sessionService, environmentProperties, configDAO, securityContextFactory);
					} catch (WSException e) {
						LOG.error("Error initializing the anonymous user context",e);
					} 
					catch (RemoteException e)
					{
						LOG.error("Error initializing the anonymous user context",e);
					}					
				}
			}
		}
		return anonymousContext;
	}
	
	public ConfigDAO getConfigDAO() {
		return configDAO;
	}
	
	public void setConfigDAO(ConfigDAO configDAO) {
		this.configDAO = configDAO;
	}
	
	@Autowired
	public void setSecurityContextFactory(SpringSecurityContextFactory securityContextFactory)
	{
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
		return userSessionFactory;
	}
}
