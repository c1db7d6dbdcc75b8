/*
 * Declares how a web service operation runs a stored process, either in a simple form with
 * parameters only or in a complex form that also carries data tables and data sources.
 */
package com.ralnoro.web.services.maker;

import com.ralnoro.web.services.SecurityContextHelper;
import com.ralnoro.web.services.WSException;

import java.util.Properties;

public interface ExecuteSPInterface {

    public abstract SimpleStoredProcessResults execute(String serviceName, String serviceNamespace, SPMetadata spMetadata, SimpleStoredProcessInput storedProcess, SecurityContextHelper securityContextHelper, Properties configProps)
        throws WSException;

    /**
     * In the shown implementation, the results hold the execution bag, so the caller must release
     * the execution and session.
     */
    public abstract ComplexStoredProcessResults execute(String serviceName, String serviceNamespace, SPMetadata spMetadata, ComplexStoredProcessInput storedProcess, SecurityContextHelper securityContextHelper, Properties configProps)
        throws WSException;
}
