/*
 * A parameter holding one Model plus the formalisms it accepts; getModel and getValue read the
 * same field, so a model set through either setter makes the parameter actual.
 */
package org.belvinia.alligator.service.parameter;

import org.belvinia.alligator.service.Parameter;
import org.belvinia.model.Model;

/**
 * A model, in one of the given formalisms.
 */
public final class ModelParameter extends Parameter<Model> {

    /**
     * Stays empty for an instance built without create.
     */
    private String[] formalism = new String[0];
    private Model model;

    private ModelParameter() {}

    public static ModelParameter create(final String name, final String help,
        final Direction direction, final String... formalism)
    {
        final ModelParameter result = new ModelParameter();
        result.name = name;
        result.help = help;
        result.direction = direction;
        // Stores the varargs array itself; called with no formalism, it is an empty array.
        result.formalism = formalism;
        return result;
    }

    public static ModelParameter of(final Parameter<?> parameter) {
        // A plain cast: a parameter of another kind throws ClassCastException.
        return (ModelParameter) parameter;
    }

    public String[] getFormalism() {
        return formalism;
    }

    public Model getModel() {
        return model;
    }

    public void setModel(final Model model) {
        this.model = model;
    }

    @Override
    public Model getValue() {
        return model;
    }

    @Override
    public void setValue(final Model value) {
        setModel(value);
    }
}
