/*
 * Exposes ticket handling over HTTP on top of the central authentication service. A POST with
 * username and password creates a ticket-granting ticket. A POST to that ticket's URL exchanges it
 * for a service ticket for the service found in the request, and a DELETE destroys it. Both
 * collaborators arrive through setter injection.
 */
package com.ralnoro.svcs.security.authentication.tickets;

import com.ralnoro.svcs.security.authentication.web.support.LogoutAwareArgumentExtractor;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.jasig.cas.CentralAuthenticationService;
import org.jasig.cas.authentication.principal.WebApplicationService;
import org.jasig.cas.ticket.InvalidTicketException;
import org.jasig.cas.ticket.TicketException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

@Controller
public class TicketsController {

    private static final Logger LOGGER = Logger.getLogger(TicketsController.class);

    CentralAuthenticationService authService;
    LogoutAwareArgumentExtractor argumentExtractor;

    @Autowired
    public void setCentralAuthenticationService(CentralAuthenticationService authService) {
        this.authService = authService;
    }

    @Autowired
    public void setArgumentExtractor(LogoutAwareArgumentExtractor argumentExtractor) {
        this.argumentExtractor = argumentExtractor;
    }

    @RequestMapping(value = "/tickets", method = RequestMethod.POST, consumes = {MediaType.APPLICATION_FORM_URLENCODED_VALUE,
            MediaType.TEXT_PLAIN_VALUE})
    public ResponseEntity<String> login(@RequestParam  String username, 
                                        @RequestParam  String password,
                                        @RequestParam(required = false, defaultValue = "false") boolean authClientRequest, 
                                        UriComponentsBuilder uriBuilder) {
        // The flag defaults to false when the request omits it, and it travels with the
        // credentials into ticket creation.
        SasCredentials credentials = new SasCredentials();
        credentials.setUsername(username);
        credentials.setPassword(password);
        credentials.setAuthClientRequest(authClientRequest);

        try {
            String ticket = authService.createTicketGrantingTicket(credentials);
            // The builder starts from the current request's base URL, so a ticket TGT-1 yields a
            // Location ending in /tickets/TGT-1; the 201 response has no body.
            UriComponents uriComponents = uriBuilder.path("/tickets/{ticketId}").buildAndExpand(ticket);
            HttpHeaders headers = new HttpHeaders();
            headers.setLocation(uriComponents.toUri());
            headers.setContentType(MediaType.TEXT_PLAIN);

			return new ResponseEntity<String>(headers, HttpStatus.CREATED);
        }
        catch (TicketException e) {
        	LOGGER.error(e.getMessage(), e);
        	// A failed login answers 400 with the exception message as the body instead of
        	// propagating the exception.
        	return new ResponseEntity<String>(e.getMessage(), HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/tickets/{ticketId}", method = RequestMethod.POST)
    public ResponseEntity<String> acquireTicket(@PathVariable String ticketId, HttpServletRequest request) {

        try {
            // The target service is taken from the request by the extractor, and the service
            // ticket itself is returned as the plain response body.
            WebApplicationService service = argumentExtractor.extractService(request);

            String ticket = authService.grantServiceTicket(ticketId, service);

            return new ResponseEntity<String>(ticket, HttpStatus.OK);
        }
        catch (InvalidTicketException e) {
            LOGGER.warn(e.getMessage(), e);
            return new ResponseEntity<String>(HttpStatus.NOT_FOUND);
        }
        catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        	return new ResponseEntity<String>(HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/tickets/{ticketId}", method = RequestMethod.DELETE)
    public ResponseEntity<String> logout(@PathVariable String ticketId) {
        // The response is 200 whatever the ticket id, since no outcome from the service is checked
        // here.
        authService.destroyTicketGrantingTicket(ticketId);

        return new ResponseEntity<String>(HttpStatus.OK);
    }
}
