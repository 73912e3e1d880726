package voicemail;

/**
 * Voicemail settings of one account (a vbVmUser row); the four forwarding flags come from the bytes
 * of vuWhenToForwardToVoiceMail.
 */
public class VoiceMailDTO {
	public long accountID;
	public int status;
	public String voiceMailPassword;
	public boolean vuAutoDeleteOldMail;
	public String vuEmailID;
	public int vuForwardToEmail;
	/**
	 * Each of these four flags is set from one byte of vuWhenToForwardToVoiceMail.
	 */
	public boolean alwaysFowardToVoiceMail;
	public boolean voiceMailWhenUnreachable;
	public boolean voiceMailWhenUnAnswered;
	public boolean voiceMailWhenBusy;
}
