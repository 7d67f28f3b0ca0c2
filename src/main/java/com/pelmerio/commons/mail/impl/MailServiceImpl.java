package com.pelmerio.commons.mail.impl;

import com.pelmerio.commons.mail.MailException;
import com.pelmerio.commons.mail.MailMessage;
import com.pelmerio.commons.util.StringArray;

/**
 * Base of the mail services.
 */
public abstract class MailServiceImpl {

	/**
	 * Refuses a missing message, or one without any recipient in to, cc or bcc.
	 */
	protected void checkValidMessage(MailMessage message) throws MailException {
		if(message==null) {
			throw new MailException(null, "No mail message to send");
		}
		if(!StringArray.isNotEmpty(message.getTo()) && !StringArray.isNotEmpty(message.getCc()) && !StringArray.isNotEmpty(message.getBcc())) {
			throw new MailException(null, "The mail message has no recipient");
		}
	}
}
