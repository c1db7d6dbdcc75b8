/*
 * Lets a client that already holds a CAS service ticket turn it into a single sign-on session.
 * When a request carries the "direct_authentication_ticket" parameter and the registry knows that
 * ticket, the filter validates it for the service taken from the request. It then writes the
 * owning ticket-granting ticket's id as a cookie and redirects to the same URL without that
 * parameter. Requests with no parameter, with an unknown ticket, or whose validation throws
 * TicketException continue down the chain unchanged. At start-up the filter also registers an
 * application name with ClientApplicationNameHolder.
 */
package com.ralnoro.svcs.security.authentication.direct;

import com.ralnoro.framework.commons.holders.ClientApplicationNameHolder;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.jasig.cas.CentralAuthenticationService;
import org.jasig.cas.authentication.principal.Service;
import org.jasig.cas.ticket.Ticket;
import org.jasig.cas.ticket.TicketException;
import org.jasig.cas.ticket.TicketGrantingTicket;
import org.jasig.cas.ticket.registry.TicketRegistry;
import org.jasig.cas.web.support.ArgumentExtractor;
import org.jasig.cas.web.support.CookieRetrievingCookieGenerator;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.UriComponentsBuilder;

public class DirectAuthenticationFilter extends OncePerRequestFilter {
	private static final Logger logger = Logger.getLogger( DirectAuthenticationFilter.class );
	
	/**
	 * The four collaborators below come only from the setters and have no defaults, so all must be
	 * injected before a request carrying the ticket parameter arrives.
	 */
	TicketRegistry registry;
	CookieRetrievingCookieGenerator tgtCookieGenerator;
	CentralAuthenticationService centralAuthenticationService;
	ArgumentExtractor argumentExtractor;
	
	public void setTicketRegistry(TicketRegistry ticketRegistry ) {
		this.registry = ticketRegistry;
	}
	
	public void setTicketGrantingTicketCookieGenerator( CookieRetrievingCookieGenerator cookieGenerator ) {
		this.tgtCookieGenerator = cookieGenerator;
	}

	public void setCentralAuthenticationService( CentralAuthenticationService centralAuthService ) {
		this.centralAuthenticationService = centralAuthService;
	}
	
	public void setArgumentExtractor( ArgumentExtractor extractor ) {
		this.argumentExtractor = extractor;
	}
	
	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
		String ticketId = request.getParameter( "direct_authentication_ticket" );
		if( null != ticketId ) {
			if( logger.isDebugEnabled() ) {
				logger.debug( "Found direct authentication ticket '"+ ticketId +"'" );
			}
			Service service = argumentExtractor.extractService( request );
			// The ticket object is fetched before validation so that its granting ticket can still
			// be read afterwards. An id missing from the registry skips straight to the chain.
			Ticket ticket = registry.getTicket( ticketId );
			if( null != ticket ) {
				if( logger.isDebugEnabled() ) {
					logger.debug( "Found ticket '"+ ticket.toString() + "' in registry. Validating for service '"+ service +"'" );
				}
				try {
					// Throws TicketException when the ticket does not validate for this service;
					// control then jumps to the catch, so no cookie is set and no redirect is
					// sent.
					centralAuthenticationService.validateServiceTicket( ticketId, service );
					TicketGrantingTicket tgt = ticket.getGrantingTicket();
					String tgtId = tgt.getId();
					tgtCookieGenerator.addCookie( request, response, tgtId );
					
					// Redirect without the 'direct_authentication_ticket' param
					Map<String, String[]> parameterMap = new HashMap<String, String[]>( request.getParameterMap() );
					// The copy above exists because servlet parameter maps are immutable. Only the
					// ticket parameter is dropped; every other parameter is carried into the
					// redirect.
					parameterMap.remove( "direct_authentication_ticket" );
					// getRequestURL excludes the query string, so the builder starts with no
					// parameters and they are added back one by one.
					UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(request.getRequestURL().toString());
					if (!parameterMap.isEmpty()) {
						for (Map.Entry<String, String[]> entry : parameterMap.entrySet()) {
							String name = URLEncoder.encode(entry.getKey(), "UTF-8");
							String[] values = entry.getValue();
							
							for (int i = 0; i < values.length; i++) {
								// Values are URL-encoded here because build() does not encode
								// them, so a value "a b" appears as "a+b" in the redirect query.
								values[i] = URLEncoder.encode(values[i], "UTF-8");
							}
							builder.queryParam(name, (Object[]) values);
						}
					}
					String redirectUrl = response.encodeRedirectURL(builder.build().toUriString());
					
					if( logger.isDebugEnabled() ) {
						logger.debug( "Redirecting to '"+ redirectUrl +"'" );
					}
					response.sendRedirect( redirectUrl );
					// Returning skips the chain, so the downstream resource only sees the
					// follow-up request.
					return;
				}
				catch( TicketException e ) {
					logger.warn( "Could not validate ticket for direct authentication", e );
				}
			}
		}
		chain.doFilter(request, response);
	}
	
	/*
	 * Determine the application name from the servlet context (init parameter,
	 * context name or context path) and register it as the base application name.
	 */
	@Override
	protected void initFilterBean() throws ServletException {
		super.initFilterBean();
		ServletContext servletContext = getServletContext();
		if( null != servletContext ) {
			String appName = servletContext.getInitParameter( "application-name" );
			if( null == appName || appName.isEmpty() ) {
				appName = servletContext.getServletContextName();
			}
			if( null == appName || appName.isEmpty() ) {
				appName = servletContext.getContextPath();
			}
			// The fallback order is init parameter, then display name, then context path. A root
			// deployment has an empty context path, so with neither of the others set no name is
			// registered.
			if( null != appName && !appName.isEmpty() ) {
				ClientApplicationNameHolder.setBaseApplicationName( appName );
			}
		}
	}

}
