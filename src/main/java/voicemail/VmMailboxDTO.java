/*
 * Holds one voicemail inbox message. MailboxRepository fills in the ID, sender, receiver, received
 * time, file name and read time from vbVmInbox, with the sender kept as a number, and leaves
 * status, deleted flag, message type and last update at their defaults. The fields are
 * package-private, so classes in the voicemail package can read them directly as well as through
 * the accessors.
 */
package voicemail;

public class VmMailboxDTO {
	long viID;
	long viSender;
	long viReceiver;
	/**
	 * Copied as a long from viReceivedTime, which the repository queries also sort on, newest
	 * first.
	 */
	long viReceivedTime;
	int viStatus;
	String viIsDeleted;
	String viFileName;
	String viMessageType;
	String viReadTime;
	String viLastUpdate;
	public long getViID() {
		return viID;
	}
	public void setViID(long viID) {
		this.viID = viID;
	}
	public long getViSender() {
		return viSender;
	}
	public void setViSender(long viSender) {
		this.viSender = viSender;
	}
	public long getViReceiver() {
		return viReceiver;
	}
	public void setViReceiver(long viReceiver) {
		this.viReceiver = viReceiver;
	}
	public long getViReceivedTime() {
		return viReceivedTime;
	}
	public void setViReceivedTime(long viReceivedTime) {
		this.viReceivedTime = viReceivedTime;
	}
	public int getViStatus() {
		return viStatus;
	}
	public void setViStatus(int viStatus) {
		this.viStatus = viStatus;
	}
	public String getViFileName() {
		return viFileName;
	}
	public void setViFileName(String viFilePath) {
		this.viFileName = viFilePath;
	}
	public String getViMessageType() {
		return viMessageType;
	}
	public void setViMessageType(String viMessageType) {
		this.viMessageType = viMessageType;
	}
	public String getViReadTime() {
		return viReadTime;
	}
	public void setViReadTime(String viReadTime) {
		this.viReadTime = viReadTime;
	}
	public String getViLastUpdate() {
		return viLastUpdate;
	}
	public void setViLastUpdate(String viLastUpdate) {
		this.viLastUpdate = viLastUpdate;
	}
	
	
}
