package com.ralnoro.svcs.security.authentication.web;

import org.jasig.cas.authentication.principal.Service;
import org.jasig.cas.ticket.InvalidTicketException;
import org.jasig.cas.ticket.ServiceTicket;
import org.jasig.cas.ticket.registry.TicketRegistry;
import org.springframework.transaction.annotation.Transactional;

public class ServiceValidityCheckerImpl implements ServiceValidityChecker {
    //configured through spring
    TicketRegistry ticketRegistry;
    
    /**
     * @param ticketRegistry the ticketRegistry to set
     */
    public void setTicketRegistry(TicketRegistry ticketRegistry) {
        this.ticketRegistry = ticketRegistry;
    }

    @Transactional
    public ServiceCheckResult check(String tokenId, Service service) throws InvalidTicketException {
        // A missing ticket raises InvalidTicketException instead of returning a false result, so
        // callers can tell an unknown token from a service that does not match.
        ServiceTicket serviceTicket = (ServiceTicket) this.ticketRegistry.getTicket(tokenId, ServiceTicket.class);
        if (null == serviceTicket)
            throw new InvalidTicketException();
        //do a case-insensitive comparison of the service passed in to the service in the ticket
        return new ServiceCheckResult(service.matches(serviceTicket.getService()), serviceTicket.getService().getId());
    }

}
