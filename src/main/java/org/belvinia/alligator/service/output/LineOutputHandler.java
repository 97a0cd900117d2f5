package org.belvinia.alligator.service.output;

/**
 * Receives the output of a command, one line at a time.
 */
public interface LineOutputHandler {
    /**
     * Called once for each line of the command's output.
     */
    void call(String line);
}
