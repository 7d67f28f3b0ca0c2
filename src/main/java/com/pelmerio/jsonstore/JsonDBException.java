/*
 * Error type of the JSON store, handing a cause, a message pattern and its parameters to
 * JsonException.
 */
package com.pelmerio.jsonstore;

import com.pelmerio.commons.json.JsonException;

/**
 * Error raised by the JSON store.
 */
public class JsonDBException extends JsonException {

	private static final long serialVersionUID = 1L;

	public JsonDBException(Throwable cause, String msg, Object... params) {
		super(cause, msg, params);
	}
}
