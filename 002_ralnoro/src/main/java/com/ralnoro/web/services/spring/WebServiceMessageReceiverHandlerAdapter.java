/*
 * Narrows the Spring WS handler adapter. POST requests go straight to the parent. Other requests
 * that Utilities marks as WSDL requests get a 404 instead of a response. Everything else also goes
 * to the parent. afterPropertiesSet is overridden as a no-op, so the parent's own setup never
 * runs.
 */
package com.ralnoro.web.services.spring;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.ModelAndView;

/**
 * Sends the 404 when a WSDL request reaches this adapter.
 *
 */
@Component
public class WebServiceMessageReceiverHandlerAdapter extends org.springframework.ws.transport.http.WebServiceMessageReceiverHandlerAdapter {

	/*
	 * (non-Javadoc)
	 * @see org.springframework.ws.transport.http.WebServiceMessageReceiverHandlerAdapter#handle(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.Object)
	 */
	@Override
	public ModelAndView handle(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Object handler) throws Exception {
		// POST is checked first so SOAP calls skip parsing the request URL.
		if ("POST".equals(httpServletRequest.getMethod())) {
			return super.handle(httpServletRequest, httpServletResponse, handler);
		}
		RequestInformation requestInfo = Utilities.getRequestInformation(httpServletRequest);
		String fullUrl = httpServletRequest.getRequestURL().toString();
		// The flag is true only for GET with a .wsdl suffix or a wsdl parameter, so other methods
		// fall through to the parent.
		if (requestInfo.isWsdlRequest()) {
			// The message is the last path segment with its leading slash, e.g.
			// ".../services/Foo.wsdl" gives "/Foo.wsdl".
			httpServletResponse.sendError(404, fullUrl.substring(fullUrl.lastIndexOf('/')));
			return null;
		}

		return super.handle(httpServletRequest, httpServletResponse, handler);
	}

	/*
	 * (non-Javadoc)
	 * @see org.springframework.ws.transport.http.WebServiceMessageReceiverHandlerAdapter#afterPropertiesSet()
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		//Intentionally does nothing
	}

}
