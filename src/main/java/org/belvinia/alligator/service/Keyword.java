package org.belvinia.alligator.service;

/**
 * The keywords that classify a service (see the annotation Service).
 */
public enum Keyword {
    /**
     * Description keeps keywords in a set, so duplicates collapse.
     */
    ANALYSIS,
    CONVERSION,
    GENERATION,
    SIMULATION,
    VERIFICATION
}
