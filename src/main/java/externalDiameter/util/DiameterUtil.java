package externalDiameter.util;

import core.ConfigurationConstants;
import core.iTelSwitchApplication;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.log4j.Logger;

import state.Dialog;

/**
 * The client of the Diameter credit-control server of external auth type 2: one TCP connection
 * (RFC 6733 messages, capabilities exchange on connect, watchdog requests answered) that sends
 * Credit-Control-Requests (RFC 4006, time units) and returns the granted seconds. Settings in the
 * configuration file: diameterServerIPAndPort, diameterOriginHost, diameterOriginRealm,
 * diameterDestinationRealm.
 *
 * A call's credit-control session keeps its state in the dialog: acctSessionID names the session,
 * m_dtmfTryCount is the next CC-Request-Number, the first grant is the call's first lease,
 * didBuyingRateID holds each later grant (CallAuthorizationTimer takes it as the next lease) and
 * ivrDuration the seconds already reported as used.
 */
public class DiameterUtil
{
	static Logger logger = Logger.getLogger(DiameterUtil.class);
	private static DiameterUtil diameterUtil = null;

	public static final int CC_REQUEST_INITIAL = 1;
	public static final int CC_REQUEST_UPDATE = 2;
	public static final int CC_REQUEST_TERMINATION = 3;

	static final int CMD_CAPABILITIES_EXCHANGE = 257;
	static final int CMD_CREDIT_CONTROL = 272;
	static final int CMD_DEVICE_WATCHDOG = 280;
	static final int APPLICATION_CREDIT_CONTROL = 4;
	static final int AVP_HOST_IP_ADDRESS = 257;
	static final int AVP_AUTH_APPLICATION_ID = 258;
	static final int AVP_SESSION_ID = 263;
	static final int AVP_ORIGIN_HOST = 264;
	static final int AVP_VENDOR_ID = 266;
	static final int AVP_RESULT_CODE = 268;
	static final int AVP_PRODUCT_NAME = 269;
	static final int AVP_DESTINATION_REALM = 283;
	static final int AVP_ORIGIN_REALM = 296;
	static final int AVP_CC_REQUEST_NUMBER = 415;
	static final int AVP_CC_REQUEST_TYPE = 416;
	static final int AVP_CC_TIME = 420;
	static final int AVP_GRANTED_SERVICE_UNIT = 431;
	static final int AVP_REQUESTED_SERVICE_UNIT = 437;
	static final int AVP_SUBSCRIPTION_ID = 443;
	static final int AVP_SUBSCRIPTION_ID_DATA = 444;
	static final int AVP_USED_SERVICE_UNIT = 446;
	static final int AVP_SUBSCRIPTION_ID_TYPE = 450;
	static final int AVP_SERVICE_CONTEXT_ID = 461;
	static final int DIAMETER_SUCCESS = 2001;
	static final int END_USER_E164 = 0;

	private String serverIP;
	private int serverPort;
	private String originHost;
	private String originRealm;
	private String destinationRealm;
	private Socket socket;
	private DataInputStream in;
	/**
	 * Each request takes the next id, and its answer is found by it.
	 */
	private int hopByHopID = 1;
	/**
	 * Seeded from the clock so ids differ across restarts; the cast keeps the low 32 bits of
	 * millis << 20, then each request adds one.
	 */
	private int endToEndID = (int) (System.currentTimeMillis() << 20);

	private DiameterUtil()
	{
		try {
			Properties prop = ConfigurationConstants.readConfigFile();
			// Any error here is only logged; the instance is still used and its failing requests
			// return -1.
			String[] ipAndPort = prop.getProperty("diameterServerIPAndPort").trim().split(":");
			serverIP = ipAndPort[0];
			serverPort = Integer.parseInt(ipAndPort[1]);
			originHost = prop.getProperty("diameterOriginHost").trim();
			originRealm = prop.getProperty("diameterOriginRealm").trim();
			destinationRealm = prop.getProperty("diameterDestinationRealm").trim();
			connect();
		} catch (Exception e) {
			logger.fatal("Exception at connecting to the Diameter server " + serverIP + ":" + serverPort, e);
		}
	}

	public static DiameterUtil getInstance()
	{
		if (diameterUtil == null)
			createInstance();
		return diameterUtil;
	}

	private static synchronized void createInstance()
	{
		if (diameterUtil == null)
			diameterUtil = new DiameterUtil();
	}

	/**
	 * Opens the credit-control session of a call. Returns the granted seconds, the call's first
	 * lease; 0 or less means the call is refused.
	 */
	public long sendCCRInitial(Dialog dialog)
	{
		// The request takes the dialog's current number and leaves the next, so numbers rise by
		// one through the session.
		return sendCCR(CC_REQUEST_INITIAL, dialog.acctSessionID, dialog.m_UserName, dialog.m_dtmfTryCount++, 0);
	}

	/**
	 * Sends one Credit-Control-Request and returns the CC-Time granted in the answer (0 when none),
	 * or -1 when the request failed or was refused.
	 */
	public synchronized long sendCCR(int requestType, String sessionID, String userName, int requestNumber, long usedSeconds)
	{
		ByteArrayOutputStream avps = new ByteArrayOutputStream();
		// The same Session-Id, originHost;sessionID, on every request of a call ties them to one
		// session.
		avps.writeBytes(avp(AVP_SESSION_ID, originHost + ";" + sessionID));
		avps.writeBytes(avp(AVP_ORIGIN_HOST, originHost));
		avps.writeBytes(avp(AVP_ORIGIN_REALM, originRealm));
		avps.writeBytes(avp(AVP_DESTINATION_REALM, destinationRealm));
		avps.writeBytes(avp(AVP_AUTH_APPLICATION_ID, APPLICATION_CREDIT_CONTROL));
		avps.writeBytes(avp(AVP_SERVICE_CONTEXT_ID, "32260@3gpp.org"));
		avps.writeBytes(avp(AVP_CC_REQUEST_TYPE, requestType));
		avps.writeBytes(avp(AVP_CC_REQUEST_NUMBER, requestNumber));
		// Grouped AVP: type END_USER_E164 and userName as the data.
		avps.writeBytes(avp(AVP_SUBSCRIPTION_ID, concat(avp(AVP_SUBSCRIPTION_ID_TYPE, END_USER_E164), avp(AVP_SUBSCRIPTION_ID_DATA, userName))));
		// Sent empty, leaving the amount to the server; a termination asks for nothing more.
		if (requestType != CC_REQUEST_TERMINATION)
			avps.writeBytes(avp(AVP_REQUESTED_SERVICE_UNIT, new byte[0]));
		// Update and termination report usedSeconds as CC-Time, cast to int.
		if (requestType != CC_REQUEST_INITIAL)
			avps.writeBytes(avp(AVP_USED_SERVICE_UNIT, avp(AVP_CC_TIME, (int) usedSeconds)));
		try {
			byte[] answer;
			try {
				answer = exchange(CMD_CREDIT_CONTROL, APPLICATION_CREDIT_CONTROL, avps.toByteArray());
			} catch (IOException e) {
				logger.debug("Diameter connection lost, connecting again: " + e);
				connect();
				answer = exchange(CMD_CREDIT_CONTROL, APPLICATION_CREDIT_CONTROL, avps.toByteArray());
			}
			// Offset 20 skips the header. A missing Result-Code reads as -1, which is not success.
			int resultCode = intValue(answer, findAvp(answer, 20, answer.length, AVP_RESULT_CODE));
			int gsu = findAvp(answer, 20, answer.length, AVP_GRANTED_SERVICE_UNIT);
			// CC-Time is searched only inside the Granted-Service-Unit: one at offset 100 with
			// length 20 is searched from 108 to 120.
			long granted = gsu < 0 ? 0 : intValue(answer, findAvp(answer, dataOffset(answer, gsu), gsu + avpLength(answer, gsu), AVP_CC_TIME));
			logger.debug("CCA for session " + sessionID + " request type " + requestType + " number " + requestNumber + ": result " + resultCode + ", granted " + granted + " s");
			// Any result but 2001 gives -1, whatever was granted.
			return resultCode == DIAMETER_SUCCESS ? granted : -1;
		} catch (Exception e) {
			logger.fatal("Exception at sending CCR for session " + sessionID, e);
			return -1;
		}
	}

	private void connect() throws IOException
	{
		if (socket != null)
			socket.close();
		socket = new Socket();
		// 3 s to connect; reads time out after 5 s, so a silent server fails exchange with an
		// IOException instead of blocking.
		socket.connect(new InetSocketAddress(serverIP, serverPort), 3000);
		socket.setSoTimeout(5000);
		in = new DataInputStream(socket.getInputStream());
		// Host-IP-Address is the two-byte address family 1 (IPv4) followed by these address bytes.
		byte[] hostIP = socket.getLocalAddress().getAddress();
		// The capabilities exchange uses application 0; an answer other than 2001 throws
		// IOException, so sendCCR's failure handling applies.
		byte[] cea = exchange(CMD_CAPABILITIES_EXCHANGE, 0, concat(avp(AVP_ORIGIN_HOST, originHost), avp(AVP_ORIGIN_REALM, originRealm),
				avp(AVP_HOST_IP_ADDRESS, concat(new byte[] { 0, 1 }, hostIP)), avp(AVP_VENDOR_ID, 0),
				avp(AVP_PRODUCT_NAME, iTelSwitchApplication.APPLICATION_NAME), avp(AVP_AUTH_APPLICATION_ID, APPLICATION_CREDIT_CONTROL)));
		int resultCode = intValue(cea, findAvp(cea, 20, cea.length, AVP_RESULT_CODE));
		if (resultCode != DIAMETER_SUCCESS)
			throw new IOException("capabilities exchange refused with result " + resultCode);
		logger.debug("Connected to the Diameter server " + serverIP + ":" + serverPort);
	}

	/**
	 * Sends a request and waits for its answer, answering the server's watchdog requests
	 * meanwhile.
	 */
	private byte[] exchange(int command, int applicationID, byte[] avps) throws IOException
	{
		// Kept to match the answer, which carries the same hop-by-hop id.
		int hopByHop = hopByHopID++;
		// Flags 0x80 mark a request.
		socket.getOutputStream().write(message(0x80, command, applicationID, hopByHop, endToEndID++, avps));
		while (true) {
			byte[] header = new byte[20];
			in.readFully(header);
			// Bytes 1-3 give the whole length, header included: 0x000064 means 100 bytes, 80 of
			// them after the header.
			int length = ((header[1] & 0xff) << 16) | ((header[2] & 0xff) << 8) | (header[3] & 0xff);
			byte[] received = new byte[length];
			System.arraycopy(header, 0, received, 0, 20);
			in.readFully(received, 20, length - 20);
			ByteBuffer buffer = ByteBuffer.wrap(received);
			// The low 24 bits of the second word are the command code; its top byte, received[4],
			// holds the flags.
			int receivedCommand = buffer.getInt(4) & 0xffffff;
			// The server's watchdog requests get an answer (flags 0) with their own hop-by-hop and
			// end-to-end ids; other messages, except our answer, are dropped.
			if ((received[4] & 0x80) != 0 && receivedCommand == CMD_DEVICE_WATCHDOG) {
				socket.getOutputStream().write(message(0, CMD_DEVICE_WATCHDOG, 0, buffer.getInt(12), buffer.getInt(16),
						concat(avp(AVP_RESULT_CODE, DIAMETER_SUCCESS), avp(AVP_ORIGIN_HOST, originHost), avp(AVP_ORIGIN_REALM, originRealm))));
			} else if ((received[4] & 0x80) == 0 && buffer.getInt(12) == hopByHop) {
				return received;
			}
		}
	}

	/**
	 * Version 1 sits above the 24-bit length: 40 bytes of AVPs give a first word of 0x0100003C.
	 */
	static byte[] message(int flags, int command, int applicationID, int hopByHop, int endToEnd, byte[] avps)
	{
		ByteBuffer buffer = ByteBuffer.allocate(20 + avps.length);
		buffer.putInt((1 << 24) | (20 + avps.length));
		buffer.putInt((flags << 24) | command);
		buffer.putInt(applicationID).putInt(hopByHop).putInt(endToEnd).put(avps);
		return buffer.array();
	}

	/** An AVP with the mandatory flag, padded to a multiple of four bytes. */
	static byte[] avp(int code, byte[] data)
	{
		// 5 data bytes give a length field of 13 and 16 bytes with 3 zero pad bytes; 0x40 is the
		// mandatory flag, and with no vendor flag the header is 8 bytes.
		ByteBuffer buffer = ByteBuffer.allocate((8 + data.length + 3) & ~3);
		buffer.putInt(code).putInt((0x40 << 24) | (8 + data.length)).put(data);
		return buffer.array();
	}

	static byte[] avp(int code, int value)
	{
		// Four big-endian bytes, ByteBuffer's default order.
		return avp(code, ByteBuffer.allocate(4).putInt(value).array());
	}

	static byte[] avp(int code, String value)
	{
		return avp(code, value.getBytes(StandardCharsets.UTF_8));
	}

	static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.writeBytes(part);
		return out.toByteArray();
	}

	/** The offset of the first AVP with this code between from and to, or -1. */
	static int findAvp(byte[] message, int from, int to, int code)
	{
		// Steps by the padded length and stops at the bound or at a length below 8, which would
		// not advance. Only AVPs at this level are seen; nested ones need their own bounds.
		for (int offset = from; offset + 8 <= to && avpLength(message, offset) >= 8; offset += (avpLength(message, offset) + 3) & ~3) {
			if (ByteBuffer.wrap(message).getInt(offset) == code)
				return offset;
		}
		return -1;
	}

	static int avpLength(byte[] message, int offset)
	{
		// The low 24 bits of the second word; the flag byte is masked off.
		return ByteBuffer.wrap(message).getInt(offset + 4) & 0xffffff;
	}

	static int dataOffset(byte[] message, int offset)
	{
		// With the vendor flag (0x80), a 4-byte Vendor-Id precedes the data.
		return offset + ((message[offset + 4] & 0x80) != 0 ? 12 : 8);
	}

	/** The Unsigned32 value of the AVP at this offset, or -1 when there is none. */
	static int intValue(byte[] message, int offset)
	{
		// Reads the first four data bytes; -1 from findAvp passes through as -1.
		return offset < 0 ? -1 : ByteBuffer.wrap(message).getInt(dataOffset(message, offset));
	}
}
