package com.ralnoro.web.services;

import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.session.SessionServiceInterface;
import com.ralnoro.services.user.UserServiceInterface;
import com.ralnoro.svcs.authentication.helper.SpringSecurityContextFactory;
import com.ralnoro.web.services.dao.ConfigDAO;

import java.rmi.RemoteException;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.security.core.context.SecurityContext;

/**
 * The login of the anonymous web user, shared by all requests that are
 * allowed to run anonymously: its security context and its session. The
 * anonymous user is the login id of the global setting AnonymousUser.
 * The session stays locked while the context lives, so that no request
 * frees it.
 */
public class AnonymousContext {

	public static final String PROPERTY_NAME_ANONYMOUS_USER = "AnonymousUser";
	private static final String LOCK_OWNER = "BI Web Services for Java 9.4";
	private static final Logger LOG = Logger.getLogger(AnonymousContext.class);

	private SessionServiceInterface sessionService;
	private ConfigDAO configDAO;
	private SpringSecurityContextFactory securityContextFactory;
	private SecurityContext securityContext;
	private SessionContextInterface sessionContext;
	private Object sessionLock;

	public AnonymousContext(UserServiceInterface userService, SessionServiceInterface sessionService,
			Properties environmentProperties, ConfigDAO configDAO, SpringSecurityContextFactory securityContextFactory)
			throws WSException, RemoteException {
		this.sessionService = sessionService;
		this.configDAO = configDAO;
		this.securityContextFactory = securityContextFactory;
		login();
	}

	private synchronized void login() throws WSException, RemoteException {
		String loginId = configDAO.getMetadataConfig().getProperty(PROPERTY_NAME_ANONYMOUS_USER);
		if (loginId == null || loginId.trim().length() == 0) {
			throw new WSException("No anonymous user is configured (setting " + PROPERTY_NAME_ANONYMOUS_USER + ").");
		}
		SecurityContext ctx = securityContextFactory.newSecurityContextWithLoginId(loginId.trim());
		SessionContextInterface session = sessionService.newSessionContext(loginId.trim());
		sessionLock = session.lock(LOCK_OWNER);
		securityContext = ctx;
		sessionContext = session;
		if (LOG.isDebugEnabled()) LOG.debug("Anonymous user context created for " + loginId);
	}

	public synchronized SecurityContext getSecurityContext() {
		return securityContext;
	}

	public synchronized SessionContextInterface getSessionContext() {
		return sessionContext;
	}

	/**
	 * Logs the anonymous user off and on again, dropping what was cached.
	 */
	public synchronized void refresh() {
		destroy();
		try {
			login();
		} catch (Exception e) {
			LOG.error("Error refreshing the anonymous user context", e);
		}
	}

	/**
	 * Logs the anonymous user off.
	 */
	public synchronized void destroy() {
		if (sessionContext != null) {
			try {
				sessionContext.unlock(sessionLock);
				sessionContext.destroy();
			} catch (Exception e) {
				LOG.warn("Error destroying the anonymous user session", e);
			}
		}
		sessionContext = null;
		sessionLock = null;
		securityContext = null;
	}
}
