package com.ralnoro.svcs.security.authentication.web.support;

import java.io.Serializable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jasig.cas.authentication.principal.Principal;
import org.jasig.cas.authentication.principal.Response;
import org.jasig.cas.authentication.principal.Service;
import org.jasig.cas.authentication.principal.WebApplicationService;
import org.springframework.util.StringUtils;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Web Application service that decorates another Web Application
 * service but compares the service strings case-insensitively,
 * ignoring query string and fragment, and treats a default http/https
 * port as equal to an absent one.
 * 
 */
public final class CaseInsensitiveWebApplicationService implements WebApplicationService, Serializable {

	private static final long serialVersionUID = 1L;

	private WebApplicationService delegate;

	private static final String HTTP_PATTERN = "(?i)(http|https):";
	
	private static final String USERINFO_PATTERN = "([^@\\[/?#]*)";

	private static final String HOST_PATTERN = "([^/?#:]*)";

	private static final String PORT_PATTERN = "(\\d*)";

	private static final String PATH_PATTERN = "([^?#]*)";

	private static final String LAST_PATTERN = "(.*)";

	/**
	 * Groups used below: 1 is the scheme, 6 is the ":port" part including its colon, 7 is the port
	 * digits. Only http and https URLs match, in any case.
	 */
	private static final Pattern HTTP_URL_PATTERN = Pattern.compile("^" + HTTP_PATTERN + "(//(" + USERINFO_PATTERN
			+ "@)?" + HOST_PATTERN + "(:" + PORT_PATTERN + ")?" + ")?" + PATH_PATTERN + "(\\?" + LAST_PATTERN + ")?");
	
	/**
     * Constructor.
     * 
     * @param delegate the web application service 
     */
    public CaseInsensitiveWebApplicationService(final WebApplicationService delegate) {
        this.delegate = delegate;
    }

    /**
     * @return The id of the decorated {@link WebApplicationService}, or empty
     * string 
     */
    public String getId() {
        // A null delegate gives an empty id rather than an exception.
        if (null == this.delegate)
            return "";
        return this.delegate.getId();
    }

    /**
     * @return handoff to the decorated application
     */
    public Map<String, Object> getAttributes() {
    	return this.delegate.getAttributes();
    }

    /**
     * Sets the {@link Principal} on the decorated {@link WebApplicationService}
     * @param principal
     */
    public void setPrincipal(final Principal principal) {
        this.delegate.setPrincipal(principal);
    }

    /**
     * Triggers logout on the decorated {@link WebApplicationService}
     * @return value returned from decorated {@link WebApplicationService}
     */
    public boolean logOutOfService(final String sessionIdentifier) {
        return this.delegate.logOutOfService(sessionIdentifier);
    }

    /**
     * Generates the response of the decorated {@link WebApplicationService}
     * @param ticketId
     */
    public Response getResponse(final String ticketId) {
        return this.delegate.getResponse(ticketId);
    }

    /**
     * @return id of the artifact permitted by the decorated {@link WebApplicationService}
     */
    public String getArtifactId() {
        return this.delegate.getArtifactId();
    }

    /**
     * Perform a case insensitive match; and then if that fails: 
     * parse the scheme and port components in a limited way
     * and treat a default port as equal to an absent one
     * @param service the service to compare
     * @return true if the URL matches in a case insensitive fashion, false otherwise
     */
    public boolean matches(final Service service) {
        // 1: compare mangled service with request service
		String url1 = UriComponentsBuilder.fromUriString(service.getId()).replaceQuery(null).fragment(null).build().toUriString(); 
		String url2 = UriComponentsBuilder.fromUriString(this.getId()).replaceQuery(null).fragment(null).build().toUriString();
		boolean match = url1.equalsIgnoreCase(url2);
		if (match)
			return true;
		//fix where port is not given:
		Matcher m = HTTP_URL_PATTERN.matcher(url1);
		// Empty scheme and port are kept when a URL does not parse, and two unparsed URLs end in
		// false.
		String http1 = "", port1 = "", http2 = "", port2 = "";
		//the urls without their port part
		String rest1 = url1, rest2 = url2;

		if (m.matches()) {
			http1 = m.group(1).toLowerCase();
			if (StringUtils.hasLength(m.group(7)))
				port1 = m.group(7);
			if (m.group(6) != null)
				rest1 = url1.substring(0, m.start(6)) + url1.substring(m.end(6));
		}
		m = HTTP_URL_PATTERN.matcher(url2);
		if (m.matches()) {
			http2 = m.group(1).toLowerCase();
			if (StringUtils.hasLength(m.group(7)))
				port2 = m.group(7);
			if (m.group(6) != null)
				rest2 = url2.substring(0, m.start(6)) + url2.substring(m.end(6));
		}
		//http://webapp is the same as http://webapp:80
		if (http1.equals(http2) && "http".equals(http1))
			return (("80".equals(port1) && "".equals(port2)) || ("".equals(port1) && "80".equals(port2)))
					&& rest1.equalsIgnoreCase(rest2);
		//https://webapp is the same as https://webapp:443
		if (http1.equals(http2) && "https".equals(http1))
			return (("443".equals(port1) && "".equals(port2)) || ("".equals(port1) && "443".equals(port2)))
					&& rest1.equalsIgnoreCase(rest2);
		
		return false;
    }

    public String toString() {
        return this.getId();
    }



}
