package im;

public class IMHistoryDTO {
    public static final int All = -1;
    public static final int PENDING = 0;
    public static final int DELIVERED = 1;
    public static final int ACKNOWLEDGED = 2;
    public static final int FAILED = 3;
    public static final int READ = 4;
    public static final int STATUS_READ_ACKNOWLEDGED = 5;
    public static final int report_summary = 1;
    public static final int report_detailed = 2;
    public long senderID;
    public long receiverID;
    public String sender;
    public String receiver;
    public String msgContent;
    public String srcIP;
    public int srcPort;
    public int status;
    public int totalSent;
    public int totalDelivered;
    public long totalDeliveryTimeInMillis;
    public String sessionID;
    public boolean isFile;
    public String fileDownloadLink;
    public long groupID = -1;
    public String srcCallID;
    public String tertableKey;
    public String multipart;
    public int messageEditCount;
    public int burnAfterReadInSec;
    public String additionalInfo;
    public long timeStamp;
    public long futureTimeStamp;
    public long messageSendTime;
    public long readTime;
    /**
     * Time the message was received.
     */
    public long receiveTime;
    public long deliveryTime;
    public int unreadCount = 0;
}
