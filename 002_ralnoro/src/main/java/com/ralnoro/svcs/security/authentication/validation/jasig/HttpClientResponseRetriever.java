package com.ralnoro.svcs.security.authentication.validation.jasig;

import java.io.IOException;
import java.net.URL;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Fetches the CAS server's validation response with Apache HttpClient.
 */
public class HttpClientResponseRetriever {

	private static final Logger logger = Logger.getLogger(HttpClientResponseRetriever.class);

	/**
	 * @return the body of the response, or null when the server could not be reached
	 */
	public String retrieveResponse(URL validationUrl, String encoding) {
		CloseableHttpClient client = HttpClients.createSystem();
		try {
			return EntityUtils.toString(client.execute(new HttpGet(validationUrl.toString())).getEntity(),
					encoding == null ? "UTF-8" : encoding);
		} catch (IOException e) {
			logger.error("Could not get the validation response from " + validationUrl, e);
			return null;
		} finally {
			try {
				client.close();
			} catch (IOException e) {
				logger.debug(e);
			}
		}
	}
}
