/*
 * Holds everything tracked for one instant message: SIP routing data for sender and receiver, the
 * body and timestamps, the delivery state and the database action to take. IMUtilDBActionHAndler
 * reads actionType, deliveryStatus, tertableKey and the timestamps. IMTimeOutElement reads state,
 * tertableKey, terUser and terIMEI. A new object starts as received, with status STATUS_IM_SEND
 * and action INSERT_NEW_MESSAGE_TO_DB.
 */
package presence;

import java.net.InetAddress;

import util.ByteArray;

public class MessageInfoDTO implements Cloneable{
	
	/**
	 * updateClearingTime adds this to the current time; e.g. a current time of 1000 ms gives 61000
	 * ms.
	 */
	public static final int MESSAGE_CLEARING_TIME_IN_MILLIS = 60000; //1 min
	/**
	 * Action codes read by IMUtilDBActionHAndler, which handles 1, 2, 5 and 7 and ignores the
	 * others.
	 */
	public static final int INSERT_NEW_MESSAGE_TO_DB = 1;
	public static final int UPDATE_STATUS_IN_DB = 2;
	public static final int UPDATE_BROADCAST_STATE = 3;
	public static final int GET_MESSAGE_INFO_FROM_DB = 4; 
	public static final int UPDATE_MESSAGE = 5; 
	public static final int DELETE_FUTURE_MESSAGE = 6; 
	public static final int DELETE_CHAT_THREAD = 7; 
	
	public ByteArray srcCallID;
	public InetAddress srcAddress;
	public int srcPort;
	public ByteArray tertableKey;
	public long messageReceivedTime;
	public long messageClearingTime;
	public String sessionID;
	public IMTimeOutElement.IM_STATE state;
	public int video;
	public ByteArray srcUser;
	public ByteArray terUser;
	public String fromUser;
	public String toUser;
	public byte[] terFromTag;
	public byte[] message;
	public short deliveryStatus;
	public byte[] terBranch;
	public byte[] terCSeq;
	public byte[] srcFromTag;
	public byte[] timeStamp;
	public byte[] multipart;
	public byte []groupID;
	public byte type = 1;
	public long imbroadcastInfoID = -1;
	public String deviceToken;
	public long orgClientID = -1;
	public long terClientID = -1;
	public int actionType = INSERT_NEW_MESSAGE_TO_DB;
	public long messageHistoryId;
	public int messageEditCount;
	public String oldmessage;
	public long srcTimeStamp;
	public long messagefutureTimeStamp;
	public long messageOldTimestamp;
	public int burnAfterReadInSec;
	public String itelInfo = null;
	public long messageDeliveryTime;
	public long messageSeenTime;

	public String srcIMEI = null;
	public String terIMEI = null;
	public byte[] messageOwn;
	public String senderName = null;
	public String receiverName = null;
	public MessageInfoDTO(){
		
		state = IMTimeOutElement.IM_STATE.IM_RECEIVED;
		deliveryStatus = IMProcessor.STATUS_IM_SEND;
	}
	
	public void updateClearingTime() {
		messageClearingTime = System.currentTimeMillis()+(MESSAGE_CLEARING_TIME_IN_MILLIS);
	}
	
	/**
	 * Shallow copy through Object.clone: arrays, ByteArray keys and addresses are shared with the
	 * original, so changing their contents affects both. The catch cannot fire, because the class
	 * implements Cloneable.
	 */
	@Override
    public MessageInfoDTO clone()  { 
		
		MessageInfoDTO dto = null;
        try { 
            dto = (MessageInfoDTO)super.clone(); 
        } 
        catch (CloneNotSupportedException e) { 
            e.printStackTrace(); 
        } 
        return dto;
    }
}
