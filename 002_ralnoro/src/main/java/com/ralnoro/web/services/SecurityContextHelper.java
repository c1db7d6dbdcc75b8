/*
 * Sets up a security context and session for one request, choosing in order: an existing
 * non-anonymous thread context, a container-authenticated remote user, a username and password,
 * then, if allowed, the shared anonymous context. After that, the chosen authentication must exist
 * and not count as anonymous for the trust resolver, or the constructor throws with code 1000.
 * Non-anonymous sessions are then locked and given a data provider. The caller uses the getters
 * and then calls destroy, which undoes only what this helper set up.
 */
package com.ralnoro.web.services;

import com.ralnoro.framework.commons.holders.ClientApplicationNameHolder;
import com.ralnoro.prompts.DataProviderInterface;
import com.ralnoro.prompts.valueprovider.dynamic.DataProvider;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.svcs.commons.webservice.impl.security.SecurityUtils;
import com.ralnoro.svcs.security.authentication.web.RevokableAuthentication;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.springframework.security.authentication.AuthenticationTrustResolver;
import org.springframework.security.authentication.AuthenticationTrustResolverImpl;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.StringUtils;

/**
 * This class helps setup and tear down the security
 * context as well as the logical session.
 *
 */
public class SecurityContextHelper {


	/**
	 * True when the shared anonymous context is used; destroy then leaves its session and
	 * authentication alone, because other requests share them.
	 */
	private boolean _isUsingAnonCnx;
	private SecurityContext _securityCtx;
	/**
	 * True only when this helper placed a context on the holder, so only then is the holder
	 * cleared.
	 */
	private boolean _isSetSecurityCtx;
	private SessionContextInterface _sessionCtx;
	/**
	 * Token returned by lock, which destroy passes back to unlock.
	 */
	private Object _sessionCtxLock;
	private static final Logger LOG = Logger.getLogger(SecurityContextHelper.class);
	private static ResourceBundle rb = RBHelper.getBundle(SecurityContextHelper.class);

	/**
	 * The default resolver decides what counts as anonymous; the longest constructor may replace
	 * it.
	 */
	private AuthenticationTrustResolver trustResolver
		= new AuthenticationTrustResolverImpl();
	
	/**
	 * Allows anonymous access and passes no credentials.
	 */
	public SecurityContextHelper(Properties configProps, PlatformServices platformServices) throws WSException {
		this(configProps, platformServices, true, null, null, null);
	}
	

	public SecurityContextHelper(Properties configProps, PlatformServices platformServices,
			boolean isAllowingAnonymousAccess) throws WSException {
		this(configProps, platformServices, isAllowingAnonymousAccess, null, null,null);
	}
	
	public SecurityContextHelper(Properties configProps, PlatformServices platformServices,
			boolean isAllowingAnonymousAccess, String username, String password, String domain) throws WSException {
		this(configProps, platformServices, isAllowingAnonymousAccess, username, password, domain, null);
	}
	

	public SecurityContextHelper(Properties configProps, PlatformServices platformServices,
			boolean isAllowingAnonymousAccess, String username, String password, String domain, AuthenticationTrustResolver trustResolver) throws WSException {
		
		// A null resolver keeps the default.
		if ( null != trustResolver ) {
			this.trustResolver = trustResolver;
		} 
		
		// Records a fixed client application name before any session is obtained.
		ClientApplicationNameHolder.set("BI Web Services for Java 9.4");
					
		// Starts from whatever context the holder already has; if no later branch replaces it, the
		// final check judges this one.
		_securityCtx = SecurityContextHolder.getContext();
		String remoteUser = SecurityUtils.getRemoteUser();
		
		if (null != _securityCtx
				&& null != _securityCtx.getAuthentication()
				&& !this.trustResolver.isAnonymous(_securityCtx.getAuthentication())) {
			
			if (LOG.isDebugEnabled()) LOG.debug("Using security context found on threadlocal.");
			
			// Reuses the existing authentication; failing to get a session raises an exception
			// without an error code.
			_sessionCtx = platformServices.getUserSessionFactory().getLocalSession();
			if (null == _sessionCtx) {
				if (_isSetSecurityCtx) SecurityContextHolder.clearContext();
				throw new WSException("Failed to obtain session context from security context.");
			}
			
		} else if (null != remoteUser) {
			
			// The container has already authenticated the subject.
			// We just need to build the security context and get
			// the session.
			if (LOG.isDebugEnabled()) LOG.debug(MessageFormat.format("Using container authenticated Subject.  Associated user: [{0}]", remoteUser));
			
			// The container has authenticated the user, so a context is built from the login id
			// alone, without a password.
			_securityCtx = platformServices.getSecurityContextFactory().newSecurityContextWithLoginId(remoteUser);
			SecurityContextHolder.setContext(_securityCtx);
			
			_sessionCtx = platformServices.getUserSessionFactory().getLocalSession();
			_isSetSecurityCtx = true;
			
		} else if (StringUtils.hasText(username) && StringUtils.hasText(password)) {
			
			try {
				//  If no domain was provided, then use the configuration setting.
				if( domain == null ) {
					domain = platformServices.getEnvironmentProperties().getProperty("metadata.domain", "");
				}
				
				_securityCtx = platformServices.getSecurityContextFactory()
						.newSecurityContext(username, password, false);
				
				SecurityContextHolder.setContext(_securityCtx);
				_isSetSecurityCtx = true;
				
				_sessionCtx = platformServices.getUserSessionFactory().getLocalSession();
			} catch (Exception e) {
				if (_isSetSecurityCtx) SecurityContextHolder.clearContext();
				WSException wse = new WSException(e);
				wse.setErrorCode(1000);
				wse.setClientFault(true);
				throw wse;
			}
			
		} else if (isAllowingAnonymousAccess) {
			// This may be null if the shared context could not be built; then _securityCtx keeps
			// the holder's value and the final check decides.
			AnonymousContext anonCtx = platformServices.getAnonymousContext();
			
			if (null != anonCtx)
				_securityCtx = anonCtx.getSecurityContext();
			
			if (null != _securityCtx
					&& null != _securityCtx.getAuthentication()) {
				
				if (LOG.isDebugEnabled()) LOG.debug("Using anonymous user context.");
				
				_isUsingAnonCnx = true;
				SecurityContextHolder.setContext(_securityCtx);
				_isSetSecurityCtx = true;
			}
			
			if (null != anonCtx)
				_sessionCtx = anonCtx.getSessionContext();
		}
		
		
		// If no branch produced a context, _securityCtx is still the holder's, which the first
		// branch already rejected, so this path throws. The anonymous path passes only if the
		// resolver does not classify its authentication as anonymous.
		if (null != _securityCtx
				&& null != _securityCtx.getAuthentication()
				&& !this.trustResolver.isAnonymous(_securityCtx.getAuthentication())) {
			// Only setup the DP if this isn't an anonymous request
			if (!_isUsingAnonCnx) {
				setupDataProvider(configProps);
			}
		}
		else {
			if (LOG.isDebugEnabled())
				LOG.debug("No security context is available.");
			
			if (_isSetSecurityCtx) SecurityContextHolder.clearContext();
			WSException wse = new WSException(rb.getString("SecurityContextHelper.no.securitycontext.ex.txt"));
			wse.setErrorCode(1000);
			wse.setClientFault(true);
			throw wse;
		}
	}
	
	/**
	 * Locks the session for this request, then, unless disabled, binds a new data provider to it
	 * as a session attribute.
	 */
	private void setupDataProvider(Properties configProps) throws WSException {
		// Associate a DataProvider on this thread.
		try
		{
			_sessionCtxLock = _sessionCtx.lock("BI Web Services for Java 9.4");
			
			// This knob will allow the user to turn off an instance of DataProvider being instanced. 
			// If this code block is not run a dynamic prompt will not be able to use the database to save/restore
			// saved applications
			boolean bDPSupport = true;
			if (configProps.containsKey("DynamicPromptsSupport"))
			{
				String strDPSupport = configProps.getProperty("DynamicPromptsSupport");
				// Only a value of "true" in any letter case keeps the support on; "yes" or "1"
				// turn it off, and a missing key leaves it on.
				if (!Boolean.parseBoolean(strDPSupport))
					bDPSupport = false;
			}
			if (bDPSupport)
			{
				// Force the DataProvider to be bound in the session by requesting it (without it being accessed 
				// the DataProvider class load does not occur and it cannot be bound in the user context)
				DataProviderInterface dp = new DataProvider(_sessionCtx.getUserContext());
				_sessionCtx.setAttribute("com.ralnoro.prompts.dataProviderKey", dp);
			}
		} catch (RemoteException e) {
			// On a remote failure, everything set up so far is torn down before the wrapped
			// exception is thrown.
			destroy();
			throw new WSException(e);
		}
	}
	
	/**
	 * Closes the data provider, unlocks and destroys the session, revokes a revocable
	 * authentication, and clears the holder if this helper set it.
	 */
	public void destroy() {
		
		if (null != _sessionCtx && !_isUsingAnonCnx) {
			
			try {
				
				DataProvider dp = (DataProvider)_sessionCtx
				.getAttribute("com.ralnoro.prompts.dataProviderKey");
				if (dp != null)
				{
					dp.close();
				}
				
				_sessionCtx.unlock(_sessionCtxLock);
				_sessionCtx.destroy();
				
			} catch(Exception e) {
				// swallow it.
			}
		}
		
		if (null != _securityCtx && !_isUsingAnonCnx) {
			Authentication authentication = 
				_securityCtx.getAuthentication();
			// Only authentications that support revocation are revoked; others are left as they
			// are.
			if ( authentication instanceof RevokableAuthentication ) {
				RevokableAuthentication revokableAuthentication =
					(RevokableAuthentication)authentication;
				revokableAuthentication.revoke();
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
