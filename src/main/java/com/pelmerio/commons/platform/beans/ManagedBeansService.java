package com.pelmerio.commons.platform.beans;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the configuration beans, registered by type and name.
 */
public class ManagedBeansService {

	private final Map<String,Map<String,Object>> beans = new HashMap<String,Map<String,Object>>();
	private String[] defaultBeanNames = {"default"};

	/**
	 * Registers a bean, initializing it first when it is a ManagedBean.
	 */
	public synchronized void addBean(String type, String name, Object bean) {
		if(bean instanceof ManagedBean) {
			((ManagedBean)bean).beanInitialize();
		}
		beans.computeIfAbsent(type, t -> new HashMap<String,Object>()).put(name, bean);
	}

	/**
	 * Returns the bean of that type under the first of the names that has one, else null.
	 */
	public synchronized Object getBean(String type, String[] names) {
		Map<String,Object> byName = beans.get(type);
		if(byName!=null && names!=null) {
			for(String name: names) {
				Object bean = byName.get(name);
				if(bean!=null) {
					return bean;
				}
			}
		}
		return null;
	}

	public String[] getDefaultBeanNames() {
		return defaultBeanNames;
	}

	public void setDefaultBeanNames(String[] defaultBeanNames) {
		this.defaultBeanNames = defaultBeanNames;
	}

	/**
	 * Disposes every ManagedBean and forgets all the beans.
	 */
	public synchronized void dispose() {
		for(Map<String,Object> byName: beans.values()) {
			for(Object bean: byName.values()) {
				if(bean instanceof ManagedBean) {
					((ManagedBean)bean).beanDispose();
				}
			}
		}
		beans.clear();
	}
}
