package com.pelmerio.commons.security.acl;

import com.pelmerio.commons.util.StringUtil;

/**
 * Error raised by the user services, with an optional type telling what failed.
 */
public class UserException extends Exception {

	private static final long serialVersionUID = 1L;

	public enum Type {
		LOGIN_FAILED
	}

	private Type type;

	public UserException(Throwable cause, String msg, Object... params) {
		super(StringUtil.format(msg, params), cause);
	}

	public UserException(Throwable cause, Type type, String msg, Object... params) {
		super(StringUtil.format(msg, params), cause);
		this.type = type;
	}

	public UserException(Throwable cause) {
		super(cause);
	}

	/**
	 * The type of the error, or null when none was given.
	 */
	public Type getType() {
		return type;
	}
}
