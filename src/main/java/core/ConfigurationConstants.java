/*
 * Holds the server's configuration: the path of a properties file, a method that loads it, the key
 * names to look up in it, and public static fields that start with default values. readConfigFile
 * builds a new Properties object from the file named by configFile on every call. Nothing in this
 * class copies loaded values into the fields; they keep their initial values until other code
 * assigns them. Most key-name constants sit beside the field that holds the matching setting, so a
 * key and its field are usually found together.
 */
package core;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Properties;

/**
 * Every member is static, so the settings are shared by the whole process and are never set per
 * instance.
 */
public class ConfigurationConstants {
	/**
	 * This is a relative path, so it is resolved against the process working directory. The field
	 * is not final, so a different file can be chosen by assigning it before readConfigFile is
	 * called.
	 */
	public static String configFile = "config/server.cfg";

	/**
	 * The settings of the configuration file, for the parts that read their own keys from it.
	 */
	public static Properties readConfigFile() throws IOException {
		Properties prop = new Properties();
		// Try-with-resources closes the stream whether load succeeds or throws, so a parse or read
		// failure does not leak the file handle.
		try (FileInputStream fin = new FileInputStream(configFile)) {
			// Properties.load(InputStream) decodes the bytes as ISO 8859-1. A duplicated key keeps
			// the value from its last occurrence in the file.
			prop.load(fin);
		}
		return prop;
	}

	/**
	 * From here on, the String constants are property key names to pass to Properties.getProperty,
	 * not the setting values themselves.
	 */
	public static final String ORG_BIND_IP = "orgBindIP";
	public static final String ORG_BIND_PORT = "orgBindPort";

	public static final String TER_BIND_IP = "terBindIP";
	public static final String TER_BIND_PORT = "terBindPort";

	public static final String MEDIA_NODE = "mediaNode";
	public static final String MEDIA_PROXY_PUBLIC_IP = "mediaProxyPublicIP";
	public static final String MEDIA_NODE_PORT = "mediaNodePort";
	public static final String MEDIA_LISTEN_PORT = "mediaListenPort";
	public static final String MEDIA_LISTEN_IP = "mediaListenIP";

	public static final String EXPIRES = "registrationExpires";
	public static final String DO_AUTHENTICATION = "doAuthentication";
	public static final String DO_PROXY_AUTHENTICATION = "doProxyAuthentication";

	public static final String RTP_START = "rtpStartPort";
	public static final String RTP_END = "rtpEndPort";
	public static final String RTP_TIMEOUT = "rtpTimeout";
	public static final String DIAL_TIMEOUT = "dialTimeout";
	public static final String MAX_TALK_TIME = "maxTalkTime";

	public static final String WRITE_CDR_FILE = "writeCDRFile";
	public static final String CDR_FILE_PATH = "cdrFilePath";
	public static final String TEMP_CDR_FILE_PATH = "tempCDRFilePath";
	public static final String CDR_FILE_ROTATION_TIME = "cdrFileRotationTimeInMin";

	public static final String DEBUG = "debug";
	public static final String MESSGAGE_LOG_KEEPING_TIME_IN_DAYS = "keepLogForDays";
	public static final String SEND_NOTIFY_MESSAGE = "sendNotify";
	public static final String RECORD_MEDIA = "recordMedia";
	public static final String SEND_CHALLENGE_FOR_REGISTERD_USER = "sendChallengeForRegisterdUser";

	public static final String REGISTRATION_SENDER_BIND_PORT = "registraionSenderBindPort";
	public static final String REGISTRATION_RECEIVER_IP_LIST = "registrationReceiverIPList";

	public static final String IMEI_VERIFICATION = "imeiVerification";
	public static final String IVR_NUMBER = "ivrNumber";
	public static final String BYTE_SAVER_HEADER = "byteSaverHeader";
	public static final String STRING_TO_REMOVE_FROM_CALLER_ID = "stripFromCallerID";
	public static final String PLAY_MINUTES = "playRemainingMinutes";
	public static final String IVR_LANGUAGE = "ivrLanguage";
	public static final String IVR_CURRENCY = "ivrCurrency";
	public static final String CALL_BACK_SERVER_PORT = "callBackBindPort";
	public static final String CALL_BACK_SERVER_IP = "callBackBindIP";
	public static final String SS7_CONVERTER_IP_AND_PORT = "SS7ConverterIPAndPort";
	public static final String LOCAL_SS7_COMMUNICATOR_IP = "localSS7ConverterIP";
	public static final String LOCAL_SS7_COMMUNICATOR_LISTEN_PORT = "localSS7ConverterListenPort";

	public static final String RECHARGE_ACCESS_NUMBER = "rechargeAccessNumber";

	public static final String SIGNALING_KEYS = "signalingKeys";
	public static final String REALM = "realm";

	public static final String IVR_ANNOUNCE_SECOND = "ivrAnnounceSecond";
	public static final String IVR_ANNOUNCE_FRACTION_MONEY = "ivrAnnounceFractionMoney";

	public static final String SET_DISPLAYNAME_AS_CLI = "setDisplayNameAsCallerID";
	public static final String ALLOW_CALLING_CARD_FOR_REGISTERD_USER = "allowCallingCardForRegisteredUser";
	public static final String ENABLE_PASSWWORD_AUTH_FOR_CALLING_CARD = "enablePasswordAuthForCallingCardUser";
	public static final String CALLBACK_REGISTRATION_NUMBER = "callBackRegistrationNumber";
	public static final String CALLBACK_ACCESS_NUMBER = "callBackAccessNumber";
	public static final String GATEWAY_USER_AS_CALLER_ID = "setGatewayUserAsCallerID";
	public static final String LEASETIME_ATONCE = "leaseTimeAtOnce";
	public static final String CHECK_CALLERID_FROM_ASSERTED_IDENTITY = "checkCallerIDFromAssertedIdentity";

	public static final String CALLBACK_INVITE_DELAY_TIME = "callBackInviteDelayTime";

	public static final String DTMF_TIME_OUT_IN_SEC = "dtmfTimeOut";

	/**
	 * This is a value to compare a setting against, not a key name. The comparison is
	 * case-sensitive unless the caller uses equalsIgnoreCase, and noStr below is capitalised
	 * differently.
	 */
	public static final String YES_STR = "yes";
	public static final String DEBUG_LOG_AND_CDR_CSV_FILE_PATH = "debugAndCDRcsvPath";
	public static final String SUCCESSFUL_CDR_CSV_FILE_PATH = "successfulSQLPath";

	/**
	 * The bind address and port are kept as byte arrays. The IP is also kept as a String, so the
	 * two forms must be assigned together to stay consistent.
	 */
	public static byte[] orgBindIP;
	public static String orgBindIPStr;
	public static byte[] orgBindPort;

	public static byte[] terBindIP;
	public static String terBindIPStr;
	public static byte[] terBindPort;

	/**
	 * The default registration expiry is kept as text so that expires can be built from it as
	 * bytes.
	 */
	public static final String defaultExpires = "60";

	/**
	 * getBytes() with no charset uses the platform default. For the ASCII text "60" this still
	 * gives the two bytes of the digits on ASCII-compatible platforms.
	 */
	public static byte[] expires = defaultExpires.getBytes();
	public static boolean doAuthentication = false;
	public static boolean doProxyAuthentication = false;

	/**
	 * 1000 * 60 * 60 = 3,600,000 ms, which is one hour of talk time.
	 */
	public static long maxTalkTime = 1000 * 60 * 60;
	/**
	 * 1000 * 60 = 60,000 ms, which is one minute.
	 */
	public static long accountingUpdateInterval = 1000 * 60;

	public static boolean logCDRInFile = false;
	public static String CDRFilePath = "bill";
	public static String TempCDRFilePath = "tempcdr";
	/**
	 * 24 * 1000 * 60 * 60 is computed in int as 86,400,000, one day. This is well below
	 * Integer.MAX_VALUE, so the product does not overflow before it is widened to long.
	 */
	public static long CDRFileRotationTimeInMillis = 24 * 1000 * 60 * 60;

	public static boolean debug = false;
	public static boolean sendChallengeForRegisterdUser = false;
	public static boolean sendNotify = false;
	public static boolean recordMedia = false;
	public static String noStr = "No";
	public static boolean playMinutes = false;
	public static String zero = "0";

	public static boolean imeiVerification;

	public static String ivrNumber = "***";

	/**
	 * The sender header ends with a bare carriage return, while byteSaverHeader below ends with a
	 * carriage return and a line feed. Code that compares or concatenates these bytes depends on
	 * those exact endings.
	 */
	public static byte[] byteSaverSenderHeader = "HTTP/1.1 200 OK\r".getBytes();
	public static byte[] byteSaverHeader = "GET / HTTP/1.1\r\n".getBytes();

	public static String stripFromCallerID = "";

	public static byte[] ivrLanguage = "en".getBytes();
	public static byte[] ivrCurrency = "USD".getBytes();
	public static String callBackServerBindIPStr;
	public static int callBackServerBindPort;

	/**
	 * 7 * 60 = 420. This default is above minimumLeaseTime.
	 */
	public static int leaseTimeAtonce = 7 * 60;
	/**
	 * minimumLeaseTimeInMillis is minimumLeaseTime times 1000 (30 * 1000 = 30,000). The two
	 * constants must be changed together to stay in step.
	 */
	public static final int minimumLeaseTime = 30;
	public static final int minimumLeaseTimeInMillis = 30000;

	/**
	 * The defaults null and 0 mean no SMS server is set, so readers must check for null before
	 * using the address.
	 */
	public static InetAddress SMSServerIP = null;
	public static int SMSServerPort = 0;

	public static String rechargeAccessNumber = "123";

	public static byte[] byteSaverKeys = "0x12345678".getBytes();
	public static byte[] realm = "iTelSwitchPlus".getBytes();

	public static boolean announceSecond = true;
	public static boolean announceFractionalMoney = true;
	public static boolean setFromUserFromDisplayName = false;
	public static boolean allowCallingCardForRegisterdUser = false;
	public static boolean enablePasswordAuthForCallingCard = false;
	public static String callBackRegistraionNumber = "111";
	public static boolean setGatewayUserNameAsCallerID = false;

	public static boolean checkCallerIDfromPAssertedIdentity = false;

	/**
	 * Default retention for message logs is 7 days. The matching key is
	 * MESSGAGE_LOG_KEEPING_TIME_IN_DAYS, spelled as declared.
	 */
	public static int messageLogKeepingTimeIndays = 7;

	public static String callForwardedShortCode = "*22";
	public static String packageDialingShortCode = "*23";
	public static String rechargeShortCode = "*24";

	public static boolean delayFailedCDRWriting = false;
	public static boolean delaySuccessfulCDRWriting = false;
	public static String debugAndCdrCSVFolder = "debugAndCdrCSV";
	public static String debugAndCdrCSVProcessedFolderExtension = "_Processed";
	/**
	 * Both flush intervals default to 30,000 ms, which is 30 seconds.
	 */
	public static int csvSqlFileFlashTimeInMillis = 30000;
	public static int successfulCSVSqlFileFlashTimeInMillis = 30000;
	/**
	 * 100 * 1024 = 102,400 bytes for each CSV buffer.
	 */
	public static int csvFileBufferSize = 100 * 1024;
	public static int successfulCSVFileBufferSize = 100 * 1024;

	/**
	 * 50 * 1000 = 50,000 ms, which is 50 seconds.
	 */
	public static int ringWaitTimeInMillis = 50 * 1000;

	/**
	 * Defaults for retransmitting a PIN-call INVITE: up to 16 sends, a timeout between 100 and
	 * 1000 ms that changes by 200 ms per step, and a 16,000 ms overall route timeout.
	 */
	public static int maxNumberOfRestransmissionForPinCall = 16;
	public static int maxInviteRetransmissionTimeOutTimeForPinCall = 1000;
	public static int minInviteRetransmissionTimeOutTimeForPinCall = 100;
	public static int increaseRetransmissionTimeAtEachRetransmission = 200;
	public static int inviteRouteTimeOutForPinCall = 16000;

	/**
	 * Key names for the retransmission counts and timeouts declared just above, whose defaults
	 * apply when the keys are absent.
	 */
	public static final String MAX_NUMBER_OF_INVITE_RETRASMISSION_OF_PIN_CALL = "maxNumberOfInviteRetransmissionForPinCall";
	public static final String MAX_INVITE_RETRANSMISSION_TIMEOUT_FOR_PIN_CALLl_IN_MS = "maxInviteRetransmissionTimeOutForPinCallInMS";
	public static final String MIN_INVITE_RETRANSMISSION_TIMEOUT_FOR_PIN_CALLl_IN_MS = "minInviteRetransmissionTimeOutForPinCallInMS";
	public static final String INCREASE_TIME_AT_EACH_RETRANSMISSION = "timeToIncreaseDecreaseForEachRetransmissionInMS";

	/**
	 * The name says seconds but the default is 5000. A maintainer should check the unit where this
	 * value is consumed before changing it.
	 */
	public static int pushSendTimeForNoResponseCallInSec = 5000;
	public static final String PUSH_SEND_TIME_FOR_NO_REPOSNE_CALL_IN_SEC = "pushSendTimeForNoResponseCallInSec";

	public static final String MAX_NUMBER_OF_MESSAGE_RETRANSMISSION = "maxNumberOfMessageRetransmissionTimes";

	public static int numberOfTimesToRetransmitMessage = 10;
	public static final String REGISTER_DEBUG = "registrationDebug";
	public static final String SEND_RINGING_FOR_PUSH_CALL = "sendRingingForPushCall";

	public static boolean enableRegisterDebug = false;
	public static boolean sendRigingForPushCall = true;

	public static final String DIALED_NUMBER_FROM_REQUEST_URI = "dialedNumberFromReqURI";
	public static boolean dialedNumberFromRequestURI = false;
	public static String successfulCdrCSVFolder = "successfulSQLCSV";
	public static final String IM_APP_NOTIFICATION_NAME = "appInstallNotificationMessage";
	public static String imAppInstallNotificationMessage = "";

	public static boolean sendAutomaticOnlineOfflineNotification = true;
	public static final String SEND_ONLINE_OFFLINE_NOTIFICATION_TO_ALL = "sendAutomaticOnlineOfflineNotification";

	public static final String EXTERNAL_AUTH_TYPE = "externalAuthType";
	public static final String SIGNALING_PUBLIC_IP = "signalingPublicIP";
	public static final String SEND_BROADCAST_MESSAGE = "sendBroadCastMessage";
	public static final String ENABLE_CODEC_CONVERSION = "enableCodecConversion";
	public static final String MEDIA_SWITCHING_RATIO = "switchMediaAtSendReciveRatioBelow";
	/**
	 * The default ratio threshold is 50, read under the key MEDIA_SWITCHING_RATIO.
	 */
	public static int switchMediaBelowSendReceiveRatio = 50;
	public static boolean sendBroadCastMessage = true;
	public static String signalingPublicIP = null;
	/**
	 * The default 0 equals EXTERNAL_AUTH_NONE, so no external authentication type is selected
	 * unless this field is assigned.
	 */
	public static int externalAuthType = 0;
	/**
	 * The three codes 0, 1 and 2 must stay distinct, because externalAuthType holds exactly one of
	 * them.
	 */
	public static final int EXTERNAL_AUTH_NONE = 0;
	public static final int EXTERNAL_AUTH_RADIUS = 1;
	public static final int EXTERNAL_AUTH_DIAMETER = 2;

	public static boolean enableCodecConversion = false;
	public static String voicemailShortCode = "124";
	public static final String VOICE_MAIL_EXTENSION = "voiceMailExtension";
	public static final String VOICE_MAIL_RECORDING_TIME = "voiceMailRecordingTime";
	public static final String VOICEMAIL_RECORDED_MEDIA_LOCATION = "voiceMailStoreLocation";
	public static String voiceMailStoreLocation = null;

	public static boolean insertRegHistoryWithoutLocation = false;
	public static final String INSERT_REG_HISTORY_WITHOUT_LOCATION = "insertRegHistoryWithoutLocation";
	/**
	 * The default voice-mail duration is 60, and its key is VOICE_MAIL_RECORDING_TIME.
	 */
	public static int voiceMailDuration = 60;

	public static boolean enableIMEIRestriction = false;
	public static final String ENABLE_IMEI_RESTRICTION = "enableIMEIRestriction";
	public static final String ADD_PREFIX_BEFORE_PORTABLE_NUMBER = "addPrefixBeforePortableNumber";
	public static String addPrefixBeforePortableNumber = "";

	public static final String EXTERNAL_REGISTRAR_IP = "externalRegistrarIP";
	public static final String EXTERNAL_REGISTRAR_PORT = "externalRegistrarPort";
	public static boolean forwardRegistrationToOtherServer = false;
	public static String externalRegistrarIP = null;
	public static int externalRegistrarPort = 0;

	public static final String EXTERNAL_REGISTRATION_SENDER_IP = "externalRegistrationSenderIP";
	public static final String EXTERNAL_REGISTRATION_SENDER_PORT = "externalRegistrationSenderPort";
	public static final String OUTBOUND_PROXY = "outboundProxy";
	public static String externalRegistrationSenderIP = null;
	public static int externalRegistrationSenderPort = 0;
	/**
	 * This is a single socket shared through the class and is null until assigned. Users must
	 * check for null, and all callers send through the same instance.
	 */
	public static DatagramSocket externalRegistrationSenderSocket = null;

	public static String outboundProxy = null;

	public static final String DEBUG_WEBSOCKET = "debugWebSocket";
	public static boolean debugWsMessage = false;

	/**
	 * Unlike most keys here, these key names are not final, so any code can reassign them and
	 * change which property is looked up.
	 */
	public static String SSL = "ssl";
	public static boolean isSSL;
	public static String JKS_FILENAME = "jksFileName";
	public static String jks_filename;
	public static String JKS_PASSWORD = "jksPassword";
	public static String jks_pw;
	public static String JKS_ALIAS = "jksAlias";
	public static String jks_alias;
	public static int websocketListenPort;
	public static String WEBSOCKET_LISTEN_PORT = "webSocketListenPort";
	public static final String LOCAL_CONFIG_LISTENING_PORT = "localConfigListeningPort";
	public static String localConfigListeningIP = null;
	public static int localConfigListeningPort;

	public static String REMOVE_FROM_CALLER_ID_BDIX_CALL = "removePrefixCallerIDForBDIXCall";
	public static String removeFromCallerIDForBDIXCall = "";
	public static String ADD_TO_CALLER_ID_BDIX_CALL = "addPrefixToCallerIDForBDIXCall";
	public static String addToCallerIDForBDIXCall = "";

	public static final String WRITE_DELAYED_CDR_TO_DB = "writeDelayedCDRToDB";
	public static final String WRITE_DELAYED_FAILED_CDR_TO_DB = "writeDelayedFailedCDRToDB";

	public static boolean writeDelayedCDRToDB = false;
	public static boolean writeDelayedFailedCDRToDB = false;

	/**
	 * The line and field separators are multi-character text tokens, not newline or comma
	 * characters. Any writer and reader of these CSV files must use the same tokens.
	 */
	public static String lineSeparatorInCSV = "<br>";
	public static String fieldSeparatorInCSV = "{col}";

	public static final String REJECT_IM_MESSAGE = "rejectIMMessage";
	public static boolean rejectIMMessage = false;

	public static final String SKIP_ON_NET_CALL_RECORD = "skipRecordOfOnNetCall";
	public static boolean skipRecordOfOnNetCall = true;

	/**
	 * These last two key names have no companion field in this class, so they are only useful
	 * through a Properties object returned by readConfigFile.
	 */
	public static final String CALL_SIGNALING_IP_AND_PORT = "callSignalingIPAndPort";
	public static final String IM_SIGNALING_IP_AND_PORT = "imSignalingIPAndPort";

}
