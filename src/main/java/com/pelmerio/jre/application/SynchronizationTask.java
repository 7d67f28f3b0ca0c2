/*
 * Holds the settings of one preconfigured synchronization: a source database name, optional
 * instance names, a target database name, a sync mode string and a replication profile. It is a
 * plain mutable holder with no checks, so every field not set through a constructor starts as null
 * until its setter is called.
 */
package com.pelmerio.jre.application;

import com.pelmerio.jsonstore.replication.ReplicationProfile;

/**
 * Describe a preconfigured synchronization task
 *
 */
public class SynchronizationTask {
	private String database;
	private String[] instances;
	private String targetDatabase;
	private String syncMode;
	private ReplicationProfile profile;

	public SynchronizationTask(String database) {
		this.database = database;
	}
	/**
	 * The array is stored as given, not copied, so later changes made by the caller show through
	 * getInstances.
	 */
	public SynchronizationTask(String database, String[] instances) {
		this.database = database;
		this.instances = instances;
	}
	
	public String getDatabase() {
		return this.database;
	}
	public void setDatabase(String database) {
		this.database = database;
	}
	
	public String[] getInstances() {
		return this.instances;
	}
	public void setInstances(String[] instances) {
		this.instances = instances;
	}
	
	public String getTargetDatabase() {
		return this.targetDatabase;
	}
	public void setTargetDatabase(String targetDatabase) {
		this.targetDatabase = targetDatabase;
	}
	
	public String getSyncMode() {
		return this.syncMode;
	}
	public void setSyncMode(String syncMode) {
		this.syncMode = syncMode;
	}
	
	public ReplicationProfile getProfile() {
		return this.profile;
	}
	public void setProfile(ReplicationProfile profile) {
		this.profile = profile;
	}
}
