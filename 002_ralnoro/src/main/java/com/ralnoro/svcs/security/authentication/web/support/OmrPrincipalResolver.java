package com.ralnoro.svcs.security.authentication.web.support;

import com.ralnoro.svcs.security.authentication.handler.support.IdentityAttributeHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jasig.cas.authentication.principal.Credentials;
import org.jasig.cas.authentication.principal.CredentialsToPrincipalResolver;
import org.jasig.cas.authentication.principal.Principal;
import org.jasig.cas.authentication.principal.SimplePrincipal;
import org.jasig.cas.authentication.principal.UsernamePasswordCredentials;

/**
 * Reads the value of 'principal' and any other attributes from the username of the
 * credentials and returns the principal with all of the other attributes that were passed in.
 */
public class OmrPrincipalResolver implements CredentialsToPrincipalResolver {

	private final static Logger log = Logger.getLogger(OmrPrincipalResolver.class);

	/* (non-Javadoc)
	 * @see org.jasig.cas.authentication.principal.CredentialsToPrincipalResolver#resolvePrincipal(org.jasig.cas.authentication.principal.Credentials)
	 */
	@Override
	public Principal resolvePrincipal(Credentials credentials) {
		if (log.isDebugEnabled()) {
			log.debug("Attempting to resolve a principal...");
		}
		UsernamePasswordCredentials up = (UsernamePasswordCredentials) credentials;
		String attrStr = up.getUsername();

		// The username carries an encoded attribute string, not a plain user name.
		Map<String, String> attrMap = IdentityAttributeHelper.stringToAttributes(attrStr);
		// The principal id is removed so it is not repeated among the attributes. It is null if
		// absent, a case that supports() rules out.
		String principal = attrMap.remove("principal");

		if (log.isDebugEnabled()) {
			log.debug("Creating SimplePrincipal for [" + principal + "]");
		}
		// Copied into a Map<String, Object> because SimplePrincipal takes that type.
		Map<String, Object> convertedAttributes = new HashMap<String, Object>(attrMap);
		return new SimplePrincipal(principal, convertedAttributes);
	}

	/**
	 * @param credentials
	 * @see org.jasig.cas.authentication.principal.CredentialsToPrincipalResolver#supports(org.jasig.cas.authentication.principal.Credentials)
	 */
	@Override
	public boolean supports(Credentials credentials) {
		// only username/password credentials whose username carries a 'principal' attribute
		if (credentials instanceof UsernamePasswordCredentials) {
			// Parses the username the same way resolvePrincipal does, so credentials accepted here
			// carry a "principal" entry.
			Map<String, String> attrMap = IdentityAttributeHelper
					.stringToAttributes(((UsernamePasswordCredentials) credentials).getUsername());
			return attrMap.containsKey("principal");
		} else {
			return false;
		}
	}

}
