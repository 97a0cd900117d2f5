/*
 * Wraps an execution identifier as a normalized URL string, built from a base and a name or parsed
 * back from its own text; equality and hash follow that string.
 */
package org.belvinia.alligator.service;

import java.net.MalformedURLException;
import java.net.URL;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Identifies one execution: a URL made of the configured base URL and the execution's name.
 */
@EqualsAndHashCode
@NoArgsConstructor
public final class Identifier {

    private String url;

    private Identifier(final String url) {
        this.url = url;
    }

    public static Identifier create(final URL base, final String name) {
        try {
            return new Identifier(new URL(base, name).toString());
        } catch (final MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The inverse of {@link #toString()}.
     */
    public static Identifier fromString(final String text) {
        try {
            return new Identifier(new URL(text).toString());
        } catch (final MalformedURLException e) {
            throw new IllegalArgumentException("Malformed identifier '" + text + "'.", e);
        }
    }

    @Override
    public String toString() {
        return url;
    }
}
