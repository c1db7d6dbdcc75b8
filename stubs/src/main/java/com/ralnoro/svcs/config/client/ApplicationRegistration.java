// Stand-in for the maker's application registration: the external and internal URL of a deployed application, each
// split into protocol, host, port and context. URLs may hold ${systemProperty:default} placeholders, resolved at
// every call.
package com.ralnoro.svcs.config.client;

import java.net.URI;

public class ApplicationRegistration {

	private final String applicationName;
	private final String externalUrl;
	private final String internalUrl;

	public ApplicationRegistration(String applicationName, String externalUrl, String internalUrl) {
		this.applicationName = applicationName;
		this.externalUrl = externalUrl;
		this.internalUrl = internalUrl != null ? internalUrl : externalUrl;
	}

	public String getExternalUrl() {
		return ConfigurationService.resolve(externalUrl);
	}

	/** The internal URL. */
	public String getUrl() {
		return ConfigurationService.resolve(internalUrl);
	}

	public String getExternalProtocol() {
		return uri(externalUrl).getScheme();
	}

	public String getExternalHost() {
		return uri(externalUrl).getHost();
	}

	public int getExternalPort() {
		return port(uri(externalUrl));
	}

	public String getExternalContext() {
		return context(uri(externalUrl));
	}

	public String getProtocol() {
		return uri(internalUrl).getScheme();
	}

	public String getHost() {
		return uri(internalUrl).getHost();
	}

	public int getPort() {
		return port(uri(internalUrl));
	}

	public String getContext() {
		return context(uri(internalUrl));
	}

	private static URI uri(String url) {
		return URI.create(ConfigurationService.resolve(url));
	}

	private static int port(URI u) {
		return u.getPort() >= 0 ? u.getPort() : "https".equalsIgnoreCase(u.getScheme()) ? 443 : 80;
	}

	private static String context(URI u) {
		return u.getPath() == null || u.getPath().isEmpty() ? "/" : u.getPath();
	}

	@Override
	public String toString() {
		return applicationName + " " + getExternalUrl() + " (internal " + getUrl() + ")";
	}
}
