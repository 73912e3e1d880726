/*
 * Shared protocol vocabulary: int codes for request types, presence states and subtypes, the short
 * JSON key names used in messages, string message kinds and error texts. Other classes read these
 * directly, as NotifyMessageSenderProcessor does when it writes TYPE, TO_USER, IMEI and BODY into
 * a notify reply, so changing a value changes what peers receive.
 */
package im;

public class MessageConstants {

	public static final String KEYS_SEPARATOR = ";";


	/**
	 * Presence state codes 0 to 4. The same numbers also appear among the REQUEST_TYPE codes, so
	 * which group a number belongs to depends on the field it is read from.
	 */
	public static final int IM_STATUS_AVAILABLE 	= 0;
	public static final int IM_STATUS_AWAY 			= 1;
	public static final int IM_STATUS_BUSY 			= 2;
	public static final int IM_STATUS_INVISIBLE 	= 3;
	public static final int IM_STATUS_DO_NOT_DISTURB 	= 4;

	/**
	 * Request type codes 0 to 17 run without gaps; a new code in this block must not reuse a
	 * number already taken.
	 */
	public static final int REQUEST_TYPE_LOGIN 		= 0; 
	public static final int REQUEST_TYPE_PUBLISH    = 1;
	public static final int REQUEST_TYPE_SUBSCRIBE 	= 2;
	public static final int REQUEST_TYPE_UNSUBSCRIBE = 3;
	public static final int REQUEST_TYPE_BLOCK 		= 4;
	public static final int REQUEST_TYPE_UNBLOCK 	= 5;
	public static final int REQUEST_TYPE_NOTIFY 	= 6;
	public static final int REQUEST_TYPE_SEND_REGISTRATION = 7;
	public static final int REQUEST_TYPE_CREATE_GROUP = 8;
	public static final int REQUEST_TYPE_UPDATE_GROUP = 9;
	public static final int REQUEST_TYPE_GROUP_INFO = 10;
	public static final int REQUEST_TYPE_CREATE_CHANNEL = 11;
	public static final int REQUEST_TYPE_UPDATE_CHANNEL = 12;
	public static final int REQUEST_TYPE_CHANNEL_INFO = 13;
	public static final int REQUEST_TYPE_CHANNEL_LINK = 14;
	public static final int REQUEST_TYPE_PERMISSION_LIST = 15;
	public static final int REQUEST_TYPE_SEARCH_DIRECTORY = 16;
	public static final int REQUEST_TYPE_SEARCH_CHANNEL = 17;
	
	/**
	 * A second block, 46 to 50, stands apart from 0 to 17. E2E_SIGNUP and the secure channel codes
	 * further down continue at 51 to 54, so the next free number after this block is 55.
	 */
	public static final int REQUEST_TYPE_ACK = 46;
	public static final int REQUEST_TYPE_CHNAGE_PIN = 47;
	public static final int REQUEST_TYPE_USER_DELETED = 48;
	public static final int REQUEST_TYPE_UPDATE_TO_CLONE = 49;
	public static final int REQUEST_TYPE_GET_BUDDY_INFO = 50;
	

	/**
	 * Messaging codes 100 to 104, separate from the account and presence blocks below 100.
	 */
	public static final int REQUEST_TYPE_MESSAGE 	= 100;
	public static final int REQUEST_TYPE_TYPING 	= 101;
	public static final int REQUEST_TYPE_IM_STATUS 	= 102;
	public static final int REQUEST_TYPE_FETCH_HISTORY = 103;
	public static final int REQUEST_TYPE_DELETE_MESSAGE = 104;
	
	/**
	 * Conference call codes run without gaps from 200 to 214.
	 */
	public static final int 	REQUEST_TYPE_CONF_GROUP_CREATION 	= 200;
	public static final int 	REQUEST_TYPE_INCOMING_CONF_GROUP_CALL 	= 201;
	public static final int 	REQUEST_TYPE_FETCH_RUNNING_CONF_GROUP_CALL 	= 202;
	public static final int 	REQUEST_TYPE_JOIN_CONF_GROUP_CALL 	= 203;
	public static final int 	REQUEST_TYPE_LEAVE_CONF_GROUP_CALL 	= 204;
	public static final int 	REQUEST_TYPE_TERMINATE_CONF_GROUP_CALL 	= 205;
	public static final int 	REQUEST_TYPE_NOTIFICATION_FROM_CONF_GROUP_CALL 	= 206;
	public static final int 	REQUEST_TYPE_ADD_NEW_MEMBER_IN_CONF_GROUP_CALL 	= 207;
	
	public static final int 	REQUEST_TYPE_SWITCH_AUDIO_VIDEO 	= 208;
	public static final int 	REQUEST_TYPE_SWITCH_MICHROPHONE 	= 209;
	public static final int 	REQUEST_TYPE_MERGE_AUDIO_CALL 	= 210;
	public static final int 	REQUEST_TYPE_KEEP_ALIVE_CONF 	= 211;
	public static final int 	REQUEST_TYPE_AUDIO_CONF_STATUS 	= 212;
	public static final int 	REQUEST_TYPE_STOP_SIP_RTP 	= 213;
	public static final int 	REQUEST_TYPE_CHECK_CALL_STATUS 	= 214;
	


	/**
	 * Subtype values 1 and 2 are numerically equal to REQUEST_TYPE_PUBLISH and
	 * REQUEST_TYPE_SUBSCRIBE, so a check on the number alone cannot tell them apart.
	 */
	public static final int REQUEST_SUBTYPE_LEAVE = 1;
	public static final int REQUEST_SUBTYPE_CLONE_JOIN = 2;



	/**
	 * Isolated codes between 250 and 500; 302 and 303 are unassigned between
	 * REQUEST_TYPE_PRIVACY_SETTINGS and REQUEST_TYPE_BLOCK_LIST.
	 */
	public static final int REQUEST_TYPE_WEBRTC_MESSAGE_FOR_VIDEO_CALL = 250;
	public static final int REQUEST_TYPE_GET_KEY 					= 300;
	public static final int REQUEST_TYPE_PRIVACY_SETTINGS				= 301;
	public static final int REQUEST_TYPE_BLOCK_LIST 				= 304;
	public static final int REQUEST_TYPE_CHECK_SIP_CALL_LEG				= 500;


	/**
	 * These message kinds are text rather than int codes, so a comparison with String.equals is
	 * case sensitive: "Confide_IM" does not match "confide_im".
	 */
	public static final String REQUESTY_TYPE_MESSAGE_IM			= "IM" ;
	public static final String REQUESTY_TYPE_MESSAGE_IM_E2E = "IM_E2E" ;
	public static final String REQUESTY_TYPE_MESSAGE_CONFIDE_IM = "Confide_IM" ;
	public static final String REQUESTY_TYPE_MESSAGE_CONFIDE_IM_E2E = "Confide_IM_E2E" ;

	public static final String REQUESTY_TYPE_MESSAGE_SEEN = "seen" ;
	public static final String REQUESTY_TYPE_MESSAGE_DELIVERED = "delivered" ;

	/**
	 * Group change subtypes are text, unlike the int REQUEST_SUBTYPE values above.
	 */
	public static final String SUBTYPE_UPDATE_GROUP_NAME = "groupNameChange";
	public static final String SUBTYPE_GROUP_ADD_MEMBER = "groupAddMember";
	public static final String SUBTYPE_GROUP_REMOVE_MEMBER = "groupRemoveMember";
	public static final String SUBTYPE_GROUP_ADD_ADMIN = "groupAddAdmin";
	public static final String SUBTYPE_GROUP_REMOVE_ADMIN = "groupRemoveAdmin";
	public static final String SUBTYPE_GROUP_IMAGE_CHANGE = "groupImageChange";



	/**
	 * JSON key names start here. The short strings are the literal keys placed into message
	 * objects; for example, TYPE becomes "type" and IMEI becomes "imei" in a notify reply.
	 */
	public static final String EVENT_TYPE 							= "evType";
	public static final String TYPE 								= "type";
	public static final String IMEI 								= "imei";
	public static final String FROM_TAG 								= "ftag";
	public static final String CALLID 								= "cid";
	public static final String EXPIRE_TIME 							= "ex" ;
	public static final String WEBRTC_MESSAGE_TYPE 					= "wbRtcMsgType";
	public static final String WEB_RTC_MESSAGE 						= "wbRtcMsg";

	/**
	 * STATUS is a key, while STATUS_FAILED and STATUS_SUCCESS are its text values. This
	 * STATUS_FAILED is a String and is unrelated to the int IMProcessor.STATUS_FAILED, which is 3.
	 */
	public static final String STATUS 								= "sts";
	public static final String STATUS_FAILED 							= "failed";
	public static final String STATUS_SUCCESS 							= "success";


	public static final String SUBTYPE 								= "sub";

	/**
	 * USER_NAME is sent as "uid". The notify processor uses it, together with AVAIABILITY and
	 * NOTE, as the keys of each buddy row.
	 */
	public static final String USER_NAME 							= "uid";
	public static final String TO_USER								= "to"; 
	public static final String VERSION 								= "v";
	public static final String NONCE 								= "nonce";
	public static final String PASSWORD 							= "pass";
	public static final String TIMESTAMP 							= "ts";
	public static final String TO_TIMESTAMP 						= "tots";
	public static final String CURRENT_TIMESTAMP 					= "currentts";
	public static final String FUTURE_TIMESTAMP 					= "fts";
	public static final String OLD_TIMESTAMP 						= "ots";
	public static final String EDIT_COUNT							= "ecnt";
	public static final String BODY 								= "body";
	public static final String AVAIABILITY 							= "av";
	public static final String NOTE 								= "nt";
	public static final String PUSHURL 								= "purl";
	public static final String LOCATION 							= "loc";
	public static final String ERROR_DESC 							= "desc";
	public static final String REQUEST_TYPE 						= "rType";
	
	/**
	 * PROFILE_PICTURE and PICTURE_HASH are the keys under which the notify processor adds a
	 * buddy's picture and hash, each converted from bytes to a String.
	 */
	public static final String ONLINE_STATUS_CLOSED 				= "closed";
	public static final String ONLINE_STATUS_OPEN 					= "open";
	public static final String PROFILE_PICTURE 						= "pp";
	public static final String PICTURE_HASH 						= "phash";

	/**
	 * The notify processor fills PUBLIC_KEY and SEED from a client record and never writes
	 * PRIVATE_KEY.
	 */
	public static final String PUBLIC_KEY 							= "pubK";
	public static final String PRIVATE_KEY 							= "privK";
	public static final String SEED 								= "s";
	
	public static final String NUMBER 								= "no";
	public static final String NAME 								= "name";
	public static final String FROM_USER							= "from";

	/**
	 * GROUPS and MEMBERS are collection keys distinct from the single-entry GROUP_MEMBER key
	 * "mem".
	 */
	public static final String GROUPS = "groups";
	public static final String GROUP_ID = "gid";
	public static final String GROUP_TYPE = "gt";
	public static final String GROUP_NAME = "gn";
	public static final String GROUP_MEMBER = "mem";
	public static final String GROUP_ADMIN = "ad";
	public static final String GROUP_IMAGE 						= "gi";	
	public static final String GROUP_CREATOR= "ctor";
	public static final String GROUP_SHOW_PREV_HISTORY= "sph";
	public static final String E2E = "e2e";
	
	public static final String MEMBERS = "mems";
		
	public static final String USER = "user";
	public static final String USER_DETAILS = "uDet";
	
	public static final String NOTIFY_TYPE = "notifyType";
	public static final String LEFT_CONF = "lConf";
	public static final String DURATION = "dur";
	public static final String START_TIME = "sTime";
	public static final String SRC_IMEI = "sIMEI";
	public static final String VIDEO = "video";
	public static final String MICHOROPHONE = "mic";
	public static final String BUDDY = "buddy";
	public static final String CALLER_IDS = "clrid";
	public static final String HOLD = "hold";
	public static final String MERGEWITH_CALL_ID = "mcid";
	public static final String MERGEWITH_FROM_TAG = "mftag";
	public static final String MERGEWITH_USER_NAME = "muid";
	public static final String CHANNEL_LIST = "chLst";
	public static final String ON_HOLD = "onHold";

	
	public static final String CALLS = "calls";
	public static final String SESSION_ID = "sessionID";
	
	

	
		
	/**
	 * Error texts are kept exactly as written, including the leading and trailing spaces of
	 * ERROR_INVALID_IMEI and the double space in ERROR_INVALID_GROUP_ID, so an exact-match
	 * comparison has to use the constant rather than retyped text.
	 */
	public static final String ERROR_INVALID_IMEI = " invalid imei ";
	public static final String ERROR_INVALID_FROM_USER = "invalid from user ";
	public static final String ERROR_INVALID_GROUP_ID = "Invalid  group id ";
	public static final String ERROR_INVALID_PASSWORD = "invalid password";
	public static final String ERROR_INVALID_NONCE = "invalid nonce";
	/**
	 * Although they sit among the error texts, CALL_IDS and CALL_ID_TYPE are key names.
	 */
	public static final String CALL_IDS = "cids";
	public static final String CALL_ID_TYPE = "cidType";

	
	
	/**
	 * These codes lack the REQUEST_TYPE_ prefix yet take the numbers right after
	 * REQUEST_TYPE_GET_BUDDY_INFO (50). Reusing any of 51 to 54 for a new REQUEST_TYPE code would
	 * give two names one number.
	 */
	public static final int E2E_SIGNUP = 51;

	public static final int CREATE_SECURE_CHANNEL = 52;
	public static final int UPDATE_SECURE_CHANNEL = 53;
	public static final int GET_CHANNEL_INFO = 54;

	/**
	 * The wire key of NEW_PIN is "nuid" while that of OLD_PIN is "oldpin", so the pair is not
	 * named alike on the wire.
	 */
	public static final String IDENTITY_KEY = "idk";
	public static final String SIGNED_PRE_KEY = "spk";
	public static final String SIGNATURE = "sig";
	public static final String ONE_TIME_PRE_KEY = "otpk";
	public static final String ONE_TIME_PRE_KEYS = "otpkeys";
	public static final String REASON = "rsn";
	public static final String NEW_PIN = "nuid";
	public static final String OLD_PIN = "oldpin";
}
