package com.ralnoro.svcs.security.authentication.validation.jasig;

import java.net.MalformedURLException;
import java.net.URL;

import org.jasig.cas.client.validation.Assertion;
import org.jasig.cas.client.validation.TicketValidationException;

/**
 * The logon service's own CAS 2.0 proxy ticket validator: the CAS client's validator whose response from
 * <code>/proxyValidate</code> is fetched by a {@link HttpClientResponseRetriever} when one is set.
 */
public class Cas20ProxyTicketValidator extends org.jasig.cas.client.validation.Cas20ProxyTicketValidator {

	private HttpClientResponseRetriever responseRetriever;

	public Cas20ProxyTicketValidator(String casServerUrlPrefix) {
		super(casServerUrlPrefix);
	}

	public void setResponseRetriever(HttpClientResponseRetriever responseRetriever) {
		this.responseRetriever = responseRetriever;
	}

	@Override
	public Assertion validate(String ticket, String service) throws TicketValidationException {
		if (responseRetriever == null)
			return super.validate(ticket, service);
		String validationUrl = constructValidationUrl(ticket, service);
		try {
			String response = responseRetriever.retrieveResponse(new URL(validationUrl), getEncoding());
			if (response == null)
				throw new TicketValidationException("The CAS server returned no response.");
			return parseResponseFromServer(response);
		} catch (MalformedURLException e) {
			throw new TicketValidationException(e);
		}
	}
}
