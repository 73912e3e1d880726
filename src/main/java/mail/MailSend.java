/*
 * Reads the SMTP settings once, when the single instance is created, into a mail session, sender
 * address and optional login. Each send then builds a multipart MIME message: one UTF-8 body part,
 * HTML or plain text, plus a file part when an attachment path is given. The message goes out with
 * the stored credentials.
 */
package mail;

import core.ConfigurationConstants;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Sends mail through the SMTP server named in the configuration file (smtpHost, smtpPort,
 * mailFrom; smtpUser and smtpPassword when the server wants a login).
 */
public class MailSend {
	static Logger logger = Logger.getLogger(MailSend.class);
	private static MailSend mailSend = null;
	private Session session;
	private String from;
	private String user;
	private String password;

	private MailSend() {
		try {
			Properties prop = ConfigurationConstants.readConfigFile();
			Properties mailProp = new Properties();
			// A missing smtpHost, smtpPort or mailFrom makes trim throw; the catch below logs it,
			// and the fields not yet set stay null.
			mailProp.put("mail.smtp.host", prop.getProperty("smtpHost").trim());
			mailProp.put("mail.smtp.port", prop.getProperty("smtpPort").trim());
			String login = prop.getProperty("smtpUser", "").trim();
			// A missing or blank smtpUser gives a null user, which turns mail.smtp.auth off on the
			// next lines.
			user = login.length() > 0 ? login : null;
			// A missing password becomes an empty string rather than null.
			password = prop.getProperty("smtpPassword", "").trim();
			mailProp.put("mail.smtp.auth", String.valueOf(user != null));
			from = prop.getProperty("mailFrom").trim();
			session = Session.getInstance(mailProp);
		} catch (Exception e) {
			logger.fatal("Exception at reading the SMTP settings", e);
		}
	}

	public static MailSend getInstance() {
		if (mailSend == null) {
			createInstance();
		}
		return mailSend;
	}

	private static synchronized void createInstance() {
		if (mailSend == null) {
			mailSend = new MailSend();
		}
	}

	/**
	 * Sends the mail with its body (HTML or plain text) and its attachment, if it names one.
	 */
	public void sendMailWithContentAndSubject(MailDTO mailDTO) throws Exception {
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(from));
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(mailDTO.toList));
		message.setSubject(mailDTO.mailSubject, "UTF-8");
		MimeMultipart multipart = new MimeMultipart();
		MimeBodyPart body = new MimeBodyPart();
		body.setText(mailDTO.msgText, "UTF-8", mailDTO.isHtmlMail ? "html" : "plain");
		multipart.addBodyPart(body);
		// Both null and an empty path mean the mail has no attachment.
		if (mailDTO.attachmentPath != null && mailDTO.attachmentPath.length() > 0) {
			MimeBodyPart attachment = new MimeBodyPart();
			attachment.attachFile(mailDTO.attachmentPath);
			multipart.addBodyPart(attachment);
		}
		message.setContent(multipart);
		// The login is passed on every send; it is null when no smtpUser was configured.
		Transport.send(message, user, password);
		logger.debug("Mail sent to " + mailDTO.toList + ": " + mailDTO.mailSubject);
	}
}
