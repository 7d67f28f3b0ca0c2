/*
 * Fills the {0}-style placeholders of a message and logs it at INFO level on the shared
 * com.pelmerio logger.
 */
package com.pelmerio.commons.log;

import com.pelmerio.commons.util.StringUtil;

import java.util.logging.Logger;

/**
 * Logs formatted messages through java.util.logging.
 */
public class CommonsLogger {

	private static final Logger logger = Logger.getLogger("com.pelmerio");

	public static void log(String msg, Object... params) {
		logger.info(StringUtil.format(msg, params));
	}
}
