/*
 * Renders an insertion-ordered map as compact JSON, with no spaces. toJson walks the value tree
 * recursively: maps become objects, collections become arrays, and any other value becomes a
 * quoted, escaped string.
 */
package com.pelmerio.commons.json;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object, keeping the order of its properties.
 */
public class JsonObject extends LinkedHashMap<String,Object> {

	private static final long serialVersionUID = 1L;

	/**
	 * Writes the object as compact JSON.
	 */
	public String toJson() {
		StringBuilder b = new StringBuilder();
		write(b, this);
		return b.toString();
	}

	private static void write(StringBuilder b, Object value) {
		// These values are written bare using their text, so null gives null and 3 gives 3.
		if(value==null || value instanceof Number || value instanceof Boolean) {
			b.append(value);
		} else if(value instanceof Map) {
			b.append('{');
			String sep = "";
			for(Map.Entry<?,?> e: ((Map<?,?>)value).entrySet()) {
				b.append(sep);
				// Keys go through the string writer so they are always quoted and escaped; a
				// non-string key is written as its text.
				write(b, String.valueOf(e.getKey()));
				b.append(':');
				write(b, e.getValue());
				sep = ",";
			}
			b.append('}');
		} else if(value instanceof Collection) {
			b.append('[');
			String sep = "";
			for(Object o: (Collection<?>)value) {
				b.append(sep);
				write(b, o);
				sep = ",";
			}
			b.append(']');
		} else {
			// Any other type, such as an enum, becomes a JSON string of its toString text.
			writeString(b, value.toString());
		}
	}

	private static void writeString(StringBuilder b, String s) {
		b.append('"');
		for(int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			switch(c) {
				case '"':  b.append("\\\""); break;
				case '\\': b.append("\\\\"); break;
				case '\n': b.append("\\n"); break;
				case '\r': b.append("\\r"); break;
				case '\t': b.append("\\t"); break;
				default:
					if(c<0x20) {
						b.append(String.format("\\u%04x", (int)c));
					} else {
						b.append(c);
					}
			}
		}
		b.append('"');
	}
}
