// Stand-in for the maker's marker of a method that takes the read lock (see AbstractAnnotationDrivenReadWriteLockAdvice).
package com.ralnoro.framework.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReadOperation {
}
