/*
 * Decides whether a login flow may go on, returning "denied" only when guest access is off for the
 * request and the ticket-granting ticket belongs to the configured webanon user.
 */
package com.ralnoro.svcs.security.authentication.guest;

import javax.servlet.http.HttpServletRequest;

import org.jasig.cas.ticket.Ticket;
import org.jasig.cas.ticket.TicketGrantingTicket;
import org.jasig.cas.ticket.registry.TicketRegistry;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Action that checks whether the ticket-granting ticket of the session belongs
 * to the guest (webanon) user. If it does and guest access is not allowed for
 * the request, "denied" is returned; otherwise "ok".
 *
 */
public class CheckGuestUserAction {

    private TicketRegistry ticketRegistry;
    private String webanonUserId;

    @Autowired
    public void setTicketRegistry(TicketRegistry ticketRegistry) {
        this.ticketRegistry = ticketRegistry;
    }

    public void setWebanonUserId(String webanonUserId) {
        this.webanonUserId = webanonUserId;
    }

    /**
     * Any other outcome, including a non-servlet request object or a missing ticket, yields "ok".
     */
    public String checkUserId(Object requestObj, String tgtFromRequest, String tgtFromFlow) {

        if (requestObj instanceof HttpServletRequest) {
            HttpServletRequest request = (HttpServletRequest) requestObj;
            // This attribute is set by GuestAuthenticationFilter; a Boolean true skips the ticket
            // check.
            Object allowsGuestObj = request.getAttribute("sas_svcs_logon_AllowsGuest");
            if (null != allowsGuestObj && allowsGuestObj instanceof Boolean) {
                if (((Boolean) allowsGuestObj).booleanValue()) {
                    return "ok";
                }
            }

            // The ticket id from the request takes priority; the flow's id is used only when that
            // is null.
            String tgtId = null != tgtFromRequest ? tgtFromRequest : tgtFromFlow;
            Ticket ticket = ticketRegistry.getTicket(tgtId);
            // Unknown ids and tickets of other types fall through to "ok".
            if (null != ticket && ticket instanceof TicketGrantingTicket) {
                String userId = ((TicketGrantingTicket) ticket).getAuthentication().getPrincipal().getId();
                // Compared ignoring case, so a principal "WebAnon" matches a configured "webanon".
                if (webanonUserId.equalsIgnoreCase(userId)) {
                    return "denied";
                }
            }
        }
        return "ok";
    }
}
