package com.ralnoro.svcs.security.authentication.session;

import com.ralnoro.framework.commons.holders.SessionHolder;

import java.util.UUID;

import org.jasig.cas.authentication.Authentication;
import org.jasig.cas.authentication.AuthenticationMetaDataPopulator;
import org.jasig.cas.authentication.principal.Credentials;
import org.jasig.cas.authentication.principal.HttpBasedServiceCredentials;

/**
 * This metadata populator stores a new session id in the authentication
 * attributes and in the SessionHolder.
 *
 */
public class SessionMetadataPopulator implements
		AuthenticationMetaDataPopulator {

	/**
	 * Attribute key for the session id. TicketRegistryDecorator reads the same literal back when a
	 * ticket is deleted, so the two must stay equal.
	 */
	public static final String SAS_SESSION_IDENTIFIER = "SAS_SESSION_IDENTIFIER";

	public Authentication populateAttributes(Authentication authentication,
			Credentials credentials) {
		if(!(credentials instanceof HttpBasedServiceCredentials)) { // proxy callback credentials get no new session id
			// A fresh random id for each authentication. The same value is stored both in the
			// attributes and in SessionHolder.
			String sessionId = UUID.randomUUID().toString();
			authentication.getAttributes().put(
					SAS_SESSION_IDENTIFIER, sessionId);
			SessionHolder.set(sessionId);
		}
		return authentication;
	}
}
