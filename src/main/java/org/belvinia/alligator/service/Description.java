package org.belvinia.alligator.service;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlElementWrapper;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Describes a service and its parameters; the identifier is the name of the service's class.
 */
@Data
@Accessors(fluent = true)
public final class Description {
    private String identifier;
    private String name;
    private String shortname;
    private String help;
    private String version;
    /* The wrappers keep an empty array apart from no array. */
    @XmlElementWrapper
    private String[] authors;
    private String tool;
    /**
     * A new description has no keywords and no parameters, rather than null ones.
     */
    private Set<Keyword> keywords = new HashSet<Keyword>();
    @XmlElementWrapper
    private Parameter<?>[] parameters = new Parameter<?>[0];

    /**
     * A description of the given service class, with no parameter yet.
     */
    public static Description empty(final Class<?> service) {
        // Only the identifier is set here; the other fields keep their defaults.
        return new Description().identifier(service.getName());
    }
}
