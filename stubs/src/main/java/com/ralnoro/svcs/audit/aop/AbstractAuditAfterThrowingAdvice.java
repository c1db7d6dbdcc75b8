// Stand-in for the maker's audit advice after a failed call: after every join point of the subclass's
// auditPointcut() that throws, it writes the record that the subclass makes to the audit log.
package com.ralnoro.svcs.audit.aop;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterThrowing;

import com.ralnoro.svcs.audit.client.Audit;

public abstract class AbstractAuditAfterThrowingAdvice {

	public abstract Audit createAuditRecord(Object target, Object[] arguments, Exception exception);

	@AfterThrowing(pointcut = "auditPointcut()", throwing = "exception")
	public void audit(JoinPoint joinPoint, Exception exception) {
		Audit audit = createAuditRecord(joinPoint.getTarget(), joinPoint.getArgs(), exception);
		if (audit != null)
			audit.write();
	}
}
