/*
 * Models a parameter whose value is one string from a list of offered choices; getValue and
 * setValue are aliases of getSelection and select over one field. create copies the choice list so
 * the caller can change its own list afterwards, and of casts a general parameter to this kind.
 */
package org.belvinia.alligator.service.parameter;

import java.util.ArrayList;
import java.util.List;

import org.belvinia.alligator.service.Parameter;

/**
 * One choice among several.
 */
public final class SingleChoiceParameter extends Parameter<String> {

    private List<String> choices = new ArrayList<String>();
    private String selection;

    private SingleChoiceParameter() {}

    public static SingleChoiceParameter create(final String name, final String help,
        final Direction direction, final List<String> choices)
    {
        final SingleChoiceParameter result = new SingleChoiceParameter();
        result.name = name;
        result.help = help;
        result.direction = direction;
        result.choices = new ArrayList<String>(choices);
        return result;
    }

    public static SingleChoiceParameter of(final Parameter<?> parameter) {
        return (SingleChoiceParameter) parameter;
    }

    public List<String> getChoices() {
        return choices;
    }

    public String getSelection() {
        return selection;
    }

    public void select(final String selection) {
        // Stores the string as given; null leaves no selection.
        this.selection = selection;
    }

    @Override
    public String getValue() {
        return selection;
    }

    @Override
    public void setValue(final String value) {
        select(value);
    }
}
