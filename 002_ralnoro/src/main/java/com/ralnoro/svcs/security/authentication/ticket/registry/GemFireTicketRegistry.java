package com.ralnoro.svcs.security.authentication.ticket.registry;

import com.gemstone.gemfire.cache.Region;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.jasig.cas.ticket.Ticket;
import org.jasig.cas.ticket.TicketGrantingTicket;
import org.jasig.cas.ticket.registry.AbstractDistributedTicketRegistry;
import org.springframework.beans.factory.InitializingBean;

/**
 * Keeps TGTs and STs in two GemFire regions, chosen by id prefix. A third region maps each parent
 * TGT id to the ids of the tickets it granted. Entries are stored as byte arrays or as live
 * objects, depending on serializeTickets.
 */
public class GemFireTicketRegistry extends AbstractDistributedTicketRegistry
    implements InitializingBean
{
  private static final Logger logger = Logger.getLogger(GemFireTicketRegistry.class);

  private Region<Object, Object>          tgRegion                 = null;

  private Region<Object, Object>          stRegion                 = null;
  
  private Region<String, Set<String>>     ticketRelationshipRegion = null;

  /**
   * Keep this fixed once tickets are stored. Reads cast stored values to byte[] or Ticket
   * according to the current flag, so entries written under the other setting fail the cast.
   */
  private boolean                         serializeTickets         = true;

  
  
  /**
   * Property indicating whether tickets should be serialized to byte arrays.
   * 
   * If false, tickets will be stored as Java objects within the registry.
   * 
   * @param s Sets value to serialize or not to serialize
   */
  public void setSerializeTickets(boolean s)
  {
    this.serializeTickets = s;
  }

  
  /**
   * @return Returns true if tickets are to be serialized or false otherwise.
   */
  public boolean getSerializeTickets()
  {
    return this.serializeTickets;
  }


  /**
   * Set the gemfire Region<Object,Object> to use
   * 
   * @param region Gemfire region representing the ticket granting ticket cache
   */
  public void setTgRegion(Region<Object, Object> region)
  {
    this.tgRegion = region;
  }

  /**
   * Set the gemfire Region<Object,Object> to use
   * 
   * @param region Gemfire region representing the service ticket cache
   */
  public void setStRegion(Region<Object, Object> region)
  {
    this.stRegion = region;
  }


  /**
   * Property indicating the ticket relationship region.
   * 
   * @param region Gemfire region that relates ticket-granting tickets to their child tickets.
   */
  public void setTicketRelationshipRegion(Region<String, Set<String>> region)
  {
    this.ticketRelationshipRegion = region;
  }


  /**
   * Add a ticket to the gemfire cache
   * 
   * @param ticket The instance for which to create a registry entry.
   */
  public void addTicket(Ticket ticket)
  {
    boolean debug = logger.isDebugEnabled();

    String ticketId = ticket.getId();

    if(debug) logger.debug("Adding ticket [" + ticketId + "] to registry.");

    if(this.serializeTickets)
    {
      byte[] bytes = serializeTicket(ticket);

      if(debug) logger.debug("addTicket: Serial Ticket " + ticket + "\n"
          + "   is Class " + ticket.getClass() + "\n"
          + "   and has ClassLoader " + ticket.getClass().getClassLoader());

      // Ids must start with "TGT" or "ST". Any other prefix gives a null region and a
      // NullPointerException here.
      this.getRegion(ticketId).put(ticketId, bytes);
    }
    else
    {
      if(debug) logger.debug("addTicket: Ticket " + ticket + "\n"
          + "   is Class " + ticket.getClass() + "\n"
          + "   and has ClassLoader " + ticket.getClass().getClassLoader());
      this.getRegion(ticketId).put(ticketId, ticket);
    }
    
    
    // get the ticket's parent (if any)...
    TicketGrantingTicket parentTicket = ticket.getGrantingTicket();
    
    // ...if the ticket is a ST or a CTGT then save the relationship...
    if(null != parentTicket)
    {
      // The lock covers the get-add-put, so two children added at once for one parent do not
      // overwrite each other's set. The set is put back after adding, because the region may hand
      // out a copy, and changing that copy alone is not guaranteed to persist.
      synchronized(ticketRelationshipRegion)
      {
        // get the set of children tickets for the parent TGT (if there is one)...
        Set<String> childTicketIds = ticketRelationshipRegion.get(parentTicket.getId());
      
        // ...if there are no children create a new set...
        if(null == childTicketIds) childTicketIds = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
      
        // add the relationship childTicketID --> parent_TGT.id
        childTicketIds.add(ticketId);
      
        // save the relationship in the region
        ticketRelationshipRegion.put(parentTicket.getId(), childTicketIds);
      }
    }
    
  }


  /**
   * Update a ticket in the gemfire cache.
   * 
   * @param ticket The instance to update.
   */
  protected void updateTicket(Ticket ticket)
  {
    boolean debug = logger.isDebugEnabled();

    String ticketId = ticket.getId();

    if(debug) logger.debug("Updating ticket [" + ticketId + "] in registry.");

    if(this.serializeTickets)
    {
      byte[] bytes = serializeTicket(ticket);

      if(debug) logger.debug("updateTicket: Serial Ticket " + ticket + "\n"
          + "   is Class " + ticket.getClass() + "\n"
          + "   and has ClassLoader " + ticket.getClass().getClassLoader());

      // replace only writes when the key is already present. An update for a ticket that was
      // removed in the meantime is dropped rather than re-creating the entry.
      this.getRegion(ticketId).replace(ticketId, bytes);
    }
    else
    {
      if(debug) logger.debug("updateTicket: Ticket " + ticket + "\n"
          + "   is Class " + ticket.getClass() + "\n"
          + "   and has ClassLoader " + ticket.getClass().getClassLoader());

      this.getRegion(ticketId).replace(ticketId, ticket);
    }
  }


  /**
   * Return a ticket from the gemfire cache.
   * 
   * @param ticketId Ticket identifier.
   */
  public Ticket getTicket(final String ticketId)
  {
    boolean debug = logger.isDebugEnabled();

    // A null id returns null here, before getRegion is called on it.
    if(null == ticketId) return null;

    Ticket ticket;

    if(debug) logger.debug("Retrieving ticket [" + ticketId + "] from registry.");

    if(this.serializeTickets)
    {
      byte[] bytes = (byte[])this.getRegion(ticketId).get(ticketId);

      if(null == bytes) return null;

      // Returns null when the bytes cannot be read, so an unreadable entry behaves like a missing
      // ticket.
      ticket = deserializeTicket(bytes);
      if(debug && null != ticket) logger.debug("getTicket: Serial Object " + ticket + "\n"
          + "   is Class " + ticket.getClass() + "\n"
          + "   and has ClassLoader " + ticket.getClass().getClassLoader());
    }
    else
    {
      Object t = this.getRegion(ticketId).get(ticketId);
      
      if(null == t) return null;

      if(debug) logger.debug("getTicket: Object " + t + "\n"
          + "   is Class " + t.getClass() + "\n"
          + "   and has ClassLoader " + t.getClass().getClassLoader());
      
      ticket = (Ticket) t;
    }


    if(debug && null != ticket)
      logger.debug("Ticket [" + ticket.getId() + "] found in registry.");

    return this.getProxiedTicketInstance(ticket);
  }


  /**
   * Remove a ticket from the gemfire cache.
   * 
   * @param ticketId A ticket identifier.
   */
  public boolean deleteTicket(String ticketId)
  {
    boolean debug = logger.isDebugEnabled();

    if(null == ticketId) return false;

    if(debug) logger.debug("Removing ticket [" + ticketId + "] from registry.");

    // Removes only the ticket entry. Child tickets and relationship entries are removed through
    // deleteChildTickets and deleteTicketRelationships.
    Object ticket = getRegion(ticketId).remove(ticketId);
    
    if(null == ticket)
    {
      if(debug) logger.debug("   No ticket found or deleted with id == " + ticketId);
      return false;
    }
    return true;
  }


  /**
   * Returns a collection of all tickets currently in the gemfire. Entries that
   * cannot be read as tickets are left out of the list.
   * 
   * @return a collection of tickets from the cache
   */
  public Collection<Ticket> getTickets()
  {
    boolean debug = logger.isDebugEnabled();

    // "TGT" and "ST" are passed only so getRegion picks each region by its prefix.
    Collection<Object> tgt_tickets = getRegion("TGT").values();
    Collection<Object> st_tickets  = getRegion("ST").values();
    // The capacity is an upper bound, because unreadable entries are skipped. For example, 3 TGTs
    // and 5 STs with one corrupt entry give 7 tickets, while ticketSize stays 8.
    int ticketSize = tgt_tickets.size() + st_tickets.size();
    List<Ticket> ticketList = new ArrayList<Ticket>(ticketSize);

    int ticketCount = 0;
    
    if(debug && ticketSize>0) logger.debug("getTickets: (" + ticketSize + ")");

    for(Object t : tgt_tickets)
    {
      Ticket ticket = deserializeTicket(t);

      if(null != ticket)
      {
        if(debug) logger.debug("(" + ++ticketCount + " of " + ticketSize + ")" + "\n\n"
            + "  Object " + ticket + "\n"
            + "   is Class " + ticket.getClass() + "\n"
            + "   and has ClassLoader " + ticket.getClass().getClassLoader());
        ticketList.add(ticket);
      }
    }
    
    for(Object t : st_tickets)
    {
      Ticket ticket = deserializeTicket(t);

      if(null != ticket)
      {
        if(debug) logger.debug("(" + ++ticketCount + " of " + ticketSize + ")" + "\n\n"
            + "  Object " + ticket + "\n"
            + "   is Class " + ticket.getClass() + "\n"
            + "   and has ClassLoader " + ticket.getClass().getClassLoader());
        ticketList.add(ticket);
      }
    }

    // A read-only view. Unlike getTicket, these tickets are not passed through
    // getProxiedTicketInstance.
    return Collections.unmodifiableCollection(ticketList);
  }
  
  
  /**
   * Method to expire (overriding 'time-to-live') child ST or CTGT tickets associated with the
   * given parent TGT.
   * 
   * @param ticketId Ticket id of the parent ticket.
   */
  public void expireChildTickets(String ticketId)
  {
    // First check to see if this is a TGT. Only a TGT may own ST's or other TGT's.
    if(!ticketId.startsWith("TGT")) return;
    
    // Get a set of the child ticket id's (if any)) ...
    Set<String> childTicketIds = ticketRelationshipRegion.get(ticketId);
    
    // ...if there are some...
    if(null != childTicketIds)
    {
      // ...check each child ticket...
      for(String id : childTicketIds)
      {
        // Weed out the STs...
        if(!id.startsWith("TGT")) continue;

        
        // ... get the reference to the child ticket...
        TicketGrantingTicket childTgt = (TicketGrantingTicket)getTicket(id);
        
        // ...note that this child tgt may have expired already so need to protect against NPE.
        if(null != childTgt)
        {
          // ... recursively check for children of this child...
          expireChildTickets(id);
          
          // ...and now explicitly expire this child
          childTgt.expire();
        }
      }
    }
  }


  /**
   * Method to delete child ST or CTGT tickets associated with the given parent TGT.
   * 
   * @param ticketId Ticket id of the parent ticket.
   */
  public void deleteChildTickets(String ticketId)
  {
    // Get the child ticket id's (if any)) ...
    Set<String> childTicketIds = ticketRelationshipRegion.get(ticketId);
    
    // ...if there are some...
    if(null != childTicketIds)
    {
      // ...check each child ticket...
      for(String id : childTicketIds)
      {
        // remove the child ticket and see if it was really there in the first place, if so...
        Object removed = getRegion(id).remove(id);
        
        // Recurse only when the child entry was actually present. The child's relationship entry
        // is removed either way.
        if(null != removed)
        {
          // ... recursively check for children of this child...
          deleteChildTickets(id);
        }

        // ...and now explicitly delete this child
        this.deleteTicketRelationships(id);
      }
    }
  }
  
  
  /**
   * Method to explicitly delete the relationships for a ticket.
   * 
   * @param ticketId Ticket id of the ticket.
   */
  public void deleteTicketRelationships(String ticketId)
  {
    // Removes only this ticket's own child-id set. This id stays in its parent's set.
    ticketRelationshipRegion.remove(ticketId);
  }


  /**
   * Helper method to return an array of bytes that represent an object
   * of type Ticket.
   * 
   * @param ticket The Ticket instance to be serialized.
   */
  private byte[] serializeTicket(Ticket ticket)
  {
    // If writing fails, the error is only logged and the partial stream is returned and stored.
    // That value will later fail to deserialize and read back as null.
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    ObjectOutputStream oout;
    try
    {
      oout = new ObjectOutputStream(bout);
      oout.writeObject(ticket);
    }
    catch(IOException e)
    {
      logger.error(e);
    }

    return bout.toByteArray();
  }


  /**
   * Helper method to return an instance of type Ticket from a byte array
   * of serialized data.
   * 
   * @param t A byte array of serialized data.
   */
  private Ticket deserializeTicket(final Object t)
  {
    // Null in gives null out. When serializeTickets is false, the stored value is returned by a
    // plain cast.
    if(null == t) return null;

    Ticket ticket = null;

    if(this.serializeTickets)
    {
      byte[] bytes = (byte[])t;
      ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
      ObjectInputStream oin;
      try
      {
        oin = new ObjectInputStream(bin);
        ticket = (Ticket)oin.readObject();
      }
      catch(ClassNotFoundException e)
      {
        // A missing class or unreadable bytes are logged, and the method returns null.
        logger.error(e);
      }
      catch(IOException e)
      {
        logger.error(e);
      }
    }
    else ticket = (Ticket)t;

    return ticket;
  }


  /**
   * Private method to choose the ticket region by the prefix of the
   * ticket identifier.
   * 
   * @param ticketId The ticket identifier.
   * @return A Region<Object,Object> corresponding to the applicable type of ticket.
   */
  private Region<Object, Object> getRegion(String ticketId)
  {
    // Stays null for ids that start with neither "TGT" nor "ST".
    Region<Object, Object> result = null;

    // Pick the region by the ticket id's prefix.
    if(ticketId.startsWith("TGT")) result = this.tgRegion;
    else if(ticketId.startsWith("ST")) result = this.stRegion;

    return result;
  }


  /**
   * Checks that both ticket regions have been set.
   */
  public void afterPropertiesSet() throws Exception
  {
    if(logger.isDebugEnabled()) logger.debug("GemfireTicketRegistry afterPropertiesSet() ...");
    // ticketRelationshipRegion is not checked here, yet addTicket needs it whenever a ticket has a
    // granting ticket.
    if(null == this.tgRegion || null == this.stRegion)
    {
      logger.error("GemfireTicketRegistry requires non-null ticket_granting_registry_region and non-null"
        + " service_ticket_registry_region");
      throw new IllegalStateException("Gemfire region bean is null");
    }
  }


  /**
   * Returning true asks AbstractDistributedTicketRegistry to wrap returned tickets so that their
   * changes are written back through updateTicket.
   */
  protected boolean needsCallback()
  {
    return true;
  }
}
