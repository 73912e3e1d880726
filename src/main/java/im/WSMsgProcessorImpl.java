/*
 * Handles presence-side WebSocket requests in a loop: run takes each request from
 * QueueManager.webSocketPresenceMessageQueue, checkRequest admits it, and process dispatches by
 * type, either answering itself or falling through to a shared 200 answer. Login registers the
 * connection under key(user, imei) in QueueManager.contextByUsername, and checkRequest closes any
 * other connection that sends a request under that key. Publishing creates the user's PublishDTO
 * and device entry; removeDevices, reached from unpublish, leave and cleanupExpiredPublish, drops
 * them again and tells the buddies when the last device goes. Buddy and push-URL changes are
 * queued to BuddyAndSubscriptionUpdater and status queries to NotifyMessageSender; the static
 * helpers are also used by IMProcessorImpl.
 */
package im;

import static im.e2e.E2ESessionHandlerImplementation.createAndSendResponseMessage;

import billing.PinFirtUseTimeUpdater;

import client.ClientDTO;
import client.ClientRepository;

import core.ConfigurationConstants;
import core.iTelSwitchApplication;

import databasemanager.DatabaseManager;

import factory.MessageFactory;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import pin.PinDTO;
import pin.PinRepository;

import presence.BuddyInfoDTO;
import presence.BuddyListRepository;
import presence.GroupChatDTO;
import presence.PushNotificationRepository;

import queuemanager.QueueManager;

import registrar.ImAndPresenceUtilDTO;
import registrar.UserInfo;
import registrar.UserRepository;

import util.BuddyUtil;
import util.ByteArray;

/**
 * WebSocket requests of types 0-50: login (the answer to the nonce is the MD5 hex of
 * "uid:nonce:password"), publish, subscribe, buddy and group requests, account deletion and
 * clones. Published devices live only in memory, user -> PublishDTO; a device list is replaced,
 * never changed, so readers may iterate it.
 */
public class WSMsgProcessorImpl extends WSMsgProcessor {
	static Logger logger = Logger.getLogger(WSMsgProcessorImpl.class);
	/**
	 * Entries appear when a device is first published and go when removeDevices drops the user's
	 * last device.
	 */
	private ConcurrentHashMap<String, PublishDTO> m_publishByUser = new ConcurrentHashMap<String, PublishDTO>();

	/**
	 * An exception from one request is logged and the loop goes on to the next; running is checked
	 * only between requests.
	 */
	public void run() {
		running = true;
		while (running) {
			try {
				RequestDTO dto = QueueManager.webSocketPresenceMessageQueue.take();
				PinDTO pin = checkRequest(dto);
				if (pin != null)
					process(dto, pin);
			} catch (Exception e) {
				logger.fatal("Exception at processing websocket presence message:", e);
			}
		}
	}

	public void shutdown() {
		running = false;
	}

	/**
	 * What every request must bring (as for the end-to-end keys): a user, an IMEI when
	 * multiterminality is on, the connection the user logged in on (else it is closed) and a known
	 * PIN. Returns the PIN, or null when the request was refused.
	 */
	public static PinDTO checkRequest(RequestDTO dto) {
		// A missing identity is answered with 400, naming the user error first when both the user
		// and the IMEI are missing.
		if (dto.fromUser == null || (iTelSwitchApplication.allowMultiterminality && dto.imei == null)) {
			createAndSendResponseMessage(400, dto.fromUser == null ? MessageConstants.ERROR_INVALID_FROM_USER : MessageConstants.ERROR_INVALID_IMEI, dto);
			return null;
		}
		// Login is exempt because it is what registers the connection. The comparison is by
		// reference: for user u1 on IMEI i9, only the context stored under "u1;i9" passes, so
		// after a second login under that key the first connection is closed at its next request.
		if (dto.type != MessageConstants.REQUEST_TYPE_LOGIN && QueueManager.contextByUsername.get(key(dto.fromUser, dto.imei)) != dto.ctx) {
			logger.debug("Received message from a connection the user did not log in on, closing it");
			dto.ctx.close();
			return null;
		}
		PinDTO pin = PinRepository.getInstance().getPinByPinNO(dto.fromUser);
		// The 404 is sent here and null returned, so callers only need to skip the request.
		if (pin == null)
			createAndSendResponseMessage(404, MessageConstants.ERROR_INVALID_FROM_USER, dto);
		return pin;
	}

	/** The key of QueueManager.contextByUsername, as WebSocketHandler reads it back. */
	static String key(String user, String imei) {
		// Without an IMEI, as when multiterminality is off, the key is the bare user name, so one
		// connection per user is kept.
		return imei == null ? user : user + ";" + imei;
	}

	/** A number of the request's JSON, or the default when it is absent. */
	public static long number(RequestDTO dto, String key, long defaultValue) {
		Object value = dto.jsonData.get(key);
		// Accepts a JSON number or a numeric string: "gid":"17" and "gid":17 both give 17. A value
		// Long.parseLong rejects, such as 1.5, throws NumberFormatException, which the calling run
		// loop logs.
		return value == null ? defaultValue : Long.parseLong(value.toString());
	}

	/** Writes the text to every published device of the user but one; false when none has it. */
	public static boolean sendToUser(String user, String text, ChannelHandlerContext except) {
		// The device list is read once, and removeDevices replaces it rather than editing it, so
		// the list being iterated here does not change underneath. processUpdateToClone passes the
		// requester's context as except.
		PublishDTO pub = user == null ? null : getInstance().getPublishDTO(user, false);
		boolean sent = false;
		for (UniqueDeviceDTO device : pub == null ? Collections.<UniqueDeviceDTO> emptyList() : pub.detailByImeiList) {
			if (device.ctx != except) {
				device.ctx.writeAndFlush(new TextWebSocketFrame(text));
				sent = true;
			}
		}
		return sent;
	}

	/** Answers the requester with the rows under the key, beside its request type and user. */
	public static void sendRows(RequestDTO dto, String key, JSONArray rows) {
		JSONObject reply = new JSONObject();
		reply.put(MessageConstants.TYPE, dto.type);
		reply.put(MessageConstants.USER_NAME, dto.fromUser);
		reply.put(key, rows);
		dto.ctx.writeAndFlush(new TextWebSocketFrame(reply.toJSONString()));
	}

	private void process(RequestDTO dto, PinDTO pin) throws Exception {
		// Cases that end in break fall to the shared 200 answer after the switch. Cases that
		// return either answer for themselves or, like notify and acknowledgements, get no answer
		// from this method.
		switch (dto.type) {
		case MessageConstants.REQUEST_TYPE_LOGIN:
			processLoginRequest(dto);
			return;
		case MessageConstants.REQUEST_TYPE_PUBLISH:
			publish(dto, pin);
			return;
		case MessageConstants.REQUEST_TYPE_SUBSCRIBE:
			// A named buddy other than "*" is added first: as a pending subscriber when "to" is
			// not a known PIN, and as a buddy when it is a PIN not yet in the requester's buddy
			// map. The status query then goes out in every case.
			if (dto.toUser != null && !dto.toUser.equals("*")) {
				PinDTO toPin = PinRepository.getInstance().getPinByPinNO(dto.toUser);
				HashMap<Long, BuddyInfoDTO> buddies = BuddyListRepository.getInstance().getBuddyListBySubscriberID(pin.pinAccountID);
				String name = (String) dto.jsonData.get(MessageConstants.NAME);
				if (toPin == null)
					buddyAction(ImAndPresenceUtilDTO.ACTION_ADD_TO_PENDING_SUBSCRIBER, dto.fromUser, dto.toUser, name, 0, null);
				else if (buddies == null || !buddies.containsKey(toPin.pinAccountID))
					buddyAction(ImAndPresenceUtilDTO.ACTION_ADD_BUDDY, dto.fromUser, dto.toUser, name, 0, null);
			}
			notify(dto);
			break;
		case MessageConstants.REQUEST_TYPE_UNSUBSCRIBE:
			// A PIN removes the buddy; any other number removes the pending subscription, with the
			// two users passed in the reverse order to how subscribe added it.
			if (PinRepository.getInstance().getPinByPinNO(dto.toUser) != null)
				buddyAction(ImAndPresenceUtilDTO.ACTION_REMOVE_BUDDY, dto.fromUser, dto.toUser, null, 0, null);
			else
				buddyAction(ImAndPresenceUtilDTO.ACTION_REMOVE_PENDING_SUBSCRIBER, dto.toUser, dto.fromUser, null, 0, null);
			break;
		case MessageConstants.REQUEST_TYPE_BLOCK:
		case MessageConstants.REQUEST_TYPE_UNBLOCK:
			// Block and unblock differ only in the status byte written to the buddy row.
			buddyAction(ImAndPresenceUtilDTO.ACTION_UPDATE_BUDDY_STATUS, dto.fromUser, dto.toUser, null,
					dto.type == MessageConstants.REQUEST_TYPE_BLOCK ? BuddyInfoDTO.BUDDY_STATUS_BLOCK : BuddyInfoDTO.BUDDY_STATUS_ACTIVE, null);
			break;
		case MessageConstants.REQUEST_TYPE_NOTIFY:
		case MessageConstants.REQUEST_TYPE_GET_BUDDY_INFO:
			notify(dto);
			return;
		case MessageConstants.REQUEST_TYPE_CREATE_GROUP:
			createGroup(dto);
			break;
		case MessageConstants.REQUEST_TYPE_UPDATE_GROUP:
			// False means updateGroup has already sent 404, so the 200 below is skipped.
			if (!updateGroup(dto))
				return;
			break;
		case MessageConstants.REQUEST_TYPE_GROUP_INFO:
			groupInfo(dto);
			return;
		case MessageConstants.REQUEST_TYPE_ACK:
			// a group event (vbGroupChatPendingNotification) or a buddy's pending notification
			if (number(dto, MessageConstants.GROUP_ID, -1) > 0)
				BuddyUtil.getInstance().upateEventResponse(dto.fromUser, number(dto, MessageConstants.GROUP_ID, -1), number(dto, MessageConstants.TIMESTAMP, 0));
			else
				buddyAction(ImAndPresenceUtilDTO.ACTION_HANDLE_UNINSTALLED_RESPONSE, dto.toUser, dto.fromUser, null, 0, null);
			return;
		// dropClient returning more than zero is answered with 200; anything else gets 500.
		case MessageConstants.REQUEST_TYPE_USER_DELETED:
			// the account deletes itself; its buddies get a type 48 notification when they publish
			createAndSendResponseMessage(BuddyUtil.getInstance().dropClient(pin.pinAccountID) > 0 ? 200 : 500, "", dto);
			return;
		case MessageConstants.REQUEST_TYPE_UPDATE_TO_CLONE:
			processUpdateToClone(dto);
			return;
		default:
			logger.fatal("found message not matching with any type:" + dto.type);
			return;
		}
		createAndSendResponseMessage(200, "", dto);
	}

	public void processLoginRequest(RequestDTO dto) {
		String nonce = (String) dto.jsonData.get(MessageConstants.NONCE);
		// Either the value of MessageFactory.getNonce or the value of getOldNonce is accepted; any
		// other or missing nonce gets 401 before the user is looked up.
		if (nonce == null || !(nonce.equals(new String(MessageFactory.getNonce())) || nonce.equals(new String(MessageFactory.getOldNonce())))) {
			createAndSendResponseMessage(401, MessageConstants.ERROR_INVALID_NONCE, dto);
			return;
		}
		UserInfo user = UserRepository.getInstance().getUserInformation(new ByteArray(dto.fromUser.getBytes()));
		// With user u1, nonce n and password p, the client must send the MD5 hex of "u1:n:p" as
		// "password"; a missing or wrong value, or an unknown user, gets 403.
		if (user == null || !MessageFactory.md5Hex(dto.fromUser + ":" + nonce + ":" + user.m_UserPassword).equals(dto.jsonData.get(MessageConstants.PASSWORD))) {
			createAndSendResponseMessage(403, MessageConstants.ERROR_INVALID_PASSWORD, dto);
			return;
		}
		// Registered before the answer goes out, so the client's next request already passes
		// checkRequest; a new login under the same key replaces the earlier connection.
		QueueManager.contextByUsername.put(key(dto.fromUser, dto.imei), dto.ctx);
		PinDTO pin = PinRepository.getInstance().getPinByPinNO(dto.fromUser);
		dto.note = pin.note;
		dto.imStatus = pin.onlineStatus;
		ClientDTO client = ClientRepository.getInstance().getClient(user.m_accountID);
		// Key material goes into the answer only when the client has a private key.
		if (client != null && client.privateKey != null) {
			dto.publicKey = client.publicKeyStr;
			dto.seed = client.seedStr;
			dto.privateKey = client.privateKey.toString();
		}
		// The answer is sent before the first-use update and the push URL check, which only queue
		// work.
		createAndSendResponseMessage(200, "", dto);
		PinFirtUseTimeUpdater.getInstance().pinAccountIDQueue.offer(user.m_accountID);
		String pushURL = (String) dto.jsonData.get(MessageConstants.PUSHURL);
		// A push URL is queued for storing only when it differs from the one already stored for
		// the user.
		if (pushURL != null && !pushURL.equals(PushNotificationRepository.getInstance().getPushNotificationURLByUser(dto.fromUser)))
			buddyAction(ImAndPresenceUtilDTO.ACTION_UPDATE_PUSH_URL, dto.fromUser, null, pushURL, 0, null);
	}

	/**
	 * Publishes the device for "ex" seconds (0 unpublishes) with its availability, note and
	 * location, and tells the buddies; a new device gets its pending notifications.
	 */
	private void publish(RequestDTO dto, PinDTO pin) {
		// The default, ConfigurationConstants.expires read as trimmed decimal text, is parsed even
		// when "ex" is present.
		dto.expireTime = (int) number(dto, MessageConstants.EXPIRE_TIME, Integer.parseInt(new String(ConfigurationConstants.expires).trim()));
		if (dto.expireTime == 0) {
			handleUnPublish(dto.fromUser, dto.imei);
			createAndSendResponseMessage(200, "", dto);
			return;
		}
		// The device is looked up without creating it first, so a new device can be told apart;
		// only then is it created.
		UniqueDeviceDTO device = getUniqueDeviceDTO(dto.fromUser, dto.imei, false);
		boolean newDevice = device == null;
		if (newDevice)
			device = getUniqueDeviceDTO(dto.fromUser, dto.imei, true);
		// The device moves to the connection that published, even if it first took the login
		// connection.
		device.ctx = dto.ctx;
		device.accountID = pin.pinAccountID;
		// 1000L makes the product a long: "ex" 3600 gives now plus 3,600,000 ms, and no int value
		// of ex can overflow it.
		device.publishExpirationTime = System.currentTimeMillis() + dto.expireTime * 1000L;
		PublishDTO pub = getPublishDTO(dto.fromUser, true);
		pub.imStatus = (int) number(dto, MessageConstants.AVAIABILITY, pub.imStatus);
		pub.note = (String) dto.jsonData.getOrDefault(MessageConstants.NOTE, pub.note);
		pub.location = (String) dto.jsonData.getOrDefault(MessageConstants.LOCATION, pub.location);
		createAndSendResponseMessage(200, "", dto);
		notifyBuddies(dto.fromUser, pin, PublishDTO.STATUS_OPEN);
		// Pending notifications go only to a device published for the first time, after the
		// buddies have been told.
		if (newDevice)
			buddyAction(ImAndPresenceUtilDTO.ACTION_SEND_PENDING_NOTIFICATION, dto.fromUser, null, null, 0, dto.imei);
	}

	/** The requester's device is sent the status of "to" ("*" or none: of every buddy). */
	private void notify(RequestDTO dto) {
		NotifySendingDTO notify = new NotifySendingDTO();
		notify.subscriberUserName = dto.fromUser;
		notify.imei = dto.imei;
		notify.toUserName = dto.toUser == null ? "*" : dto.toUser;
		NotifyMessageSender.getInstance().addToQueue(notify);
	}

	private void buddyAction(int action, String src, String ter, String nameOrURL, int status, String imei) {
		ImAndPresenceUtilDTO dto = new ImAndPresenceUtilDTO();
		dto.actionType = action;
		dto.srcUser = src;
		dto.terUser = ter;
		dto.urlOrName = nameOrURL == null ? "" : nameOrURL;
		dto.status = (byte) status;
		dto.imei = imei;
		BuddyAndSubscriptionUpdater.getInstance().addToQueue(dto);
	}

	/** Tells the user's buddies the user's status, except those the user keeps it from. */
	private void notifyBuddies(String user, PinDTO pin, int status) {
		// The map is keyed by buddy account ID; no map means no buddies, and nothing is sent.
		HashMap<Long, BuddyInfoDTO> buddies = BuddyListRepository.getInstance().getBuddyListBySubscriberID(pin.pinAccountID);
		if (buddies == null)
			return;
		for (BuddyInfoDTO buddy : buddies.values()) {
			// The user's own account is skipped, as are buddies with sendOnlineOfflineNotification
			// off and rows with the blocked status.
			if (buddy.buddyID != pin.pinAccountID && buddy.sendOnlineOfflineNotification && buddy.subscriberToBuddyStatus != BuddyInfoDTO.BUDDY_STATUS_BLOCK)
				sendNotificationToOnlineBuddy(user, status, pin, buddy.buddyID, 1);
		}
	}

	/**
	 * Sends the subscriber's devices a type 6 row about fromUser: "sts" open or closed, with the
	 * availability and note while published.
	 */
	public void sendNotificationToOnlineBuddy(String fromUser, int status, PinDTO fromPin, long subscriberID, int count) {
		PinDTO subscriber = PinRepository.getInstance().getPinByAccountID(subscriberID);
		if (subscriber == null)
			return;
		JSONObject row = new JSONObject();
		row.put(MessageConstants.USER_NAME, fromUser);
		row.put(MessageConstants.STATUS, status == PublishDTO.STATUS_OPEN ? MessageConstants.ONLINE_STATUS_OPEN : MessageConstants.ONLINE_STATUS_CLOSED);
		// Availability and note are added only for an open status while the user is still in
		// m_publishByUser; removeDevices drops the entry before it sends closed.
		PublishDTO from = m_publishByUser.get(fromUser);
		if (from != null && status == PublishDTO.STATUS_OPEN) {
			row.put(MessageConstants.AVAIABILITY, from.imStatus);
			row.put(MessageConstants.NOTE, from.note);
		}
		JSONArray body = new JSONArray();
		body.add(row);
		JSONObject notify = new JSONObject();
		notify.put(MessageConstants.TYPE, MessageConstants.REQUEST_TYPE_NOTIFY);
		notify.put(MessageConstants.TO_USER, subscriber.pinNO);
		notify.put(MessageConstants.BODY, body);
		// Only the subscriber's published devices get the row; a subscriber with none published
		// gets nothing.
		sendToUser(subscriber.pinNO, notify.toJSONString(), null);
	}

	public PublishDTO getPublishDTO(String user, boolean create) {
		if (!create)
			return m_publishByUser.get(user);
		// computeIfAbsent creates one PublishDTO per user, even when two threads publish at once.
		return m_publishByUser.computeIfAbsent(user, u -> {
			PublishDTO pub = new PublishDTO();
			pub.username = u;
			return pub;
		});
	}

	/** A new device takes the connection the user logged in on. */
	public synchronized UniqueDeviceDTO getUniqueDeviceDTO(String user, String imei, boolean create) {
		// With create false nothing is added; with create true both the user's entry and the
		// device are created.
		PublishDTO pub = getPublishDTO(user, create);
		if (pub == null)
			return null;
		for (UniqueDeviceDTO device : pub.detailByImeiList) {
			// Objects.equals lets a null IMEI match a null IMEI, so without multiterminality a
			// user has one device.
			if (Objects.equals(device.imei, imei))
				return device;
		}
		if (!create)
			return null;
		UniqueDeviceDTO device = new UniqueDeviceDTO();
		device.imei = imei;
		// This may be null when no login is registered under this key; publish sets ctx right
		// after.
		device.ctx = QueueManager.contextByUsername.get(key(user, imei));
		// The list is copied, extended and then replaced. This method and removeDevices are
		// synchronized, so two changes cannot both copy the same old list and lose one.
		ArrayList<UniqueDeviceDTO> list = new ArrayList<UniqueDeviceDTO>(pub.detailByImeiList);
		list.add(device);
		pub.detailByImeiList = list;
		return device;
	}

	public void handleUnPublish(String user, String imei) {
		removeDevices(user, device -> Objects.equals(device.imei, imei));
	}

	public void cleanupExpiredPublish() {
		// now is taken once, so every user is judged against the same moment; the
		// ConcurrentHashMap key set allows the removals made while it is being iterated.
		long now = System.currentTimeMillis();
		for (String user : m_publishByUser.keySet())
			removeDevices(user, device -> device.publishExpirationTime < now);
	}

	/** Drops the user's devices that match; when the last is gone the buddies hear "closed". */
	private synchronized void removeDevices(String user, Predicate<UniqueDeviceDTO> drop) {
		PublishDTO pub = m_publishByUser.get(user);
		if (pub == null)
			return;
		ArrayList<UniqueDeviceDTO> list = new ArrayList<UniqueDeviceDTO>(pub.detailByImeiList);
		// When nothing matched, the list is kept and no one is notified.
		if (!list.removeIf(drop))
			return;
		pub.detailByImeiList = list;
		if (list.isEmpty()) {
			// The entry is removed before the buddies are told, so their rows carry no
			// availability or note.
			m_publishByUser.remove(user);
			PinDTO pin = PinRepository.getInstance().getPinByPinNO(user);
			if (pin != null)
				notifyBuddies(user, pin, PublishDTO.STATUS_CLOSED);
		}
	}

	/** Leave (sub 1) unpublishes the device; either way the user's other devices are told. */
	public void processUpdateToClone(RequestDTO dto) {
		// The sub-type is compared as text against REQUEST_SUBTYPE_LEAVE; any other sub-type is
		// only relayed.
		if (String.valueOf(MessageConstants.REQUEST_SUBTYPE_LEAVE).equals(dto.subType)) {
			// Dropping the login entry makes checkRequest close this connection at its next
			// request.
			QueueManager.contextByUsername.remove(key(dto.fromUser, dto.imei));
			handleUnPublish(dto.fromUser, dto.imei);
		}
		sendToUser(dto.fromUser, dto.jsonData.toJSONString(), dto.ctx);
		createAndSendResponseMessage(200, "", dto);
	}

	private static ArrayList<String> list(RequestDTO dto, String key) {
		ArrayList<String> list = new ArrayList<String>();
		// A missing array gives an empty list; items are taken by toString, so numbers become
		// their decimal text.
		JSONArray array = (JSONArray) dto.jsonData.get(key);
		if (array != null) {
			for (Object item : array)
				list.add(item.toString());
		}
		return list;
	}

	/** The members of the group but the sender get the request (with the group ID). */
	private void relay(RequestDTO dto, ArrayList<String> members) {
		for (String member : members) {
			if (!member.equals(dto.fromUser))
				sendToUser(member, dto.jsonData.toJSONString(), null);
		}
	}

	/** "gn" name, "mem" members, "ad" admins, "gt" type; the switch gives the group its ID. */
	private void createGroup(RequestDTO dto) throws Exception {
		GroupChatDTO group = new GroupChatDTO();
		group.groupID = dto.groupID = DatabaseManager.getInstance().getNextSequenceId("vbGroupChat");
		group.fromUser = dto.fromUser;
		group.groupChatTopicName = String.valueOf(dto.jsonData.get(MessageConstants.GROUP_NAME)).getBytes();
		group.memberList = list(dto, MessageConstants.GROUP_MEMBER);
		// The creator is always a member, so an empty "mem" gives a group of just the creator.
		if (!group.memberList.contains(dto.fromUser))
			group.memberList.add(dto.fromUser);
		group.adminList = list(dto, MessageConstants.GROUP_ADMIN);
		group.groupType = (int) number(dto, MessageConstants.GROUP_TYPE, GroupChatDTO.GROUP_TYPE_PUBLIC);
		group.timeStamp = number(dto, MessageConstants.TIMESTAMP, System.currentTimeMillis());
		BuddyUtil.getInstance().createGroupChat(group);
		// The new ID is written into the JSON before the relay, so the members learn it.
		dto.jsonData.put(MessageConstants.GROUP_ID, group.groupID);
		relay(dto, group.memberList);
	}

	/** The change named by "sub"; an image change is only passed on. False when no such group. */
	private boolean updateGroup(RequestDTO dto) {
		// A missing "gid" becomes -1; the lookup result, not this value, decides whether 404 is
		// sent.
		long groupID = dto.groupID = number(dto, MessageConstants.GROUP_ID, -1);
		long time = number(dto, MessageConstants.TIMESTAMP, System.currentTimeMillis());
		GroupChatDTO group = BuddyUtil.getInstance().getGroupChatDetails(groupID);
		if (group == null) {
			createAndSendResponseMessage(404, MessageConstants.ERROR_INVALID_GROUP_ID, dto);
			return false;
		}
		ArrayList<String> members = list(dto, MessageConstants.GROUP_MEMBER);
		ArrayList<String> admins = list(dto, MessageConstants.GROUP_ADMIN);
		BuddyUtil buddyUtil = BuddyUtil.getInstance();
		switch (String.valueOf(dto.subType)) {
		case MessageConstants.SUBTYPE_UPDATE_GROUP_NAME:
			buddyUtil.updateGroupTopic(groupID, (String) dto.jsonData.get(MessageConstants.GROUP_NAME), dto.fromUser, time);
			break;
		case MessageConstants.SUBTYPE_GROUP_ADD_MEMBER:
			// New members are added to the loaded group's list, so the relay below also reaches
			// them.
			group.memberList.addAll(members);
			buddyUtil.addMembertoGroup(members, dto.fromUser, groupID, time);
			break;
		case MessageConstants.SUBTYPE_GROUP_REMOVE_MEMBER:
			buddyUtil.removeMemberFromGroup(members, dto.fromUser, groupID, time);
			break;
		case MessageConstants.SUBTYPE_GROUP_ADD_ADMIN:
			buddyUtil.addAdminToGroup(admins, dto.fromUser, groupID, time);
			break;
		case MessageConstants.SUBTYPE_GROUP_REMOVE_ADMIN:
			buddyUtil.removeAdminFromGroup(admins, dto.fromUser, groupID, time);
			break;
		}
		relay(dto, group.memberList);
		return true;
	}

	/**
	 * With "gid": the group (name, type, creator, members, admins); without: the requester's
	 * pending group events ("evType" as in vbGroupChatPendingNotification), under "groups".
	 */
	private void groupInfo(RequestDTO dto) {
		long groupID = number(dto, MessageConstants.GROUP_ID, -1);
		// A single group lookup is wrapped in a list, so one loop builds both kinds of row.
		ArrayList<GroupChatDTO> groups = groupID > 0 ? new ArrayList<GroupChatDTO>(Collections.singletonList(BuddyUtil.getInstance().getGroupChatDetails(groupID)))
				: BuddyUtil.getInstance().getPendingGroupChatNotification(dto.fromUser);
		// A missing group shows up as a null element and gets 404; an empty event list is sent as
		// no rows.
		if (groups.contains(null)) {
			createAndSendResponseMessage(404, MessageConstants.ERROR_INVALID_GROUP_ID, dto);
			return;
		}
		JSONArray rows = new JSONArray();
		for (GroupChatDTO group : groups) {
			JSONObject row = new JSONObject();
			row.put(MessageConstants.GROUP_ID, group.groupID);
			row.put(MessageConstants.FROM_USER, group.fromUser);
			if (group.groupChatTopicName != null)
				row.put(MessageConstants.GROUP_NAME, new String(group.groupChatTopicName));
			if (group.memberList != null)
				row.put(MessageConstants.GROUP_MEMBER, group.memberList);
			if (groupID > 0) {
				row.put(MessageConstants.GROUP_TYPE, group.groupType);
				row.put(MessageConstants.GROUP_ADMIN, group.adminList);
			} else {
				row.put(MessageConstants.EVENT_TYPE, group.actionType);
				row.put(MessageConstants.TIMESTAMP, group.timeStamp);
			}
			rows.add(row);
		}
		sendRows(dto, MessageConstants.GROUPS, rows);
	}
}
