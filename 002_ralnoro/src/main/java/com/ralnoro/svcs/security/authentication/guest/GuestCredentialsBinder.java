/*
 * Credentials binder that, for a guest login event on username/password credentials, fills them
 * from the request's username and password parameters. When GuestAuthenticationFilter has wrapped
 * the request, those parameters return the webanon values; the password is first decoded with
 * SasPasswordString.decode.
 */
package com.ralnoro.svcs.security.authentication.guest;

import com.ralnoro.util.SasPasswordEncodingException;
import com.ralnoro.util.SasPasswordString;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.jasig.cas.authentication.principal.Credentials;
import org.jasig.cas.authentication.principal.UsernamePasswordCredentials;
import org.jasig.cas.web.bind.CredentialsBinder;

/**
 * Substitutes guest credentials when appropriate for the username/password.
 *
 */
public class GuestCredentialsBinder implements CredentialsBinder {

    private static final Logger logger = Logger.getLogger(GuestCredentialsBinder.class);

    @Override
    public void bind(HttpServletRequest request, Credentials credentials) {
        String eventId = request.getParameter("_eventId");
        // A null event or a non-guest event leaves the credentials untouched; the check ignores
        // case.
        if (null != eventId && eventId.toLowerCase().equals("guest") &&
                credentials instanceof UsernamePasswordCredentials) {
            UsernamePasswordCredentials upc = (UsernamePasswordCredentials)credentials;
            // Values set in GuestAuthenticationFilter, if Guest logon was specified
            upc.setUsername(request.getParameter("username"));
            String decodedPassword = null;
            // If decoding throws, the error is logged and the finally block sets the password to
            // null.
            try {
                decodedPassword = SasPasswordString.decode(request.getParameter("password"));
            }catch (SasPasswordEncodingException e) {
                logger.error("Exception decoding guest password.", e);
            } finally {
                upc.setPassword(decodedPassword);
            }
        }
    }

    @Override
    public boolean supports(Class<?> aClass) {
        // Only the exact UsernamePasswordCredentials class is supported; subclasses return false.
        if (aClass == UsernamePasswordCredentials.class) {
            return true;
        }
        return false;
    }
}
