package com.pelmerio.commons.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers.
 */
public class StringUtil {

	private static final Pattern PARAMETER = Pattern.compile("\\{(\\d+)\\}");

	public static boolean isEmpty(String s) {
		return s==null || s.length()==0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/**
	 * Null-safe comparison: two nulls are equal.
	 */
	public static boolean equals(String s1, String s2) {
		return s1==null ? s2==null : s1.equals(s2);
	}

	/**
	 * Replaces {0}, {1}... by the text of the matching parameter; a placeholder without a
	 * parameter is kept as is.
	 */
	public static String format(String fmt, Object... params) {
		if(fmt==null || params==null || params.length==0) {
			return fmt;
		}
		Matcher m = PARAMETER.matcher(fmt);
		StringBuilder b = new StringBuilder();
		while(m.find()) {
			int idx = Integer.parseInt(m.group(1));
			String text = idx<params.length ? String.valueOf(params[idx]) : m.group();
			m.appendReplacement(b, Matcher.quoteReplacement(text));
		}
		m.appendTail(b);
		return b.toString();
	}

	/**
	 * Splits the string at each separator; an empty string gives an empty array.
	 */
	public static String[] splitString(String s, char sep) {
		if(isEmpty(s)) {
			return StringArray.EMPTY_STRING;
		}
		List<String> parts = new ArrayList<String>();
		int start = 0;
		for(int pos=s.indexOf(sep); pos>=0; pos=s.indexOf(sep,start)) {
			parts.add(s.substring(start, pos));
			start = pos+1;
		}
		parts.add(s.substring(start));
		return parts.toArray(new String[parts.size()]);
	}

	/**
	 * The text of the object, "" for null.
	 */
	public static String toString(Object o) {
		return o!=null ? o.toString() : "";
	}
}
