package com.ralnoro.web.services.spring;

import com.ralnoro.web.services.maker.Helper;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class Utilities {

	private static final Logger LOGGER = Logger.getLogger(Utilities.class);

	private static final String WSDL_SUFFIX = "wsdl";

	private static final String WSDL_RESOURCE_SUFFIX = "." + WSDL_SUFFIX;

	/**
	 * Return a {@link RequestInformation} object based on the given properties.
	 * @param request The request to use to derive this information
	 * @param after Used as base value when determining the services suffix
	 * @return A RequestInformation object, never null.
	 */
	public static RequestInformation getRequestInformation(HttpServletRequest request, String after) {
		RequestInformation info = new RequestInformation();
		
		/*
		 * First, check for the .wsdl suffix or the wsdl parameter (which possibly didn't have a value)
		 */
		String fullUrl = request.getRequestURL().toString();
		// The ".wsdl" suffix match is case sensitive, while the parameter-name check below ignores
		// case.
		boolean requestEndsWithSuffix = fullUrl.endsWith(WSDL_RESOURCE_SUFFIX);
		info.setUri(fullUrl);
		//If the request doesn't end with a suffix, and a "wsdl" parameter is specified, mark
		//    the suffix flag as being set to true.
		if (!requestEndsWithSuffix) {
			// Any parameter named wsdl, in any case and with or without a value, marks a WSDL
			// request.
			Enumeration<String> params = request.getParameterNames();
			while (params.hasMoreElements()) {
				if (WSDL_SUFFIX.equalsIgnoreCase(params.nextElement())) {
					requestEndsWithSuffix = true;
					break;
				}
			}
		}
		else {
			// Strips ".wsdl" so the service name comes from the bare path, e.g.
			// ".../services/Orders.wsdl" becomes ".../services/Orders".
			info.setUri(info.getUri().substring(0, info.getUri().length()-WSDL_RESOURCE_SUFFIX.length()));
		}

		//If the request still doesn't end with a suffix, look in the query string
		//    if it has one
		if (!requestEndsWithSuffix) {
			// This catches a bare token such as "?WSDL" or "a=1&wsdl" that was not reported among
			// the parameter names. "wsdl=1" only matches above.
			String queryString = request.getQueryString();
			if (queryString != null) {
				String[] queryParts = queryString.split("&");
				for (String queryParm : queryParts) {
					if (WSDL_SUFFIX.equalsIgnoreCase(queryParm)) {
						requestEndsWithSuffix = true;
						break;
					}
				}
			}
		}
		
		/*
		 * Set the URI, translated through Helper.transformLocation for this request.
		 */
		info.setUri(Helper.transformLocation(info.getUri(), request));

		/*
		 * Next, determine the name of the service. We do this by translating the
		 * uri into the path after the given base, which we then use as the service name.
		 */
		String resourceName;
		// The URI overload is used when the string parses. Otherwise the raw string is passed
		// instead.
		try {
			resourceName = Helper.translatePathAfter(new URI(info.getUri()), after);
		} catch (URISyntaxException e) {
			resourceName = Helper.translatePathAfter(info.getUri(), after);
		}
		info.setServiceName(resourceName);

		// Now try to get the path of the stored process - any slash in the services name,
		//   means it isn't a pre-generated service
		int slashLoc = info.getServiceName().lastIndexOf('/');
		// slashLoc must be above 0, so a name whose only slash is at position 0 is still treated
		// as a generated service. For a resource name like "a/b/Svc", the service name becomes
		// "Svc" and the stored process set becomes {"a/b/Svc"}.
		if (slashLoc > 0 && slashLoc < info.getServiceName().length()) {
			info.setServiceName(info.getServiceName().substring(slashLoc+1));
			info.setStoredProcesses(Collections.singleton(resourceName));
		}
		else {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Could not find slash in resource name, assuming generated service");
			}
		}
		
		/*
		 * Finally, if this is a GET asking for WSDL, set wsdlRequest to true
		 */
		if ("GET".equals(request.getMethod()) && requestEndsWithSuffix) {
			// Both conditions are required, so a POST to a .wsdl URL is never a WSDL request.
			info.setWsdlRequest(true);
		}

		return info;
	}

	/**
	 * Return a {@link RequestInformation} object based on the given properties.
	 * Does the same thing as {@link #getRequestInformation(HttpServletRequest, String)}
	 * but without the {@code after} parameter. Will default to using the
	 * {@code /services/} uri as the base path.
	 * @see #getRequestInformation(HttpServletRequest, String)
	 * @param request The request to use to derive this information
	 * @return A RequestInformation object, never null.
	 */
	public static RequestInformation getRequestInformation(HttpServletRequest request) {
		// Same as the two-argument form with "/services/" as the base path.
		return getRequestInformation(request, "/services/");
	}


}
