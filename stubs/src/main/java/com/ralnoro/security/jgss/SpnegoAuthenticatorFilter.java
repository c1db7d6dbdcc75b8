// Stand-in for the servlet container's SPNEGO authenticator with credential delegation (Tomcat / tc Server): with no
// KDC, the "Negotiate" token is the Base64 of the client's Kerberos principal name (user@REALM). The request becomes
// that user's (remote user without the realm, as Tomcat's stripRealmForGss) and carries a delegated credential of the
// principal, valid for 8 hours, in the request attribute org.apache.catalina.realm.GSS_CREDENTIAL.
package com.ralnoro.security.jgss;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class SpnegoAuthenticatorFilter implements Filter {

	public void init(FilterConfig config) {
	}

	public void destroy() {
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		String auth = ((HttpServletRequest) req).getHeader("Authorization");
		if (auth == null || !auth.startsWith("Negotiate ")) {
			chain.doFilter(req, res);
			return;
		}
		final String kerberosName = new String(Base64.getDecoder().decode(auth.substring(10).trim()), StandardCharsets.UTF_8);
		final String user = kerberosName.indexOf('@') > 0 ? kerberosName.substring(0, kerberosName.indexOf('@')) : kerberosName;
		final Principal principal = new Principal() {
			public String getName() {
				return user;
			}
		};
		try {
			req.setAttribute("org.apache.catalina.realm.GSS_CREDENTIAL", new DelegatedCredential(kerberosName));
		} catch (GSSException e) {
			throw new ServletException(e);
		}
		chain.doFilter(new HttpServletRequestWrapper((HttpServletRequest) req) {
			public String getRemoteUser() {
				return user;
			}

			public Principal getUserPrincipal() {
				return principal;
			}

			public String getAuthType() {
				return "SPNEGO";
			}
		}, res);
	}

	/** A delegated (initiate-only) credential of a principal, with a fixed end of life. */
	static class DelegatedCredential implements GSSCredential {
		private final GSSName name;
		private final long expires = System.currentTimeMillis() + 8 * 3600 * 1000L;

		DelegatedCredential(String principal) throws GSSException {
			name = GSSManager.getInstance().createName(principal, GSSName.NT_USER_NAME);
		}

		public void dispose() {
		}

		public GSSName getName() {
			return name;
		}

		public GSSName getName(Oid mech) {
			return name;
		}

		public int getRemainingLifetime() {
			return (int) Math.max(0, (expires - System.currentTimeMillis()) / 1000);
		}

		public int getRemainingInitLifetime(Oid mech) {
			return getRemainingLifetime();
		}

		public int getRemainingAcceptLifetime(Oid mech) {
			return 0;
		}

		public int getUsage() {
			return INITIATE_ONLY;
		}

		public int getUsage(Oid mech) {
			return INITIATE_ONLY;
		}

		public Oid[] getMechs() {
			return new Oid[0];
		}

		public void add(GSSName n, int initLifetime, int acceptLifetime, Oid mech, int usage) throws GSSException {
			throw new GSSException(GSSException.UNAVAILABLE);
		}
	}
}
