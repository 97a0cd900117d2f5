/*
 * A parameter holding an array of Models plus the formalisms they accept; getModels and getValue
 * read the same field, so a set through either setter is seen by both getters.
 */
package org.belvinia.alligator.service.parameter;

import org.belvinia.alligator.service.Parameter;
import org.belvinia.model.Model;

/**
 * Several models, in the given formalisms.
 */
public final class ModelSetParameter extends Parameter<Model[]> {

    private String[] formalism = new String[0];
    /**
     * Null means formal; an empty array counts as actual, since only null is checked.
     */
    private Model[] models;

    private ModelSetParameter() {}

    public static ModelSetParameter create(final String name, final String help,
        final Direction direction, final String... formalism)
    {
        final ModelSetParameter result = new ModelSetParameter();
        result.name = name;
        result.help = help;
        result.direction = direction;
        // Stores the varargs array itself; called with no formalism, it is an empty array.
        result.formalism = formalism;
        return result;
    }

    public static ModelSetParameter of(final Parameter<?> parameter) {
        // A plain cast: a parameter of another kind throws ClassCastException.
        return (ModelSetParameter) parameter;
    }

    public String[] getFormalism() {
        return formalism;
    }

    public Model[] getModels() {
        return models;
    }

    public void setModels(final Model[] models) {
        this.models = models;
    }

    @Override
    public Model[] getValue() {
        return models;
    }

    @Override
    public void setValue(final Model[] value) {
        setModels(value);
    }
}
