/*
 * A parameter whose value is a BigInteger, so values of any size fit without overflow; null while
 * formal.
 */
package org.belvinia.alligator.service.parameter;

import java.math.BigInteger;

import org.belvinia.alligator.service.Parameter;

/**
 * An integer, whatever its size.
 */
public final class IntegerParameter extends Parameter<BigInteger> {

    private BigInteger value;

    private IntegerParameter() {}

    private IntegerParameter(final String name, final String help, final Direction direction) {
        super(name, help, direction);
    }

    /**
     * The only public way to build one; it starts with no value, so it is formal.
     */
    public static IntegerParameter create(final String name, final String help, final Direction direction) {
        return new IntegerParameter(name, help, direction);
    }

    /**
     * A plain cast: a parameter of another kind throws ClassCastException.
     */
    public static IntegerParameter of(final Parameter<?> parameter) {
        return (IntegerParameter) parameter;
    }

    @Override
    public BigInteger getValue() {
        return value;
    }

    @Override
    public void setValue(final BigInteger value) {
        this.value = value;
    }
}
