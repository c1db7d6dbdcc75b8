/*
 * Sits in front of another TicketRegistry and adds bookkeeping. Adding a root ticket-granting
 * ticket runs the concurrent-user handler and records the user, and for non-URL principals it maps
 * the ticket id to its clear-pass key in a shared cache. Typed lookups and listings wrap child
 * granting tickets and service tickets. deleteTicket runs cleanUpAfterDelete first unless the
 * backing store is GemFireTicketRegistry. Cleanup drops the user record and clear-pass entries,
 * sets SessionHolder and expires or deletes child tickets.
 */
package com.ralnoro.svcs.security.authentication.ticket.registry;

import com.ralnoro.framework.commons.holders.SessionHolder;
import com.ralnoro.svcs.security.authentication.clearpass.helper.ClearPassHelper;
import com.ralnoro.svcs.security.authentication.users.UserTicketDao;
import com.ralnoro.svcs.security.authentication.users.concurrent.ConcurrentUserHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jasig.cas.authentication.Authentication;
import org.jasig.cas.ticket.ServiceTicket;
import org.jasig.cas.ticket.Ticket;
import org.jasig.cas.ticket.TicketGrantingTicket;
import org.jasig.cas.ticket.registry.TicketRegistry;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

public class TicketRegistryDecorator implements TicketRegistry, GemFireTicketCleaner {
    private static final Logger logger = Logger.getLogger(TicketRegistryDecorator.class);

    // This DAO is used to store which ticket granting tickets belong to a specific user
    UserTicketDao userTicketDao;
    
    /**
     * Backing registry; each TicketRegistry method ends by delegating to it.
     */
    TicketRegistry ticketRegistry;
    
    ConcurrentUserHandler concurrentUserHandler;

    /**
     * Clear-pass cache keyed by TGT id and by keys derived from the clear-pass key; every access
     * synchronizes on the map itself.
     */
    Map<String, String> cache;
    
    public void setUserTicketDao(UserTicketDao userTicketDao) {
        this.userTicketDao = userTicketDao;
    }

    public void setTicketRegistry(TicketRegistry ticketRegistry) {
        this.ticketRegistry = ticketRegistry;
    }
    
    public void setConcurrentUserHandler(ConcurrentUserHandler concurrentUserHandler) {
        this.concurrentUserHandler = concurrentUserHandler;
    }
    
    public void setCache(Map<String, String> cache) {
        this.cache = cache;
    }
    
    @Override
    @Transactional(readOnly=false)
    public void addTicket(Ticket ticket) {
        // Only root tickets, those with no granting ticket, trigger user handling and the user
        // record; proxy TGTs skip both.
        if(ticket instanceof TicketGrantingTicket){
            TicketGrantingTicket tgt = (TicketGrantingTicket) ticket;
            String userid = tgt.getAuthentication().getPrincipal().getId();
            // We don't save ticket for proxies.
            if(null == tgt.getGrantingTicket()){
                // Runs before this ticket is recorded by the DAO or stored in the backing
                // registry.
                concurrentUserHandler.handle(userid);

                // Store the log in details of the user with the ticket
                Map<String, Object> attributes = tgt.getAuthentication().getPrincipal().getAttributes();
                // person stays null when the attribute is absent.
                String person = null;
                if(attributes.containsKey("person")){
                    person = (String)attributes.get("person");
                }
                userTicketDao.saveUser(userid, tgt.getId(),
                        tgt.getCreationTime(), person);
            }
            
            if(userid!=null && !userid.startsWith("http://") && !userid.startsWith("https://")){
                Map<String, Object> attributes = tgt.getAuthentication().getPrincipal().getAttributes();
                String credKey = null; 
                if(attributes.containsKey("clearpass.key")){
                    credKey = (String)attributes.get("clearpass.key");
                }
                // Missing or blank keys are ignored. Locking the map matches cleanUpAfterDelete,
                // which removes several related keys as one step.
                if(StringUtils.hasText(credKey)) {
                    synchronized (cache) {
                        String tgtId = tgt.getId();
                        cache.put(tgtId,credKey);
                        if(logger.isDebugEnabled()){
                            logger.debug("Associating TGT with clearpass.key in ClearPass cache");
                        }
                    }
                    
            }
          }
        }
        
        // The ticket is stored last, so if the handler or DAO throws, the backing registry never
        // receives it.
        ticketRegistry.addTicket(ticket);
    }

    @Override
    public Ticket getTicket(String ticketId, Class<? extends Ticket> clazz) {
        Ticket ticket = ticketRegistry.getTicket(ticketId, clazz);
        // Typed lookups return a wrapped ticket.
        ticket = decorateTicketIfNecessary(ticket);
        return ticket;
    }

    @Override
    public Ticket getTicket(String ticketId) {
        // Returns the backing ticket unwrapped, unlike the typed overload and getTickets.
        return ticketRegistry.getTicket(ticketId);
    }

    @Override
    public boolean deleteTicket(String ticketId) {
        // For GemFireTicketRegistry, no cleanup runs here. For other stores, the ticket is read
        // first because cleanup needs its contents; a missing ticket skips cleanup.
        if(!(ticketRegistry instanceof GemFireTicketRegistry)){
            Ticket ticket = ticketRegistry.getTicket(ticketId);
            if(ticket != null){
                cleanUpAfterDelete(ticket);
            }
        }

        // Removal comes after cleanup, so cleanup can still read the stored ticket.
        return ticketRegistry.deleteTicket(ticketId);
    }
    
    @Override
    @Transactional(readOnly=false)
    public void cleanUpAfterDelete(Ticket ticket){
        String ticketId = ticket.getId();
        // The delete should only be on the original Tgt. the TGT could be a proxy granting ticket (in this case it
        // should not be deleted), or the original Tgt (in this case is should be deleted).
        if(ticket instanceof TicketGrantingTicket && null == ticket.getGrantingTicket()){
            // Only a root TGT owns the user record; child TGTs and service tickets leave it in
            // place.
            userTicketDao.deleteUser(ticketId);
        }
        if(ticket instanceof TicketGrantingTicket) {
            Authentication authentication = ((TicketGrantingTicket)ticket).getAuthentication();
            // Puts the session id set by SessionMetadataPopulator into SessionHolder for this
            // thread; the value is null when the attribute is missing.
            SessionHolder.set((String)authentication.getAttributes().get("SAS_SESSION_IDENTIFIER"));
        }
        
        synchronized(cache) {
            // For a TGT id X mapped to key K, three entries go: X, plus the user-name and password
            // keys derived from K. A ticket without an entry leaves the cache unchanged.
            String credKey = cache.get(ticketId);
            if(StringUtils.hasText(credKey)) {
                cache.remove(ticketId);
                String userKey = ClearPassHelper.createUserNameKey(credKey);
                cache.remove(userKey);
                String passKey = ClearPassHelper.createPasswordKey(credKey);
                cache.remove(passKey);
                
                if(logger.isDebugEnabled()) {
                    logger.debug("Removing association with TGT for clearpass.key");
                    logger.debug("Removing user name key from ClearPass cache");
                    logger.debug("Removing password key from ClearPass cache");
                }
            }
        }
        
        if(ticketRegistry instanceof GemFireTicketRegistry){
            GemFireTicketRegistry gemfireRegistry = (GemFireTicketRegistry)ticketRegistry;
            // Child TGTs are expired while the relationship region still lists them, then child
            // entries are removed, and finally this ticket's own relationship entry.
            gemfireRegistry.expireChildTickets(ticketId);
            gemfireRegistry.deleteChildTickets(ticketId);
            gemfireRegistry.deleteTicketRelationships(ticketId);
        } else {
            // Other stores use the overridable hook, which is a no-op here and a JPA query in
            // HibernateTicketRegistryDecorator.
            expireChildTickets(ticket);
        }
      
    }
    
    /**
     * Hook for stores without relationship tracking; it receives the ticket being deleted.
     */
    protected void expireChildTickets(Ticket ticket){
        //Overridden by subclasses.
    }

    @Override
    public Collection<Ticket> getTickets() {
        Collection<Ticket> tickets = ticketRegistry.getTickets();
        // Builds a new mutable list on each call; changing it does not affect the backing
        // registry.
        Collection<Ticket> results = new ArrayList<Ticket>(tickets.size());
        for(Ticket ticket : tickets){
            results.add(decorateTicketIfNecessary(ticket));
        }
        return results;
    }
    
    private Ticket decorateTicketIfNecessary(Ticket ticket){
        Ticket result = ticket;
        // Root TGTs and other ticket types come back unchanged. Each call creates a new wrapper,
        // so two lookups of the same ticket return different objects.
        if(ticket instanceof TicketGrantingTicket && null!=ticket.getGrantingTicket()){
            result = new ProxyGrantingTicket((TicketGrantingTicket)ticket);
        } else if(ticket instanceof ServiceTicket){
            result = new SasServiceTicket((ServiceTicket) ticket);
        }
        return result;
    }
}
