/*
 * Handles a POST that names a user, looks that user's delegated GSS credential up in the map from
 * ApplicationContextProvider.getLocalCache(), and answers with a Base64 security-context token
 * built for the service principal "HTTP/" plus the server name the request addressed. Any failure
 * ends in 400 with no body. getCallbackUrl builds the URL that GSSCredentialCachingFilter records
 * next to each credential, with the credential's cache key as the username parameter.
 */
package com.ralnoro.svcs.security.authentication.gss;

import com.ralnoro.security.jgss.ApplicationContextProvider;
import com.ralnoro.security.jgss.JGSSDelegation;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.ietf.jgss.GSSCredential;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Answers a call back with a security token created from the credentials
 * that were delegated from the user
 *
 */
@Controller
public class GSSController {
    private static final Logger LOGGER = Logger.getLogger(GSSController.class);

    /**
     * Stays null until the first request, which fetches the map once; later requests reuse it.
     */
    private Map<String, GSSCredential> localRegion = null;

    /**
     * username comes from the query string or a form-encoded body.
     */
    @RequestMapping(
            value = "/gss",
            method = RequestMethod.POST,
            consumes = {"application/x-www-form-urlencoded", "text/plain"})
    public ResponseEntity<String> gss(@RequestParam String username, HttpServletRequest request) {
        try {
            if (localRegion == null) {
                localRegion = ApplicationContextProvider.getLocalCache();
            }
            // A credential is found only if it was stored under exactly this username key.
            GSSCredential delegCred = localRegion.get(username);
            if (delegCred == null) {
                LOGGER.error("No credentials for '" + username + "'");
                return new ResponseEntity<String>(HttpStatus.BAD_REQUEST);
            }

            LOGGER.debug("Got credential for '" + username + "'");

            // For example, a request sent to server name web1 yields the principal "HTTP/web1".
            String spn = "HTTP/" + request.getServerName();

            LOGGER.debug("Using SPN: " + spn);

            try {
                byte[] token = JGSSDelegation.initSecContext(delegCred, spn, false);
                LOGGER.debug("Returning token (" + token.length + " bytes) for user '" + delegCred.getName().toString() + "'");
                return new ResponseEntity<String>(new String(Base64.encodeBase64(token)), HttpStatus.OK);
            }catch(Exception e) {
                LOGGER.warn("Unable to create token for '" + spn + "'");
            }

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        // Reached after either catch block, so every failure path returns 400.
        return new ResponseEntity<String>(HttpStatus.BAD_REQUEST);
    }

    /**
     * Get this application's callback URL for delegating user
     */
    public static URL getCallbackUrl(HttpServletRequest req, String username) {
        String urlString = "http" + (req.isSecure() ? "s" : "") + "://" + req.getLocalName() + ":" + req.getLocalPort() +
                req.getContextPath() + "/v1/gss/?username=" + username;
        try {
            return new URL(urlString);
        } catch (MalformedURLException e) {
            // Turns the checked MalformedURLException into an unchecked exception that carries the
            // bad URL.
            throw new IllegalStateException("Invalid URL: " + urlString, e);
        }
    }
}
