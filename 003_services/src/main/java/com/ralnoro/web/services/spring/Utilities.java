package com.ralnoro.web.services.spring;

import com.ralnoro.web.services.maker.Helper;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Common methods to be used across classes.
 * 
 */
public class Utilities
{
	private static final Logger LOGGER = LogManager.getLogger(Utilities.class);
	private static final String WSDL_SUFFIX = "wsdl";
	private static final String WSDL_RESOURCE_SUFFIX = "." + WSDL_SUFFIX;
	
	
	/**
	 * Parses the request to determine the name of the requested web service from the URI. The service name will be
	 * returned by this method as well as a flag to indicate whether or not the request is a WSDL request vs a web
	 * service request.
	 * 
	 * @param request
	 * @param after The prefix string to be used to find the service name
	 * @return RequestInformation
	 */
	public static RequestInformation getRequestInformation(final HttpServletRequest request, final String after)
	{

		RequestInformation info = new RequestInformation();
		String fullUrl = request.getRequestURL().toString();
		// if ends with wsdl, or is disguised as wsdl, we're going to treat it as a wsdl
		boolean requestEndsWithSuffix = fullUrl.endsWith(WSDL_RESOURCE_SUFFIX);
		info.setUri(fullUrl);
		// A URL ending in ".wsdl" marks a WSDL request and the suffix is stripped. Otherwise a
		// parameter named "wsdl" in any case marks it, e.g. "Foo?WSDL".
		if (!requestEndsWithSuffix)
		{
			Enumeration<String> params = request.getParameterNames();
			while (params.hasMoreElements())
			{
				String currParm = params.nextElement();
				if (WSDL_SUFFIX.equalsIgnoreCase(currParm))
				{
					requestEndsWithSuffix = true;
					break;
				}
			}
		}
		else
		{
			// remove the .wsdl from the request URI in case it is requested but not needed
			info.setUri(info.getUri().substring(0, info.getUri().length() - WSDL_RESOURCE_SUFFIX.length()));
		}
		// Fallback over the raw query string: only an exact "wsdl" item between '&' separators
		// counts, so "wsdl=1" does not match here.
		if (!requestEndsWithSuffix)
		{
			String queryString = request.getQueryString();
			if (queryString != null)
			{
				String[] queryParts = queryString.split("&");
				for (String queryParm : queryParts)
				{
					if (WSDL_SUFFIX.equalsIgnoreCase(queryParm))
					{
						requestEndsWithSuffix = true;
						break;
					}
				}
			}
		}

		// The transformed URI, not the original request URL, is stored and parsed for the service
		// name.
		info.setUri(Helper.transformLocation(info.getUri(), request));
		
		String resourceName;
		try
		{
			// Create a URI, catch potential URISyntaxException and build the service name from the URL
			resourceName = Helper.translatePathAfter(new URI(info.getUri()), after);
		}
		catch (URISyntaxException e)
		{
			// An unparseable URI falls back to the string overload.
			resourceName = Helper.translatePathAfter(info.getUri(), after);
			
		}
		
		info.setServiceName(resourceName);
		
		/**
		 * Check for slashes in the service name. A resource path with slashes names a stored process; otherwise the
		 * request is assumed to be for a generated service.
		 */
		int slashLoc = info.getServiceName().lastIndexOf('/');
		// Example: resource "folder/Proc" gives service name "Proc" and keeps "folder/Proc" as the
		// stored process path. A slash only at index 0 does not count.
		if ((slashLoc > 0) && (slashLoc < info.getServiceName().length()))
		{	
			info.setServiceName(info.getServiceName().substring(slashLoc + 1));
			/**
			 * add the stored process path to the set.
			 */
			info.setStoredProcesses(Collections.singleton(resourceName));
		}
		else if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("Could not find slash in resource name, assuming generated service");
		}

		// If the method is a GET and the request used WSDL (the url ended ".wsdl" or a "wsdl" parameter was given), it's a WSDL request.
		if ("GET".equals(request.getMethod()) && requestEndsWithSuffix)
		{
			// Non-GET requests are never WSDL requests, even with a ".wsdl" URL.
			info.setWsdlRequest(true);
		}
		
		return info;
	}

	public static RequestInformation getRequestInformation(final HttpServletRequest request)
	{
		// The service name is the path after "/services/", the same prefix WsdlGenerator uses to
		// build the location.
		return Utilities.getRequestInformation(request, "/services/");
	}
}
