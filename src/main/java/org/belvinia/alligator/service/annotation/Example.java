package org.belvinia.alligator.service.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A method without arguments that returns an example instance of the service.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Example {
    String name();
    /**
     * Annotation members cannot be null, so an omitted help is the empty string.
     */
    String help() default "";
}
