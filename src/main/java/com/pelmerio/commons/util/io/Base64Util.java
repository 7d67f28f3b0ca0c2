/*
 * Encodes bytes as standard Base64 text, with padding and no line breaks.
 */
package com.pelmerio.commons.util.io;

import java.util.Base64;

/**
 * Base64 encoding.
 */
public class Base64Util {

	public static String encodeBase64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
