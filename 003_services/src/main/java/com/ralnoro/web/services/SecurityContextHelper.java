package com.ralnoro.web.services;

import com.ralnoro.framework.commons.holders.ClientApplicationNameHolder;
import com.ralnoro.prompts.DataProviderInterface;
import com.ralnoro.prompts.valueprovider.dynamic.DataProvider;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.svcs.authentication.helper.UserSessionFactory;
import com.ralnoro.svcs.commons.webservice.impl.security.SecurityUtils;
import com.ralnoro.svcs.security.authentication.web.RevokableAuthentication;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.authentication.AuthenticationTrustResolver;
import org.springframework.security.authentication.AuthenticationTrustResolverImpl;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.StringUtils;

/**
 * Provides Spring Security context and initialization helpers for the different
 * authentication methods (container, anonymous, username/password, etc).
 * 
 * When an instance is no longer needed, destroy should be explicitly called.
 * Otherwise, the session and security resources it holds are not released.
 */
public class SecurityContextHelper 
{	
	private boolean _isUsingAnonCnx;
	private SecurityContext _securityCtx;
	private boolean _isSetSecurityCtx;
	private boolean _sessionFactoryLockOverride;
	private SessionContextInterface _sessionCtx;
	private Object _sessionCtxLock;
	private String _sessionCtxLockKey = "com.ralnoro.web.services.SecurityContextHelper.lockObjectKey";
	private AuthenticationTrustResolver trustResolver = new AuthenticationTrustResolverImpl();
	
	// log4j logger
	private static final Logger LOG = LogManager.getLogger(SecurityContextHelper.class);
	private static ResourceBundle rb = RBHelper.getBundle(SecurityContextHelper.class);
	public static final String SESSION_FACTORY_LOCK_OVERRIDE = "sas.user.session.factory.lock.override";
	
	/**
	 * Defaults to allowing anonymous access, with no explicit credentials.
	 */
	public SecurityContextHelper(Properties configProps, PlatformServices platformServices) throws WSException
	{
		this(configProps, platformServices, true, null, null, null);
	}
	public SecurityContextHelper(Properties configProps, PlatformServices platformServices, boolean isAllowingAnonymousAccess) throws WSException {
		this(configProps, platformServices, isAllowingAnonymousAccess, null, null, null);
	}

	/**
	 * 
	 * @param configProps
	 * @param platformServices
	 * @param isAllowingAnonymousAccess
	 * @param username - may be <code>null</code> if using security context.
	 * @param password - may be <code>null</code> if using security context.
	 * @throws WSException
	 */
	public SecurityContextHelper(Properties configProps, PlatformServices platformServices, boolean isAllowingAnonymousAccess, String username, String password, String domain) throws WSException
	{
		this(configProps, platformServices, isAllowingAnonymousAccess, username, password, domain, null);
	}
	
	/**
	 * 
	 * @param configProps
	 * @param platformServices
	 * @param isAllowingAnonymousAccess
	 * @param username - may be <code>null</code> if using security context.
	 * @param password - may be <code>null</code> if using security context.
	 * @param domain - may be <code>null</code> if using security context.
	 * @param trustResolver - trust resolver used to determine if the security context is anonymous; the default resolver is used if <code>null</code>.
	 * @throws WSException
	 */
	public SecurityContextHelper(Properties configProps, PlatformServices platformServices, boolean isAllowingAnonymousAccess, String username, String password, String domain, AuthenticationTrustResolver trustResolver) throws WSException
	{
		if (null != trustResolver)
		{
			this.trustResolver = trustResolver;
		}

		// Set before any session is created or looked up below.
		ClientApplicationNameHolder.set("BI Web Services for Java 9.4");

		// Keep the current security context in a field so that it is available for clean up,
		// setting the context and clearing the context later.
		_securityCtx = SecurityContextHolder.getContext();
		
		// Sources are tried in this order: a non-anonymous authentication already on the thread,
		// the container's remote user, username and password, then the anonymous context.
		String remoteUser = SecurityUtils.getRemoteUser();
		if (null != _securityCtx && null != _securityCtx.getAuthentication() && !this.trustResolver.isAnonymous(_securityCtx.getAuthentication()))
		{
			// Reuse the security context found on the current thread.
			if (LOG.isDebugEnabled()) LOG.debug("Using security context found on threadlocal.");
			
			try
			{
				 // Defaults to "true". Any value other than "true" (case-insensitive) uses the
				 // existing local session instead. This flag also decides whether
				 // setupDataProvider locks the session and how destroy releases it.
				 String sessionFactoryLockOverride = System.getProperty(SESSION_FACTORY_LOCK_OVERRIDE, "true");
				 _sessionFactoryLockOverride = Boolean.valueOf(sessionFactoryLockOverride);
				if (_sessionFactoryLockOverride)
				{
					_sessionCtx = platformServices.getUserSessionFactory().createLocalSession(_securityCtx, "BI Web Services for Java 9.4", _sessionCtxLockKey);
				}
				else
				{
					_sessionCtx = platformServices.getUserSessionFactory().getLocalSession();
				}
			}
			catch (Exception e)
			{ /* Will be caught in null check below */ }
			
			// Any exception from the session factory ends up here as a null session.
			if (null == _sessionCtx)
			{
				if (_isSetSecurityCtx)
					SecurityContextHolder.clearContext();
				
				throw new WSException("Failed to obtain session context from security context.");
			}			
		}
		else if (null != remoteUser)
		{
			if (LOG.isDebugEnabled())
			{
				LOG.debug(MessageFormat.format("Using container authenticated Subject.  Associated user: [{0}]", remoteUser));
			}
			
			_securityCtx = platformServices.getSecurityContextFactory().newSecurityContextWithLoginId(remoteUser);
			SecurityContextHolder.setContext(_securityCtx);
			_sessionCtx = platformServices.getUserSessionFactory().getLocalSession();
			_isSetSecurityCtx = true;
		}
		else if (StringUtils.hasText(username) && StringUtils.hasText(password))
		{
			try
			{
				if (null == domain)
					domain = platformServices.getEnvironmentProperties().getProperty("metadata.domain", "");
				_securityCtx = platformServices.getSecurityContextFactory().newSecurityContext(username, password, false);
				SecurityContextHolder.setContext(_securityCtx);
				_isSetSecurityCtx = true;
				_sessionCtx = platformServices.getUserSessionFactory().getLocalSession();
			}
			catch (Exception e)
			{
				// The context is cleared only if this helper installed it, so a caller's context
				// is left in place.
				if (_isSetSecurityCtx)
					SecurityContextHolder.clearContext();
				WSException wse = new WSException(e);
				// Bad or rejected credentials are reported as client fault 1000.
				wse.setErrorCode(1000);
				wse.setClientFault(true);
				throw wse;
			}
			
		}
		else if (isAllowingAnonymousAccess)
		{
			// Use the security and session contexts of the anonymous user.
			AnonymousContext anonCtx = platformServices.getAnonymousContext();
			if (null!=anonCtx)
			{
				_securityCtx = anonCtx.getSecurityContext();
			}
			// The anonymous security context is installed only if it carries an authentication.
			if (null != _securityCtx && null != _securityCtx.getAuthentication())
			{
				if (LOG.isDebugEnabled()) LOG.debug("Using anonymous user context.");
				_isUsingAnonCnx = true;
				SecurityContextHolder.setContext(_securityCtx);
				_isSetSecurityCtx = true;
			}
			if (null!=anonCtx)
			{
				_sessionCtx = anonCtx.getSessionContext();
			}
		}
		
		// An authentication that the trust resolver treats as anonymous is rejected here, even
		// when anonymous access is allowed. The shared anonymous session gets no data provider.
		if (null != _securityCtx && null != _securityCtx.getAuthentication() && !this.trustResolver.isAnonymous(_securityCtx.getAuthentication()))
		{
			if (!_isUsingAnonCnx)
			{
				setupDataProvider(configProps);
			}
		}
		else
		{
			if (LOG.isDebugEnabled()) LOG.debug("No security context is available.");
			if (_isSetSecurityCtx)
				SecurityContextHolder.clearContext();
			WSException wse = new WSException(rb.getString("SecurityContextHelper.no.securitycontext.ex.txt"));
			wse.setErrorCode(1000);
			wse.setClientFault(true);
			throw wse;
		}
	}
	
	/**
	 * Sets up the data providers for the session context.
	 * @param configProps
	 * @throws WSException
	 */
	private void setupDataProvider(Properties configProps)
	    throws WSException
	{
		try
		{
			// With the override on, the session was created with the lock key and is not locked
			// again here.
			if (!_sessionFactoryLockOverride)
			{
				_sessionCtxLock = _sessionCtx.lock("BI Web Services for Java 9.4");
			}
	
			// setup the dataProvider for handling dynamic prompts processing
			// create the dataProvider for this session context
			boolean bDPSupport = true;

			// Dynamic prompt support is on unless the property is present and not "true".
			if (configProps.containsKey("DynamicPromptsSupport"))
			{
				String strDPSupport = configProps.getProperty("DynamicPromptsSupport");
				if (!(Boolean.parseBoolean(strDPSupport)))
				{
					bDPSupport = false;
				}
			}
			if (bDPSupport)
			{
				// create data provider for the user context
				DataProviderInterface dp = new DataProvider(_sessionCtx.getUserContext());
	
				_sessionCtx.setAttribute("com.ralnoro.prompts.dataProviderKey", dp);
			}
		}
		catch (RemoteException e)
		{
			// Releases the session and any lock before rethrowing.
			destroy();
			throw new WSException(e);
		}
	}
	
	public void destroy() {
		// The anonymous session and security context belong to PlatformServices and are not
		// released here.
		if (null!=_sessionCtx && !_isUsingAnonCnx) {
			try
			{
				DataProvider dp = (DataProvider)_sessionCtx.getAttribute("com.ralnoro.prompts.dataProviderKey");
				if (null != dp)
					dp.close();
				
				if (_sessionFactoryLockOverride)
				{
					UserSessionFactory.destroyLocalSession(_sessionCtx, _sessionCtxLockKey);
				}
				else
				{
					_sessionCtx.unlock(_sessionCtxLock);
					_sessionCtx.destroy();
				}
			}
			catch (Exception e){}
		}
		if (null != _securityCtx && !_isUsingAnonCnx) {
			Authentication authentication = _securityCtx.getAuthentication();
			if (authentication instanceof RevokableAuthentication) {
				((RevokableAuthentication)authentication).revoke();
			}
		}
		
		if (_isSetSecurityCtx)
			SecurityContextHolder.clearContext();
	}

	public SecurityContext getSecurityContext() {
		return _securityCtx;
	}
	
	public SessionContextInterface getSessionContext() {
		return _sessionCtx;
	}
	
	public boolean isUsingAnonCnx() {
		return _isUsingAnonCnx;
	}
}
