// Stand-in for the maker's Kerberos delegation context provider: hands out the application's local cache of
// delegated GSS credentials (user name -> credential), the same map the credential caching filter fills.
package com.ralnoro.security.jgss;

import java.util.Map;

import org.ietf.jgss.GSSCredential;

public class ApplicationContextProvider {

	private static Map<String, GSSCredential> localCache;

	public void setLocalCache(Map<String, GSSCredential> cache) {
		localCache = cache;
	}

	public static Map<String, GSSCredential> getLocalCache() {
		return localCache;
	}
}
