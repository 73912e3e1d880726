package com.zenratix;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.apache.log4j.Logger;

import billing.RateDTO;
import billing.RateRepository;
import client.CallerIDRepository;
import client.ClientDTO;
import client.ClientRepository;
import core.ConfigurationConstants;
import gateway.ClientGatewayCategoryRepository;
import gateway.ClientGatewayDTO;
import pin.PinBatchRepository;
import pin.PinDTO;
import pin.PinRepository;

/**
 * RADIUS-server style authentication and authorisation of originating clients, the accounts of
 * accounting records, and RADIUS reply attributes.
 */
public class AccountingAuthenticationUtil {
	static Logger logger = Logger.getLogger(AccountingAuthenticationUtil.class);
	private static final int VENDOR_SPECIFIC = 26;
	private static final int VENDOR_ID_CISCO = 9;

	/**
	 * The account of a user: its PIN, else a caller ID of the account; -1 when unknown.
	 */
	public static long getOrginatingClientIdFromPIN(String userName) {
		// A null user name gives -1 without any lookup.
		if (userName == null)
			return -1;
		PinDTO pinDTO = PinRepository.getInstance().getPinByPinNO(userName);
		// A PIN wins over a caller ID with the same string.
		return pinDTO != null ? pinDTO.pinAccountID : CallerIDRepository.getInstance().getAccountID(userName);
	}

	/**
	 * The account of the user, else of the calling number as caller ID, else of the gateway that
	 * sent the call; -1 when none.
	 */
	public static long getOriginatingClientAccountID(String userName, String calledIn, String callingStationId, String remoteIP, int orgPort) {
		long accountID = getOrginatingClientIdFromPIN(userName);
		// Only when the user name matches nothing is the calling number tried as a caller ID.
		if (accountID == -1)
			accountID = CallerIDRepository.getInstance().getAccountID(callingStationId);
		return accountID != -1 ? accountID : getGatewayAccountID(remoteIP);
	}

	/**
	 * The account of the registered user called (unless the call left by a route), else of the
	 * gateway the call went to; -1 when none.
	 */
	public static long getTerminatingClientAccountID(String terIP, int terPort, String calledOut, boolean forwardedCallByRoute) {
		// A call forwarded by a route, or one with no called number, skips the PIN lookup and goes
		// straight to the gateway.
		PinDTO pinDTO = forwardedCallByRoute || calledOut == null ? null : PinRepository.getInstance().getPinByPinNO(calledOut);
		return pinDTO != null ? pinDTO.pinAccountID : getGatewayAccountID(terIP);
	}

	/**
	 * -1 when no client gateway has this IP.
	 */
	private static long getGatewayAccountID(String ip) {
		ClientGatewayDTO gatewayDTO = ClientGatewayCategoryRepository.getInstance().getClientGtwayTypeDTOByGatewayIP(ip);
		return gatewayDTO == null ? -1 : gatewayDTO.m_clientAccountID;
	}

	/**
	 * 1 when the user may call the number, with the seconds its balance and credit buy (whole
	 * pulses, at most the maximum talk time) under "ACTUAL_TIME"; -1 client not found, -2 nothing
	 * left to spend, -3 no rate, -4 not enough for one pulse.
	 */
	public static int authorizeOriginatingClient(String userName, String calledIn, String callingStationId, String accessNumber, String remoteIP, String senderIP,
			HashMap param) {
		ClientDTO clientDTO = ClientRepository.getInstance().getClient(getOriginatingClientAccountID(userName, calledIn, callingStationId, remoteIP, 0));
		if (clientDTO == null)
			return -1;
		if (clientDTO.getTotalLimit() <= 0)
			return -2;
		RateDTO rate = RateRepository.getInstance().getRate(clientDTO.getRatePlanID(), calledIn);
		if (rate == null)
			return -3;
		// A pulse of 0 or less counts as 1 second, which also keeps the division below from
		// dividing by zero.
		int pulse = Math.max(rate.pulse, 1);
		// The seconds bought, rounded down to whole pulses. Example: totalLimit 1.0, ratePerMin
		// 0.5 and minInSecond 60 give 120 seconds. A pulse of 60 keeps 120; a pulse of 50 gives
		// 100. A ratePerMin of 0 makes the quotient infinite, and the cast turns it into
		// Long.MAX_VALUE.
		long seconds = (long) (clientDTO.getTotalLimit() / rate.ratePerMin * rate.minInSecond) / pulse * pulse;
		if (seconds <= 0)
			return -4;
		// maxTalkTime is divided by 1000 so that it compares in seconds. The value stored is a
		// Long.
		param.put("ACTUAL_TIME", Math.min(seconds, ConfigurationConstants.maxTalkTime / 1000));
		return 1;
	}

	/**
	 * 1 when the user is a client with something left to spend, with its balance under
	 * "CREDIT_AMOUNT"; -1 client not found, -2 nothing left, -4 the PIN is not allowed from the
	 * gateway that sent it.
	 */
	public static int authenticateOriginatingClient(String userName, String callingStationId, String remoteIP, String senderIP, HashMap param) {
		ClientDTO clientDTO = ClientRepository.getInstance().getClient(getOriginatingClientAccountID(userName, null, callingStationId, remoteIP, 0));
		if (clientDTO == null)
			return -1;
		PinDTO pinDTO = userName == null ? null : PinRepository.getInstance().getPinByPinNO(userName);
		// The PIN check runs only for a PIN whose batch PinBatchRepository knows. An unknown
		// client has already returned -1 before this check.
		if (pinDTO != null && PinBatchRepository.getInstance().getPinBatch(pinDTO.pinBatchID) != null
				&& !PinBatchRepository.getInstance().isIpAllowed(pinDTO.pinBatchID, remoteIP))
			return -4;
		if (clientDTO.getTotalLimit() <= 0)
			return -2;
		// The balance alone goes into "CREDIT_AMOUNT", not totalLimit.
		param.put("CREDIT_AMOUNT", clientDTO.getBalance());
		return 1;
	}

	/**
	 * Appends a RADIUS attribute; a vendor-specific one is a Cisco attribute inside attribute 26.
	 */
	public static byte[] append(boolean vendorSpecific, int attrType, byte[] attrs, String value) {
		// The value is sent as UTF-8 bytes; a null value throws.
		return append(vendorSpecific, attrType, attrs, value.getBytes(StandardCharsets.UTF_8));
	}

	public static byte[] append(boolean vendorSpecific, int attrType, byte[] attrs, int value) {
		// Four bytes, big-endian, which is ByteBuffer's default order.
		return append(vendorSpecific, attrType, attrs, ByteBuffer.allocate(4).putInt(value).array());
	}

	/**
	 * Returns a new array: attrs followed by the attribute. A plain attribute is type, length
	 * (value + 2), value. A vendor-specific one is 26, length (value + 8), the 4-byte vendor ID,
	 * then type, value + 2, value. Example: a 5-byte value adds 7 bytes plain and 13
	 * vendor-specific. Lengths are one byte, so a plain value must stay within 253 bytes and a
	 * vendor-specific one within 247.
	 */
	private static byte[] append(boolean vendorSpecific, int attrType, byte[] attrs, byte[] value) {
		ByteBuffer buffer = ByteBuffer.allocate(attrs.length + value.length + (vendorSpecific ? 8 : 2)).put(attrs);
		if (vendorSpecific)
			buffer.put((byte) VENDOR_SPECIFIC).put((byte) (value.length + 8)).putInt(VENDOR_ID_CISCO);
		return buffer.put((byte) attrType).put((byte) (value.length + 2)).put(value).array();
	}
}
