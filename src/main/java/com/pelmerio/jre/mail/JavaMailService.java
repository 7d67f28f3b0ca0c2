/*
 * Sends MailMessage objects through JavaMail. send optionally wraps _send in a profiler block;
 * _send validates the message, asks the subclass for a Session, builds a MimeMessage with
 * addresses, subject, date and body, then hands it to Transport. The body is a single part when
 * the message has no MIME parts, otherwise a multipart with an optional main text part followed by
 * each MIME part adapted through ContentDataSource. A static initializer defaults the
 * mail.mime.charset system property to UTF-8 when it is empty.
 */
package com.pelmerio.jre.mail;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.mail.MailException;
import com.pelmerio.commons.mail.MailMessage;
import com.pelmerio.commons.mail.MailMimePart;
import com.pelmerio.commons.mail.impl.MailServiceImpl;
import com.pelmerio.commons.util.StringArray;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.Content;
import com.pelmerio.commons.util.profiler.Profiler;
import com.pelmerio.commons.util.profiler.ProfilerAggregator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * JavaMail service implementation.
 * 
 */
public abstract class JavaMailService extends MailServiceImpl {

	/**
	 * The two names below build on this prefix, giving "Mail.Send.CreateSession" and
	 * "Mail.Send.TransportSend", so changing it renames all three profiler blocks.
	 */
	public static final String profilerMailSend = "Mail.Send";
	public static final String profilerMailSendCreateSession = profilerMailSend+".CreateSession";
	public static final String profilerMailSendTransport = profilerMailSend+".TransportSend";
	
	static {
		// Set the default character set.
		try {
			// The charset is only forced when no value is configured. doPrivileged lets
			// setProperty run with this class's permissions under a security manager. Failures
			// are logged so that class loading still succeeds.
			if( StringUtil.isEmpty(System.getProperty("mail.mime.charset")) ) {
				AccessController.doPrivileged(new PrivilegedAction<Void>() {
					@Override
					public Void run() {
						System.setProperty("mail.mime.charset", "UTF-8");
						return null;
					}
				});
			}
		} catch( Throwable t ) {
			Platform.log(t);
		}
	}
	
	/**
	 * Adapter for the JavaMail API datasource object.
	 *
	 */
	public class ContentDataSource implements DataSource {
		/**
		 * Each getInputStream call goes back to this content's createInputStream rather than
		 * keeping a stream, so JavaMail can ask for the data more than once.
		 */
		private Content content; 
	    public ContentDataSource(Content content) throws IOException {
	    	this.content = content;
	    }
	    public InputStream getInputStream() throws IOException {
	    	return content.createInputStream();
	    }
	    /**
	     * JavaMail only reads attachment data here; writing is refused with IllegalStateException.
	     */
	    public OutputStream getOutputStream() throws IOException {
	    	throw new IllegalStateException("This is not valid in this context");
	    }
	    public String getContentType() {
	    	try {
				return content.getMimeType();
			} catch (IOException ex) {
				// Unlikely...
				Platform.log(ex);
				// Fallback type used when the content cannot report its MIME type, so the part is
				// still sent as generic binary.
				return "application/octet-stream";
			}
	    }
	    /**
	     * No name is given here; the attachment file name is set on the body part with setFileName
	     * instead.
	     */
	    public String getName() {
	    	return null;
	    }
	}
	
	/**
	 * Send a message.
	 * 
	 * @param message mail message
	 */
	public boolean send(MailMessage message) throws MailException {
		// With profiling on, the outer block times the whole send, including the nested session
		// and transport blocks; the finally ends it even when _send throws.
		if(Profiler.isEnabled()) {
			ProfilerAggregator agg = Profiler.startProfileBlock(profilerMailSend, null);
			long ts = Profiler.getCurrentTime();
			try {
				return _send(message);
			} finally {
				Profiler.endProfileBlock(agg,ts);
			}
		}
		return _send(message);
	}
	protected boolean _send(MailMessage message) throws MailException {
		// This check sits outside the try, so its MailException reaches the caller unwrapped,
		// while any later failure is wrapped in a new MailException.
		checkValidMessage(message);
		try {
			Session session = null;
			if(Profiler.isEnabled()) {
				ProfilerAggregator agg = Profiler.startProfileBlock(profilerMailSendCreateSession, null);
				long ts = Profiler.getCurrentTime();
				try {
					session = createMailSession();
				} finally {
					Profiler.endProfileBlock(agg,ts);
				}
			} else {
				// A new session is requested from the subclass for every message sent.
				session = createMailSession();
			}
		    MimeMessage msg = new MimeMessage(session);

		    if( StringUtil.isNotEmpty(message.getFrom()) ) {
		    	msg.setFrom(new InternetAddress(message.getFrom()));
		    }
		    if( StringArray.isNotEmpty(message.getTo()) ) {
		    	// Recipients are joined with commas and parsed in strict mode, so one malformed
		    	// address makes parse throw and nothing is sent.
		    	msg.setRecipients(Message.RecipientType.TO,	InternetAddress.parse(addressesFromArray(message.getTo()),true));
		    }
		    if( StringArray.isNotEmpty(message.getCc()) ) {
		    	msg.setRecipients(Message.RecipientType.CC,	InternetAddress.parse(addressesFromArray(message.getCc()),true));
		    }
		    if( StringArray.isNotEmpty(message.getBcc()) ) {
		    	msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(addressesFromArray(message.getBcc()),true));
		    }
		    msg.setSubject(message.getSubject());
		    msg.setSentDate(new Date());

		    List<MailMimePart> mp = message.getMimeParts();
		    // Without parts the body is a single part. If the content is null, no body is set at
		    // all. An empty content type defaults to text/plain in UTF-8.
		    if(mp==null || mp.isEmpty()) {
		    	String content = message.getContent();
		    	if(content!=null) {
			    	String mime = message.getContentType();
			    	if(StringUtil.isEmpty(mime)) {
			    		mime = "text/plain; charset=UTF-8";
			    	}
			    	msg.setContent(content,mime);
		    	}
		    } else {
		    	// The main text part, when content is not null, comes first, then each MIME part
		    	// in list order; with null content the message holds only the MIME parts.
		    	MimeMultipart mmp = new MimeMultipart();

		    	// Add the main body
		    	String content = message.getContent();
		    	if(content!=null) {
			    	String mime = message.getContentType();
			    	if(StringUtil.isEmpty(mime)) {
			    		mime = "text/plain; charset=UTF-8";
			    	}

			    	MimeBodyPart mainPart = new MimeBodyPart();
			    	mainPart.setContent(content,mime);
			    	mmp.addBodyPart(mainPart);
		    	}
		    	
		    	// Now the MIME parts
		    	for(int i=0; i<mp.size(); i++) {
		    		MailMimePart p = mp.get(i);
		    		MimeBodyPart bodyPart = new MimeBodyPart();
		    		
			        // The part's type comes from its content's MIME type through
			        // ContentDataSource.getContentType.
			        bodyPart.setDataHandler(new DataHandler(new ContentDataSource(p.getContent())));
			        if(StringUtil.isNotEmpty(p.getName())) {
				    	bodyPart.setFileName(p.getName());
			        }
			        Map<String,String> headers = p.getHeaders();
			        if(headers!=null) {
			        	for(Map.Entry<String, String> e: headers.entrySet()) {
				        	// addHeader appends rather than replaces, so a header also set by
				        	// JavaMail may end up with two values.
				        	bodyPart.addHeader(e.getKey(),e.getValue());
			        	}
			        }
			        mmp.addBodyPart(bodyPart);
		    	}
		    	
		    	msg.setContent(mmp);
		    }

			if(Profiler.isEnabled()) {
				ProfilerAggregator agg = Profiler.startProfileBlock(profilerMailSendTransport, null);
				long ts = Profiler.getCurrentTime();
				try {
					Transport.send(msg);
				} finally {
					Profiler.endProfileBlock(agg,ts);
				}
			} else {
				Transport.send(msg);
			}
		    // true is returned only after Transport.send completes; every failure throws instead,
		    // so this method never returns false.
		    return true;
		} catch( Exception e ) {
			throw new MailException(e);
		}
	}
	
	/**
	 * Joins addresses with commas and no spaces, for example {"a", "b"} gives "a,b"; callers only
	 * pass non-empty arrays.
	 */
	private String addressesFromArray( String[] addresses ) {
		StringBuilder b = new StringBuilder();
		for( int i=0; i<addresses.length; i++ ) {
			if(i>0) {
				b.append(',');
			}
			b.append(addresses[i]);
		}
		return b.toString();
	}
	
	/**
	 * The JavaMail Session has to be populated with the appropriate parameters for the target SMTP server.
	 * This is backend specific, so it cannot be provided generically.
	 */
	public abstract Session createMailSession() throws MailException;
	
}
