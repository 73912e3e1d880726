package im;

import static im.WSMsgProcessorImpl.number;
import static im.WSMsgProcessorImpl.sendRows;
import static im.WSMsgProcessorImpl.sendToUser;
import static im.e2e.E2ESessionHandlerImplementation.createAndSendResponseMessage;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import pin.PinDTO;
import pin.PinRepository;

import presence.GroupChatDTO;
import presence.IMUtilDBActionHAndler;
import presence.MessageInfoDTO;
import presence.PushNotificationSenderThread;

import queuemanager.QueueManager;

import util.BuddyUtil;
import util.ByteArray;

/**
 * WebSocket IM, types 100-199. A message ("cid", "to" or "gid", "ts", "body", "fts"; "ecnt" > 0
 * with "ots" edits the message sent at ots) goes as it came to every published device of the
 * recipient or of each group member, is stored in vbIMMessageHistory and pushed when no device
 * has it. Typing and delivered/seen reports are passed on, reports also stored; a delete ("ts"
 * of the message, "ecnt" the scope of presence.IMProcessor) is stored and, from everyone, passed
 * on; history comes from IMHistoryDAO.
 */
public class IMProcessorImpl extends IMProcessor {
	static Logger logger = Logger.getLogger(IMProcessorImpl.class);

	public void run() {
		running = true;
		while (running) {
			try {
				RequestDTO dto = QueueManager.webSocketIMMessageQueue.take();
				PinDTO pin = WSMsgProcessorImpl.checkRequest(dto);
				// A null PIN means checkRequest has already answered the request or closed its
				// connection.
				if (pin == null)
					continue;
				switch (dto.type) {
				case MessageConstants.REQUEST_TYPE_MESSAGE:
					processMessage(dto, pin);
					break;
				case MessageConstants.REQUEST_TYPE_TYPING:
					// Typing is only relayed: it is neither stored nor answered.
					for (String ter : recipients(dto))
						sendToUser(ter, dto.jsonData.toJSONString(), null);
					break;
				case MessageConstants.REQUEST_TYPE_IM_STATUS:
					processStatus(dto);
					break;
				case MessageConstants.REQUEST_TYPE_FETCH_HISTORY:
					sendHistory(dto, pin);
					break;
				case MessageConstants.REQUEST_TYPE_DELETE_MESSAGE:
					processDelete(dto, pin);
					break;
				default:
					logger.fatal("found message not matching with any type:" + dto.type);
				}
			} catch (Exception e) {
				logger.fatal("Exception at processing websocket IM message:", e);
			}
		}
	}

	public void shutdown() {
		running = false;
	}

	/** The recipient, or the group's members but the sender. */
	private List<String> recipients(RequestDTO dto) {
		long groupID = number(dto, MessageConstants.GROUP_ID, -1);
		if (groupID <= 0)
			return Collections.singletonList(dto.toUser);
		GroupChatDTO group = BuddyUtil.getInstance().getGroupChatDetails(groupID);
		// An unknown group yields no recipients.
		ArrayList<String> members = group == null ? new ArrayList<String>() : group.memberList;
		members.remove(dto.fromUser);
		return members;
	}

	/** The key a recipient's reports name a message by: "cid", in a group "cid;member". */
	private static String terKey(RequestDTO dto, String ter) {
		// For cid "c1" and group member "200" this gives "c1;200"; in a one-to-one chat it gives
		// just "c1".
		return number(dto, MessageConstants.GROUP_ID, -1) > 0 ? dto.callID + ";" + ter : dto.callID;
	}

	private MessageInfoDTO messageInfo(RequestDTO dto, long orgClientID, long terClientID, String body) {
		MessageInfoDTO info = new MessageInfoDTO();
		long groupID = number(dto, MessageConstants.GROUP_ID, -1);
		info.groupID = groupID > 0 ? String.valueOf(groupID).getBytes() : null;
		info.orgClientID = orgClientID;
		info.terClientID = terClientID;
		info.message = body.getBytes();
		// "ts" defaults to now, and "fts" and "ots" both default to "ts".
		info.srcTimeStamp = number(dto, MessageConstants.TIMESTAMP, System.currentTimeMillis());
		info.timeStamp = String.valueOf(info.srcTimeStamp).getBytes();
		info.messagefutureTimeStamp = number(dto, MessageConstants.FUTURE_TIMESTAMP, info.srcTimeStamp);
		info.messageOldTimestamp = number(dto, MessageConstants.OLD_TIMESTAMP, info.srcTimeStamp);
		// The JSON number is narrowed to int.
		info.messageEditCount = (int) number(dto, MessageConstants.EDIT_COUNT, 0);
		return info;
	}

	private void processMessage(RequestDTO dto, PinDTO pin) {
		String body = String.valueOf(dto.jsonData.get(MessageConstants.BODY));
		InetSocketAddress src = (InetSocketAddress) dto.ctx.channel().remoteAddress();
		MessageInfoDTO info = null;
		for (String ter : recipients(dto)) {
			PinDTO terPin = PinRepository.getInstance().getPinByPinNO(ter);
			// An unknown recipient ends the loop with 404. Recipients handled before it keep their
			// delivered and stored copies, and no 200 follows.
			if (terPin == null) {
				createAndSendResponseMessage(404, "invalid to user", dto);
				return;
			}
			info = messageInfo(dto, pin.pinAccountID, terPin.pinAccountID, body);
			// For cid "c1" from "100" at ts 5 to "200", this gives "c1;100;;5;200".
			info.sessionID = dto.callID + ";" + dto.fromUser + ";;" + info.srcTimeStamp + ";" + ter;
			info.tertableKey = new ByteArray(terKey(dto, ter).getBytes());
			info.srcUser = new ByteArray(dto.fromUser.getBytes());
			info.terUser = new ByteArray(ter.getBytes());
			info.srcAddress = src.getAddress();
			info.srcPort = src.getPort();
			info.srcIMEI = dto.imei;
			if (String.valueOf(dto.subType).endsWith("_E2E"))
				info.itelInfo = "e2e=1";
			// Only a new message that reached no device is pushed; an edit is never pushed.
			if (!sendToUser(ter, dto.jsonData.toJSONString(), null) && info.messageEditCount == 0)
				PushNotificationSenderThread.pushNotificationQueue.offer(info);
			// A new message is stored once per recipient; an edit is stored once after the loop.
			if (info.messageEditCount == 0)
				IMUtilDBActionHAndler.getInstance().addToQueue(info);
		}
		// info stays null when a group has no other members, and then nothing is stored.
		if (info != null && info.messageEditCount > 0) {
			// one update covers every recipient's row of a group message
			info.actionType = MessageInfoDTO.UPDATE_MESSAGE;
			IMUtilDBActionHAndler.getInstance().addToQueue(info);
		}
		createAndSendResponseMessage(200, "", dto);
	}

	/** "sub" delivered or seen: the stored status of the requester's copy, and the sender is told. */
	private void processStatus(RequestDTO dto) {
		MessageInfoDTO info = new MessageInfoDTO();
		info.actionType = MessageInfoDTO.UPDATE_STATUS_IN_DB;
		info.tertableKey = new ByteArray(terKey(dto, dto.fromUser).getBytes());
		// Any sub other than seen counts as delivered.
		info.deliveryStatus = (short) (MessageConstants.REQUESTY_TYPE_MESSAGE_SEEN.equals(dto.subType) ? STATUS_READ : STATUS_DELIEVERED);
		info.messageDeliveryTime = info.messageSeenTime = System.currentTimeMillis();
		IMUtilDBActionHAndler.getInstance().addToQueue(info);
		sendToUser(dto.toUser, dto.jsonData.toJSONString(), null);
	}

	/**
	 * Scope -1 (the default) from everyone, -2 the sender's copy, -3 the recipient's copy (the
	 * requester received the message from "to"), -4 the whole chat with "to" or the group.
	 */
	private void processDelete(RequestDTO dto, PinDTO pin) {
		PinDTO peer = dto.toUser == null ? null : PinRepository.getInstance().getPinByPinNO(dto.toUser);
		long peerID = peer == null ? -1 : peer.pinAccountID;
		int scope = (int) number(dto, MessageConstants.EDIT_COUNT, presence.IMProcessor.DELETE_FROM_EVERYONE);
		// With -3 the requester received the message, so the peer becomes the originating client
		// and the requester the terminating one.
		boolean received = scope == presence.IMProcessor.DELETE_FROM_TER;
		MessageInfoDTO info = messageInfo(dto, received ? peerID : pin.pinAccountID, received ? pin.pinAccountID : peerID, "");
		// The delete scope travels to the database handler in the edit count field.
		info.messageEditCount = scope;
		info.actionType = scope == presence.IMProcessor.DELETE_CHAT_THREAD ? MessageInfoDTO.DELETE_CHAT_THREAD : MessageInfoDTO.UPDATE_MESSAGE;
		IMUtilDBActionHAndler.getInstance().addToQueue(info);
		// Only a delete from everyone reaches the other side; the other scopes change stored rows
		// alone.
		if (scope == presence.IMProcessor.DELETE_FROM_EVERYONE) {
			for (String ter : recipients(dto))
				sendToUser(ter, dto.jsonData.toJSONString(), null);
		}
		createAndSendResponseMessage(200, "", dto);
	}

	/**
	 * By message keys ("cids", "cidType" 0 sent / 1 received, "gid"), else the chat with "to" or
	 * the group ("sessionID", "tots"), else the last message of every chat.
	 */
	private void sendHistory(RequestDTO dto, PinDTO pin) {
		IMHistoryDAO dao = new IMHistoryDAO();
		ArrayList<IMHistoryDTO> future = new ArrayList<IMHistoryDTO>(), list;
		long groupID = number(dto, MessageConstants.GROUP_ID, -1);
		JSONArray callIDs = (JSONArray) dto.jsonData.get(MessageConstants.CALL_IDS);
		if (callIDs != null) {
			// Every "cids" entry must be a JSON string; any other element makes toArray throw
			// ArrayStoreException, and the request gets no reply.
			list = dao.getMessageHistory(pin.pinAccountID, groupID, (String[]) callIDs.toArray(new String[0]), (int) number(dto, MessageConstants.CALL_ID_TYPE, 0), future);
		} else {
			PinDTO peer = dto.toUser == null ? null : PinRepository.getInstance().getPinByPinNO(dto.toUser);
			list = dao.getMessageHistory(pin.pinAccountID, (String) dto.jsonData.get(MessageConstants.SESSION_ID), groupID, peer == null ? -1 : peer.pinAccountID,
					number(dto, MessageConstants.TO_TIMESTAMP, 0), future);
		}
		// Rows from future come after the main list.
		list.addAll(future);
		JSONArray rows = new JSONArray();
		for (IMHistoryDTO message : list) {
			JSONObject row = new JSONObject();
			row.put(MessageConstants.FROM_USER, message.sender);
			row.put(MessageConstants.TO_USER, message.receiver);
			row.put(MessageConstants.SESSION_ID, message.sessionID);
			row.put(MessageConstants.CALLID, message.tertableKey);
			row.put(MessageConstants.BODY, message.msgContent);
			row.put(MessageConstants.STATUS, message.status);
			row.put(MessageConstants.TIMESTAMP, message.timeStamp);
			row.put(MessageConstants.FUTURE_TIMESTAMP, message.futureTimeStamp);
			row.put(MessageConstants.EDIT_COUNT, message.messageEditCount);
			// Only group messages carry "gid".
			if (message.groupID > 0)
				row.put(MessageConstants.GROUP_ID, message.groupID);
			rows.add(row);
		}
		sendRows(dto, MessageConstants.BODY, rows);
	}
}
