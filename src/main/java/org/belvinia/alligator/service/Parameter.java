/*
 * Base of every service parameter kind: a name, a help text and a direction, while each subclass
 * stores the value itself behind getValue and setValue. A null value makes a parameter formal, and
 * any other value makes it actual. equals compares kind, name, direction and value, while
 * equalsUnset and hashCode leave the value out, so a parameter keeps its hash as it is filled in.
 */
package org.belvinia.alligator.service;

import java.util.Objects;

import javax.xml.bind.annotation.XmlSeeAlso;

import org.belvinia.alligator.service.parameter.BooleanParameter;
import org.belvinia.alligator.service.parameter.FileParameter;
import org.belvinia.alligator.service.parameter.FloatParameter;
import org.belvinia.alligator.service.parameter.IntegerParameter;
import org.belvinia.alligator.service.parameter.ModelParameter;
import org.belvinia.alligator.service.parameter.ModelSetParameter;
import org.belvinia.alligator.service.parameter.MultipleChoiceParameter;
import org.belvinia.alligator.service.parameter.MultipleLineTextParameter;
import org.belvinia.alligator.service.parameter.SingleChoiceParameter;
import org.belvinia.alligator.service.parameter.SingleLineTextParameter;

/**
 * A parameter of a service. It is formal while it has no value, actual once it has one.
 */
@XmlSeeAlso({ BooleanParameter.class, IntegerParameter.class, FloatParameter.class,
    SingleLineTextParameter.class, MultipleLineTextParameter.class, SingleChoiceParameter.class,
    MultipleChoiceParameter.class, FileParameter.class, ModelParameter.class, ModelSetParameter.class })
public abstract class Parameter<T> {

    public enum Direction { IN, OUT, IN_OUT }

    protected String name;
    protected String help;
    protected Direction direction;

    protected Parameter() {}

    protected Parameter(final String name, final String help, final Direction direction) {
        this.name = name;
        this.help = help;
        this.direction = direction;
    }

    public abstract T getValue();

    public abstract void setValue(T value);

    // Sets the value and returns this, so a parameter can be created and given a default in one
    // expression.
    public Parameter<T> withDefault(final T value) {
        setValue(value);
        return this;
    }

    // Makes the parameter formal again.
    public void unset() {
        setValue(null);
    }

    public String getName() {
        return name;
    }

    public String getHelp() {
        return help;
    }

    public Direction getDirection() {
        return direction;
    }

    // IN and IN_OUT are inputs, OUT and IN_OUT are outputs, so an IN_OUT parameter is both.
    public boolean isInput() {
        return direction != Direction.OUT;
    }

    public boolean isOutput() {
        return direction != Direction.IN;
    }

    /** Input parameters may change while the service runs. */
    public boolean isEditable() {
        return isInput();
    }

    // An empty array or an empty string still counts as actual; only null is formal.
    public boolean isActualParameter() {
        return getValue() != null;
    }

    public boolean isFormalParameter() {
        return !isActualParameter();
    }

    /**
     * Whether both are the same parameter, whatever their values.
     */
    public boolean equalsUnset(final Parameter<?> other) {
        // Parameters of two different classes never match, even with the same name and direction.
        return other != null && getClass().equals(other.getClass())
            && Objects.equals(name, other.name) && direction == other.direction;
    }

    @Override
    public boolean equals(final Object other) {
        // deepEquals compares array values, such as file content or model sets, element by
        // element.
        return other instanceof Parameter && equalsUnset((Parameter<?>) other)
            && Objects.deepEquals(getValue(), ((Parameter<?>) other).getValue());
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equalsUnset, so parameters equal by equals always share a
        // hash.
        return Objects.hash(getClass().getName(), name, direction);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " '" + name + "' (" + direction + ")";
    }
}
