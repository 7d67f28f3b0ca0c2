package com.pelmerio.jsonstore.extensions;

/**
 * Registers the extensions of the JSON store; the application supplies it.
 */
public interface ExtensionRegistry {
}
