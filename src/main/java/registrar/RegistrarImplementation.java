/*
 * Takes SIP messages one at a time from QueueManager.m_RegisterQueue and sends each to a handler
 * by its status value: answers from the external registrar are relayed back to the phone, REGISTER
 * is forwarded or authenticated and stored, PUBLISH updates the sender's device records, and
 * SUBSCRIBE is answered and followed by queued NOTIFYs. processRegister, processPublish and the
 * two cleanup methods are synchronized, so a user's list is never rebuilt by two of them at once,
 * and put drops a user whose list becomes empty. Every reply is built by createResponseMessage
 * into the shared m_packet and leaves through send, which byte-saver encodes it when the request
 * came encoded.
 */
package registrar;

import billing.PinFirtUseTimeUpdater;

import bytesaver.ByteSaver;

import com.zenratix.utils.RadiusConfiguration;

import core.ConfigurationConstants;
import core.iTelSwitchApplication;

import factory.MessageFactory;
import factory.Responses;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pin.PinDTO;
import pin.PinRepository;

import presence.BuddyInfoDTO;
import presence.BuddyListRepository;
import presence.MessageHistoryParamDTO;
import presence.OldMessageSenderThread;
import presence.PublishInfoDTO;
import presence.PushNotificationRepository;

import queuemanager.QueueManager;

import redundancy.HeartBeatConstant;

import sipmessageparser.DeclareHeaderValue;
import sipmessageparser.SIPDTO;
import sipmessageparser.SIPStatus;

import util.ByteArray;
import util.ByteArrayBuffer;
import util.MessageUtil;
import util.logger.PacketLoggerDTO;
import util.logger.RegistraionLogger;

/**
 * Drains the register queue: REGISTER with digest authentication (or forwarded to the external
 * registrar), PUBLISH and SUBSCRIBE. Registrations and publishes live only in memory, as
 * user -> list of contacts/devices; a list is replaced, never changed, so readers may iterate it.
 */
public class RegistrarImplementation extends Registrar
{
	/** The switch's own REGISTER header carrying the app's push-notification URL. */
	private static final String PUSH_URL_HEADER = "X-Push-URL";
	private static final Pattern EXPIRES_PARAM = Pattern.compile(";\\s*expires\\s*=\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
	/**
	 * The match includes the CRLF before the header, so the first match is the topmost Via in full
	 * or compact form; removing start to end keeps the CRLF that follows, and the message stays
	 * well formed.
	 */
	private static final Pattern TOP_VIA = Pattern.compile("\r\n(Via|v)[ \t]*:[^\r\n]*", Pattern.CASE_INSENSITIVE);

	/**
	 * Contacts of each user; a list is built fresh and swapped in through put, and is never edited
	 * after it is stored.
	 */
	private ConcurrentHashMap<ByteArray, ArrayList<RegistrationDTO>> m_Registrations = new ConcurrentHashMap<ByteArray, ArrayList<RegistrationDTO>>();
	/**
	 * One record per device of each user, told apart by IMEI, or by source address when the IMEI
	 * is null; lists are swapped the same way as registrations.
	 */
	private ConcurrentHashMap<ByteArray, ArrayList<PublishInfoDTO>> m_PublishInfo = new ConcurrentHashMap<ByteArray, ArrayList<PublishInfoDTO>>();
	/** REGISTER requests sent to the external registrar, by Call-ID, until it answers. */
	private ConcurrentHashMap<ByteArray, SIPDTO> m_Forwarded = new ConcurrentHashMap<ByteArray, SIPDTO>();
	/**
	 * Reused by respond for every reply, so its contents hold only until the next reply is built.
	 */
	private DatagramPacket m_packet = new DatagramPacket(new byte[4096], 4096);
	/** To-tag of the switch in the responses that open a dialog (SUBSCRIBE). */
	private String m_localTag = new String(MessageUtil.pickTag());

	/**
	 * A failure in one message is logged, and the loop goes on with the next one.
	 */
	public void run()
	{
		running = true;
		while (running)
		{
			try
			{
				// Blocks until a message is queued.
				SIPDTO sipDto = QueueManager.m_RegisterQueue.take();
				// Every incoming message is logged, when register debugging is on, before it is
				// dispatched.
				logRegisterPacket(sipDto, sipDto.m_data, sipDto.m_data.length, (short) 0, sipDto.m_Status.m_statusName);
				int status = sipDto.m_Status.m_statusName;
				// Values of 100 and above are response codes, so request kinds must stay below 100
				// or they would be taken for answers to relay; a request of any other kind gets a
				// bare 200.
				if (status >= 100)
					relayResponse(sipDto);
				else if (status == SIPStatus.REGISTER && ConfigurationConstants.forwardRegistrationToOtherServer)
					forwardRegister(sipDto);
				else if (status == SIPStatus.REGISTER)
					processRegister(sipDto);
				else if (status == SIPStatus.PUBLISH)
					processPublish(sipDto);
				else if (status == SIPStatus.SUBSCRIBE)
					processSubscribe(sipDto);
				else
					respond(sipDto, 200, "");
			}
			catch (Exception e)
			{
				logger.fatal("Exception at processing register queue message:", e);
			}
		}
	}

	/**
	 * Authentication runs first, then a REGISTER without a Contact gets a plain 200, and only
	 * after that is the granted expiry worked out and the user's contact list rebuilt.
	 */
	private synchronized void processRegister(SIPDTO d) throws Exception
	{
		ByteArray user = user(d, d.m_HeaderTo);
		UserInfo userInfo = UserRepository.getInstance().getUserInformation(user);
		ArrayList<RegistrationDTO> list = m_Registrations.get(user);
		// a copy of the redundancy peer carries the phone's address, and the peer's nonce
		boolean copy = d.m_IpAddress.equals(HeartBeatConstant.remoteSignalingIPAddress) && d.m_PortNo == HeartBeatConstant.remoteSignalingPort;
		// The entry is keyed by the original source address, not the packet's source, so a copy
		// relayed by the peer matches the phone's own registration.
		RegistrationDTO reg = new RegistrationDTO(user, InetAddress.getByName(d.orgSrcIP), d.orgSrcPort, 0);
		// The contains check relies on RegistrationDTO.equals to find this contact among those
		// stored.
		boolean registered = list != null && list.contains(reg);
		// A contact already registered re-registers without a challenge, unless
		// sendChallengeForRegisterdUser forces one every time.
		if (ConfigurationConstants.doAuthentication && (ConfigurationConstants.sendChallengeForRegisterdUser || !registered))
		{
			SIPDTO.AuthHeader auth = d.m_HeaderProxyAuthorization;
			// The nonce is null when there is no Proxy-Authorization header or its nonce is empty.
			String nonce = auth == null ? null : quoted(d, auth.m_AuthNonce, auth.m_AuthNonceLength);
			// Both the current and the previous nonce are accepted, so a challenge answered just
			// after the nonce changes still passes; any other nonce gets a fresh 401.
			if (nonce == null || !(copy || nonce.equals(new String(MessageFactory.getNonce())) || nonce.equals(new String(MessageFactory.getOldNonce()))))
			{
				respond(d, 401, "");
				return;
			}
			// A nonce that is accepted but comes with an unknown user or a wrong digest gets 403,
			// not another challenge.
			if (userInfo == null || !checkDigest(d, auth, nonce, userInfo.m_UserPassword))
			{
				logger.debug("Digest check failed for user:" + user);
				respond(d, 403, "");
				return;
			}
		}
		// A REGISTER without a Contact only queries; it changes nothing, and the 200 lists no
		// contacts.
		if (!d.m_HeaderContact.m_Header)
		{
			respond(d, 200, "");
			return;
		}

		// The configured value is the ceiling: with 3600 configured, ";expires=600" grants 600 and
		// "Expires: 7200" grants 3600; when the Contact has the parameter, the Expires header is
		// not read.
		int expires = Integer.parseInt(new String(ConfigurationConstants.expires).trim());
		String contact = header(d, "Contact", "m");
		Matcher param = EXPIRES_PARAM.matcher(contact);
		String requested = param.find() ? param.group(1) : header(d, "Expires", null);
		if (requested != null)
			expires = Math.min(expires, Integer.parseInt(requested.trim()));

		long now = System.currentTimeMillis();
		// The multiplication is done in long, so a large expiry cannot overflow an int;
		// cleanupExpiredRegistration compares against this absolute time.
		reg.m_reqExpireTimeInMS = now + expires * 1000L;
		reg.m_reqTime = now;
		reg.isEncoded = d.m_byteSaver;
		reg.dynamickey = dynamicKey(d);
		if (d.m_byteSaver)
			reg.byteSaverHeader = ConfigurationConstants.byteSaverSenderHeader;
		reg.originalSrcIP = d.orgSrcIP;
		reg.orginalSrcPort = d.orgSrcPort;
		reg.imei = d.m_imeiNumber;
		reg.receivedSocket = d.receiverSocket;
		// Null when the REGISTER has no X-Push-URL header.
		reg.pushURL = header(d, PUSH_URL_HEADER, null);

		// Only an account allowed several registrations keeps its other contacts; the same
		// contact or device is replaced.
		ArrayList<RegistrationDTO> regs = new ArrayList<RegistrationDTO>();
		// The whole header value is compared, so only a Contact of exactly "*" clears every entry;
		// a single-registration account refreshing with a positive expiry starts from an empty
		// list, so only the new entry remains.
		if (list != null && (expires == 0 || (userInfo != null && userInfo.m_multipleRegitration)) && !contact.equals("*"))
		{
			for (RegistrationDTO r : list)
			{
				// A stored entry is dropped when it equals the new one or shares its non-null
				// IMEI, so a device that moves to a new address keeps one entry.
				if (!r.equals(reg) && (reg.imei == null || !reg.imei.equals(r.imei)))
					regs.add(r);
			}
		}
		// With expires 0 the entry is only removed, which unregisters this one contact.
		if (expires > 0)
			regs.add(reg);
		put(m_Registrations, user, regs);

		// The 200 echoes the contact bytes the parser marked, in angle brackets with the granted
		// expiry, for example "Contact: <...>;expires=600".
		respond(d, 200, expires == 0 ? "" : "Contact: <" + new String(d.m_data, d.m_HeaderContact.m_ContactHeader, d.m_HeaderContact.m_ContactHeaderLength)
				+ ">;expires=" + expires + "\r\n");
		// Unregistration triggers no first-use update and no push URL update.
		if (expires == 0)
			return;
		// Each successful registration of a known user queues the account ID for the first-use
		// time update.
		if (userInfo != null)
			PinFirtUseTimeUpdater.getInstance().pinAccountIDQueue.offer(userInfo.m_accountID);
		// The push URL update is queued only when the header is present and differs from the
		// stored URL, so a plain refresh queues nothing.
		if (reg.pushURL != null && !reg.pushURL.equals(PushNotificationRepository.getInstance().getPushNotificationURLByUser(user.toString())))
		{
			ImAndPresenceUtilDTO push = new ImAndPresenceUtilDTO();
			push.actionType = ImAndPresenceUtilDTO.ACTION_UPDATE_PUSH_URL;
			push.srcUser = user.toString();
			push.urlOrName = reg.pushURL;
			PushURLUpdater.getInstance().addToQueue(push);
		}
	}

	/**
	 * The digest layout of configuration key 100 (as for INVITE): 0 = RFC 2617, 1 = user:pass:realm
	 * and uri:method with the two hashes swapped. qop, nc and cnonce join in when qop is given.
	 */
	private boolean checkDigest(SIPDTO d, SIPDTO.AuthHeader auth, String nonce, String password)
	{
		// Each value comes without its quotes; a digest with no username or no response fails at
		// once.
		String user = quoted(d, auth.m_AuthUser, auth.m_AuthUserLength);
		String realm = quoted(d, auth.m_AuthRealm, auth.m_AuthRealmLength);
		String uri = quoted(d, auth.m_AuthUri, auth.m_AuthUriLength);
		String response = quoted(d, auth.m_AuthResponse, auth.m_AuthResponseLength);
		if (user == null || response == null)
			return false;
		// Without qop the middle part is just the nonce; with qop it becomes nonce:nc:cnonce:qop,
		// and each of nc and cnonce joins only when present (nc and qop are unquoted, cnonce
		// quoted).
		String middle = nonce;
		if (auth.m_AuthQopLength > 0)
		{
			if (auth.m_AuthNcLength > 0)
				middle += ":" + new String(d.m_data, auth.m_AuthNc, auth.m_AuthNcLength);
			if (auth.m_AuthCnonceLength > 2)
				middle += ":" + quoted(d, auth.m_AuthCnonce, auth.m_AuthCnonceLength);
			middle += ":" + new String(d.m_data, auth.m_AuthQop, auth.m_AuthQopLength);
		}
		// The method is always REGISTER, whatever the CSeq says.
		String method = new String(DeclareHeaderValue.m_methodRegister);
		int md5Type = 0;
		try
		{
			// Read on every check; a missing or non-numeric value leaves layout 0.
			md5Type = Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(100L));
		}
		catch (Exception ex)
		{
			// keep the default digest layout
		}
		// Layout 0 with qop gives
		// MD5(MD5(user:realm:password):nonce:nc:cnonce:qop:MD5(REGISTER:uri)); a missing realm or
		// uri is left out together with its colon.
		if (md5Type == 0)
			return response.equals(MessageFactory.md5Hex(MessageFactory.md5Hex(user + ":" + (realm == null ? "" : realm + ":") + password) + ":" + middle + ":"
					+ MessageFactory.md5Hex(method + (uri == null ? "" : ":" + uri))));
		// Layout 1 gives MD5(MD5(uri:REGISTER):middle:MD5(user:password:realm)); a missing realm
		// still leaves the colon after the password.
		if (md5Type == 1)
			return response.equals(MessageFactory.md5Hex(MessageFactory.md5Hex((uri == null ? "" : uri + ":") + method) + ":" + middle + ":"
					+ MessageFactory.md5Hex(user + ":" + password + ":" + (realm == null ? "" : realm))));
		// Any other configured layout rejects every digest.
		return false;
	}

	/**
	 * Sends the REGISTER on to the external registrar under a Via of the sending socket; the
	 * answer comes back through relayResponse.
	 */
	private void forwardRegister(SIPDTO d) throws Exception
	{
		// cleanupExpiredRegistration drops the entry 32 s after this time when no final answer has
		// come.
		d.queuePushTime = System.currentTimeMillis();
		// A later REGISTER with the same Call-ID replaces the earlier one, so answers go to the
		// latest sender.
		m_Forwarded.put(callID(d), d);
		DatagramSocket socket = ConfigurationConstants.externalRegistrationSenderSocket != null ? ConfigurationConstants.externalRegistrationSenderSocket
				: iTelSwitchApplication.terSocket;
		// The first CRLF ends the request line; inserting the Via right after it makes the
		// switch's Via the topmost one, which relayResponse strips again.
		int line = new String(d.m_data).indexOf("\r\n") + 2;
		// The 200 spare bytes hold the added Via line.
		ByteArrayBuffer out = new ByteArrayBuffer(new byte[d.m_data.length + 200]);
		out.append(d.m_data, 0, line).append(DeclareHeaderValue.m_headerVia).append(' ').append(DeclareHeaderValue.m_SipVersionwithUDP).append(' ')
				.append(socket.getLocalAddress().getHostAddress().getBytes()).append(':').append(socket.getLocalPort()).append(';')
				.append(DeclareHeaderValue.m_ViaParamBranch).append('=').append(MessageUtil.pickBranch()).append('\r', '\n')
				.append(d.m_data, line, d.m_data.length - line);
		iTelSwitchApplication.sendSignalMessage(socket, new DatagramPacket(out.arr, out.length,
				InetAddress.getByName(ConfigurationConstants.externalRegistrarIP), ConfigurationConstants.externalRegistrarPort), null, (short) 3);
	}

	/**
	 * An answer of the external registrar goes back to the phone without the switch's Via.
	 */
	private void relayResponse(SIPDTO d) throws Exception
	{
		// An answer whose Call-ID was never forwarded, or was already finished or cleaned up, is
		// logged and dropped.
		SIPDTO request = m_Forwarded.get(callID(d));
		if (request == null)
		{
			logger.debug("Response for no forwarded request:" + d.m_Status.m_statusName);
			return;
		}
		// A provisional answer leaves the entry in place, so the final answer can still find the
		// phone; a final answer (200 or above) removes it.
		if (d.m_Status.m_statusName >= 200)
			m_Forwarded.remove(callID(d));
		String text = new String(d.m_data);
		Matcher via = TOP_VIA.matcher(text);
		if (via.find())
			text = text.substring(0, via.start()) + text.substring(via.end());
		byte[] data = text.getBytes();
		// The 100 spare bytes give encode room for the byte-saver header when the phone's request
		// came encoded; the answer goes back the way the REGISTER came.
		send(request, Arrays.copyOf(data, data.length + 100), data.length);
	}

	/**
	 * A PUBLISH without an Expires header lasts 3600 s.
	 */
	private synchronized void processPublish(SIPDTO d) throws Exception
	{
		ByteArray user = user(d, d.m_HeaderFrom);
		String value = header(d, "Expires", null);
		int expires = value == null ? 3600 : Integer.parseInt(value.trim());
		ArrayList<PublishInfoDTO> list = new ArrayList<PublishInfoDTO>();
		PublishInfoDTO pub = null;
		if (m_PublishInfo.get(user) != null)
		{
			for (PublishInfoDTO p : m_PublishInfo.get(user))
			{
				// Objects.equals makes two null IMEIs equal, and then the source address must also
				// match; when only one IMEI is null they differ, and the record is kept as another
				// device.
				if (Objects.equals(p.imei, d.m_imeiNumber) && (p.imei != null || (p.m_publishIP.equals(d.m_IpAddress) && p.m_publishPort == d.m_PortNo)))
					pub = p;
				else
					list.add(p);
			}
		}
		// Removing the last device announces closed; otherwise buddies hear the status of the
		// first device left.
		if (expires == 0)
		{
			put(m_PublishInfo, user, list);
			respond(d, 200, "Expires: 0\r\n");
			notifyBuddies(user, list.isEmpty() ? PublishInfoDTO.STATUS_CLOSED : list.get(0).m_BasicStatus);
			return;
		}
		// Only a new record gets an entity tag, so a device's SIP-ETag stays the same across
		// refreshes.
		if (pub == null)
		{
			pub = new PublishInfoDTO();
			pub.m_PublishUserName = user;
			pub.imei = d.m_imeiNumber;
			pub.sipEntityTag = MessageUtil.pickTag();
		}
		// Every publish moves its device to the end, so index 0, read for the user's status
		// elsewhere, is the device whose last publish is oldest.
		list.add(pub);
		// The address is refreshed on each publish, so requests sent to the device reach where it
		// last published from.
		pub.m_publishIP = d.m_IpAddress;
		pub.m_publishPort = d.m_PortNo;
		pub.receiverSocket = d.receiverSocket;
		pub.isByteSaver = d.m_byteSaver;
		pub.isDynamicKey = dynamicKey(d);
		if (d.m_byteSaver)
			pub.byteSaverSenderHeader = ConfigurationConstants.byteSaverSenderHeader;
		pub.m_callID = MessageUtil.copy(d.m_data, d.m_HeaderCallId.m_StartIndex, d.m_HeaderCallId.m_Length);
		pub.m_fromTag = MessageUtil.copy(d.m_data, d.m_HeaderFrom.m_Tag, d.m_HeaderFrom.m_TagLength);
		pub.publishExpirationTime = System.currentTimeMillis() + expires * 1000L;

		// The body is the text after the first blank line.
		String body = new String(d.m_data);
		body = body.substring(body.indexOf("\r\n\r\n") + 4);
		String basic = element(body, "basic");
		// A PUBLISH without a basic element only refreshes: the stored presence stays and no buddy
		// is told.
		if (basic != null)
		{
			// Any value other than the open status counts as closed; note, IM status and location
			// are replaced, and become null when absent.
			pub.m_BasicStatus = basic.trim().equalsIgnoreCase(new String(DeclareHeaderValue.m_statusOpen)) ? PublishInfoDTO.STATUS_OPEN : PublishInfoDTO.STATUS_CLOSED;
			pub.m_note = bytes(element(body, "note"));
			pub.m_IMStatus = bytes(element(body, new String(DeclareHeaderValue.m_IMIM)));
			pub.m_Location = bytes(element(body, new String(DeclareHeaderValue.m_location)));
		}
		put(m_PublishInfo, user, list);
		respond(d, 200, "Expires: " + expires + "\r\nSIP-ETag: " + new String(pub.sipEntityTag) + "\r\n");
		if (basic == null)
			return;
		// Buddies hear this device's status even when the user's other devices report something
		// else.
		notifyBuddies(user, pub.m_BasicStatus);

		// A device coming online gets the messages it missed, once until it is pushed again.
		PinDTO pin = PinRepository.getInstance().getPinByPinNO(user.toString());
		if (pub.m_BasicStatus == PublishInfoDTO.STATUS_OPEN && pub.sendNonDeliveredMessage && pin != null)
		{
			MessageHistoryParamDTO history = new MessageHistoryParamDTO();
			history.requestByClientID = pin.pinAccountID;
			history.imei = pub.imei;
			OldMessageSenderThread.getInstance().addToQueue(history);
			// Clearing the flag keeps later OPEN publishes of the same record from requesting the
			// history again.
			pub.sendNonDeliveredMessage = false;
		}
	}

	/**
	 * A SUBSCRIBE to a user ("*" = all buddies, plus the additional-To list) is answered and
	 * followed by a NOTIFY of the user's status; a user not yet a buddy is added as one (or as a
	 * pending subscription when the number has no account).
	 */
	private void processSubscribe(SIPDTO d) throws Exception
	{
		String value = header(d, "Expires", null);
		// The 200 comes first and echoes Expires; with Expires 0 nothing else happens, and without
		// an Expires header the subscription goes ahead.
		respond(d, 200, value == null ? "" : "Expires: " + value.trim() + "\r\n");
		if (value != null && Integer.parseInt(value.trim()) == 0)
			return;
		ByteArray subscriber = user(d, d.m_HeaderFrom);
		ArrayList<ByteArray> targets = new ArrayList<ByteArray>();
		targets.add(user(d, d.m_HeaderTo));
		if (d.m_HeaderXiTelSwitchPlusAdditionalToList != null)
		{
			// The additional-To list is split on commas, with blank items skipped.
			for (String to : new String(d.m_data, d.m_HeaderXiTelSwitchPlusAdditionalToList.m_StartIndex, d.m_HeaderXiTelSwitchPlusAdditionalToList.m_Length).split(","))
			{
				if (to.trim().length() > 0)
					targets.add(new ByteArray(to.trim().getBytes()));
			}
		}
		for (int i = 0; i < targets.size(); i++)
		{
			ByteArray target = targets.get(i);
			// "*" is never added as a buddy, but it still gets a NOTIFY entry.
			if (!target.toString().equals("*"))
				addBuddy(subscriber, target);
			NotifySendingDTO dto = new NotifySendingDTO();
			dto.subscriberUserName = subscriber;
			dto.toUserName = target;
			dto.notificationStatus = PublishInfoDTO.STATUS_CLOSED;
			// A target with no publish record is reported closed; otherwise the status of its
			// first device is used.
			ArrayList<PublishInfoDTO> publishList = getPublishInfoList(target);
			if (publishList != null && publishList.size() > 0)
				dto.notificationStatus = publishList.get(0).m_BasicStatus;
			// The first NOTIFY belongs to the SUBSCRIBE's dialog: it has the same Call-ID, a From
			// tag equal to the To tag of the 200 (the request's own To tag, or m_localTag, which
			// createResponseMessage added), and a To tag equal to the subscriber's From tag.
			if (i == 0)
			{
				dto.notifyCallID = MessageUtil.copy(d.m_data, d.m_HeaderCallId.m_StartIndex, d.m_HeaderCallId.m_Length);
				dto.m_fromTag = d.m_HeaderTo.m_TagLength > 0 ? MessageUtil.copy(d.m_data, d.m_HeaderTo.m_Tag, d.m_HeaderTo.m_TagLength) : m_localTag.getBytes();
				dto.m_toTag = MessageUtil.copy(d.m_data, d.m_HeaderFrom.m_Tag, d.m_HeaderFrom.m_TagLength);
			}
			else
			{
				// Each other target's NOTIFY is outside any dialog, with a fresh Call-ID and fresh
				// tags.
				dto.notifyCallID = MessageUtil.pickCallID();
				dto.m_fromTag = MessageUtil.pickTag();
				dto.m_toTag = MessageUtil.pickTag();
			}
			dto.imei = d.m_imeiNumber;
			NotifyMessageSender.getInstance().addToQueue(dto);
		}
	}

	private void addBuddy(ByteArray subscriber, ByteArray target)
	{
		PinDTO subscriberPin = PinRepository.getInstance().getPinByPinNO(subscriber.toString());
		PinDTO targetPin = PinRepository.getInstance().getPinByPinNO(target.toString());
		// A subscriber without an account changes nothing; an unknown target number is recorded as
		// a pending subscription instead of a buddy.
		if (subscriberPin == null)
			return;
		ImAndPresenceUtilDTO dto = new ImAndPresenceUtilDTO();
		dto.srcUser = subscriber.toString();
		dto.terUser = target.toString();
		dto.urlOrName = "";
		dto.actionType = ImAndPresenceUtilDTO.ACTION_ADD_TO_PENDING_SUBSCRIBER;
		if (targetPin != null)
		{
			HashMap<Long, BuddyInfoDTO> buddies = BuddyListRepository.getInstance().getBuddyListBySubscriberID(subscriberPin.pinAccountID);
			// A target already in the subscriber's buddy list queues nothing.
			if (buddies != null && buddies.containsKey(targetPin.pinAccountID))
				return;
			dto.actionType = ImAndPresenceUtilDTO.ACTION_ADD_BUDDY;
		}
		BuddyAndSubscriptionUpdater.getInstance().addToQueue(dto);
	}

	/**
	 * Tells the user's buddies the user's status, except those the user keeps it from.
	 */
	private void notifyBuddies(ByteArray user, byte status)
	{
		// The buddies come from the user's own buddy list, keyed by the user's account ID.
		PinDTO pin = PinRepository.getInstance().getPinByPinNO(user.toString());
		HashMap<Long, BuddyInfoDTO> buddies = pin == null ? null : BuddyListRepository.getInstance().getBuddyListBySubscriberID(pin.pinAccountID);
		if (buddies == null)
			return;
		for (BuddyInfoDTO buddy : buddies.values())
		{
			// The user's own entry, buddies with notifications turned off, and buddies the user
			// blocks are skipped.
			if (buddy.buddyID != pin.pinAccountID && buddy.sendOnlineOfflineNotification && buddy.subscriberToBuddyStatus != BuddyInfoDTO.BUDDY_STATUS_BLOCK)
				sendNotificationToOnlineBuddy(user, status, pin, buddy.buddyID, 1);
		}
	}

	public void sendNotificationToOnlineBuddy(ByteArray userName, byte on_status, PinDTO pinDTO, long UserID, int remoteUserID)
	{
		// Each NOTIFY is addressed to the buddy as subscriber and carries the status of userName,
		// in a new dialog; a buddy account that cannot be found gets nothing.
		PinDTO subscriber = PinRepository.getInstance().getPinByAccountID(UserID);
		if (subscriber == null)
			return;
		NotifySendingDTO dto = new NotifySendingDTO();
		dto.subscriberUserName = new ByteArray(subscriber.pinNO.getBytes());
		dto.toUserName = userName;
		dto.notificationStatus = on_status;
		dto.notifyCallID = MessageUtil.pickCallID();
		dto.m_fromTag = MessageUtil.pickTag();
		dto.m_toTag = MessageUtil.pickTag();
		NotifyMessageSender.getInstance().addToQueue(dto);
	}

	public ConcurrentHashMap<ByteArray, ArrayList<RegistrationDTO>> getCurrentRegistrations()
	{
		// The live map is returned, not a copy; because stored lists are swapped rather than
		// edited, a list taken from it can be iterated safely while registrations change.
		return m_Registrations;
	}

	public ArrayList<RegistrationDTO> getRegistrations(ByteArray userName)
	{
		return m_Registrations.get(userName);
	}

	public synchronized void cleanupExpiredRegistration()
	{
		long now = System.currentTimeMillis();
		// Iterating the ConcurrentHashMap while put removes keys is allowed; any user left with no
		// live entry is removed.
		for (ByteArray user : m_Registrations.keySet())
		{
			ArrayList<RegistrationDTO> live = new ArrayList<RegistrationDTO>();
			for (RegistrationDTO reg : m_Registrations.get(user))
			{
				if (reg.m_reqExpireTimeInMS >= now)
					live.add(reg);
			}
			put(m_Registrations, user, live);
		}
		// a forwarded REGISTER the external registrar never answered
		m_Forwarded.values().removeIf(d -> d.queuePushTime < now - 32000);
	}

	public synchronized void cleanupExpiredPublish()
	{
		long now = System.currentTimeMillis();
		for (ByteArray user : m_PublishInfo.keySet())
		{
			ArrayList<PublishInfoDTO> live = new ArrayList<PublishInfoDTO>();
			for (PublishInfoDTO pub : m_PublishInfo.get(user))
			{
				if (pub.publishExpirationTime >= now)
					live.add(pub);
			}
			// A user's list is rewritten, and buddies told, only when at least one record expired;
			// the status sent is that of the first remaining record, or closed when none remain.
			if (live.size() < m_PublishInfo.get(user).size())
			{
				put(m_PublishInfo, user, live);
				notifyBuddies(user, live.isEmpty() ? PublishInfoDTO.STATUS_CLOSED : live.get(0).m_BasicStatus);
			}
		}
	}

	/**
	 * The publish record of the user's device with that IMEI (callers pass the IMEI).
	 */
	public PublishInfoDTO getPublishInfo(ByteArray userName, String callID)
	{
		ArrayList<PublishInfoDTO> list = m_PublishInfo.get(userName);
		if (list != null)
		{
			for (PublishInfoDTO pub : list)
			{
				// The argument is compared against the IMEI, and a null argument matches a record
				// whose IMEI is null.
				if (Objects.equals(pub.imei, callID))
					return pub;
			}
		}
		return null;
	}

	public ArrayList<PublishInfoDTO> getPublishInfoList(ByteArray userName)
	{
		return m_PublishInfo.get(userName);
	}

	/**
	 * Builds the response to the request into the packet, addressed to its sender: Via, From, To
	 * (with a tag), Call-ID echoed, the given CSeq number, Contact, and the digest challenge for
	 * 401; byte-saver encoded when the request came encoded.
	 */
	public DatagramPacket createResponseMessage(SIPDTO requestDTO, int statusCode, int cseqNumber, DatagramPacket packet, UserInfo userinfo, byte[] bBody,
			byte[] contact)
	{
		// The contact bytes become a Contact header, and the finished packet is encoded in place
		// and given its new length.
		createResponseMessage(requestDTO, statusCode, cseqNumber, packet, bBody, contact == null ? "" : "Contact: " + new String(contact) + "\r\n");
		packet.setLength(encode(requestDTO, packet.getData(), packet.getLength()));
		return packet;
	}

	private DatagramPacket createResponseMessage(SIPDTO req, int status, int cseq, DatagramPacket packet, byte[] body, String headers)
	{
		// The reason phrase comes from Responses.response, indexed by the status code.
		StringBuilder m = new StringBuilder(new String(DeclareHeaderValue.m_SipVersion)).append(' ').append(status).append(' ')
				.append(new String(Responses.response[status])).append("\r\n");
		// Only Via, From, Call-ID and To lines are copied, in their order and in full or compact
		// form, and the scan stops at the blank line ending the headers; a line without a colon
		// yields an empty name and is skipped.
		for (String line : new String(req.m_data).split("\r\n"))
		{
			if (line.length() == 0)
				break;
			String name = line.substring(0, Math.max(line.indexOf(':'), 0)).trim();
			if (is(name, "Via", "v") || is(name, "From", "f") || is(name, "Call-ID", "i"))
				m.append(line).append("\r\n");
			else if (is(name, "To", "t"))
				m.append(line).append(req.m_HeaderTo.m_TagLength > 0 ? "" : ";tag=" + m_localTag).append("\r\n");
		}
		m.append("CSeq: ").append(cseq).append(' ').append(new String(req.m_data, req.m_HeaderCseq.m_Method, req.m_HeaderCseq.m_MethodLength)).append("\r\n");
		// The challenge carries the current nonce, which processRegister accepts along with the
		// previous one.
		if (status == 401)
			m.append("WWW-Authenticate: Digest realm=\"").append(new String(ConfigurationConstants.realm)).append("\", nonce=\"")
					.append(new String(MessageFactory.getNonce())).append("\", algorithm=MD5\r\n");
		m.append(headers).append("Content-Length: ").append(body == null ? 0 : body.length).append("\r\n\r\n");
		ByteArrayBuffer out = new ByteArrayBuffer(packet.getData());
		out.copy(m.toString().getBytes());
		if (body != null)
			out.append(body);
		packet.setLength(out.length);
		// The reply goes to the packet's source, so an answer to a copy from the redundancy peer
		// goes back to the peer.
		packet.setAddress(req.m_IpAddress);
		packet.setPort(req.m_PortNo);
		return packet;
	}

	private void respond(SIPDTO d, int status, String headers) throws Exception
	{
		// The CSeq number is parsed from the request's bytes and echoed in the reply.
		createResponseMessage(d, status, (int) MessageUtil.byteToLong(d.m_data, d.m_HeaderCseq.m_CseqNo, d.m_HeaderCseq.m_CseqNoLength), m_packet, null, headers);
		logRegisterPacket(d, m_packet.getData(), m_packet.getLength(), (short) 2, status);
		send(d, m_packet.getData(), m_packet.getLength());
	}

	/**
	 * Sends to the request's sender the way it came: over its TCP connection or UDP socket,
	 * encoded when it came encoded.
	 */
	private void send(SIPDTO to, byte[] data, int length)
	{
		// encode may change the length, so the returned length is what gets sent.
		length = encode(to, data, length);
		if (to.messageReceiver != null)
			to.messageReceiver.send(data, length, null, (short) 2);
		else
			iTelSwitchApplication.sendSignalMessage(to.receiverSocket, new DatagramPacket(data, length, to.m_IpAddress, to.m_PortNo), null, (short) 2);
	}

	private void logRegisterPacket(SIPDTO d, byte[] data, int length, short direction, int type)
	{
		// Nothing is built or queued unless register debugging is on.
		if (!ConfigurationConstants.enableRegisterDebug)
			return;
		PacketLoggerDTO pdto = new PacketLoggerDTO();
		pdto.m_callId = callID(d).toString();
		pdto.m_timeStamp = System.currentTimeMillis();
		pdto.m_direction = direction;
		pdto.m_remoteIP = d.m_IpAddress.getHostAddress();
		pdto.m_remotePort = d.m_PortNo;
		pdto.m_switchIP = ConfigurationConstants.orgBindIPStr;
		pdto.m_switchPort = iTelSwitchApplication.orgPort;
		pdto.m_content = MessageUtil.copy(data, 0, length);
		pdto.packetType = type;
		RegistraionLogger.getInstance();
		QueueManager.m_regpacketQueue.offer(pdto);
	}

	/**
	 * Byte-saver encodes the message in place (data has room for the headers) when the request
	 * came encoded; returns the length.
	 */
	private static int encode(SIPDTO to, byte[] data, int length)
	{
		// The encoded message overwrites the plain one in the same array, so the array needs spare
		// room for the byte-saver header.
		return to.m_byteSaver ? ByteSaver.getInstance().encode(data, 0, length, data, 0, ConfigurationConstants.byteSaverSenderHeader, dynamicKey(to)) : length;
	}

	/** The byte-saver receivers with a dynamic key listen on orgPort+1 ... orgPort+20. */
	private static boolean dynamicKey(SIPDTO d)
	{
		int port = d.receiverSocket == null ? 0 : d.receiverSocket.getLocalPort();
		// With orgPort 5060, ports 5061 to 5080 count as dynamic-key receivers, while 5060 and a
		// null socket (port 0) do not.
		return port > iTelSwitchApplication.orgPort && port <= iTelSwitchApplication.orgPort + 20;
	}

	private static <T> void put(ConcurrentHashMap<ByteArray, ArrayList<T>> map, ByteArray user, ArrayList<T> list)
	{
		// Removing a user instead of storing an empty list keeps both maps free of empty lists.
		if (list.isEmpty())
			map.remove(user);
		else
			map.put(user, list);
	}

	private static ByteArray user(SIPDTO d, SIPDTO.UserHeader header)
	{
		return new ByteArray(MessageUtil.copy(d.m_data, header.m_UserName, header.m_UserNameLength));
	}

	private static ByteArray callID(SIPDTO d)
	{
		return new ByteArray(d.m_data, d.m_HeaderCallId.m_StartIndex, d.m_HeaderCallId.m_Length);
	}

	/** A quoted digest parameter without its quotes, or null when absent. */
	private static String quoted(SIPDTO d, int offset, int length)
	{
		// The first and last characters are dropped without checking that they are quotes:
		// "\"abc\"" (length 5) gives abc, and a length of 2 or less gives null.
		return length > 2 ? new String(d.m_data, offset + 1, length - 2) : null;
	}

	/** The value of the first header of that name (or compact name), or null. */
	private static String header(SIPDTO d, String name, String compact)
	{
		// Only the header section is scanned, and the first matching line wins; a null compact
		// name never matches, because equalsIgnoreCase(null) is false.
		for (String line : new String(d.m_data).split("\r\n"))
		{
			if (line.length() == 0)
				break;
			int colon = line.indexOf(':');
			if (colon > 0 && is(line.substring(0, colon).trim(), name, compact))
				return line.substring(colon + 1).trim();
		}
		return null;
	}

	private static boolean is(String name, String a, String b)
	{
		return name.equalsIgnoreCase(a) || name.equalsIgnoreCase(b);
	}

	/** The text of the first PIDF element of that name, or null. */
	private static String element(String body, String name)
	{
		// The name must follow "<" directly, so a prefixed tag such as <dm:note> does not match
		// "note"; the lazy group ends at the first "</", so "<basic>open</basic>" gives "open".
		Matcher m = Pattern.compile("<" + Pattern.quote(name) + "(\\s[^>]*)?>(.*?)</", Pattern.DOTALL).matcher(body);
		return m.find() ? m.group(2) : null;
	}

	private static byte[] bytes(String text)
	{
		// A null string stays null.
		return text == null ? null : text.getBytes();
	}
}
