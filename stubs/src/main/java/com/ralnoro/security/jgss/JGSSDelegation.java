// Stand-in for the maker's Kerberos delegation helper: with no KDC to issue a service ticket, the security context
// token for the target service principal is "<delegated user> -> <SPN>" (UTF-8); an expired credential is refused.
package com.ralnoro.security.jgss;

import java.nio.charset.StandardCharsets;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;

public final class JGSSDelegation {

	private JGSSDelegation() {
	}

	public static byte[] initSecContext(GSSCredential credential, String spn, boolean mutualAuth) throws GSSException {
		if (credential.getRemainingLifetime() <= 0)
			throw new GSSException(GSSException.CREDENTIALS_EXPIRED);
		return (credential.getName() + " -> " + spn + (mutualAuth ? " (mutual)" : "")).getBytes(StandardCharsets.UTF_8);
	}
}
