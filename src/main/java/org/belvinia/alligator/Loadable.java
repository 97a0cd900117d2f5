package org.belvinia.alligator;

/**
 * What a loader loads: a manager or a service.
 */
public interface Loadable {

    /** Called once the element is created by a loader. */
    void load ();

    /** Called when the element is dropped. */
    void unload ();

    /** Called to take the changes of the element's sources. */
    void refresh ();
}
