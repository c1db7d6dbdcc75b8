/*
 * Copies one flag onto a CAS authentication: for SasCredentials, isAuthClientRequest is stored
 * under the SAS_DIRECT_AUTHENTICATION attribute. Any other credential type leaves the attributes
 * untouched, and the same Authentication object is returned either way.
 */
package com.ralnoro.svcs.security.authentication.direct;

import com.ralnoro.svcs.security.authentication.tickets.SasCredentials;

import org.jasig.cas.authentication.Authentication;
import org.jasig.cas.authentication.AuthenticationMetaDataPopulator;
import org.jasig.cas.authentication.principal.Credentials;

public class DirectAuthenticationMetadataPopulator implements AuthenticationMetaDataPopulator {	
	private static final String SAS_DIRECT_AUTHENTICATION = "SAS_DIRECT_AUTHENTICATION";
	
	@Override
	public Authentication populateAttributes(Authentication authentication, Credentials credentials) {
		if( credentials instanceof SasCredentials ) {
			authentication.getAttributes().put( SAS_DIRECT_AUTHENTICATION, ((SasCredentials) credentials).isAuthClientRequest() );
		}
		return authentication;
	}
}
