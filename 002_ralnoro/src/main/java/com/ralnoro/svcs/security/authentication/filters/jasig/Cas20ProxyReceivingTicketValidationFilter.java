package com.ralnoro.svcs.security.authentication.filters.jasig;

/**
 * The logon service's own copy of the CAS client's proxy receiving ticket validation filter: validates the
 * <code>ticket</code> parameter with the ticket validator it is given, keeps the assertion in the request attribute
 * <code>_const_cas_assertion_</code> and answers proxy granting ticket callbacks at the proxy receptor URL.
 * It is configured through its setters and started with {@link #init()}.
 */
public class Cas20ProxyReceivingTicketValidationFilter extends org.jasig.cas.client.validation.Cas20ProxyReceivingTicketValidationFilter {
}
