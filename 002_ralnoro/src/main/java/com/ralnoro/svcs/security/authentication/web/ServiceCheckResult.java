package com.ralnoro.svcs.security.authentication.web;

/**
 * Convenience class to return results from the servicevaliditychecker.
 * 
 */
public class ServiceCheckResult {
    boolean isValid;
    String service;
    
    /**
     * service holds the id of the ticket's service, not the requester's, so callers can report
     * which service the ticket was issued for.
     */
    public ServiceCheckResult(boolean isValid, String service) {
        this.isValid = isValid;
        this.service = service;
    }

    public boolean isValid() {
        return isValid;
    }

    /**
     * @return the service
     */
    public String getService() {
        return service;
    }
}
