package conf;

/*
 * Class to store member details in conference
 */
public class MemberDTO {
	public static final int STATUS_NOTIFICATION_SENT=0;
	public static final int STATUS_JOINED=1;
	public static final int STATUS_LEFT=2;
	//Stores the member status
	public int memeberStatus=STATUS_NOTIFICATION_SENT;
	/**
	 * 0 means audio and 1 means video. The column ccdMemberJoinedType stores this value.
	 */
	public int videoStaus;//0=audio,1=video
    public String imei;
    public int michrophone=1;//0=on,1=mute
    public long memberID=-1;
    public long pushExpireTime=0;
    public long lastKeepAliveTime;//in milli sec (currentTimeMillis)
}
