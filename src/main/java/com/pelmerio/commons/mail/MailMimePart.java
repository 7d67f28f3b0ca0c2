package com.pelmerio.commons.mail;

import com.pelmerio.commons.util.io.Content;

import java.util.Map;

/**
 * A part added to a mail message, such as an attachment: its content, file name and headers.
 */
public class MailMimePart {

	private Content content;
	private String name;
	private Map<String,String> headers;

	public Content getContent() {
		return content;
	}

	public void setContent(Content content) {
		this.content = content;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Map<String,String> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String,String> headers) {
		this.headers = headers;
	}
}
