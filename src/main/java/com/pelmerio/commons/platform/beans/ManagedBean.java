package com.pelmerio.commons.platform.beans;

/**
 * A bean that the managed beans service initializes when it is registered and disposes at the end.
 */
public interface ManagedBean {

	public void beanInitialize();

	public void beanDispose();
}
