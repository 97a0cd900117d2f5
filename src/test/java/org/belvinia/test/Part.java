package org.belvinia.test;

import org.belvinia.alligator.Loadable;

/** A type that only jars made by the tests implement. */
public interface Part extends Loadable {
}
