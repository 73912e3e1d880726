package registrar;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

import presence.GroupChatDTO;
import presence.IMProcessorImplementation;
import presence.PublishInfoDTO;

import sipmessageparser.DeclareHeaderValue;

import util.BuddyUtil;
import util.ByteArray;
import util.MessageUtil;

/**
 * Group chat requests, queued by the IM processor: create, add or remove members, topic, add or
 * remove admins, each through util.BuddyUtil, which records a pending event for every member to
 * tell. The members' pending events then go to their devices as MESSAGEs (X-Group-Action = event
 * code, X-Group-ID, X-Group-Name, X-Time-Stamp, member PINs in the body) until the member answers
 * with an event response (6); a pending-event request (7, also made when a user publishes) sends
 * them again. Nothing starts this thread: it starts itself when first created.
 */
public class GroupChatUpdaterImplementation extends GroupChatUpdater
{
	static Logger logger = Logger.getLogger(GroupChatUpdaterImplementation.class);
	private BuddyUtil buddyUtil = BuddyUtil.getInstance();
	/**
	 * This buffer is shared by every send; createGroupUpdateMessage is synchronized, so no two
	 * sends use it at once.
	 */
	private DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);

	public GroupChatUpdaterImplementation()
	{
		m_GroupChatUpdaterQueue = new LinkedBlockingQueue<GroupChatDTO>();
		goupChatDTOByGroupID = new ConcurrentHashMap<Long, GroupChatDTO>();
		setName("GroupChatUpdater");
		start();
	}

	public void run()
	{
		running = true;
		while (running)
		{
			try
			{
				GroupChatDTO dto = m_GroupChatUpdaterQueue.take();
				switch (dto.actionType)
				{
				case GroupChatDTO.GROUP_CHAT_GROUP_CREATE:
					buddyUtil.createGroupChat(dto);
					break;
				case GroupChatDTO.GROUP_CHAT_MEMBER_ADD:
					buddyUtil.addMembertoGroup(dto.memberList, dto.fromUser, dto.groupID, dto.timeStamp);
					break;
				case GroupChatDTO.GROUP_CHAT_MEMBER_DELETE:
					buddyUtil.removeMemberFromGroup(dto.memberList, dto.fromUser, dto.groupID, dto.timeStamp);
					break;
				case GroupChatDTO.GROUP_CHAT_TOPIC_UPDATE:
					buddyUtil.updateGroupTopic(dto.groupID, new String(dto.groupChatTopicName), dto.fromUser, dto.timeStamp);
					break;
				case GroupChatDTO.GROUP_CHAT_ADD_ADMIN:
					buddyUtil.addAdminToGroup(dto.memberList, dto.fromUser, dto.groupID, dto.timeStamp);
					break;
				case GroupChatDTO.GROUP_CHAT_REMOVE_ADMIN:
					buddyUtil.removeAdminFromGroup(dto.memberList, dto.fromUser, dto.groupID, dto.timeStamp);
					break;
				case GroupChatDTO.GROUP_CHAT_EVENT_RESPONSE:
					buddyUtil.upateEventResponse(dto.fromUser, dto.groupID, dto.timeStamp);
					// An event response or pending-event request changes no group, so the member
					// notification below is skipped.
					continue;
				case GroupChatDTO.GROUP_CHAT_PENDING_EVENT:
					sendPendingEvents(dto.fromUser);
					continue;
				default:
					logger.debug("Group chat action not handled:" + dto.actionType);
					continue;
				}
				// the members it names (removed ones too) and the group as it is now are told
				goupChatDTOByGroupID.remove(dto.groupID);
				GroupChatDTO group = getGroupChatDTO(dto.groupID);
				// dto.memberList must not be null here; otherwise the exception is logged and
				// nobody is told.
				HashSet<String> members = new HashSet<String>(dto.memberList);
				if (group != null)
					members.addAll(group.memberList);
				// The user who made the change is not sent the events.
				members.remove(dto.fromUser);
				for (String member : members)
					sendPendingEvents(member);
			}
			catch (Exception e)
			{
				logger.fatal("Exception at updating group chat:", e);
			}
		}
	}

	public void addToQueue(GroupChatDTO groupChatDTO)
	{
		m_GroupChatUpdaterQueue.offer(groupChatDTO);
	}

	public GroupChatDTO getGroupChatDTO(long groupID)
	{
		GroupChatDTO dto = goupChatDTOByGroupID.get(groupID);
		if (dto == null)
		{
			dto = buddyUtil.getGroupChatDetails(groupID);
			if (dto != null)
				goupChatDTOByGroupID.put(groupID, dto);
		}
		return dto;
	}

	private void sendPendingEvents(String member)
	{
		for (GroupChatDTO event : buddyUtil.getPendingGroupChatNotification(member))
			createGroupUpdateMessage(DeclareHeaderValue.m_methodMessage, new ByteArray(event.fromUser.getBytes()), member, event, event.actionType,
					("" + event.timeStamp).getBytes());
	}

	/**
	 * Sends an event, by the given method, from a user to each device of another. The other
	 * caller (registrar.BuddyAndSubscriptionProcessor) passes its pending buddy events this way,
	 * with no group.
	 */
	public synchronized void createGroupUpdateMessage(byte[] method, ByteArray fromUser, String toUser, GroupChatDTO event, int eventType, byte[] timeStamp)
	{
		ArrayList<PublishInfoDTO> devices = Registrar.getInstance().getPublishInfoList(new ByteArray(toUser.getBytes()));
		// A user with no published device gets nothing now; the events stay pending until a
		// pending-event request.
		if (devices == null)
			return;
		String headers = DeclareHeaderValue.groupActionHeader + ": " + eventType + "\r\n" + DeclareHeaderValue.timeStampHeader + ": " + new String(timeStamp) + "\r\n";
		byte[] body = new byte[0];
		if (event != null)
		{
			GroupChatDTO group = getGroupChatDTO(event.groupID);
			// The event's own topic comes first, then the group's current one; with neither, no
			// Group-Name header is sent.
			byte[] topic = event.groupChatTopicName != null ? event.groupChatTopicName : group == null ? null : group.groupChatTopicName;
			headers += DeclareHeaderValue.groupIDHeader + ": " + event.groupID + "\r\n"
					+ (topic == null ? "" : DeclareHeaderValue.groupNameHeader + ": " + new String(topic) + "\r\n");
			if (event.memberList != null)
				body = String.join(",", event.memberList).getBytes();
		}
		for (PublishInfoDTO pub : devices)
			IMProcessorImplementation.sendRequest(method, fromUser, pub, new ByteArray(MessageUtil.pickCallID()), MessageUtil.pickTag(), headers, body, packet);
	}
}
