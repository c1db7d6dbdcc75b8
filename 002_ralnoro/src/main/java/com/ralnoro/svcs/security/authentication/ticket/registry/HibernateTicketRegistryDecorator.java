/*
 * Fills in the registry decorator's child-expiry hook with a JPA query for ticket-granting tickets
 * whose parent has the given id, expiring each one and then recursing into its own children.
 */
package com.ralnoro.svcs.security.authentication.ticket.registry;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.jasig.cas.ticket.Ticket;
import org.jasig.cas.ticket.TicketGrantingTicketImpl;

public class HibernateTicketRegistryDecorator extends TicketRegistryDecorator {
    @PersistenceContext
    EntityManager entityManager;

    
    @Override
    protected void expireChildTickets(Ticket ticket) {
        // The query returns only TicketGrantingTicketImpl rows, so service tickets under the
        // parent are not expired here.
        List<TicketGrantingTicketImpl> ticketGrantingTicketImpls = entityManager.createQuery(
                "select t from TicketGrantingTicketImpl t where t.ticketGrantingTicket.id = :id",
                TicketGrantingTicketImpl.class).setParameter("id", ticket.getId()).getResultList();
        for(TicketGrantingTicketImpl t : ticketGrantingTicketImpls){
            t.expire();
            // Recursion is depth first: each child is expired before its own descendants are
            // looked up.
            expireChildTickets(t);
        }
    }

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }
}
