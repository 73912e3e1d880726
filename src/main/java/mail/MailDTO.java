package mail;

/**
 * One mail to send: toList is a comma-separated address list; attachmentPath names a file to
 * attach (empty for none).
 */
public class MailDTO {
	public String mailSubject;
	public String toList;
	public boolean isHtmlMail;
	public String msgText;
	/**
	 * null counts as no attachment too.
	 */
	public String attachmentPath;
}
