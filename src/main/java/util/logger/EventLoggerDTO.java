package util.logger;

/**
 * One call event for EventLogger. m_callStatus: 1 dialing, 2 connected, 3 failed or cancelled,
 * 4 rejected, 5 connected call over; m_eventCause holds the authorisation result of a rejection.
 */
public class EventLoggerDTO {

	/**
	 * Each field fills one vbCallEvent column; m_eventTime goes to ceTime in epoch milliseconds.
	 */
	public String m_SessionID;
	public long m_OriginatingClientID;
	public long m_TerClientID;
	public String m_dialedNumber;
	/**
	 * One of the values 1-5 above, stored in ceCallStatus.
	 */
	public int m_callStatus;
	public String m_Message;
	public int m_eventCause;
	public long m_eventResellerID;
	// when the event happened, not when it is written
	public long m_eventTime = System.currentTimeMillis();
}
