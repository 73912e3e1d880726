/*
 * Mutable record of one SIP message event that SIPMessageLogger stores as a row.
 */
package util.logger;

public class SIPMessageLoggerDTO {
	public long m_timeStamp;
	public String fromUser;
	public String toUser;
	public int messageType;
	public String reason;
}
