/*
 * A mutable holder for one outgoing mail. Its setters store the given arrays and list as they are,
 * without copying, and all fields start null.
 */
package com.pelmerio.commons.mail;

import java.util.List;

/**
 * A mail message: sender, recipients, subject, body and MIME parts.
 */
public class MailMessage {

	private String from;
	/**
	 * These are recipient lists, and MailServiceImpl refuses a message unless at least one of to,
	 * cc and bcc is non-empty.
	 */
	private String[] to;
	private String[] cc;
	private String[] bcc;
	private String subject;
	private String content;
	/**
	 * This type describes the body held in content; it is null until it is set.
	 */
	private String contentType;
	/**
	 * Holds extra parts, such as attachments, kept separate from the body text; it may stay null.
	 */
	private List<MailMimePart> mimeParts;

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String[] getTo() {
		return to;
	}

	public void setTo(String[] to) {
		this.to = to;
	}

	public String[] getCc() {
		return cc;
	}

	public void setCc(String[] cc) {
		this.cc = cc;
	}

	public String[] getBcc() {
		return bcc;
	}

	public void setBcc(String[] bcc) {
		this.bcc = bcc;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public List<MailMimePart> getMimeParts() {
		return mimeParts;
	}

	public void setMimeParts(List<MailMimePart> mimeParts) {
		this.mimeParts = mimeParts;
	}
}
