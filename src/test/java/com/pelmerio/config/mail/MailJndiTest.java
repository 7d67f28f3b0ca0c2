/*
 * Sends mail through MailJndi to a GreenMail SMTP server on a free loopback port, using a
 * javax.mail Session that MailJndi finds by its JNDI path. Each test gets a server started before
 * it and stopped after it, and the Session bound under mail/Session points at that server's port.
 * The tests check senders, recipients, subjects and content types, UTF-8 for characters outside
 * the platform charset, attachments sent as MIME parts, error messages, and profiler counters.
 */
package com.pelmerio.config.mail;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.pelmerio.commons.mail.MailException;
import com.pelmerio.commons.mail.MailMessage;
import com.pelmerio.commons.mail.MailMimePart;
import com.pelmerio.commons.util.io.content.ByteArrayContent;
import com.pelmerio.commons.util.profiler.Profiler;
import com.pelmerio.commons.util.profiler.ProfilerAggregator;
import com.pelmerio.jre.mail.JavaMailService;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message.RecipientType;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.naming.InitialContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MailJndiTest {

	/**
	 * dynamicPort lets the server pick a free port, which start reads back for the Session
	 * properties.
	 */
	GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
	MailJndi mail = new MailJndi();

	@BeforeEach
	void start() throws Exception {
		smtp.start();
		Properties props = new Properties();
		props.setProperty("mail.smtp.host", "127.0.0.1");
		props.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
		// rebind replaces the Session bound by an earlier test, whose server had another port.
		new InitialContext().rebind("mail/Session", Session.getInstance(props));
		mail.setJndiPath("mail/Session");
	}

	@AfterEach
	void stop() {
		smtp.stop();
	}

	/**
	 * Fixed sender, subject and plain body; calling it with no recipients gives a message with no
	 * recipient at all.
	 */
	static MailMessage message(String... to) {
		MailMessage m = new MailMessage();
		m.setFrom("app@pelmerio.test");
		m.setTo(to);
		m.setSubject("Hello");
		m.setContent("Hi there");
		return m;
	}

	@Test
	void plainMessage() throws Exception {
		MailMessage m = message("ann@x.test", "bob@x.test");
		m.setCc(new String[] {"cy@x.test"});
		m.setBcc(new String[] {"dee@x.test"});
		m.setContentType("text/html");
		// send is expected to report success with true.
		assertTrue(mail.send(m));
		MimeMessage[] received = smtp.getReceivedMessages();
		// One copy a recipient, bcc included
		assertEquals(4, received.length);
		MimeMessage r = received[0];
		assertEquals("app@pelmerio.test", r.getFrom()[0].toString());
		assertEquals(2, r.getRecipients(RecipientType.TO).length);
		assertEquals("cy@x.test", r.getRecipients(RecipientType.CC)[0].toString());
		// Bcc recipients get their copy through the SMTP envelope, but the received header holds
		// no Bcc.
		assertNull(r.getRecipients(RecipientType.BCC));
		assertEquals("Hello", r.getSubject());
		assertTrue(r.getContentType().startsWith("text/html"));
		assertEquals("Hi there", r.getContent().toString().trim());

		mail.send(message("eve@y.test"));
		// Without setContentType the body goes out as text/plain.
		assertTrue(smtp.getReceivedMessagesForDomain("y.test")[0].getContentType().startsWith("text/plain"));

		// Text outside the platform charset (Latin-1 under the tests) is sent in UTF-8
		MailMessage euro = message("fay@z.test");
		euro.setSubject("Prix 10 €");
		euro.setContent("Prix 10 €");
		mail.send(euro);
		MimeMessage e = smtp.getReceivedMessagesForDomain("z.test")[0];
		assertEquals("Prix 10 €", e.getSubject());
		assertEquals("Prix 10 €", e.getContent().toString().trim());
	}

	@Test
	void mimeParts() throws Exception {
		MailMessage m = message("ann@x.test");
		m.setContent("Prix 10 €");
		MailMimePart p = new MailMimePart();
		p.setContent(new ByteArrayContent(new byte[] {1, 2, 3}));
		p.setName("data.bin");
		p.setHeaders(Map.of("X-Part", "first"));
		m.setMimeParts(List.of(p));
		mail.send(m);
		// With MIME parts the message arrives as a multipart: the text body first, then each part.
		MimeMultipart mp = (MimeMultipart)smtp.getReceivedMessages()[0].getContent();
		assertEquals(2, mp.getCount());
		assertEquals("Prix 10 €", mp.getBodyPart(0).getContent().toString().trim());
		MimeBodyPart part = (MimeBodyPart)mp.getBodyPart(1);
		assertEquals("data.bin", part.getFileName());
		assertEquals("first", part.getHeader("X-Part")[0]);
		// Raw byte content is expected as application/octet-stream, with its file name and extra
		// header kept.
		assertTrue(part.getContentType().startsWith("application/octet-stream"));
		assertArrayEquals(new byte[] {1, 2, 3}, part.getInputStream().readAllBytes());
	}

	@Test
	void errors() {
		// The final assertion shows that none of these failures delivered a message.
		MailException none = assertThrows(MailException.class, () -> mail.send(message()));
		assertTrue(none.getMessage().contains("no recipient"));
		assertThrows(MailException.class, () -> mail.send(message("not an address")));
		mail.setJndiPath("mail/None");
		// A JNDI path with nothing bound fails with a message naming that path.
		MailException jndi = assertThrows(MailException.class, () -> mail.send(message("ann@x.test")));
		assertTrue(jndi.getMessage().contains("Error while getting JNDI mail resource mail/None"));
		assertEquals(0, smtp.getReceivedMessages().length);
	}

	@Test
	void profiledSend() throws Exception {
		// One send should add exactly one count to each of these three profiler blocks.
		String[] blocks = {JavaMailService.profilerMailSend, JavaMailService.profilerMailSendCreateSession, JavaMailService.profilerMailSendTransport};
		long[] before = new long[blocks.length];
		for(int i=0; i<blocks.length; i++) {
			ProfilerAggregator agg = Profiler.getAggregator(blocks[i]);
			// An aggregator may not exist before the first profiled call, so its count then starts
			// at zero.
			before[i] = agg!=null ? agg.getCount() : 0;
		}
		// Profiling is on only through this system property, set for the single send and cleared
		// even if it fails.
		System.setProperty("pelmerio.profiler", "true");
		try {
			mail.send(message("ann@x.test"));
		} finally {
			System.clearProperty("pelmerio.profiler");
		}
		for(int i=0; i<blocks.length; i++) {
			// Comparing against the earlier counts keeps the test independent of sends profiled by
			// other tests.
			assertEquals(before[i]+1, Profiler.getAggregator(blocks[i]).getCount(), blocks[i]);
		}
	}
}
