package com.pelmerio.commons;

import com.pelmerio.commons.platform.beans.ManagedBeansService;

import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static access to the platform services: logging, the development flag, the java.util.ServiceLoader
 * services and the managed beans.
 */
public class Platform {

	private static final Logger logger = Logger.getLogger("com.pelmerio");
	private static final ManagedBeansService beansService = new ManagedBeansService();

	public static void log(Throwable t) {
		logger.log(Level.SEVERE, t.toString(), t);
	}

	/**
	 * True when the system property pelmerio.development is "true".
	 */
	public static boolean isDevelopment() {
		return Boolean.getBoolean("pelmerio.development");
	}

	/**
	 * Returns the first implementation of the service found by java.util.ServiceLoader, or null.
	 */
	public static <T> T getServiceUnchecked(Class<T> serviceClass) {
		return ServiceLoader.load(serviceClass).findFirst().orElse(null);
	}

	public static ManagedBeansService getManagedBeansService() {
		return beansService;
	}

	@SuppressWarnings("unchecked")
	public static <T> T getManagedBeanUnchecked(String type, String[] names) {
		return (T)beansService.getBean(type, names);
	}
}
