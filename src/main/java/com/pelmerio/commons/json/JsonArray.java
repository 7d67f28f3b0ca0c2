/*
 * A JSON array: an ordered list of values of any type.
 */
package com.pelmerio.commons.json;

import java.util.ArrayList;

/**
 * A JSON array.
 */
public class JsonArray extends ArrayList<Object> {

	private static final long serialVersionUID = 1L;
}
