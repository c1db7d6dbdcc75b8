package com.ralnoro.svcs.security.authentication.ticket.registry;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.core.Ordered;

/**
 * Implementation of a retry interceptor using AspectJ
 * 
 */
@Aspect
public class TransactionRetryInterceptor implements Ordered {

	private int order;

	private int maxTries = 10;

	/**
	 * The advice that is used to retry the operation
	 * 
	 * @param pjp
	 *          the method.
	 * @return the value returned by the intercepted method
	 * @throws Throwable
	 *           if the execution of a method fails or the maximum tries is
	 *           reached
	 */
	public Object retry(ProceedingJoinPoint pjp) throws Throwable {
		// Thrown only when maxTries is zero or less, because the loop then never calls proceed.
		Throwable exception = new Throwable("Error in retrying transaction");

		// Every Throwable is retried, with no pause, for up to maxTries calls in total (10 by
		// default). The last failure is rethrown.
		for (int i = 0; i < maxTries; i++) {

			try {
				return pjp.proceed();
			} catch (Throwable t) {
				exception = t;
			}

		}
		throw exception;
	}

	/**
	 * Sets maximum number of retries
	 * 
	 * @param max
	 *          the maximum tries
	 */
	public void setMaxTries(int max) {
		this.maxTries = max;
	}

	/**
	 * Sets the order in which the interceptor works relative to the other interceptors
	 * that are added. Default 0.
	 * 
	 * @param order
	 */
	public void setOrder(int order) {
		this.order = order;
	}

	/**
	 * Under Spring's Ordered, a lower value gives this advice higher precedence.
	 */
	public int getOrder() {
		return this.order;
	}
}
