/*
 * Sends change notifications by email. start builds a mail session from the property map and reads
 * the sender and body-format settings. sendNotification then builds one subject and at most one
 * text and one HTML body per event, and sends a separate message to each raw address and to each
 * user that has an email address. Every message comes from createMessage, which uses the shared
 * session and sender, so start must run before any send. A failure for one recipient is logged and
 * does not stop delivery to the rest.
 */
package com.gallerel.repository.notification;

import com.gallerel.repository.notification.jet.CreatedEMailTextTemplate;
import com.gallerel.repository.notification.jet.DeletedEMailTextTemplate;
import com.gallerel.repository.notification.jet.UpdatedEMailHtmlTemplate;
import com.gallerel.repository.notification.jet.UpdatedEMailTextTemplate;
import com.gallerel.soa.model.events.DataChangeEvent;
import com.gallerel.soa.model.notification.NotificationScheme;
import com.gallerel.soa.model.security.User;
import com.gallerel.soa.repository.SOARepository;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;

import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;

class EmailDispatcher implements INotificationDispatcher {
	private static final Logger LOG = Logger.getLogger(EmailDispatcher.class.getName());
     	
	/**
	 * These keys are read from the map given to start; every entry of that map is also copied into
	 * the mail session properties, so standard JavaMail "mail.*" keys configure the transport as
	 * well.
	 */
	private static final String PROPERTY_FROM_NAME = "repository.mail.fromName";
	private static final String PROPERTY_FROM_ADDRESS = "repository.mail.fromAddress";
	private static final String PROPERTY_TEXT_FORMAT = "repository.mail.includeTextFormat";
	private static final String PROPERTY_HTML_FORMAT = "repository.mail.includeHtmlFormat";

	private static final String DEFAULT_FROM_NAME = "Repository Administrator";
	private static final String DEFAULT_FROM_ADDRESS = "repository_admin@example.org";

	private SOARepository repository;
	private Session mailSession;
	private String fromMailName;
	private String fromMailAddress;
	private boolean includeTextFormat;
	private boolean includeHtmlFormat;
	
    /**
     * The repository is only passed on to getChangeObjectTypeName when the subject is built.
     */
    EmailDispatcher(SOARepository repo) {
    	this.repository = repo;
	}

	public void start(Map<String, String> properties) {
		Properties p = convert2Properties(properties);
		// getInstance creates a fresh session for this dispatcher rather than the JVM-wide default
		// one; with a null authenticator no credentials are supplied from here.
		mailSession = Session.getInstance(p, null);
		if (!mailSession.getDebug()) {
			/* Only override if it was not explicitly set by the admin.
			 *  Tie debug to the FINE log level
			 */
			mailSession.setDebug(LOG.isLoggable(Level.FINE));
		}
		fromMailName = getProperty(properties, PROPERTY_FROM_NAME, DEFAULT_FROM_NAME);
		fromMailAddress = getProperty(properties, PROPERTY_FROM_ADDRESS, DEFAULT_FROM_ADDRESS);

		// Text bodies default to off and HTML bodies to on; parseBoolean yields true only for
		// "true" in any case, so a value such as "yes" turns the format off.
		includeTextFormat = Boolean.parseBoolean(getProperty(properties, PROPERTY_TEXT_FORMAT, Boolean.toString(false)));
		includeHtmlFormat = Boolean.parseBoolean(getProperty(properties, PROPERTY_HTML_FORMAT, Boolean.toString(true)));
 	}

	/**
	 * Nothing to release: the session holds no open connection between sends.
	 */
	public void stop() {		
	}

	public void sendNotification(NotificationScheme scheme, DataChangeEvent dataEvent, NotificationTargets to) {
        if (to.isEmpty())
            return;
        
        String subject = getSubject(scheme, dataEvent);
        // Both bodies are rendered once and reused for every recipient; a null body is simply left
        // out by createMessage, so with both flags false the messages carry only a subject.
        String textContent = includeTextFormat ? getTextContent(scheme, dataEvent) : null;
        String htmlContent = includeHtmlFormat ? getHtmlContent(scheme, dataEvent) : null;

        // Manage recipients.
        for (String s : to.getEmailAddresses()) {
            // message to TO recipients.
            try {
                InternetAddress address = new InternetAddress();
                address.setAddress(s);
                Email mail = createMessage(subject, htmlContent, textContent);
                mail.setTo(Collections.singletonList(address));
				mail.send();
			}
            catch (EmailException ex) {
                LOG.log(Level.SEVERE, "Failed to send email message to "  + s, ex);
            }
        }
        for (User user : to.getUsers()) {
            // Users with a null or empty email address are skipped with an INFO log instead of
            // failing the send.
            if (user.getEmail() == null || "".equals(user.getEmail())) {
                LOG.log(Level.INFO, "User {0} has no email address, not sending notification", user.getUserid());
                continue;
            }
            InternetAddress address = new InternetAddress();
            address.setAddress(user.getEmail());
            // The display name is only set when non-empty; if its encoding fails, the message
            // still goes to the bare address.
            if (user.getName() != null && !"".equals(user.getName())) {
                try {
                    address.setPersonal(user.getName());
                } catch (UnsupportedEncodingException ex) {
                    LOG.log(Level.WARNING, "Failed to set personal information (name) for" + user.getUserid(), ex);
                }
            }
            try {
                Email mail = createMessage(subject, htmlContent, textContent);
                mail.setTo(Collections.singletonList(address));
				mail.send();
			}
            catch (EmailException ex) {
                LOG.log(Level.SEVERE, "Failed to send email message to " + user.getUserid(), ex);
            }
        }
	}

	
    /**
     * Builds "<prefix> <Kind>: <Type> \"<name>\"". For example, prefix "[Repo]", change kind 2,
     * type "Service" and target "Foo" give: [Repo] Updated: Service "Foo". An unknown kind adds no
     * verb, and a null target name is shown as "<unknown>".
     */
    String getSubject(NotificationScheme scheme, DataChangeEvent dataEvent) {
		StringBuffer sb = new StringBuffer();
        sb.append(scheme.getEmailSubjectPrefix());
        sb.append(' ');

        // change kind values: 0 = created, 1 = deleted, 2 = updated
        switch (dataEvent.getChangeKind().getValue()) {
        case 0:
        	sb.append("Created:");
            break;
		case 1:
			sb.append("Deleted:");
			break;
		case 2:
			sb.append("Updated:");
			break;
		default:
			break;
        }
        
        String typeName = NotificationEngine.getChangeObjectTypeName(repository, dataEvent);
        if (typeName != null)
        {
            sb.append(' ');
            sb.append(typeName);

            String name = (dataEvent.getTargetName() != null ? dataEvent.getTargetName() : "<unknown>");
            if (name != null)
            {
                sb.append(' ');
                sb.append("\"");
                sb.append(name);
                sb.append("\"");
            }
        }
        return sb.toString();
	}

	/**
	 * Picks the text template by change kind; an unknown kind yields an empty string, which is
	 * non-null and so is still set as the text part.
	 */
	String getTextContent(NotificationScheme scheme, DataChangeEvent dataEvent) {
        JetArgumentForEMail arg = new JetArgumentForEMail(dataEvent);
        switch (dataEvent.getChangeKind().getValue()) {
		case 0:
			return new CreatedEMailTextTemplate().generate(arg);
		case 1:
			return new DeletedEMailTextTemplate().generate(arg);
		case 2:
			return new UpdatedEMailTextTemplate().generate(arg);
		default:
			return "";
		}
	}

	/**
	 * Picks the template by change kind in the same switch as the text body; an unknown kind
	 * yields an empty string.
	 */
	String getHtmlContent(NotificationScheme scheme, DataChangeEvent dataEvent) {
        JetArgumentForEMail arg = new JetArgumentForEMail(dataEvent);
        switch (dataEvent.getChangeKind().getValue()) {
		case 0:
			return new CreatedEMailTextTemplate().generate(arg);
		case 1:
			return new DeletedEMailTextTemplate().generate(arg);
		case 2:
			return new UpdatedEMailHtmlTemplate().generate(arg);
		default:
			return "";
		}
	}
	
    /**
     * A new message is built for each recipient so that setTo on one message cannot affect
     * another; setFrom throws EmailException on a bad sender address, which the callers log per
     * recipient.
     */
    private HtmlEmail createMessage(String subject, String htmlContent, String textContent) throws EmailException {
		HtmlEmail email = new HtmlEmail();
		email.setFrom(fromMailAddress, fromMailName);
		email.setMailSession(mailSession);
		email.setSubject(subject);
		if (htmlContent != null) {
			email.setHtmlMsg(htmlContent);
		}
		if (textContent != null) {
			email.setTextMsg(textContent);
		}
		return email;
    }
	
    /**
     * Only a missing key or a null value falls back to the default; an empty string is returned as
     * is.
     */
    private String getProperty(Map<String, String> properties, String name, String defaultValue) {
		String v = properties.get(name);
		if (v == null) {
			return defaultValue;
		}
		return v;
	}
	
	/**
	 * Every map entry is copied; because Properties is a Hashtable, a null value would throw
	 * NullPointerException here.
	 */
	private Properties convert2Properties(Map<String, String> properties) {
		Properties p = new Properties();
		for(String k: properties.keySet()) {
			p.setProperty(k, properties.get(k));
		}
		return p;
	}    
}
