/*
 * Servlet filter that picks up a delegated GSS credential that the container left on the request
 * under "org.apache.catalina.realm.GSS_CREDENTIAL". It resolves a cache key from the remote user,
 * preferring an OMIServerPrincipal name. It then stores the credential in the local map and a
 * callback URL from GSSController.getCallbackUrl in the replicated map, both under that key.
 * Requests without the attribute, or whose key resolves to "unknown", cache nothing, and every
 * request is then passed down the chain.
 */
package com.ralnoro.svcs.security.authentication.gss;

import com.ralnoro.framework.commons.holders.RemoteUserHolder;
import com.ralnoro.services.security.login.OMIServerPrincipal;
import com.ralnoro.svcs.authentication.vfabrictcsvr.VfabricTCSvrSubjectProvider;

import java.io.IOException;
import java.net.URL;
import java.security.Principal;
import java.util.Map;

import javax.security.auth.Subject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;

public class GSSCredentialCachingFilter implements Filter {
    private final static Logger _logger = Logger.getLogger(GSSCredentialCachingFilter.class);

    /**
     * Maps cache keys to the delegated credentials; written on each request that carries a
     * credential.
     */
    private Map<String, GSSCredential> localRegion;
    /**
     * Maps the same keys to the callback URL of the node that holds the credential.
     */
    private Map<String, URL> replicatedRegion;

    @Override
    public void destroy() {};

    /**
     * Both maps come from the caller and are written directly by doFilter.
     */
    public GSSCredentialCachingFilter(Map<String, GSSCredential> localCache, Map<String, URL> replicatedCache) {
        this.localRegion = localCache;
        this.replicatedRegion = replicatedCache;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        String remoteUser = ((HttpServletRequest)request).getRemoteUser();

        // Null when the container did not place a delegated credential on this request, and then
        // the filter only forwards the request.
        GSSCredential delegCred = (GSSCredential)request.getAttribute("org.apache.catalina.realm.GSS_CREDENTIAL");
        if (delegCred != null) {
            _logger.info("Received credentials for '" + remoteUser + "'");
            
            String username = getUsername(remoteUser);
            // Don't store credentials when resolution to omi principal does not work
            if(username.equals("unknown")) {
               _logger.warn("OMI principal is unknown for '" + remoteUser + "'" + ", credentials will not be cached");
            } else {
               
               // A later credential for the same key replaces the earlier one.
               localRegion.put(username, delegCred);
           
               _logger.debug("Cached credential for '" + remoteUser + "' with key '" + username + "'");

               try {
                   // The lifetime is only logged; if reading it fails, the URL is still cached
                   // below.
                   int lifetime = delegCred.getRemainingLifetime();
                   _logger.debug("Credentials from '" + remoteUser + "' have remaining lifetime of " + lifetime + " secs");
               } catch (GSSException e) {
                   _logger.warn("Could not get remaining lifetime from credentials of '" + remoteUser + "'", e);
               }
               
               // Built with the resolved key, not the raw remote user, so the callback's username
               // parameter matches the key in localRegion.
               URL callbackUrl = GSSController.getCallbackUrl((HttpServletRequest) request, username);
               replicatedRegion.put(username, callbackUrl);

               _logger.debug("Put username '" + username + "' into cache with URL " + callbackUrl);
            }
        }

        // Runs whether or not anything was cached.
        filterChain.doFilter(request, response);
    }

    /**
     * Resolves the OMI principal name of the delegating user through the {@link VfabricTCSvrSubjectProvider}
     * @param remoteUser the remote user
     * @return username of the caller's OMI mapped user or the caller's username if no OMI mapping exists
     */
    private String getUsername(String remoteUser) {
        // The holder is set before the subject provider is created and queried.
        RemoteUserHolder.set(remoteUser);
        
        VfabricTCSvrSubjectProvider subjectProvider = new VfabricTCSvrSubjectProvider();

        Subject subject = subjectProvider.getSubject();
        if (subject != null) {
            // The first OMIServerPrincipal in the subject's principal set wins; any others are
            // ignored.
            for (Principal principal : subject.getPrincipals()) {
                if (principal instanceof OMIServerPrincipal) {
                    _logger.debug("Using OMIServerPrincipal '" + principal.getName() + "'");
                    return principal.getName();
                }
            }
        }

        _logger.debug("Could not find OMIServerPrincipal, reverting to remote user '" + remoteUser + "'");

        // Used when there is no subject or it holds no OMIServerPrincipal.
        return remoteUser;
    }
}
