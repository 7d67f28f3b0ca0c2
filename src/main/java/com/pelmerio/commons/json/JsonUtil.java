/*
 * Coerces a raw value to one of three JSON kinds, picked by an int code: 0 is string, 1 is number
 * and 2 is boolean.
 */
package com.pelmerio.commons.json;

/**
 * JSON value helpers.
 */
public class JsonUtil {

	private static final int TYPE_STRING  = 0;
	private static final int TYPE_NUMBER  = 1;
	private static final int TYPE_BOOLEAN = 2;

	/**
	 * Converts a value to a string, a number or a boolean; null gives def.
	 */
	public static Object coerceType(int type, Object value, Object def) throws JsonException {
		if(value==null) {
			return def;
		}
		switch(type) {
			case TYPE_STRING:
				return value.toString();
			case TYPE_NUMBER:
				if(value instanceof Number) {
					return value;
				}
				try {
					String s = value.toString().trim();
					// Text with no point and no exponent becomes a Long, otherwise a Double: "42"
					// gives 42L, while "4.2" and "1e3" give doubles.
					if(s.indexOf('.')<0 && s.indexOf('e')<0 && s.indexOf('E')<0) {
						return Long.valueOf(s);
					}
					return Double.valueOf(s);
				} catch(NumberFormatException ex) {
					throw new JsonException(ex, "Cannot convert {0} to a number", value);
				}
			case TYPE_BOOLEAN:
				if(value instanceof Boolean) {
					return value;
				}
				// Only true or false, in any letter case, are accepted, so "yes" or "1" throw.
				if("true".equalsIgnoreCase(value.toString())) {
					return Boolean.TRUE;
				}
				if("false".equalsIgnoreCase(value.toString())) {
					return Boolean.FALSE;
				}
				throw new JsonException(null, "Cannot convert {0} to a boolean", value);
		}
		// Reached only for type codes other than 0, 1 and 2.
		throw new JsonException(null, "Unknown type {0}", type);
	}
}
