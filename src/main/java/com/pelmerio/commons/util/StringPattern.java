package com.pelmerio.commons.util;

/**
 * Wildcard matching: '*' matches any run of characters and '?' one character, case ignored.
 */
public class StringPattern {

	/**
	 * Returns 0 when the value matches the pattern, non-zero otherwise (also for a null value).
	 */
	public static int match(String pattern, String value) {
		if(pattern==null || value==null) {
			return -1;
		}
		String p = pattern.toLowerCase();
		String v = value.toLowerCase();
		int pi = 0, vi = 0, star = -1, mark = 0;
		while(vi<v.length()) {
			if(pi<p.length() && (p.charAt(pi)=='?' || p.charAt(pi)==v.charAt(vi))) {
				pi++;
				vi++;
			} else if(pi<p.length() && p.charAt(pi)=='*') {
				// Remember the star, first trying it on an empty run
				star = pi++;
				mark = vi;
			} else if(star>=0) {
				// Let the last star take one more character
				pi = star+1;
				vi = ++mark;
			} else {
				return 1;
			}
		}
		while(pi<p.length() && p.charAt(pi)=='*') {
			pi++;
		}
		return pi==p.length() ? 0 : 1;
	}
}
