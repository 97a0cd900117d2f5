package org.belvinia.alligator.service.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runs when an execution is killed, before its commands are destroyed.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Kill {
    /** Whether the method runs holding the service object's lock. */
    boolean autoSynchronization() default true;
}
