/*
 * A parameter whose value is a Boolean, null while formal.
 */
package org.belvinia.alligator.service.parameter;

import org.belvinia.alligator.service.Parameter;

/**
 * A boolean.
 */
public final class BooleanParameter extends Parameter<Boolean> {

    private Boolean value;

    private BooleanParameter() {}

    private BooleanParameter(final String name, final String help, final Direction direction) {
        super(name, help, direction);
    }

    /**
     * The only public way to build one; it starts with no value, so it is formal.
     */
    public static BooleanParameter create(final String name, final String help, final Direction direction) {
        return new BooleanParameter(name, help, direction);
    }

    /**
     * A plain cast: a parameter of another kind throws ClassCastException.
     */
    public static BooleanParameter of(final Parameter<?> parameter) {
        return (BooleanParameter) parameter;
    }

    @Override
    public Boolean getValue() {
        return value;
    }

    @Override
    public void setValue(final Boolean value) {
        this.value = value;
    }
}
