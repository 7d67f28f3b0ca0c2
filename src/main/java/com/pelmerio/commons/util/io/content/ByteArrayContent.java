/*
 * Serves an in-memory byte array, stored without copying, as generic binary content.
 */
package com.pelmerio.commons.util.io.content;

import com.pelmerio.commons.util.io.Content;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Binary content held in memory.
 */
public class ByteArrayContent implements Content {

	private byte[] data;

	public ByteArrayContent(byte[] data) {
		this.data = data;
	}

	@Override
	public InputStream createInputStream() {
		// Each call opens a new stream at byte zero, so the content can be read again and again.
		return new ByteArrayInputStream(data);
	}

	@Override
	public String getMimeType() {
		return "application/octet-stream";
	}
}
