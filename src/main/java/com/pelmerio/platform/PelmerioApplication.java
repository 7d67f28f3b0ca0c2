package com.pelmerio.platform;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.sql.impl.full.LocalFullJsonDBServerImpl;

/**
 * Base of the applications. Once initialized, an application is the current one until it is closed.
 */
public abstract class PelmerioApplication {

	private static volatile PelmerioApplication current;

	private PelmerioManifest manifest;

	protected PelmerioApplication(PelmerioManifest manifest) {
		this.manifest = manifest;
	}

	/**
	 * The current application, or null.
	 */
	public static PelmerioApplication get() {
		return current;
	}

	public PelmerioManifest getManifest() {
		return manifest;
	}

	/**
	 * Makes this application the current one.
	 */
	public void init() throws JsonException {
		current = this;
	}

	/**
	 * Stops this application being the current one.
	 */
	public void close() {
		if(current==this) {
			current = null;
		}
	}

	public abstract LocalFullJsonDBServerImpl getLocalJsonDBServer();
}
