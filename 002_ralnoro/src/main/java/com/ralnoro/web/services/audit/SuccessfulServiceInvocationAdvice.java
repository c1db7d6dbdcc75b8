package com.ralnoro.web.services.audit;

import com.ralnoro.svcs.audit.aop.AbstractAuditAfterReturningAdvice;
import com.ralnoro.svcs.audit.client.ActionExecutor;
import com.ralnoro.svcs.audit.client.Audit;
import com.ralnoro.svcs.audit.client.AuditEntry;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.axiom.om.OMElement;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Aspect-oriented advice for auditing successful web service calls.
 * Note that this advice applies only to invocations through
 * DynamicAxiomEndpointInvoker.invokeWithServiceName.
 */
@Aspect
public class SuccessfulServiceInvocationAdvice extends
        AbstractAuditAfterReturningAdvice {

    /**
     * Creates an Audit record for a successful web service invocation,
     * including the response, to write to the Audit trail.
     */
    public Audit createAuditRecord(Object target, Object[] arguments, 
            Object value) {

        SecurityContext secCtx = SecurityContextHolder.getContext();
        // arguments[0] must be an OMElement and arguments[1] a String, or the casts throw
        // ClassCastException.
        OMElement request = (OMElement)arguments[0];

        Audit auditRecord = new Audit();
        auditRecord.setObjectType("webservice");
        auditRecord.setActionType("Submit");
        auditRecord.setActionSucceeded(true);

        // Insert the current user and session, or "unavailable" if there is
        // no security context.
        if (secCtx != null && secCtx.getAuthentication() != null) {
            auditRecord.setUserId(secCtx.getAuthentication().getName());
            // With an authentication present, getCredentials() must be non-null; its toString()
            // becomes the session id.
            auditRecord.setSessionId(secCtx.getAuthentication()
                    .getCredentials().toString());
        }
        else {
            auditRecord.setSessionId("unavailable");
            auditRecord.setUserId("unavailable");
        }

        // Sized for exactly ServiceName, Request and Response.
        List<AuditEntry> entryList = new ArrayList<AuditEntry>(3);

        AuditEntry entry = new AuditEntry();
        entry.setPropertyName("ServiceName");
        entry.setNewValue(((String)arguments[1]));
        entryList.add(entry);

        entry = new AuditEntry();
        entry.setPropertyName("Request");
        entry.setNewValue(request.toString());
        entryList.add(entry);

        entry = new AuditEntry();
        entry.setPropertyName("Response");
        // The returned value must be non-null here, since its toString() is the recorded response.
        entry.setNewValue(value.toString());
        entryList.add(entry);
        auditRecord.setAuditEntries(entryList);

        ActionExecutor executor = new ActionExecutor();
        executor.setExecutorName("BI Web Services for Java 9.4");
        auditRecord.setActionExecutor(executor);

        // Timestamped when the record is built after the call returns, not when the call started.
        auditRecord.setTimestamp(new Date());

        return auditRecord;
    }

    /**
     * Pointcut definition for the advice of successful service calls
     */
    @Pointcut("execution(* "
            + "com.ralnoro.web.services.spring.endpoint.maker.DynamicAxiomEndpointInvoker"
            + ".invokeWithServiceName(..))")
    public void auditPointcut() {
    }
}
