/*
 * A parameter whose value is a Double, null while formal.
 */
package org.belvinia.alligator.service.parameter;

import org.belvinia.alligator.service.Parameter;

/**
 * A floating point number.
 */
public final class FloatParameter extends Parameter<Double> {

    private Double value;

    private FloatParameter() {}

    private FloatParameter(final String name, final String help, final Direction direction) {
        super(name, help, direction);
    }

    /**
     * The only public way to build one; it starts with no value, so it is formal.
     */
    public static FloatParameter create(final String name, final String help, final Direction direction) {
        return new FloatParameter(name, help, direction);
    }

    /**
     * A plain cast: a parameter of another kind throws ClassCastException.
     */
    public static FloatParameter of(final Parameter<?> parameter) {
        return (FloatParameter) parameter;
    }

    @Override
    public Double getValue() {
        return value;
    }

    @Override
    public void setValue(final Double value) {
        this.value = value;
    }
}
