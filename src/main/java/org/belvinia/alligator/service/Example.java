package org.belvinia.alligator.service;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * An example of a call of a service: its description holds the example's values.
 */
@Data
@Accessors(fluent = true)
public final class Example {
    private String name;
    private String help;
    private Description description;

    public static Example of(final AnnotatedService service) {
        // Name and help stay null until set; only the description comes from the service.
        return new Example().description(service.description());
    }
}
