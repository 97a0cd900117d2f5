package org.belvinia.alligator.service;

import org.apache.commons.exec.CommandLine;
import org.belvinia.alligator.service.annotation.Wrapper;

/**
 * The type that services extend: a class with the Service annotation, whose Launch methods may
 * return the Task of a command line.
 */
public abstract class BinaryService {

    @Wrapper
    private AnnotatedService wrapper;

    /**
     * A task that runs the command in the execution's directory.
     */
    protected AnnotatedService.Task task(final CommandLine command) {
        // Task is an inner class of AnnotatedService, so this needs the wrapper field filled
        // first, or it throws.
        return wrapper.new Task(command);
    }
}
