// Stand-in for the maker's marker of a class that runs in the server environment.
package com.ralnoro.framework.annotation.services;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServerEnvironment {
}
