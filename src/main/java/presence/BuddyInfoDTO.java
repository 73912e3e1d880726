/*
 * Holds one subscriber's entry for one buddy: the link status, the contact-list name, which
 * notifications to send, and when the entry last changed.
 */
package presence;

public class BuddyInfoDTO {
	
	public static final int BUDDY_STATUS_ACTIVE = 1;
	public static final int BUDDY_STATUS_BLOCK = 2;
	public static final int BUDDY_STATUS_DELETED = -1;
	public static final int BUDDY_STATUS_BLOCK_AND_DELETED = 4;
	
	public long subscriberID;
	public long buddyID;
	public  int subscriberToBuddyStatus = BUDDY_STATUS_ACTIVE;
	public String buddyNameInContact;
	public boolean sendSeenNotification = true;
	public boolean sendProfileUpdateNotification = true;
	public boolean sendOnlineOfflineNotification = true;
	public long lastModificationTime = 0;
	

}
