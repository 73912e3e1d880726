/*
 * One queued notification request: the subscriber and its device imei, plus the user reported on,
 * or MessageUtil.star for all buddies.
 */
package im;

public class NotifySendingDTO {
   public String subscriberUserName;
   public String imei;
   public String toUserName;
   public byte notificationStatus;
   public byte publishUserStatus;
   public byte notifySendingDirection = 2;
   public String subscribedToDisplayName;
   public String callID;

}
