/*
 * Data holder mapping integer keys to lists of PendingSubscriptionInfoDTO, with a last-update time
 * starting at zero.
 */
package util;

import java.util.ArrayList;
import java.util.HashMap;

public class PendingSubscriberDTO {
	
	public HashMap<Integer,ArrayList<PendingSubscriptionInfoDTO>> contactNumber = new HashMap<Integer, ArrayList<PendingSubscriptionInfoDTO>>();
	public long lastUpdateTime = 0;
	

}
