/*
 * Checked error for mail sending, whose message can carry {0}-style placeholders filled from the
 * parameters.
 */
package com.pelmerio.commons.mail;

import com.pelmerio.commons.util.StringUtil;

/**
 * Error raised while sending mail.
 */
public class MailException extends Exception {

	private static final long serialVersionUID = 1L;

	public MailException(Throwable cause, String msg, Object... params) {
		super(StringUtil.format(msg, params), cause);
	}

	public MailException(Throwable cause) {
		super(cause);
	}
}
