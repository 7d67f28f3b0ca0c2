package com.pelmerio.commons.json;

import com.pelmerio.commons.util.StringUtil;

/**
 * Error raised by the JSON and data services.
 */
public class JsonException extends Exception {

	private static final long serialVersionUID = 1L;

	public JsonException(Throwable cause, String msg, Object... params) {
		super(StringUtil.format(msg, params), cause);
	}

	public JsonException(Throwable cause) {
		super(cause);
	}
}
