/*
 * Carries one buddy or presence request: actionType holds one of the ACTION_ codes, and the other
 * public fields carry the users, URL or name, status and IMEI that the action uses.
 */
package registrar;

public class ImAndPresenceUtilDTO {
	
	public static final int ACTION_ADD_BUDDY = 1 ;
	public static final int ACTION_REMOVE_BUDDY = 2;
	public static final int ACTION_UPDATE_PUSH_URL = 3;
	public static final int ACTION_ADD_TO_PENDING_SUBSCRIBER = 4;
	public static final int ACTION_UPDATE_PENDING_SUBSCRIBER = 5;
	public static final int ACTION_REMOVE_PENDING_SUBSCRIBER = 6;
	public static final int ACTION_UPDATE_BUDDY_STATUS = 7;
	public static final int  ACTION_UPDATE_BUDDY_PROFILE_PICUTRE_CHANGE = 8;
	public static final int  ACTION_HANDLE_UNINSTALL_DIALER = 9;
	public static final int ACTION_SEND_PENDING_NOTIFICATION = 10;
	public static final int ACTION_HANDLE_UNINSTALLED_RESPONSE = 11; 
	public static final int ACTION_UPDATE_BUDDY_NAME = 12;
	/**
	 * Unlike the other codes, which run from 1 to 12, this one is 0x30 (48).
	 */
	public static final int ACTION_DELETE_ACCOUNT = 0x30;
	
	
	
	public int actionType;
	public String srcUser;
	public String terUser = null;
	public String urlOrName;
	public byte status;
	public String imei;
}
