package com.pelmerio.jsonstore.replication;

/**
 * Describes how a database is replicated; the application supplies it.
 */
public interface ReplicationProfile {
}
