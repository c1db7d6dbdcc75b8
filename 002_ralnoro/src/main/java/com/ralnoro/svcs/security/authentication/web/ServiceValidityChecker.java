package com.ralnoro.svcs.security.authentication.web;

import org.jasig.cas.authentication.principal.Service;
import org.jasig.cas.ticket.InvalidTicketException;

/**
 * Checks the validity of a service against a ticket.
 * 
 */
public interface ServiceValidityChecker {
    /**
     * Checks that the service requesting the token matches the service that requested the ticket; 
     * throws InvalidTicket if a link can't be found from the ticket to the token.
     * @param tokenId
     * @param service
     */
    ServiceCheckResult check(String tokenId, Service service) throws InvalidTicketException;
}
