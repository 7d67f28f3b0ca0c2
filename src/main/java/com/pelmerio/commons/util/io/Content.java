package com.pelmerio.commons.util.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * A piece of content with its MIME type, which can be read more than once.
 */
public interface Content {

	public InputStream createInputStream() throws IOException;

	public String getMimeType() throws IOException;
}
