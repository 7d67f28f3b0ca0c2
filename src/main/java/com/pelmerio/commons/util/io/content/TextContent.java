/*
 * Stores a string as its UTF-8 bytes and labels it as plain text in that charset.
 */
package com.pelmerio.commons.util.io.content;

import java.nio.charset.StandardCharsets;

/**
 * Text content, encoded in UTF-8.
 */
public class TextContent extends ByteArrayContent {

	public TextContent(String text) {
		super(text.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public String getMimeType() {
		return "text/plain; charset=UTF-8";
	}
}
