package com.pelmerio.jsonstore.meta;

/**
 * Checks the databases at run time; the application supplies it.
 */
public interface DatabaseRuntimeChecker {
}
