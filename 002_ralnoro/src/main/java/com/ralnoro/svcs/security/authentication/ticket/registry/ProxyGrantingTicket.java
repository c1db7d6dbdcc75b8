/*
 * Wraps a ticket-granting ticket that has a parent, so that it reports expiry from its root
 * ticket. For the keep-alive service, it also grants a service ticket on that root. All other
 * calls go straight to the wrapped ticket. TicketRegistryDecorator creates this wrapper for
 * tickets whose granting ticket is non-null when it returns them from typed lookups and listings.
 */
package com.ralnoro.svcs.security.authentication.ticket.registry;

import java.util.List;

import org.jasig.cas.authentication.Authentication;
import org.jasig.cas.authentication.principal.Service;
import org.jasig.cas.ticket.ExpirationPolicy;
import org.jasig.cas.ticket.ServiceTicket;
import org.jasig.cas.ticket.TicketGrantingTicket;

public class ProxyGrantingTicket implements TicketGrantingTicket {
    private static final long serialVersionUID = 1L;
    
    TicketGrantingTicket ticket;
    
    
    
    public ProxyGrantingTicket(TicketGrantingTicket ticket) {
        this.ticket = ticket;
    }

    @Override
    public void expire() {
        ticket.expire();
    }

    @Override
    public Authentication getAuthentication() {
        return ticket.getAuthentication();
    }

    @Override
    public List<Authentication> getChainedAuthentications() {
        return ticket.getChainedAuthentications();
    }

    @Override
    public int getCountOfUses() {
        return ticket.getCountOfUses();
    }

    @Override
    public long getCreationTime() {
        return ticket.getCreationTime();
    }

    @Override
    public TicketGrantingTicket getGrantingTicket() {
        return ticket.getGrantingTicket();
    }

    @Override
    public String getId() {
        return ticket.getId();
    }

    @Override
    public ServiceTicket grantServiceTicket(String id, Service service,
            ExpirationPolicy expirationPolicy, boolean credentialsProvided) {
        // For the keep-alive service, also grant a service ticket on the original TGT.
        if("http://tgt.keepali.ve".equals(service.getId())){
            // For the keep-alive service id, the loop climbs getGrantingTicket until isRoot, and
            // the root also grants a ticket with the same id. The caller still receives only the
            // ticket granted by the wrapped ticket.
            TicketGrantingTicket t = ticket;
            while(!t.isRoot()){
                t = t.getGrantingTicket();
            }
            t.grantServiceTicket(id, service, expirationPolicy, credentialsProvided);
        }
        return ticket.grantServiceTicket(id, service, expirationPolicy, credentialsProvided);
    }

    @Override
    public boolean isExpired() {
        // The wrapped ticket's own expiry is ignored, and only the root's isExpired counts, so a
        // proxy ticket stays valid as long as its root. The loop assumes every non-root ticket
        // returns a non-null granting ticket.
        TicketGrantingTicket t = ticket;
        // Gets the original TGT
        while(!t.isRoot()){
            t = t.getGrantingTicket();
        }
        
        return t.isExpired();
    }

    @Override
    public boolean isRoot() {
        return ticket.isRoot();
    }

}
