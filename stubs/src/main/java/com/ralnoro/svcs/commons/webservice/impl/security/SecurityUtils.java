// Stand-in for the maker's security utilities: the user that the servlet container authenticated for the request
// in progress.
package com.ralnoro.svcs.commons.webservice.impl.security;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.ws.transport.context.TransportContext;
import org.springframework.ws.transport.context.TransportContextHolder;
import org.springframework.ws.transport.http.HttpServletConnection;

public final class SecurityUtils {

	private SecurityUtils() {
	}

	/** The container-authenticated user of the current request, or null. */
	public static String getRemoteUser() {
		TransportContext tc = TransportContextHolder.getTransportContext();
		if (tc != null && tc.getConnection() instanceof HttpServletConnection)
			return ((HttpServletConnection) tc.getConnection()).getHttpServletRequest().getRemoteUser();
		RequestAttributes ra = RequestContextHolder.getRequestAttributes();
		if (ra instanceof ServletRequestAttributes)
			return ((ServletRequestAttributes) ra).getRequest().getRemoteUser();
		return null;
	}
}
