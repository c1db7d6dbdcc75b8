/*
 * Declares one hook that cleans up after a ticket is deleted.
 */
package com.ralnoro.svcs.security.authentication.ticket.registry;

import org.jasig.cas.ticket.Ticket;

public interface GemFireTicketCleaner
{
  public void cleanUpAfterDelete(Ticket ticket);
}
