/*
 * Mutable carrier for one queued presence NOTIFY. The sender overwrites notifyCallID and m_toTag
 * for each buddy during fan-out.
 */
package registrar;

import util.ByteArray;

public class NotifySendingDTO 
{
	public ByteArray                  subscriberUserName;
	public ByteArray                  toUserName;
	public byte                       notificationStatus;
	public byte[]                         m_toTag;
	public byte[]                         m_fromTag;
	public byte                       publishUserStatus;
	public byte   notifySendingDirection = 2;
	public byte[]                         notifyCallID;
	public byte[]                         subscribedToDisplayName;
        /**
         * A null value means every published endpoint of the subscriber is notified.
         */
        public String imei=null;
}
