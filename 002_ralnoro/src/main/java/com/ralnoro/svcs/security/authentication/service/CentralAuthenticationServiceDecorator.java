package com.ralnoro.svcs.security.authentication.service;

import com.ralnoro.svcs.security.authentication.users.concurrent.ConcurrentUserDeniedException;

import org.jasig.cas.CentralAuthenticationService;
import org.jasig.cas.authentication.principal.Credentials;
import org.jasig.cas.authentication.principal.Service;
import org.jasig.cas.authentication.principal.UsernamePasswordCredentials;
import org.jasig.cas.ticket.TicketException;
import org.jasig.cas.validation.Assertion;

/**
 * Simple decorator for a CentralAuthenticationService in case we need to intercept logic
 * or catch some exceptions.
 * 
 *
 */
public class CentralAuthenticationServiceDecorator implements
		CentralAuthenticationService {
	
	private CentralAuthenticationService cas;

	public void setCentralAuthenticationService(CentralAuthenticationService cas) {
		this.cas = cas;
	}
	
	/**
	 * Only username/password credentials get their user name captured; other credentials pass
	 * straight through.
	 */
	@Override
	public String createTicketGrantingTicket(Credentials credentials)
			throws TicketException {
		UsernamePasswordCredentials creds = null;
		String username = null;
		if(credentials instanceof UsernamePasswordCredentials)
		{
			creds = (UsernamePasswordCredentials)credentials;
			// Read before delegating, because the delegate may clear or change the user name on
			// the same credentials object.
			username = creds.getUsername();
		}
		try
		{
		    // Only ConcurrentUserDeniedException triggers the restore; every other TicketException
		    // propagates untouched.
		    return cas.createTicketGrantingTicket(credentials);
		}
		catch(ConcurrentUserDeniedException e)
		{
			// re-set the user name, if it's there we know that the user authenticated successfully however credentials may or may not have been destroyed
			// depending on whether we were able to authenticate against the credentials before knowing about the clash
			if(null != username && null != creds)
			{
				creds.setUsername(username);
			}
			// The original exception is rethrown so callers still see the concurrent-user denial.
			throw e;
		}
	}

	@Override
	public String grantServiceTicket(String ticketGrantingTicketId,
			Service service) throws TicketException {
		// The remaining methods delegate unchanged.
		return cas.grantServiceTicket(ticketGrantingTicketId, service);
	}

	@Override
	public String grantServiceTicket(String ticketGrantingTicketId,
			Service service, Credentials credentials) throws TicketException {
		return cas.grantServiceTicket(ticketGrantingTicketId, service, credentials);
	}

	@Override
	public Assertion validateServiceTicket(String serviceTicketId,
			Service service) throws TicketException {
		return cas.validateServiceTicket(serviceTicketId, service);
	}

	@Override
	public void destroyTicketGrantingTicket(String ticketGrantingTicketId) {
		cas.destroyTicketGrantingTicket(ticketGrantingTicketId);
	}

	@Override
	public String delegateTicketGrantingTicket(String serviceTicketId,
			Credentials credentials) throws TicketException {
		return cas.delegateTicketGrantingTicket(serviceTicketId, credentials);
	}

}
