/*
 * Queued request to email one voicemail file, stamped with its queue time.
 */
package voicemail;

public class MailWaitingDTO {
	public long startTime;
	public String sender;
	public long receiver;
	public String fileName;
}
