/*
 * Supplies the mail service with a javax.mail Session looked up at jndiPath in a new
 * InitialContext on each call. Any lookup or cast failure is wrapped in a MailException that names
 * the path.
 */
package com.pelmerio.config.mail;

import com.pelmerio.commons.mail.MailException;
import com.pelmerio.jre.mail.JavaMailService;

import javax.mail.Session;
import javax.naming.InitialContext;

/**
 * JNDI mail sender.
 */
public class MailJndi extends JavaMailService {

	private String jndiPath;

	public String getJndiPath() {
		return jndiPath;
	}

	public void setJndiPath(String jndiPath) {
		this.jndiPath = jndiPath;
	}

	@Override
	public Session createMailSession() throws MailException {
		try {
			InitialContext initCtx = new InitialContext();
			return (Session)initCtx.lookup(jndiPath);
		} catch(Exception ex) {
			throw new MailException(ex,"Error while getting JNDI mail resource {0}", getJndiPath());
		}
	}
	
}
