/*
 * Runs conference-call requests from a WebSocket queue one at a time. run() takes each request,
 * process() checks that the sender is a member and dispatches on the type, and the helpers add
 * members, ring them, notify the others and end the call. Conference and member state lives in the
 * shared QueueManager.conferenceMapByGroupID and is written through ConfUtil as it changes.
 * process() and cleanupUnsuccessfulCalls() are synchronized on the processor, so a cleanup pass
 * and a request never change a conference at the same time.
 */
package conf;

import static im.MessageConstants.*;
import static im.WSMsgProcessorImpl.number;
import static im.WSMsgProcessorImpl.sendRows;
import static im.WSMsgProcessorImpl.sendToUser;
import static im.e2e.E2ESessionHandlerImplementation.createAndSendResponseMessage;

import im.RequestDTO;
import im.WSMsgProcessorImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import pin.PinDTO;
import pin.PinRepository;

import presence.GroupChatDTO;
import presence.MessageInfoDTO;
import presence.PushNotificationSenderThread;

import queuemanager.QueueManager;

import util.BuddyUtil;
import util.ByteArray;
import util.SignalingCommunicator;

/**
 * WebSocket conference calls, types 200-299: one conference per group ("gid") in
 * QueueManager.conferenceMapByGroupID and in vbConfCall/vbConfCallDetails, the initiator a member
 * like the others. The invited ("mem", else the group chat's members) get type 201, or a push
 * (type 5) when no device of theirs is online, and ring for the push lifetime; the others hear of
 * each change as type 206 with "notifyType" the request's type. A conference with nobody joined,
 * or one party and nobody ringing, ends (notifyType 205). Merge, stop-RTP and call-status
 * requests go to the call switch; WebRTC messages to "to".
 */
public class VideoCallMsgImpl extends VideoCallMsg {
	/** A joined member not heard from (keep-alive) for this long has left. */
	static final long KEEP_ALIVE_TIMEOUT = 60000L;
	/**
	 * Stores conferences and member changes (vbConfCall, vbConfCallDetails); one instance serves
	 * every request of this processor.
	 */
	ConfUtil confUtil = new ConfUtil();

	public VideoCallMsgImpl() {
		confUtil.getRunningConfDetails();
	}

	public void run() {
		running = true;
		// The flag is read only between requests, so a thread waiting in take() stops only after
		// one more request arrives.
		while (running) {
			try {
				RequestDTO dto = QueueManager.websocketVideoCallMessageQueue.take();
				// A null result from checkRequest skips the request.
				if (WSMsgProcessorImpl.checkRequest(dto) != null)
					process(dto);
			} catch (Exception e) {
				// Any exception is logged and the loop goes on with the next request, so one bad
				// message does not stop the processor.
				logger.fatal("Exception at processing video call message:", e);
			}
		}
	}

	public void shutdown() {
		running = false;
	}

	private synchronized void process(RequestDTO dto) {
		// A missing "gid" gives -1, which creation refuses with 400.
		dto.groupID = number(dto, GROUP_ID, -1);
		VideoConfDTO conf = QueueManager.conferenceMapByGroupID.get(dto.groupID);
		// Null when no conference runs for the group or the sender has no entry in it; members
		// that left keep their entry.
		MemberDTO member = conf == null ? null : conf.statusByMember.get(dto.fromUser);
		// creating a conference that runs already joins it
		int type = dto.type == REQUEST_TYPE_CONF_GROUP_CREATION && conf != null ? REQUEST_TYPE_JOIN_CONF_GROUP_CALL : dto.type;
		// Types after creation up to keep-alive need the sender to be a member of the running
		// conference, otherwise 404. Fetch is exempt because it reads across conferences, and
		// merge because it goes to the call switch.
		if (type > REQUEST_TYPE_CONF_GROUP_CREATION && type <= REQUEST_TYPE_KEEP_ALIVE_CONF && type != REQUEST_TYPE_FETCH_RUNNING_CONF_GROUP_CALL
				&& type != REQUEST_TYPE_MERGE_AUDIO_CALL && member == null) {
			createAndSendResponseMessage(404, ERROR_INVALID_GROUP_ID, dto);
			return;
		}
		long now = System.currentTimeMillis();
		switch (type) {
		case REQUEST_TYPE_CONF_GROUP_CREATION:
			if (dto.groupID <= 0) {
				createAndSendResponseMessage(400, ERROR_INVALID_GROUP_ID, dto);
				return;
			}
			conf = new VideoConfDTO();
			conf.groupID = dto.groupID;
			conf.initiator = dto.fromUser;
			conf.initiationTime = now;
			// The initiator is put in the map before the invitees, so addMembers skips it if it is
			// in the list as well.
			member = addMember(conf, dto.fromUser, dto);
			member.memeberStatus = MemberDTO.STATUS_JOINED;
			member.lastKeepAliveTime = now;
			JSONArray users = (JSONArray) dto.jsonData.get(GROUP_MEMBER);
			// The group chat's members are looked up only when the request names none; with
			// neither, nobody is invited and the conference holds just the initiator.
			GroupChatDTO group = users == null ? BuddyUtil.getInstance().getGroupChatDetails(dto.groupID) : null;
			List<String> invited = addMembers(conf, users != null ? users : group != null ? group.memberList : new ArrayList<String>(), dto);
			confUtil.insertConf(conf);
			QueueManager.conferenceMapByGroupID.put(conf.groupID, conf);
			ring(conf, invited, dto);
			break;
		case REQUEST_TYPE_JOIN_CONF_GROUP_CALL:
			// A creation for a group that already has a conference arrives here too, as a join.
			member.memeberStatus = MemberDTO.STATUS_JOINED;
			// Without "video" in the request, the member's current setting is kept.
			member.videoStaus = (int) number(dto, VIDEO, member.videoStaus);
			member.imei = dto.imei;
			member.lastKeepAliveTime = now;
			// The first join after creation starts the clock; the initiator joining at creation
			// does not, so end() reports duration 0 for a conference nobody answered.
			if (conf.startTime == 0)
				conf.startTime = now;
			confUtil.updateConfStatus(conf, member);
			notifyOthers(conf, dto);
			break;
		case REQUEST_TYPE_LEAVE_CONF_GROUP_CALL:
			member.memeberStatus = MemberDTO.STATUS_LEFT;
			confUtil.updateConfStatus(conf, member);
			notifyOthers(conf, dto);
			// A leave can end the whole conference, e.g. when it leaves one joined member and no
			// invitee still ringing.
			endIfOver(conf);
			break;
		case REQUEST_TYPE_TERMINATE_CONF_GROUP_CALL:
			// Only the initiator may end the conference for everyone; other members get 403.
			if (!dto.fromUser.equals(conf.initiator)) {
				createAndSendResponseMessage(403, null, dto);
				return;
			}
			// end() notifies everyone but the initiator and removes the conference before this
			// request's 200 is sent.
			end(conf, dto.fromUser);
			break;
		case REQUEST_TYPE_ADD_NEW_MEMBER_IN_CONF_GROUP_CALL:
			// Users that are already members (those that left included) or that have no PIN are
			// skipped; only the newly added are stored and rung.
			invited = addMembers(conf, (JSONArray) dto.jsonData.getOrDefault(GROUP_MEMBER, new JSONArray()), dto);
			for (String user : invited)
				confUtil.insertMember(conf, conf.statusByMember.get(user));
			ring(conf, invited, dto);
			notifyOthers(conf, dto);
			break;
		case REQUEST_TYPE_SWITCH_AUDIO_VIDEO:
			member.videoStaus = (int) number(dto, VIDEO, member.videoStaus);
			notifyOthers(conf, dto);
			break;
		case REQUEST_TYPE_SWITCH_MICHROPHONE:
			member.michrophone = (int) number(dto, MICHOROPHONE, member.michrophone);
			notifyOthers(conf, dto);
			break;
		case REQUEST_TYPE_KEEP_ALIVE_CONF:
			// Only the timestamp changes; nobody is notified, but the sender still gets 200.
			member.lastKeepAliveTime = now;
			break;
		case REQUEST_TYPE_INCOMING_CONF_GROUP_CALL:
		// These requests are only passed on to the other members as type 206.
		case REQUEST_TYPE_NOTIFICATION_FROM_CONF_GROUP_CALL:
			notifyOthers(conf, dto);
			break;
		case REQUEST_TYPE_FETCH_RUNNING_CONF_GROUP_CALL:
			// the running conferences the requester is a member of ("gid": that one)
			JSONArray rows = new JSONArray();
			for (VideoConfDTO running : QueueManager.conferenceMapByGroupID.values()) {
				// A "gid" of 0 or less (-1 when absent) lists every running conference the
				// requester belongs to.
				if (running.statusByMember.containsKey(dto.fromUser) && (dto.groupID <= 0 || dto.groupID == running.groupID))
					rows.add(confInfo(running));
			}
			// Answered with the rows alone; the shared 200 response at the end is not sent.
			sendRows(dto, GROUPS, rows);
			return;
		case REQUEST_TYPE_MERGE_AUDIO_CALL:
		case REQUEST_TYPE_STOP_SIP_RTP:
		case REQUEST_TYPE_CHECK_CALL_STATUS:
			// the call switch holding the SIP calls answers (registrar.RegistrationSender)
			JSONObject answer = SignalingCommunicator.sendMessageToSignaling(dto.jsonData);
			createAndSendResponseMessage(answer == null ? 404 : 200, answer == null ? null : (String) answer.get(REASON), dto);
			return;
		case REQUEST_TYPE_AUDIO_CONF_STATUS:
			// Passed to the user named in the request, with no response to the sender whether or
			// not it was delivered.
			sendToUser((String) dto.jsonData.get(USER), dto.jsonData.toJSONString(), null);
			return;
		case REQUEST_TYPE_WEBRTC_MESSAGE_FOR_VIDEO_CALL:
			// sendToUser returning false means no device of the target got it, which is answered
			// with 404; otherwise the shared 200 follows.
			if (!sendToUser(dto.toUser, dto.jsonData.toJSONString(), null)) {
				createAndSendResponseMessage(404, "invalid to user", dto);
				return;
			}
			break;
		default:
			// Unknown types are logged and get no response.
			logger.fatal("found message not matching with any type:" + dto.type);
			return;
		}
		// The common success response for every case that breaks rather than returns.
		createAndSendResponseMessage(200, "", dto);
	}

	private MemberDTO addMember(VideoConfDTO conf, String user, RequestDTO dto) {
		MemberDTO member = new MemberDTO();
		member.memberID = PinRepository.getInstance().getPinByPinNO(user).pinAccountID;
		// Each member added by one request takes that request's "video" value, 0 when absent.
		member.videoStaus = (int) number(dto, VIDEO, 0);
		// The ringing window: endIfOver counts a notified member as still ringing until now plus
		// the push lifetime in seconds, e.g. a lifetime of 30 gives now + 30000 ms.
		member.pushExpireTime = System.currentTimeMillis() + PushNotificationSenderThread.CALL_TIME_TO_LIVE * 1000L;
		conf.statusByMember.put(user, member);
		return member;
	}

	/** Adds the users with a PIN that are not members yet; returns them. */
	private List<String> addMembers(VideoConfDTO conf, List<?> users, RequestDTO dto) {
		ArrayList<String> added = new ArrayList<String>();
		// Entries are turned into strings, so numbers in the JSON list work as PINs. A user listed
		// twice is added once, since the second time it is already a member.
		for (Object user : users) {
			if (!conf.statusByMember.containsKey(user.toString()) && PinRepository.getInstance().getPinByPinNO(user.toString()) != null) {
				addMember(conf, user.toString(), dto);
				added.add(user.toString());
			}
		}
		return added;
	}

	/** Type 201 to each invited user's devices, a push when none is online. */
	private void ring(VideoConfDTO conf, List<String> users, RequestDTO dto) {
		// One payload serves every invitee: the conference as confInfo shows it, plus the caller
		// and the request's video setting.
		JSONObject incoming = confInfo(conf);
		incoming.put(TYPE, REQUEST_TYPE_INCOMING_CONF_GROUP_CALL);
		incoming.put(USER_NAME, dto.fromUser);
		incoming.put(VIDEO, number(dto, VIDEO, 0));
		for (String user : users) {
			// A user reached on at least one device gets no push.
			if (sendToUser(user, incoming.toJSONString(), null))
				continue;
			MessageInfoDTO push = new MessageInfoDTO();
			push.type = PushNotificationSenderThread.TYPE_VIDEO_CONF_NOTIFICATION;
			push.srcUser = new ByteArray(dto.fromUser.getBytes());
			push.terUser = new ByteArray(user.getBytes());
			// The push carries the conference ID and the group ID as text bytes.
			push.tertableKey = new ByteArray(String.valueOf(conf.conferenceID).getBytes());
			push.groupID = String.valueOf(conf.groupID).getBytes();
			push.video = (int) number(dto, VIDEO, 0);
			// offer() queues without waiting; the push thread sends the notification later.
			PushNotificationSenderThread.pushNotificationQueue.offer(push);
		}
	}

	private JSONObject confInfo(VideoConfDTO conf) {
		JSONArray members = new JSONArray();
		// Every member is listed, those that left included, each with status, video and
		// microphone.
		for (Map.Entry<String, MemberDTO> entry : conf.statusByMember.entrySet()) {
			JSONObject row = new JSONObject();
			row.put(USER_NAME, entry.getKey());
			row.put(STATUS, entry.getValue().memeberStatus);
			row.put(VIDEO, entry.getValue().videoStaus);
			row.put(MICHOROPHONE, entry.getValue().michrophone);
			members.add(row);
		}
		JSONObject info = new JSONObject();
		info.put(GROUP_ID, conf.groupID);
		info.put(FROM_USER, conf.initiator);
		info.put(START_TIME, conf.startTime);
		info.put(MEMBERS, members);
		return info;
	}

	/** The request as type 206 to the members that have not left, but its sender. */
	private void notifyOthers(VideoConfDTO conf, RequestDTO dto) {
		// A copy of the request's fields, so setting the type here leaves dto.jsonData as
		// received.
		JSONObject notification = new JSONObject(dto.jsonData);
		notification.put(TYPE, REQUEST_TYPE_NOTIFICATION_FROM_CONF_GROUP_CALL);
		// notifyType is the type as sent, so a creation turned into a join is reported with the
		// creation type.
		notification.put(NOTIFY_TYPE, dto.type);
		for (Map.Entry<String, MemberDTO> entry : conf.statusByMember.entrySet()) {
			// Every member not marked left hears of it, joined or not.
			if (entry.getValue().memeberStatus != MemberDTO.STATUS_LEFT && !entry.getKey().equals(dto.fromUser))
				sendToUser(entry.getKey(), notification.toJSONString(), null);
		}
	}

	private void endIfOver(VideoConfDTO conf) {
		long now = System.currentTimeMillis();
		int joined = 0, ringing = 0;
		for (MemberDTO member : conf.statusByMember.values()) {
			if (member.memeberStatus == MemberDTO.STATUS_JOINED)
				joined++;
			else if (member.memeberStatus == MemberDTO.STATUS_NOTIFICATION_SENT && member.pushExpireTime > now)
				ringing++;
		}
		// E.g. A joined, B left, C notified with its push still in time: joined 1, ringing 1, so
		// the call goes on; once C's window passes, the next cleanup pass ends it.
		if (joined == 0 || (joined == 1 && ringing == 0))
			end(conf, null);
	}

	/** Tells the members that have not left (but the one ending it), and leaves those joined. */
	private void end(VideoConfDTO conf, String byUser) {
		conf.endTime = System.currentTimeMillis();
		JSONObject notification = new JSONObject();
		notification.put(TYPE, REQUEST_TYPE_NOTIFICATION_FROM_CONF_GROUP_CALL);
		notification.put(NOTIFY_TYPE, REQUEST_TYPE_TERMINATE_CONF_GROUP_CALL);
		notification.put(GROUP_ID, conf.groupID);
		// byUser is null for an automatic end, so every member not left is told, with a null
		// userName.
		notification.put(USER_NAME, byUser);
		// Duration in milliseconds from the first join; 0 when nobody joined after creation.
		notification.put(DURATION, conf.startTime == 0 ? 0 : conf.endTime - conf.startTime);
		for (Map.Entry<String, MemberDTO> entry : conf.statusByMember.entrySet()) {
			MemberDTO member = entry.getValue();
			// This check runs before the status change below, so joined members are told before
			// they are marked left.
			if (member.memeberStatus != MemberDTO.STATUS_LEFT && !entry.getKey().equals(byUser))
				sendToUser(entry.getKey(), notification.toJSONString(), null);
			if (member.memeberStatus == MemberDTO.STATUS_JOINED) {
				member.memeberStatus = MemberDTO.STATUS_LEFT;
				confUtil.updateConfStatus(conf, member);
			}
		}
		// Called with no member once every member is updated, for the conference record itself.
		confUtil.updateConfStatus(conf, null);
		// Removal frees the group: a later request for it gets 404, and a creation starts a new
		// conference.
		QueueManager.conferenceMapByGroupID.remove(conf.groupID);
	}

	/** Joined members without keep-alive leave; conferences left with nobody to talk to end. */
	public synchronized void cleanupUnsuccessfulCalls() {
		long now = System.currentTimeMillis();
		// Iterates a copy because endIfOver can remove conferences from the map during the pass.
		for (VideoConfDTO conf : new ArrayList<VideoConfDTO>(QueueManager.conferenceMapByGroupID.values())) {
			for (MemberDTO member : conf.statusByMember.values()) {
				if (member.lastKeepAliveTime == 0)
					member.lastKeepAliveTime = now; // reloaded at start
				// E.g. a member whose last keep-alive was at 1000 ms is timed out from 61001 ms
				// on.
				if (member.memeberStatus == MemberDTO.STATUS_JOINED && member.lastKeepAliveTime + KEEP_ALIVE_TIMEOUT < now) {
					member.memeberStatus = MemberDTO.STATUS_LEFT;
					confUtil.updateConfStatus(conf, member);
				}
			}
			endIfOver(conf);
		}
	}
}
