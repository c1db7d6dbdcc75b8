// Stand-in for the maker's read/write lock advice: around every method that the subclass's readPointcut() or
// writePointcut() selects, it holds the read lock (methods marked @ReadOperation) or the write lock
// (@WriteOperation) of one ReentrantReadWriteLock per advice.
package com.ralnoro.framework.aop.lock;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Pointcut;

public abstract class AbstractAnnotationDrivenReadWriteLockAdvice {

	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	@Pointcut("@annotation(com.ralnoro.framework.annotation.ReadOperation)")
	public void readOperation() {
	}

	@Pointcut("@annotation(com.ralnoro.framework.annotation.WriteOperation)")
	public void writeOperation() {
	}

	@Around("readPointcut()")
	public Object aroundRead(ProceedingJoinPoint pjp) throws Throwable {
		return proceedLocked(pjp, lock.readLock());
	}

	@Around("writePointcut()")
	public Object aroundWrite(ProceedingJoinPoint pjp) throws Throwable {
		return proceedLocked(pjp, lock.writeLock());
	}

	private Object proceedLocked(ProceedingJoinPoint pjp, Lock l) throws Throwable {
		l.lock();
		try {
			return pjp.proceed();
		} finally {
			l.unlock();
		}
	}
}
