package sipmessageparser;

/**
 * SIP tokens, header names and presence values that the message builders write and the parser
 * compares against. Header names carry their colon; the builders add the blank after it.
 */
public class DeclareHeaderValue
{
	/**
	 * These arrays are shared by every message and builder, so writing into one changes it
	 * everywhere. All values are ASCII, so getBytes() gives the same bytes under any
	 * ASCII-compatible default charset.
	 */
	public static byte[] m_methodInvite = "INVITE".getBytes();
	public static byte[] m_methodAck = "ACK".getBytes();
	public static byte[] m_methodBye = "BYE".getBytes();
	public static byte[] m_methodCancel = "CANCEL".getBytes();
	public static byte[] m_methodNotify = "NOTIFY".getBytes();
	public static byte[] m_methodSubscribe = "SUBSCRIBE".getBytes();
	public static byte[] m_methodRegister = "REGISTER".getBytes();
	public static byte[] m_methodUpdate = "UPDATE".getBytes();
	public static byte[] m_methodMessage = "MESSAGE".getBytes();

	/**
	 * SDP direction and media tokens. SIPDTO itself matches only a literal "sendonly" attribute.
	 */
	public static byte[] m_sdpAttributeSendRecv = "sendrecv".getBytes();
	public static byte[] m_sdpAttributeSendOnly = "sendonly".getBytes();
	public static byte[] m_sdpAttributeRecvOnly = "recvonly".getBytes();
	public static byte[] m_sdpMediaAudio = "audio".getBytes();
	public static byte[] m_sdpMediaVideo = "video".getBytes();
	public static byte[] m_sdpMediaMessage = "message".getBytes();

	/**
	 * The scheme carries its colon, so the user part follows directly after it.
	 */
	public static byte[] m_Sip = "sip:".getBytes();
	public static byte[] m_SipVersion = "SIP/2.0".getBytes();
	/**
	 * Via sent-protocol. UDP is the only transport given here.
	 */
	public static byte[] m_SipVersionwithUDP = "SIP/2.0/UDP".getBytes();

	/**
	 * The builders write the full names. SIPDTO also accepts the compact forms v, f, t, i, m and l
	 * on input.
	 */
	public static byte[] m_headerVia = "Via:".getBytes();
	public static byte[] m_headerFrom = "From:".getBytes();
	public static byte[] m_headerTo = "To:".getBytes();
	public static byte[] m_headerCallId = "Call-ID:".getBytes();
	public static byte[] m_headerCseq = "CSeq:".getBytes();
	public static byte[] m_headerContact = "Contact:".getBytes();
	public static byte[] m_headerEvent = "Event:".getBytes();
	public static byte[] m_headerContentType = "Content-Type:".getBytes();
	public static byte[] m_headerContentLength = "Content-Length:".getBytes();
	public static byte[] m_Route = "Route:".getBytes();
	public static byte[] m_subscriptionState = "Subscription-State:".getBytes();

	/**
	 * Parameter names carry no ';' or '=', so the writer adds both.
	 */
	public static byte[] m_ViaParamBranch = "branch".getBytes();
	public static byte[] m_Tag = "tag".getBytes();
	public static byte[] m_expires = "expires".getBytes();

	/**
	 * Subscription-State values indexed by the status a NOTIFY is sent for: 1 the buddy is open
	 * (active), 2 terminated (also sent with reason=timeout), 0 pending.
	 */
	public static byte[][] m_subscriptionStatus = { "pending".getBytes(), "active".getBytes(), "terminated".getBytes() };
	public static byte[] m_SubscriptionStatusReasonTimeOut = "reason=timeout".getBytes();
	public static byte[] m_EventValuePresence = "presence".getBytes();
	public static byte[] m_ContentTypePidfXML = "application/pidf+xml".getBytes();
	public static byte[] m_statusOpen = "open".getBytes();
	public static byte[] m_statusClosed = "closed".getBytes();
	public static byte[] m_IMIM = "im:im".getBytes();
	public static byte[] m_location = "location".getBytes();
	public static byte[] m_profilePicture = "profile-picture".getBytes();
	/**
	 * Carries its '=', so the hash value follows it directly.
	 */
	public static byte[] m_AttributeFileHash = "hash=".getBytes();

	// The switch's own headers (parsed by SIPDTO, written by the builders).
	public static byte[] m_HeaderXiTelIMEI = "X-IMEI:".getBytes();
	public static byte[] m_headerLastSeen = "X-Last-Seen:".getBytes();
	/**
	 * These names carry no colon, unlike the byte[] names above. SIPDTO compares them to the
	 * header name with its colon cut off.
	 */
	public static String additionalToListHeader = "X-Additional-To-List";
	public static String recordHeader = "X-Record";
	public static String voiceParamHeader = "X-Voice-Param";
	/**
	 * IM headers (presence.IMProcessorImplementation, registrar.GroupChatUpdaterImplementation):
	 * a message's delivery status (a report, a seen report, a history entry), the sender's time
	 * stamp of a message (ms), a history request (up to that time stamp, 0 = now), and the group,
	 * its GroupChatDTO action code and its topic.
	 */
	public static String imStatusHeader = "X-IM-Status";
	public static String timeStampHeader = "X-Time-Stamp";
	public static String historyHeader = "X-IM-History";
	public static String groupIDHeader = "X-Group-ID";
	public static String groupActionHeader = "X-Group-Action";
	public static String groupNameHeader = "X-Group-Name";
	/**
	 * The active node appends this line, then "ip:port\r\n", after each datagram it copies to the
	 * standby.
	 */
	public static String orgSrcIpAndPortStr = "X-Org-Src: ";
}
