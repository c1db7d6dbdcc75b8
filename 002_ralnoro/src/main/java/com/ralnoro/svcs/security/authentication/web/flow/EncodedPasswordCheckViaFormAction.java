package com.ralnoro.svcs.security.authentication.web.flow;

import com.ralnoro.util.SasPasswordString;

import org.jasig.cas.authentication.principal.Credentials;
import org.jasig.cas.authentication.principal.UsernamePasswordCredentials;

/**
 * Gets the password from a Credentials object and checks if the
 * password has been encoded externally; if so, the password is marked
 * as encoded.
 *
 */
public class EncodedPasswordCheckViaFormAction {
    /**
     * Only UsernamePasswordCredentials are accepted; any other type fails the cast. An encoded
     * password gets the "_Encoded_" suffix, changing the credentials in place.
     */
    public final void checkPassword(Credentials credentials) throws Exception {
	final UsernamePasswordCredentials upc = (UsernamePasswordCredentials) credentials;
	if (SasPasswordString.isEncoded(upc.getPassword())) {
	    upc.setPassword(upc.getPassword() + "_Encoded_");
	}
    }
}
