/*
 * Models a parameter whose value is a set of strings picked from a list of offered choices.
 * getValue and setValue share one field with getSelection and select. select stores a HashSet
 * copy, so later changes to the caller's set do not reach it, and it keeps null as null. Instances
 * come from create, which copies the choice list, or from of, which casts a general parameter.
 */
package org.belvinia.alligator.service.parameter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlElementWrapper;

import org.belvinia.alligator.service.Parameter;

/**
 * Any number of choices among several.
 */
public final class MultipleChoiceParameter extends Parameter<Set<String>> {

    private List<String> choices = new ArrayList<String>();
    /* The wrapper keeps an empty selection apart from no selection. */
    @XmlElementWrapper
    private Set<String> selection;

    private MultipleChoiceParameter() {}

    public static MultipleChoiceParameter create(final String name, final String help,
        final Direction direction, final List<String> choices)
    {
        final MultipleChoiceParameter result = new MultipleChoiceParameter();
        result.name = name;
        result.help = help;
        result.direction = direction;
        // Copying keeps the caller's list apart from the offered choices; a null list throws
        // NullPointerException here.
        result.choices = new ArrayList<String>(choices);
        return result;
    }

    public static MultipleChoiceParameter of(final Parameter<?> parameter) {
        return (MultipleChoiceParameter) parameter;
    }

    public List<String> getChoices() {
        return choices;
    }

    public Set<String> getSelection() {
        return selection;
    }

    public void select(final Set<String> selection) {
        this.selection = selection == null ? null : new HashSet<String>(selection);
    }

    @Override
    public Set<String> getValue() {
        return selection;
    }

    @Override
    public void setValue(final Set<String> value) {
        select(value);
    }
}
