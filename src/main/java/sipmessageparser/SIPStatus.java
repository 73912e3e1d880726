package sipmessageparser;

/**
 * The kind of a parsed message: a request code from the table below, or the status code of a
 * response (100-699). The receivers route on these numbers:
 * UDP and external-registrar receivers send 0, 4, 5, 6, 7, 10 and 11 (and responses whose CSeq
 * is SUBSCRIBE, REGISTER or UPDATE) to the registrar, 12 to the IM processor, the rest to the
 * call processor; over TCP only 0, 4 and 6 go to the registrar.
 * So 7 is UPDATE (tested beside CSeq UPDATE, as 11 SUBSCRIBE is beside CSeq SUBSCRIBE), 10 is
 * NOTIFY (the partner of SUBSCRIBE), and 0, 4, 6 are the out-of-dialog requests a TCP client
 * sends: REGISTER, OPTIONS, PUBLISH; 5 is INFO. An unknown method is UNKNOWN and reaches the
 * call processor, which ignores it.
 */
public class SIPStatus
{
	/**
	 * -1 lies outside METHODS, so a lookup by code must rule it out before indexing the array.
	 */
	public static final int UNKNOWN = -1;
	/**
	 * The codes 0-13 are positions in METHODS, so a new or reordered code needs the same change in
	 * that array.
	 */
	public static final int REGISTER = 0;
	public static final int INVITE = 1;
	public static final int BYE = 2;
	public static final int ACK = 3;
	public static final int OPTIONS = 4;
	public static final int INFO = 5;
	public static final int PUBLISH = 6;
	public static final int UPDATE = 7;
	public static final int CANCEL = 8;
	public static final int REFER = 9;
	public static final int NOTIFY = 10;
	public static final int SUBSCRIBE = 11;
	public static final int MESSAGE = 12;
	/** Non-standard request that merges calls into a conference. */
	public static final int MERGE = 13;

	/** Method names indexed by their code. */
	static final String[] METHODS = { "REGISTER", "INVITE", "BYE", "ACK", "OPTIONS", "INFO", "PUBLISH", "UPDATE", "CANCEL", "REFER",
			"NOTIFY", "SUBSCRIBE", "MESSAGE", "MERGE" };

	/**
	 * Holds either a request code (0-13 or -1) or a response status (100-699); the ranges never
	 * overlap, so one field serves both.
	 */
	public int m_statusName = UNKNOWN;
}
