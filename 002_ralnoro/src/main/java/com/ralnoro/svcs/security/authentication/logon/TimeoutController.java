package com.ralnoro.svcs.security.authentication.logon;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;
import org.springframework.web.servlet.mvc.Controller;

/** 
 * Controller when an inactive session has timed out.
 * Forwards to the logout controller if there is a desire to 
 * the application server to log off when there is an application server
 * session timeout.
 *  This decision is controlled by a setting in the web flow
 * <code>LogoffOnTimeout</code>
 *
 */
public class TimeoutController extends
		AbstractController {

	private String timeoutView;
	
	private Controller logoutController;

	@Override
	protected ModelAndView handleRequestInternal(
			HttpServletRequest request,
			HttpServletResponse response)
			throws Exception {
		// The attribute is unboxed directly, so the web flow must always set it to a Boolean
		// before this controller runs.
		if ((Boolean) request
				.getAttribute(
						"sas_svcs_logon_LogoffOnTimeout"))
		{
			// Set before delegating so the logout controller sees it on this same request.
			request.setAttribute(
					"sas_svcs_logon_TimedOut",
					true);
			return logoutController.handleRequest(
					request,
					response);
		}
		else
		{
			// Escaped for embedding in a JavaScript string in the timeout view; with no query
			// string the attribute is null.
			request.setAttribute("params",  StringEscapeUtils.escapeJavaScript(request.getQueryString()));
			return new ModelAndView(
					timeoutView);
		}
	}

	public void setTimeoutView(
			String timeoutView) {
		this.timeoutView = timeoutView;
	}

	public void setLogoutController(
			Controller logoutController) {
		this.logoutController = logoutController;
	}

}
