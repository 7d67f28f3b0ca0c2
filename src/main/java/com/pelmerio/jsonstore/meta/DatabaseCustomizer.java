package com.pelmerio.jsonstore.meta;

/**
 * Customizes a database for a driver; the application supplies it.
 */
public interface DatabaseCustomizer {
}
