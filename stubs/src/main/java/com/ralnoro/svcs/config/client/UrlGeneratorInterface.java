// Stand-in for the maker's generator of the URLs of registered applications.
package com.ralnoro.svcs.config.client;

public interface UrlGeneratorInterface {

	/** The internal URL of the application followed by the path and the query given, or null when it is not registered. */
	String generateInternalUrl(String applicationName, String path, String query);
}
