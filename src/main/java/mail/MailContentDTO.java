package mail;

/**
 * A mail template: subject and body with placeholders the sender replaces.
 */
public class MailContentDTO {
	/**
	 * Either field is null when its column is null in the table.
	 */
	public String mailSubject;
	public String mailContent;
}
