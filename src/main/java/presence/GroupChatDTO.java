/*
 * Carries one group chat action between components. actionType selects one of the GROUP_CHAT_
 * codes, and the other fields give the group, the sender and its IMEI, the member and admin lists,
 * the topic bytes, the image and key values for that action.
 */
package presence;

import java.math.BigInteger;
import java.util.ArrayList;

public class GroupChatDTO {

	public static final byte GROUP_CHAT_MEESAGE_TYPE_SUBSCRIBE = 0;
	public static final byte GROUP_CHAT_GROUP_CREATE = 1;  
	public static final byte GROUP_CHAT_MEMBER_ADD = 2;
	public static final byte GROUP_CHAT_MEMBER_DELETE = 3;
	public static final byte GROUP_CHAT_MEMEMBER_LIST = 4;
	public static final byte GROUP_CHAT_TOPIC_UPDATE = 5;
	public static final byte GROUP_CHAT_EVENT_RESPONSE = 6;
	public static final byte GROUP_CHAT_PENDING_EVENT = 7;
	public static final byte GROUP_CHAT_UPDATE_TYPING_NOTIFICATION = 8;
	public static final byte GROUP_CHAT_UPDATE_IMAGE = 9;
	public static final byte GROUP_CHAT_ADD_ADMIN = 10;
	public static final byte GROUP_CHAT_REMOVE_ADMIN = 11;
	
	public static final int GROUP_TYPE_PUBLIC = 1;
	public static final int GROUP_TYPE_PRIVATE = 0;
	public static final int GROUP_TYPE_BROADCAST = 3;
	
	/**
	 * -1 matches none of the action codes until a caller sets it.
	 */
	public byte actionType = -1;
	
	public long groupID;
	public byte[] groupChatTopicName;
	public String fromUser;
	public ArrayList<String> memberList;
	public ArrayList<String> adminList;
	public long timeStamp;
	/**
	 * Defaults to public; the type codes are 0, 1 and 3, with no type 2.
	 */
	public int groupType = GROUP_TYPE_PUBLIC;
	public int e2e = 0;
	public BigInteger privateKey;
	public BigInteger publicKey;
	public BigInteger randomSeed;
	
	public String fromUserImei = null; 
	public String groupChatImage = null;
	public String imei = null;
}
