/*
 * Describes a history request; -1 marks fromTime, toTime, messageHistoryOfClientID and groupID as
 * unset.
 */
package presence;

public class MessageHistoryParamDTO {

	public long requestByClientID;
	public long fromTime = -1;
	public long toTime = -1;
	public long messageHistoryOfClientID = -1;
	public long groupID = -1;
	public boolean lastMessageOnly = false;
	public String imei;
	public String sessionID = null;
}
