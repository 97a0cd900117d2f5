package org.belvinia.alligator.service.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.belvinia.alligator.service.Parameter.Direction;

/**
 * Marks a field as a parameter of the service.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Parameter {
    String name();
    /**
     * Annotation members cannot be null; omitted ones give an empty string or array, and
     * underlying gives Object.class.
     */
    String help() default "";
    /**
     * Fields are inputs unless stated otherwise.
     */
    Direction direction() default Direction.IN;
    /** A String field holds several lines. */
    boolean multiline() default false;
    /** The content type of a File field. */
    String contenttype() default "";
    /** The formalisms of a Model field, or of a Set or List of models. */
    String[] formalism() default {};
    /** The element type of a Set, List or EnumSet field. */
    Class<?> underlying() default Object.class;
}
