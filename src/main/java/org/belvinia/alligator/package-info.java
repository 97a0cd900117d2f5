/**
 * Applies javax.annotation's Nullable to the whole package.
 */
@Nullable
package org.belvinia.alligator;

import javax.annotation.Nullable;
