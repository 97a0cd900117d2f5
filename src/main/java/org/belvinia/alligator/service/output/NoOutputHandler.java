/*
 * A LineOutputHandler that discards every line.
 */
package org.belvinia.alligator.service.output;

/**
 * Drops the lines.
 */
public final class NoOutputHandler implements LineOutputHandler {
    @Override
    public void call(final String line) {
    }
}
