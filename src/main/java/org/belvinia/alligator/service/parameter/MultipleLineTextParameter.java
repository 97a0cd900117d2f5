/*
 * Holds a free text value as a parameter: create forwards name, help and direction to the
 * Parameter constructor, and the value stays null until setValue stores one.
 */
package org.belvinia.alligator.service.parameter;

import org.belvinia.alligator.service.Parameter;

/**
 * A text of several lines.
 */
public final class MultipleLineTextParameter extends Parameter<String> {

    private String value;

    private MultipleLineTextParameter() {}

    private MultipleLineTextParameter(final String name, final String help, final Direction direction) {
        super(name, help, direction);
    }

    public static MultipleLineTextParameter create(final String name, final String help, final Direction direction) {
        return new MultipleLineTextParameter(name, help, direction);
    }

    public static MultipleLineTextParameter of(final Parameter<?> parameter) {
        // A plain cast: another kind of parameter throws ClassCastException, and null returns
        // null.
        return (MultipleLineTextParameter) parameter;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void setValue(final String value) {
        this.value = value;
    }
}
