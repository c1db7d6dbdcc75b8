/*
 * Filter that works out, once per request, whether guest access is allowed for the "service"
 * parameter and records the answer as the "sas_svcs_logon_AllowsGuest" request attribute. That
 * attribute is later read by CheckGuestUserAction. When guest access is allowed and the event is
 * "guest", it passes on a wrapper whose username and password parameters return the configured
 * webanon values, which GuestCredentialsBinder then reads. Otherwise the original request goes
 * down the chain.
 */
package com.ralnoro.svcs.security.authentication.guest;

import com.ralnoro.svcs.config.client.Application;
import com.ralnoro.svcs.config.client.ApplicationRegistration;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 *  If the "Allow Guest Access" option is enabled, we'll substitute
 * the logged in username/password with those from the webanon account.
 */
public class GuestAuthenticationFilter extends OncePerRequestFilter {
    private ConfigurationServiceInterface configService;
    private String webanonUsername;
    private String webanonPassword;

    @Autowired
    public void setConfigService(ConfigurationServiceInterface configService) {
        this.configService = configService;
    }

    public void setWebanonUsername(String webanonUsername) {
        this.webanonUsername = webanonUsername;
    }

    public void setWebanonPassword(String webanonPassword) {
        this.webanonPassword = webanonPassword;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        HttpServletRequest req = request;

        // A request without a "service" parameter is treated as disallowed.
        if (isGuestAccessAllowed(req.getParameter("service"))) {
            req.setAttribute("sas_svcs_logon_AllowsGuest", true);

            // If Guest logon specified, we will substitute
            // the requested/logged in username/password with webanon username/password
            String eventId = req.getParameter("_eventId");

            // Compared ignoring case, so "Guest" also triggers the substitution.
            if ("guest".equalsIgnoreCase(eventId)) {
                // Only getParameter is overridden; getParameterMap and getParameterValues keep
                // delegating to the original request and still show the submitted values.
                req = new HttpServletRequestWrapper(req) {
                    @Override
                    public String getParameter(String name) {
                        if (name.equals("username")) {
                            return webanonUsername;
                        } else if(name.equals("password")) {
                            return webanonPassword;
                        } else {
                            return super.getParameter(name);
                        }
                    }
                };
            }

        }
        else {
            req.setAttribute("sas_svcs_logon_AllowsGuest",false);
        }

        // Passes the wrapper when one was created, so code further down the chain sees the
        // substituted credentials.
        chain.doFilter(req, response);
    }

    private boolean isGuestAccessAllowed(String service) {
        if(null == service) {
            return false;
        }

        // check Logon Manager Policy.DisallowGuestAccess, if "true", guest access is
        // globally disabled.
        Properties logonManagerProps = configService.getSettings("Logon Manager 9.4");
        // parseBoolean is true only for "true" in any case, so a missing or other value leaves
        // guest access possible.
        if(Boolean.parseBoolean(logonManagerProps.getProperty("Policy.DisallowGuestAccess"))) {
            return false;
        }

        // look up Guest Access on configured applications
        // strip the last path segment off the service URL and compare to the application's external URL
        String serviceUrl = service;
        int lastSlashIndex = service.lastIndexOf('/');
        if(lastSlashIndex > 0) {
            serviceUrl = service.substring(0, lastSlashIndex);
        }

        List<Application> appsList = configService.getApplications();
        // The first application whose external URL matches decides the answer, even when its
        // setting is false.
        for(Application app : appsList) {
            ApplicationRegistration appRegistration = app.getRegistration();
            if(null != appRegistration) {
                if(serviceUrl.equals(appRegistration.getExternalUrl())) {
                    String allowGuestAccess = app.getSetting("App.AllowGuest");
                    // A missing App.AllowGuest setting parses as false.
                    return Boolean.parseBoolean(allowGuestAccess);
                }
            }
        }
        return false;
    }
}
