package presence;

import bytesaver.ByteSaver;

import core.ConfigurationConstants;
import core.iTelSwitchApplication;

import factory.MessageFactory;

import java.net.DatagramPacket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import pin.PinDTO;
import pin.PinRepository;

import queuemanager.QueueManager;

import registrar.GroupChatUpdater;
import registrar.Registrar;

import sipmessageparser.DeclareHeaderValue;
import sipmessageparser.SIPDTO;
import sipmessageparser.SIPStatus;

import timers.TimerManager;

import util.ByteArray;
import util.ByteArrayBuffer;
import util.MessageUtil;

/**
 * SIP MESSAGE instant messaging. A MESSAGE (To the recipient, or X-Group-ID for the other members
 * of a group; one Call-ID per message) is answered 200, stored, and sent to each published device
 * of each recipient under a new Call-ID, pushed when no device is open. A device's 200 marks it
 * delivered; a MESSAGE with X-IM-Status on that Call-ID marks it seen. The sender's devices get
 * each as a report (X-IM-Status 1 or 4, X-Time-Stamp of the message), whose 200 acknowledges it.
 * What a user missed is sent when the user publishes; X-IM-History asks for a page of history and
 * X-Group-Action requests go to the group chat updater.
 */
public class IMProcessorImplementation extends IMProcessor
{
	static Logger logger = Logger.getLogger(IMProcessorImplementation.class);
	private static final int BUFFER_SIZE = 8192;
	private static final long PURGE_INTERVAL = 10000L;
	private IMUtil imUtil = new IMUtil();
	/**
	 * purge acts at most once per PURGE_INTERVAL.
	 */
	private long lastPurgeTime = System.currentTimeMillis();

	public IMProcessorImplementation()
	{
		terMessageMap = new HashMap<ByteArray, MessageInfoDTO>();
		orgMessageMap = new HashMap<ByteArray, MessageInfoDTO>();
		buffer = new byte[BUFFER_SIZE];
		packet = new DatagramPacket(buffer, BUFFER_SIZE);
		setName("IMProcessor");
	}

	public void run()
	{
		running = true;
		while (running)
		{
			try
			{
				// The one-second poll lets purge run when no message arrives.
				sipDTO = QueueManager.m_IMMessageQueue.poll(1, TimeUnit.SECONDS);
				purge();
				if (sipDTO == null)
					continue;
				int status = sipDTO.m_Status.m_statusName;
				// Every 2xx is taken as a device answering a message or report of the switch.
				if (status >= 200 && status < 300)
					processUpdate200Ok(sipDTO);
				else if (status == SIPStatus.MESSAGE)
				{
					String groupAction = header(sipDTO, DeclareHeaderValue.groupActionHeader);
					String history = header(sipDTO, DeclareHeaderValue.historyHeader);
					// A MESSAGE carrying several of these headers is handled by the first match in
					// this order: status, then group action, then history.
					if (header(sipDTO, DeclareHeaderValue.imStatusHeader) != null)
						processStatusUpdate(sipDTO, packet);
					else if (groupAction != null)
						processGroupRequest(sipDTO, groupAction);
					else if (history != null)
						processHistoryRequest(sipDTO, history);
					else
						processMessage(sipDTO);
				}
			}
			catch (Exception e)
			{
				logger.fatal("Exception at processing IM message:", e);
			}
		}
	}

	public void shutdown()
	{
		// No interrupt is sent, so the loop ends after its current poll, within about a second.
		running = false;
	}

	private void processMessage(SIPDTO d)
	{
		ByteArray callID = callID(d);
		// The maps are shared with the synchronized methods, which other threads may call.
		synchronized (this)
		{
			// a retransmission is answered again but handled once
			if (orgMessageMap.containsKey(callID))
			{
				respond(d, 200, packet);
				return;
			}
		}
		ByteArray srcUser = user(d, d.m_HeaderFrom);
		PinDTO srcPin = PinRepository.getInstance().getPinByPinNO(srcUser.toString());
		String group = header(d, DeclareHeaderValue.groupIDHeader);
		ArrayList<String> recipients = new ArrayList<String>();
		if (group == null)
			recipients.add(user(d, d.m_HeaderTo).toString());
		else
		{
			GroupChatDTO groupDTO = GroupChatUpdater.getInstance().getGroupChatDTO(Long.parseLong(group));
			// Only a member may write to a group. A non-member ends with no recipients and gets
			// 404.
			if (groupDTO != null && groupDTO.memberList.contains(srcUser.toString()))
				recipients.addAll(groupDTO.memberList);
			recipients.remove(srcUser.toString());
		}
		ArrayList<PinDTO> terPins = new ArrayList<PinDTO>();
		for (String to : recipients)
		{
			PinDTO terPin = PinRepository.getInstance().getPinByPinNO(to);
			if (terPin != null)
				terPins.add(terPin);
		}
		// 404 means the sender has no PIN or no recipient has one. The message is then not stored.
		if (srcPin == null || terPins.isEmpty())
		{
			respond(d, 404, packet);
			return;
		}
		// The 200 goes out before storing, and retransmissions of this MESSAGE are answered from
		// orgMessageMap.
		respond(d, 200, packet);

		MessageInfoDTO dto = new MessageInfoDTO();
		dto.srcCallID = callID;
		dto.srcAddress = d.m_IpAddress;
		dto.srcPort = d.m_PortNo;
		dto.srcUser = srcUser;
		dto.srcFromTag = MessageUtil.copy(d.m_data, d.m_HeaderFrom.m_Tag, d.m_HeaderFrom.m_TagLength);
		dto.srcIMEI = d.m_imeiNumber;
		dto.orgClientID = srcPin.pinAccountID;
		dto.message = body(d);
		dto.groupID = group == null ? null : group.getBytes();
		// This is the sender's X-Time-Stamp, or the arrival time when the header is absent.
		dto.timeStamp = ("" + timeStamp(d)).getBytes();
		dto.updateClearingTime();
		synchronized (this)
		{
			orgMessageMap.put(callID, dto);
		}
		for (PinDTO terPin : terPins)
		{
			// Each recipient gets its own copy with a new Call-ID and From tag. The database queue
			// gets a separate clone, so the state changes made by deliver do not land on the
			// queued object.
			MessageInfoDTO m = dto.clone();
			m.terUser = new ByteArray(terPin.pinNO.getBytes());
			m.terClientID = terPin.pinAccountID;
			m.tertableKey = new ByteArray(MessageUtil.pickCallID());
			m.terFromTag = MessageUtil.pickTag();
			// For example: abc@h;1001;t9;1500;1002.
			m.sessionID = callID + ";" + srcUser + ";" + new String(dto.srcFromTag) + ";" + new String(dto.timeStamp) + ";" + terPin.pinNO;
			IMUtilDBActionHAndler.getInstance().addToQueue(m.clone());
			deliver(m, packet);
		}
	}

	/**
	 * Sends the message to each published device of its recipient; pushed when no device is
	 * open, the retransmissions (IMTimeOutElement) push when none answers.
	 */
	static void deliver(MessageInfoDTO m, DatagramPacket p)
	{
		ArrayList<PublishInfoDTO> devices = Registrar.getInstance().getPublishInfoList(m.terUser);
		// No published device, so the message is only pushed.
		if (devices == null)
		{
			PushNotificationSenderThread.pushNotificationQueue.offer(m);
			return;
		}
		boolean push = true;
		for (PublishInfoDTO pub : devices)
			push &= pub.m_BasicStatus != PublishInfoDTO.STATUS_OPEN;
		for (int i = 0; i < devices.size(); i++)
			getInstance().createMessageToSendToTer(m, p, devices.get(i), false, push && i == 0);
	}

	/**
	 * The message (or, with seenReport, the report of its status) to one device, retransmitted
	 * until that device answers. The devices of a user share the DTO, each under its own key.
	 */
	public synchronized void createMessageToSendToTer(MessageInfoDTO m, DatagramPacket p, PublishInfoDTO pub, boolean seenReport, boolean isPushRequired)
	{
		// A user's devices share m, so terIMEI and state hold the values from the last device sent
		// to.
		m.terIMEI = pub.imei;
		m.state = seenReport ? IMTimeOutElement.IM_STATE.IM_READ_SEND : IMTimeOutElement.IM_STATE.IM_SEND;
		m.updateClearingTime();
		terMessageMap.put(key(m.tertableKey, pub.imei), m);
		// A report has an empty body and carries its status in the X-IM-Status header.
		sendRequest(DeclareHeaderValue.m_methodMessage, m.srcUser, pub, m.tertableKey, m.terFromTag, headers(m, seenReport), seenReport ? new byte[0] : m.message, p);
		// The first retransmission comes 400 ms later.
		TimerManager.m_NotifyTimeOutQueue.offer(new IMTimeOutElement(p, pub.receiverSocket, (short) 2, System.currentTimeMillis() + 400L, m.state, m));
		if (isPushRequired)
			PushNotificationSenderThread.pushNotificationQueue.offer(m);
	}

	/**
	 * A device's 200: to a message, it is delivered (and reported to the sender); to a report, the
	 * report is acknowledged.
	 */
	public synchronized void processUpdate200Ok(SIPDTO d)
	{
		// The answering device's IMEI picks the entry. An answer after purge, or to a history
		// message, finds nothing and is ignored.
		MessageInfoDTO m = terMessageMap.get(key(callID(d), d.m_imeiNumber));
		if (m == null)
			return;
		// Because the devices share m, only the first device's 200 marks the message delivered and
		// reports it.
		if (m.state == IMTimeOutElement.IM_STATE.IM_SEND)
		{
			m.state = IMTimeOutElement.IM_STATE.IM_OK_RECEIVED;
			m.deliveryStatus = STATUS_DELIEVERED;
			m.messageDeliveryTime = System.currentTimeMillis();
			updateStatus(m, m.tertableKey);
			report(m, packet);
		}
		else if (m.state == IMTimeOutElement.IM_STATE.IM_READ_SEND)
		{
			m.state = IMTimeOutElement.IM_STATE.IM_READ_OK_RECEIVED;
			// A report of a seen message becomes seen and acknowledged, and any other report
			// becomes acknowledged. The update goes to srcCallID, which report set to the
			// message's own ter Call-ID.
			m.deliveryStatus = (short) (m.deliveryStatus == STATUS_READ ? STATUS_READ_ACKNOWLEDGED : STATUS_ACKNOWLEDGED);
			updateStatus(m, m.srcCallID);
		}
	}

	/**
	 * The recipient saw the message of that Call-ID: stored and reported, unless the recipient
	 * keeps its seen notifications from the sender.
	 */
	public synchronized void processStatusUpdate(SIPDTO d, DatagramPacket p)
	{
		ByteArray callID = callID(d);
		MessageInfoDTO m = terMessageMap.get(key(callID, d.m_imeiNumber));
		if (m == null)
			m = imUtil.getMessageInfoByTerCallID(callID);
		// 481 is sent when the Call-ID matches no message.
		respond(d, m == null ? 481 : 200, p);
		// The status only moves forward, so a repeated seen is answered but not stored or reported
		// again.
		if (m == null || m.deliveryStatus >= STATUS_READ)
			return;
		HashMap<Long, BuddyInfoDTO> buddies = BuddyListRepository.getInstance().getBuddyListBySubscriberID(m.terClientID);
		BuddyInfoDTO sender = buddies == null ? null : buddies.get(m.orgClientID);
		// A sender missing from the buddy list is still told.
		if (sender != null && !sender.sendSeenNotification)
			return;
		m.state = IMTimeOutElement.IM_STATE.IM_READ_RECEIVED;
		m.deliveryStatus = STATUS_READ;
		m.messageSeenTime = System.currentTimeMillis();
		updateStatus(m, m.tertableKey);
		report(m, p);
	}

	/**
	 * The sender's ACK to the 200 of its MESSAGE ends that exchange: no retransmission can follow.
	 */
	public synchronized void processACKMessage(SIPDTO d)
	{
		orgMessageMap.remove(callID(d));
	}

	/**
	 * What the user missed: its messages to the publishing device, reports of its own messages to
	 * its devices, and its pending group events.
	 */
	public void deliverNonDeliveredMessageToUser(MessageHistoryParamDTO param)
	{
		PinDTO pin = PinRepository.getInstance().getPinByAccountID(param.requestByClientID);
		if (pin == null)
			return;
		PublishInfoDTO device = Registrar.getInstance().getPublishInfo(new ByteArray(pin.pinNO.getBytes()), param.imei);
		DatagramPacket p = new DatagramPacket(new byte[BUFFER_SIZE], BUFFER_SIZE);
		for (MessageInfoDTO m : imUtil.getNotDelieveredMessageDTO(param.requestByClientID))
		{
			// The user's own messages return only as reports. Messages to the user go only to the
			// publishing device, and are skipped when that device has no publish record.
			if (m.orgClientID == param.requestByClientID)
				report(m, p);
			else if (device != null)
				createMessageToSendToTer(m, p, device, false, false);
		}
		GroupChatDTO events = new GroupChatDTO();
		events.actionType = GroupChatDTO.GROUP_CHAT_PENDING_EVENT;
		events.fromUser = pin.pinNO;
		GroupChatUpdater.getInstance().addToQueue(events);
	}

	/**
	 * A page of history to the client's devices, each message once with its status.
	 */
	public void deliverMesssageHistoryToUser(ArrayList<MessageInfoDTO> messageHistory, long clientID)
	{
		PinDTO pin = PinRepository.getInstance().getPinByAccountID(clientID);
		ArrayList<PublishInfoDTO> devices = pin == null ? null : Registrar.getInstance().getPublishInfoList(new ByteArray(pin.pinNO.getBytes()));
		if (devices == null)
			return;
		DatagramPacket p = new DatagramPacket(new byte[BUFFER_SIZE], BUFFER_SIZE);
		for (MessageInfoDTO m : messageHistory)
		{
			for (PublishInfoDTO pub : devices)
				sendRequest(DeclareHeaderValue.m_methodMessage, m.srcUser, pub, m.tertableKey, m.terFromTag, headers(m, true), m.message, p);
		}
	}

	/**
	 * History up to the time of X-IM-History (0 = now): with the peer in To, of the group of
	 * X-Group-ID, or (To no account, e.g. "*") the last message of each thread.
	 */
	private void processHistoryRequest(SIPDTO d, String toTime)
	{
		PinDTO pin = PinRepository.getInstance().getPinByPinNO(user(d, d.m_HeaderFrom).toString());
		respond(d, pin == null ? 404 : 200, packet);
		if (pin == null)
			return;
		MessageHistoryParamDTO param = new MessageHistoryParamDTO();
		param.requestByClientID = pin.pinAccountID;
		// 0 or a negative value means now. A value that is not a number throws after the 200 was
		// sent.
		param.toTime = Long.parseLong(toTime) > 0 ? Long.parseLong(toTime) : System.currentTimeMillis();
		String group = header(d, DeclareHeaderValue.groupIDHeader);
		PinDTO peer = PinRepository.getInstance().getPinByPinNO(user(d, d.m_HeaderTo).toString());
		if (group != null)
			param.groupID = Long.parseLong(group);
		else if (peer != null)
			param.messageHistoryOfClientID = peer.pinAccountID;
		else
			param.lastMessageOnly = true;
		OldMessageSenderThread.getInstance().addToQueue(param);
	}

	/**
	 * A group request: the action, X-Group-ID, X-Group-Name (topic), X-Time-Stamp and the PINs it
	 * names, comma-separated in the body.
	 */
	private void processGroupRequest(SIPDTO d, String action)
	{
		GroupChatDTO dto = new GroupChatDTO();
		// A malformed action or group ID throws here, before the 200, so no response goes out.
		dto.actionType = Byte.parseByte(action);
		dto.groupID = Long.parseLong(header(d, DeclareHeaderValue.groupIDHeader));
		dto.fromUser = user(d, d.m_HeaderFrom).toString();
		String topic = header(d, DeclareHeaderValue.groupNameHeader);
		dto.groupChatTopicName = topic == null ? null : topic.getBytes();
		dto.timeStamp = timeStamp(d);
		String members = new String(body(d)).trim();
		// For example, "1001 , 1002" gives [1001, 1002], and an empty body gives an empty list.
		dto.memberList = new ArrayList<String>(members.isEmpty() ? new ArrayList<String>() : Arrays.asList(members.split("\\s*,\\s*")));
		respond(d, 200, packet);
		GroupChatUpdater.getInstance().addToQueue(dto);
	}

	/** The sender's devices get the message's status (its 200 acknowledges it). */
	private void report(MessageInfoDTO m, DatagramPacket p)
	{
		ArrayList<PublishInfoDTO> devices = Registrar.getInstance().getPublishInfoList(m.srcUser);
		if (devices == null)
			return;
		MessageInfoDTO r = m.clone();
		// Roles are swapped: the report goes from the recipient to the sender's devices.
		r.srcUser = m.terUser;
		r.terUser = m.srcUser;
		r.srcCallID = m.tertableKey;
		r.tertableKey = new ByteArray(MessageUtil.pickCallID());
		r.terFromTag = MessageUtil.pickTag();
		for (PublishInfoDTO pub : devices)
			createMessageToSendToTer(r, p, pub, true, false);
	}

	/** Exchanges are dropped a minute after their last change. */
	private synchronized void purge()
	{
		long now = System.currentTimeMillis();
		if (now - lastPurgeTime < PURGE_INTERVAL)
			return;
		lastPurgeTime = now;
		// Entries are cleared by their own clearing time, whatever state they reached.
		terMessageMap.values().removeIf(m -> m.messageClearingTime < now);
		orgMessageMap.values().removeIf(m -> m.messageClearingTime < now);
	}

	/** The status of the stored message (the row of that ter Call-ID) is updated. */
	private static void updateStatus(MessageInfoDTO m, ByteArray terCallID)
	{
		MessageInfoDTO update = m.clone();
		update.actionType = MessageInfoDTO.UPDATE_STATUS_IN_DB;
		update.tertableKey = terCallID;
		IMUtilDBActionHAndler.getInstance().addToQueue(update);
	}

	private static String headers(MessageInfoDTO m, boolean withStatus)
	{
		// Each present header ends with CRLF. Messages leave out the status, and reports and
		// history carry it.
		return (m.timeStamp == null ? "" : DeclareHeaderValue.timeStampHeader + ": " + new String(m.timeStamp) + "\r\n")
				+ (m.groupID == null ? "" : DeclareHeaderValue.groupIDHeader + ": " + new String(m.groupID) + "\r\n")
				+ (withStatus ? DeclareHeaderValue.imStatusHeader + ": " + m.deliveryStatus + "\r\n" : "");
	}

	/**
	 * Sends a request of the switch to a published device (encoded for a byte-saver device); the
	 * packet keeps it, for retransmission.
	 */
	public static void sendRequest(byte[] method, ByteArray from, PublishInfoDTO to, ByteArray callID, byte[] fromTag, String headers, byte[] body, DatagramPacket p)
	{
		// The Request-URI and To both name the device's published IP and port.
		byte[] address = (to.m_publishIP.getHostAddress() + ":" + to.m_publishPort).getBytes();
		ByteArrayBuffer b = new ByteArrayBuffer(p.getData());
		b.append(method).append(' ').append(DeclareHeaderValue.m_Sip).append(to.m_PublishUserName).append('@').append(address).append(' ')
				.append(DeclareHeaderValue.m_SipVersion).append('\r', '\n');
		b.append(DeclareHeaderValue.m_headerVia).append(' ').append(DeclareHeaderValue.m_SipVersionwithUDP).append(' ').append(ConfigurationConstants.orgBindIP)
				.append(':').append(ConfigurationConstants.orgBindPort).append(';').append(DeclareHeaderValue.m_ViaParamBranch).append('=')
				.append(MessageUtil.pickBranch()).append('\r', '\n');
		b.append(DeclareHeaderValue.m_headerFrom).append(' ', '<').append(DeclareHeaderValue.m_Sip).append(from).append('@').append(ConfigurationConstants.orgBindIP)
				.append(':').append(ConfigurationConstants.orgBindPort).append('>', ';').append(DeclareHeaderValue.m_Tag).append('=').append(fromTag).append('\r', '\n');
		b.append(DeclareHeaderValue.m_headerTo).append(' ', '<').append(DeclareHeaderValue.m_Sip).append(to.m_PublishUserName).append('@').append(address)
				.append('>', '\r', '\n');
		b.append(DeclareHeaderValue.m_headerCallId).append(' ').append(callID).append('\r', '\n');
		b.append(DeclareHeaderValue.m_headerCseq).append(' ').append(MessageUtil.pickCSeqNo()).append(' ').append(method).append('\r', '\n');
		if (to.imei != null)
			b.append(DeclareHeaderValue.m_HeaderXiTelIMEI).append(' ').append(to.imei.getBytes()).append('\r', '\n');
		b.append(headers.getBytes());
		// Content-Type goes only with a body, while Content-Length is always written and is 0 for
		// a report.
		if (body.length > 0)
			b.append(DeclareHeaderValue.m_headerContentType).append(" text/plain\r\n".getBytes());
		b.append(DeclareHeaderValue.m_headerContentLength).append(' ').append(body.length).append('\r', '\n').append('\r', '\n').append(body);
		int length = b.length;
		if (to.isByteSaver)
			length = to.isDynamicKey ? ByteSaver.getInstance().encodeWithDynamickey(b.arr, b.length)
					: ByteSaver.getInstance().encode(b.arr, 0, b.length, b.arr, 0, to.byteSaverSenderHeader, false);
		p.setData(b.arr, 0, length);
		p.setAddress(to.m_publishIP);
		p.setPort(to.m_publishPort);
		iTelSwitchApplication.sendSignalMessage(to.receiverSocket, p, null, (short) 2);
	}

	private static void respond(SIPDTO d, int code, DatagramPacket p)
	{
		MessageFactory.getInstance().createReponseMessage(d, code, p, null);
		iTelSwitchApplication.sendSignalMessage(d.receiverSocket, p, null, (short) 2);
	}

	/** terMessageMap key of a device: the Call-ID, or "Call-ID:IMEI" (as IMTimeOutElement forms it). */
	private static ByteArray key(ByteArray callID, String imei)
	{
		// A device without an IMEI is keyed by the bare Call-ID.
		return imei == null ? callID : new ByteArray((callID + ":" + imei).getBytes());
	}

	private static long timeStamp(SIPDTO d)
	{
		String value = header(d, DeclareHeaderValue.timeStampHeader);
		// A value that is not a number throws, and the loop in run logs it.
		return value == null ? System.currentTimeMillis() : Long.parseLong(value);
	}

	private static ByteArray callID(SIPDTO d)
	{
		return new ByteArray(d.m_data, d.m_HeaderCallId.m_StartIndex, d.m_HeaderCallId.m_Length);
	}

	private static ByteArray user(SIPDTO d, SIPDTO.UserHeader header)
	{
		return new ByteArray(MessageUtil.copy(d.m_data, header.m_UserName, header.m_UserNameLength));
	}

	private static byte[] body(SIPDTO d)
	{
		// ISO-8859-1 maps one byte to one char, so the index is also the byte offset. The copy is
		// capped at the bytes that follow, even if Content-Length claims more.
		int start = new String(d.m_data, StandardCharsets.ISO_8859_1).indexOf("\r\n\r\n") + 4;
		return MessageUtil.copy(d.m_data, start, Math.min(d.m_ContentLength, d.m_data.length - start));
	}

	/** The value of the first header of that name, or null. */
	private static String header(SIPDTO d, String name)
	{
		// The scan stops at the blank line, so body lines are never read as headers. The name
		// matches case-insensitively and must be followed directly by a colon.
		for (String line : new String(d.m_data).split("\r\n"))
		{
			if (line.isEmpty())
				break;
			if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1))
				return line.substring(name.length() + 1).trim();
		}
		return null;
	}
}
