/*
 * Plain data holder for one pending notification, with public fields only.
 */
package util;

public class PendingNotificationDTO {
	public long id;
	public long buddyID;
	public String actionPerformedByUser;
	public int eventType;
	public int status;
	public long eventTime;
	
}
