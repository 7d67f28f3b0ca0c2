package com.pelmerio.commons.httpclnt;

import com.pelmerio.commons.util.io.Content;

/**
 * Binary data returned to an HTTP client.
 */
public class HttpBinaryData {

	private Content content;

	public HttpBinaryData(Content content) {
		this.content = content;
	}

	public Content getContent() {
		return content;
	}
}
