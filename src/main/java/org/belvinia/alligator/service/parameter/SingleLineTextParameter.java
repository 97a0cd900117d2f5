/*
 * Holds a one-line text value as a parameter, shaped like the multiple-line kind: create forwards
 * name, help and direction to Parameter, and getValue returns whatever setValue last stored, null
 * at first.
 */
package org.belvinia.alligator.service.parameter;

import org.belvinia.alligator.service.Parameter;

/**
 * A text of one line.
 */
public final class SingleLineTextParameter extends Parameter<String> {

    private String value;

    private SingleLineTextParameter() {}

    private SingleLineTextParameter(final String name, final String help, final Direction direction) {
        super(name, help, direction);
    }

    public static SingleLineTextParameter create(final String name, final String help, final Direction direction) {
        return new SingleLineTextParameter(name, help, direction);
    }

    public static SingleLineTextParameter of(final Parameter<?> parameter) {
        // A cast; any other kind throws ClassCastException.
        return (SingleLineTextParameter) parameter;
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
