/*
 * Plain data holder for one pending subscription entry, with public fields only.
 */
package util;

public class PendingSubscriptionInfoDTO {
	public long subscriberID;
	public String contactNumber;
	public String nameInSubscriberContact;
	public long slID;
}
