package org.belvinia.model;

/**
 * Stand-in for the model class of the maker's separate model library, which no registry
 * serves. The framework only carries models from and to service fields: no member is called.
 */
public class Model {
}
