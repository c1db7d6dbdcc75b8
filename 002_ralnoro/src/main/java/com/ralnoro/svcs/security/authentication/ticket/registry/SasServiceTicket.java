package com.ralnoro.svcs.security.authentication.ticket.registry;

import org.jasig.cas.authentication.Authentication;
import org.jasig.cas.authentication.principal.Service;
import org.jasig.cas.ticket.ExpirationPolicy;
import org.jasig.cas.ticket.ServiceTicket;
import org.jasig.cas.ticket.TicketGrantingTicket;

/**
 * Wraps a service ticket and passes each call to it, except validation, which first checks the
 * requested service against the ticket's own service. TicketRegistryDecorator wraps service
 * tickets in this class when returning them from typed lookups and from getTickets.
 */
public class SasServiceTicket implements ServiceTicket {
    private static final long serialVersionUID = 1L;
    
    /**
     * Wrapped ticket; all ticket state is held here, and this class keeps none of its own.
     */
    ServiceTicket delegate;

    public SasServiceTicket(ServiceTicket delegate) {
        super();
        this.delegate = delegate;
    }

    @Override
    public int getCountOfUses() {
        return delegate.getCountOfUses();
    }

    @Override
    public long getCreationTime() {
        return delegate.getCreationTime();
    }

    @Override
    public TicketGrantingTicket getGrantingTicket() {
        return delegate.getGrantingTicket();
    }

    @Override
    public String getId() {
        return delegate.getId();
    }

    @Override
    public Service getService() {
        return delegate.getService();
    }

    @Override
    public TicketGrantingTicket grantTicketGrantingTicket(String id,
            Authentication authentication, ExpirationPolicy expirationPolicy) {
        return delegate.grantTicketGrantingTicket(id, authentication, expirationPolicy);
    }

    @Override
    public boolean isExpired() {
        return delegate.isExpired();
    }

    @Override
    public boolean isFromNewLogin() {
        return delegate.isFromNewLogin();
    }

    @Override
    public boolean isValidFor(Service serviceToValidate) {
        // A service that does not match returns false without asking the wrapped ticket, so the
        // wrapped ticket's own validity checks and any side effects they have are skipped. On a
        // match, the wrapped ticket decides.
        if(serviceToValidate.matches(getService())  ) {
            return delegate.isValidFor(serviceToValidate);
        } else {
            return false;
        }
    }

}
