package org.belvinia.alligator;

/**
 * This class provides the possible state of the initialization of a service.
 */
public enum InitializationState {

    /**
     * Initialization of the service is a success.
     */
    INITIALIZED,

    /**
     * Initialization of the service is not finished.
     */
    NOT_INITIALIZED
}
