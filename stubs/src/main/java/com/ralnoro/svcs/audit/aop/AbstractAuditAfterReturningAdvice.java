// Stand-in for the maker's audit advice after a successful call: after every join point of the subclass's
// auditPointcut() it writes the record that the subclass makes to the audit log.
package com.ralnoro.svcs.audit.aop;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;

import com.ralnoro.svcs.audit.client.Audit;

public abstract class AbstractAuditAfterReturningAdvice {

	public abstract Audit createAuditRecord(Object target, Object[] arguments, Object value);

	@AfterReturning(pointcut = "auditPointcut()", returning = "value")
	public void audit(JoinPoint joinPoint, Object value) {
		Audit audit = createAuditRecord(joinPoint.getTarget(), joinPoint.getArgs(), value);
		if (audit != null)
			audit.write();
	}
}
