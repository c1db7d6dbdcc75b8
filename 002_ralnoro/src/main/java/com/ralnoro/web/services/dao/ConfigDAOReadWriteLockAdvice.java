/*
 * Narrows the base class's writeOperation() and readOperation() pointcuts to executions of
 * ConfigDAO methods, giving the inherited read-write lock advice its write and read join points.
 */
package com.ralnoro.web.services.dao;

import com.ralnoro.framework.aop.lock.AbstractAnnotationDrivenReadWriteLockAdvice;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

public class ConfigDAOReadWriteLockAdvice {
	
	@Aspect
	public class ApplicationDAOReadWriteLockAdvice extends AbstractAnnotationDrivenReadWriteLockAdvice{
		@Pointcut("execution(* com.ralnoro.web.services.dao.ConfigDAO.*(..))")
		public void lockManagedExecution(){}		
		
		@Pointcut("writeOperation() && lockManagedExecution()")
		public void writePointcut(){}	
		
		@Pointcut("readOperation() && lockManagedExecution()")
		public void readPointcut(){}	
			

	}

}
