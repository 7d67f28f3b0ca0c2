package com.pelmerio.commons.util;

/**
 * A holder for a value, such as one set from an anonymous class.
 */
public class Mutable<T> {

	private T value;

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}
}
