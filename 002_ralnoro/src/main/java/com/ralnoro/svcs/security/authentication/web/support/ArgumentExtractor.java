/*
 * Builds each request's service with the library's simple web-application factory and wraps it in
 * CaseInsensitiveWebApplicationService, so later service matching ignores case, query, fragment
 * and a default http or https port.
 */
package com.ralnoro.svcs.security.authentication.web.support;

import javax.servlet.http.HttpServletRequest;

import org.jasig.cas.authentication.principal.SimpleWebApplicationServiceImpl;
import org.jasig.cas.authentication.principal.WebApplicationService;
import org.jasig.cas.web.support.AbstractSingleSignOutEnabledArgumentExtractor;

/**
 * Use case insensitive extractor 
 *
 */
public class ArgumentExtractor extends AbstractSingleSignOutEnabledArgumentExtractor
{
	protected WebApplicationService extractServiceInternal(final HttpServletRequest request){
        WebApplicationService delegate = SimpleWebApplicationServiceImpl.createServiceFrom(request, this.getHttpClientIfSingleSignOutEnabled());
        // When the factory finds no service, null is returned as is rather than wrapped.
        if (null == delegate)
        	return delegate;
        return new CaseInsensitiveWebApplicationService(delegate);
	}
}
