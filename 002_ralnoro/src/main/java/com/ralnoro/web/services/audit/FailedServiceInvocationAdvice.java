package com.ralnoro.web.services.audit;

import com.ralnoro.svcs.audit.aop.AbstractAuditAfterThrowingAdvice;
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
 * Aspect-oriented advice for auditing web service invocations that throw
 * an exception.
 * Note that this advice applies only to invocations through
 * DynamicAxiomEndpointInvoker.invokeWithServiceName.
 */
@Aspect
public class FailedServiceInvocationAdvice extends
        AbstractAuditAfterThrowingAdvice {

    /**
     * Creates an Audit record for a failed web service invocation to write
     * to the Audit trail.
     */
    public Audit createAuditRecord(Object target, Object[] arguments, 
            Exception exception) {

        SecurityContext secCtx = SecurityContextHolder.getContext();
        // arguments[0] must be an OMElement and arguments[1] a String, or the casts throw
        // ClassCastException; fewer than two arguments throws ArrayIndexOutOfBoundsException.
        OMElement request = (OMElement)arguments[0];

        Audit auditRecord = new Audit();
        auditRecord.setObjectType("webservice");
        auditRecord.setActionType("Submit");
        auditRecord.setActionSucceeded(false);

        // Insert the current user and session, or "unavailable" if there is
        // no security context.
        if (secCtx != null && secCtx.getAuthentication() != null) {
            auditRecord.setUserId(secCtx.getAuthentication().getName());
            // With an authentication present, getCredentials() must be non-null; its toString() is
            // what gets recorded as the session id.
            auditRecord.setSessionId(secCtx.getAuthentication()
                    .getCredentials().toString());
        }
        else {
            auditRecord.setSessionId("unavailable");
            auditRecord.setUserId("unavailable");
        }

        // Sized for ServiceName, Request, Exception and the optional Root cause entry.
        List<AuditEntry> entryList = new ArrayList<AuditEntry>(4);

        AuditEntry entry = new AuditEntry();
        entry.setPropertyName("ServiceName");
        entry.setNewValue(((String)arguments[1]));
        entryList.add(entry);

        entry = new AuditEntry();
        entry.setPropertyName("Request");
        entry.setNewValue(request.toString());
        entryList.add(entry);

        entry = new AuditEntry();
        entry.setPropertyName("Exception");
        entry.setNewValue(exception.getClass().getName() + ": "
                + exception.getLocalizedMessage());
        entryList.add(entry);

        // Get the cause of the error.
        Throwable rootCause = exception.getCause();
        // Walks to the deepest cause. For A caused by B caused by C, this records C; for A caused
        // only by B, it records B.
        while ((rootCause != null) && rootCause.getCause() != null) {
            rootCause = rootCause.getCause();
        }

        // The specified exception may not have any subordinate exceptions.
        if (rootCause != null) {
            entry = new AuditEntry();
            entry.setPropertyName("Root cause");
            entry.setNewValue(rootCause.getClass().getName() + ": "
                    + rootCause.getLocalizedMessage());
            entryList.add(entry);
        }
        auditRecord.setAuditEntries(entryList);

        ActionExecutor executor = new ActionExecutor();
        executor.setExecutorName("BI Web Services for Java 9.4");
        auditRecord.setActionExecutor(executor);

        // Timestamped when the record is built after the failure, not when the call started.
        auditRecord.setTimestamp(new Date());

        return auditRecord;
    }

    /**
     * Pointcut definition for the advice of failed service calls
     */
    @Pointcut("execution(* "
            + "com.ralnoro.web.services.spring.endpoint.maker.DynamicAxiomEndpointInvoker"
            + ".invokeWithServiceName(..))")
    public void auditPointcut() {
    }
}
