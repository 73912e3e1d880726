/*
 * Holds a lazily created singleton whose concrete class, conf.VideoCallMsgImpl, is loaded by name
 * and runs as a thread. It also provides the shared logic that tells every conference member who
 * is in the call. processUpdateParitipants resolves the host Dialog and builds one JSON reply per
 * member plus a common member list with hold flags. It then delivers each reply through the IM
 * server or, failing that, directly to the member's published WebSocket devices.
 */
package conf;

import core.iTelSwitchApplication;

import im.PublishDTO;
import im.UniqueDeviceDTO;
import im.WSMsgProcessor;

import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Classloader;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import queuemanager.QueueManager;

import state.Dialog;

import util.ByteArray;
import util.SignalingCommunicator;

public abstract class VideoCallMsg extends Thread {
	static VideoCallMsg msgProcessor;
	static Logger logger = Logger.getLogger(VideoCallMsg.class);
	boolean running = false;

	/**
	 * The unsynchronized check avoids locking once the instance exists; createInstance checks
	 * again while holding the class lock.
	 */
	public static VideoCallMsg getInstance() {
		if (msgProcessor == null) {
			createInstance();
		}
		return msgProcessor;
	}

	private static synchronized void createInstance() {
		if (msgProcessor == null) {
			// retries until the implementation class is loaded
			while (true) {
				try {
					ClassLoader loader = new org.apache.log4j.Classloader();
					// The class is loaded by name, so the implementation is not referenced at
					// compile time; newInstance needs an accessible no-argument constructor.
					Class imProcessorClass = loader.loadClass("conf.VideoCallMsgImpl");
					msgProcessor = (VideoCallMsg) imProcessorClass.newInstance();
					break;
				} catch (Exception ex) {

				}
			}
		}// if ends
	}// createInstance ends

	public abstract void run();
	public abstract void shutdown();
	public abstract void cleanupUnsuccessfulCalls();
	

	public void processUpdateParitipants(Dialog dialog, String fromUser, String imei) {
		logger.debug("At procesing partipants update message  of conf");
		logger.debug("dialog src user is:" + dialog.m_UserName + " and dialed number is:"
				+ dialog.m_orgDialedNumber);
		try {
			Dialog hostDialog = dialog;
			// A participant's dialog points to the host through confereceHostCallID. The update is
			// dropped when that dialog is gone or has reached CANCEL_RECEIVED or a later state.
			if (!dialog.inConferenceAsHost) {
				hostDialog = (Dialog) QueueManager.m_TerTable.get(dialog.confereceHostCallID);
				if (hostDialog == null
						|| hostDialog.m_CurState.compareTo(Dialog.ProxyState.CANCEL_RECEIVED) >= 0) {
					logger.debug("did not found host dialog ..returning");
					return;
				}
			}
			logger.debug("hostDialog src user is:" + hostDialog.m_UserName + " and dialed number is:"
					+ hostDialog.m_orgDialedNumber + " host dialog is  from src:"
					+ hostDialog.inConferenceFromSrc);
			if (hostDialog.conferenceParticipantsID != null
					&& hostDialog.conferenceParticipantsID.size() > 0) {
				HashMap<String, JSONObject> replyByMember = new HashMap<String, JSONObject>();
				JSONArray members = new JSONArray();
				String tocallID = null;
				String toTag = null;
				String toUser = null;
				int hold = 0;
				// Which leg describes the host depends on inConferenceFromSrc. The source leg uses
				// the call id and From tag from the stored SIP message plus the user name, and the
				// other leg uses the terminating call id, tag and dialed number. Hold is reported
				// only when the hold came from the other side, e.g. a source leg with holdFrom 1
				// shows onHold 0.
				if (hostDialog.inConferenceFromSrc) {
					tocallID = new String(hostDialog.m_SipDTO.m_data,
							hostDialog.m_SipDTO.m_HeaderCallId.m_StartIndex,
							hostDialog.m_SipDTO.m_HeaderCallId.m_Length);
					toTag = new String(hostDialog.m_SipDTO.m_data, hostDialog.m_SipDTO.m_HeaderFrom.m_Tag,
							hostDialog.m_SipDTO.m_HeaderFrom.m_TagLength);
					toUser = hostDialog.m_UserName;
					if (hostDialog.callOnHold && (hostDialog.holdFrom != 1))
						hold = 1;
				} else {
					tocallID = hostDialog.m_TerCallID.toString();
					toTag = new String(hostDialog.m_TerFromTag);
					toUser = hostDialog.m_orgDialedNumber;
					if (hostDialog.callOnHold && (hostDialog.holdFrom != 0))
						hold = 1;
				}
				JSONObject member = new JSONObject();
				member.put("mem", toUser);
				member.put("onHold", hold);
				members.add(member);
				JSONObject info = new JSONObject();
				info.put("type", 212);
				info.put("cid", tocallID);
				info.put("ftag", toTag);
				info.put("user", toUser);
				// Replies are keyed by user, so two legs with the same user keep only the last
				// reply, while the member list still shows both.
				replyByMember.put(toUser, info);
				logger.debug("added to member list:" + toUser);
				for (int i = 0; i < hostDialog.conferenceParticipantsID.size(); i++) {
					ByteArray callID = (ByteArray) hostDialog.conferenceParticipantsID.get(i);
					Dialog pariticipants = (Dialog) QueueManager.m_TerTable.get(callID);
					hold = 0;
					if (pariticipants != null) {
						boolean fromSrc = true;
						tocallID = null;
						toTag = null;
						toUser = null;
						// For a participant that is itself a host the side is inverted, so a host
						// dialog from the source is reported through its terminating leg; other
						// participants use their own inConferenceFromSrc.
						if (pariticipants.inConferenceAsHost) {
							if (pariticipants.inConferenceFromSrc)
								fromSrc = false;
						} else
							fromSrc = pariticipants.inConferenceFromSrc;
						if (fromSrc) {
							tocallID = new String(pariticipants.m_SipDTO.m_data,
									pariticipants.m_SipDTO.m_HeaderCallId.m_StartIndex,
									pariticipants.m_SipDTO.m_HeaderCallId.m_Length);
							toTag = new String(pariticipants.m_SipDTO.m_data,
									pariticipants.m_SipDTO.m_HeaderFrom.m_Tag,
									pariticipants.m_SipDTO.m_HeaderFrom.m_TagLength);
							toUser = pariticipants.m_UserName;
							if (pariticipants.callOnHold && (pariticipants.holdFrom != 1))
								hold = 1;
						} else {
							tocallID = callID.toString();
							toTag = new String(pariticipants.m_TerFromTag);
							toUser = pariticipants.m_orgDialedNumber;
							if (pariticipants.callOnHold && (pariticipants.holdFrom != 0))
								hold = 1;
						}
						logger.debug(" at participants adding members:" + toUser);
						info = new JSONObject();
						info.put("type", 212);
						info.put("cid", callID.toString());
						info.put("ftag", toTag);
						info.put("user", toUser);
						replyByMember.put(toUser, info);
						member = new JSONObject();
						member.put("mem", toUser);
						member.put("onHold", hold);
						members.add(member);
					} else {
						logger.debug("did not found dialog for the call id:" + callID);
					}
				}// for ends
				logger.debug("found current members:" + members);
				Iterator<String> it = replyByMember.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					JSONObject reply = replyByMember.get(key);
					// Every reply shares the same members array, which lists the host first.
					reply.put("mems", members);
					// When the IM server accepts the reply, direct delivery to that member is
					// skipped.
					if (util.SignalingCommunicator.sendMessageToIMServer(reply)) {
						logger.debug("send message to im server :" + reply);
						continue;
					}
					PublishDTO pubDTO = WSMsgProcessor.getInstance().getPublishDTO(key, false);
					if (pubDTO == null) {
						logger.debug(" member is not published:" + key);
						continue;
					}
					for (int p = 0; p < pubDTO.detailByImeiList.size(); p++) {
						UniqueDeviceDTO devDTO = (UniqueDeviceDTO) pubDTO.detailByImeiList.get(p);
						// With multiterminality on, devices without an imei are skipped. When an
						// imei was passed in, the shared reply takes each device's imei before it
						// is serialized for that device.
						if (iTelSwitchApplication.allowMultiterminality) {
							if (devDTO.imei == null)
								continue;
						}
						try {
							if (iTelSwitchApplication.allowMultiterminality && imei != null)
								reply.put("imei", devDTO.imei);
							if (devDTO.ctx != null) {
								logger.debug("sending to ter:" + reply.toJSONString());
								devDTO.ctx.writeAndFlush(new TextWebSocketFrame(reply.toString()));
							}
						} catch (Exception ex) {
							// A failing device is skipped so the remaining devices still receive
							// the update.
							continue;
						}
					}// for ends
				}// while ends
				return;
			} // if ends
			else
				logger.debug("there is no paricipants in conference");
		} catch (Exception ee) {
			logger.fatal("Exception at update participants status to others :", ee);
		}

	}

}// Class ends
