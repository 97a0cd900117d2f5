/*
 * Runtime annotation carrying a service's name, help, version, authors, tool and keywords.
 */
package org.belvinia.alligator.service.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.belvinia.alligator.service.Keyword;

/**
 * Marks a class as a service and describes it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Service {
    String name();
    /**
     * Every member but name has an empty default, so only name must be written.
     */
    String shortname() default "";
    String help() default "";
    String version() default "";
    String[] authors() default {};
    String tool() default "";
    Keyword[] keywords() default {};
}
