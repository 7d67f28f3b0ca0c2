/*
 * Helpers for string arrays that treat a null array as empty when testing.
 */
package com.pelmerio.commons.util;

/**
 * String array helpers.
 */
public class StringArray {

	public static final String[] EMPTY_STRING = new String[0];

	public static boolean isNotEmpty(String[] a) {
		return a!=null && a.length>0;
	}

	/**
	 * Puts sep only between items: {"a","b"} gives "a,b", and a null item is written as null.
	 */
	public static String join(String[] a, char sep) {
		StringBuilder b = new StringBuilder();
		for(int i=0; i<a.length; i++) {
			if(i>0) {
				b.append(sep);
			}
			b.append(a[i]);
		}
		return b.toString();
	}
}
