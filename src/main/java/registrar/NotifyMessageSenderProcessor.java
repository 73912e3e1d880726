/*
 * Runs a worker thread that takes queued NotifySendingDTO items from
 * QueueManager.statusNotifyQueue and sends them as SIP NOTIFY presence messages. A DTO whose
 * toUserName equals MessageUtil.star is fanned out to each buddy of the subscriber that has a
 * published status. Any other DTO yields a NOTIFY about the one named user.
 * createNotifyMessageAndSendForSubscription writes the headers into the packet buffer from
 * NotifyMessageSender and calls addNotifyContent for the PIDF body. It may then ByteSaver-encode
 * the message before sending it and queueing a timeout element. Both methods read the dto field
 * set by run, so they are only valid while run is handling that item.
 */
package registrar;

import bytesaver.ByteSaver;

import client.CallerIDRepository;

import core.ConfigurationConstants;
import core.iTelSwitchApplication;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

import pin.PinDTO;
import pin.PinRepository;

import presence.BuddyInfoDTO;
import presence.BuddyListRepository;
import presence.IMTimeOutElement;
import presence.ProfilePictureDTO;
import presence.ProfilePictureRepository;
import presence.PublishInfoDTO;

import queuemanager.QueueManager;

import sipmessageparser.DeclareHeaderValue;

import timers.TimerManager;

import util.ByteArray;
import util.ByteArrayBuffer;
import util.MessageUtil;

public class NotifyMessageSenderProcessor extends Thread {

	static Logger	logger	= Logger.getLogger(NotifyMessageSenderProcessor.class);

	/**
	 * Assigned nowhere in this class.
	 */
	static NotifyMessageSenderProcessor	notifyMessageSender;

	/**
	 * Volatile so a shutdown() call from another thread is seen by the loop in run.
	 */
	volatile boolean			running	= false;

	/**
	 * The item currently being processed. It is read by addNotifyContent (subscriber name) and by
	 * the From header code, and it is overwritten on every take.
	 */
	NotifySendingDTO		dto;

	/**
	 * When true, the thread stops itself once the backlog is small (see the check after each
	 * item).
	 */
	boolean	onDemand	= false;

	/**
	 * The thread starts from the constructor, so callers must not call start() again.
	 */
	public NotifyMessageSenderProcessor(boolean onDemand){
		this.onDemand = onDemand;
		start();
	}

	public void run(){
		running = true;

		while(running){
			try{
				// Blocks until an item arrives. shutdown() interrupts this wait, and the loop then
				// re-checks running.
				dto = QueueManager.statusNotifyQueue.take();
				// Byte-wise comparison against the star marker, which means "notify this
				// subscriber about all of its buddies".
				if (Arrays.equals(dto.toUserName.arr, MessageUtil.star)){
					logger.debug("Found subscription for all user");
					
					ByteArray subscribedTOUserName = null;
					String fromUser = dto.subscriberUserName.toString();
					PinDTO subscriberPinDTO = PinRepository.getInstance().getPinByPinNO(fromUser);
					// Keys of this map are buddy account IDs. Each one is resolved back to a pin
					// number below.
					HashMap<Long, BuddyInfoDTO> buddyMap = BuddyListRepository.getInstance().getBuddyListBySubscriberID(subscriberPinDTO.pinAccountID);
					if (buddyMap != null){
						logger.debug("buddy list size:"+buddyMap.size());
						Iterator<Long> iter = buddyMap.keySet().iterator();
						while(iter.hasNext()){
							byte notificationStatus = 2;
							long buddyID = (Long) iter.next();
							PinDTO buddyPinDTO = PinRepository.getInstance().getPinByAccountID(buddyID);
							if (buddyPinDTO == null || buddyPinDTO.pinNO == null || buddyPinDTO.pinNO.length() == 0){
								logger.debug(" buddy pinDTO null or buddy pin is null for buddyID:"+buddyID);
								continue;
							}
							
							
							// Reverse lookup: the buddy's own list, indexed by the subscriber's
							// account ID, tells whether the buddy allows the subscriber to see its
							// status.
							HashMap<Long, BuddyInfoDTO> subscriberMap = BuddyListRepository.getInstance().getBuddyListBySubscriberID(buddyID);
							if (subscriberMap != null){
								BuddyInfoDTO subscriberInfoDTO = subscriberMap.get(subscriberPinDTO.pinAccountID);
								//skip buddies that turned off online/offline notification for this subscriber or whose status towards it is 2
								if (subscriberInfoDTO != null && (subscriberInfoDTO.sendOnlineOfflineNotification==false || subscriberInfoDTO.subscriberToBuddyStatus == 2)){
									continue;
								}
							}
							
							String pinNO = buddyPinDTO.pinNO;
							subscribedTOUserName = new ByteArray(pinNO.getBytes());
							// Only the buddy's first published entry is used. A buddy with no
							// published entry gets no NOTIFY at all.
							ArrayList<PublishInfoDTO> publishInfoDTOList = Registrar.getInstance().getPublishInfoList(subscribedTOUserName);
							PublishInfoDTO pubDTO = null;
							if (publishInfoDTOList != null && publishInfoDTOList.size() > 0){
								pubDTO = publishInfoDTOList.get(0);
							}
							// A fresh call ID and to-tag for every buddy are written into the
							// shared dto, which is how createNotifyMessageAndSendForSubscription
							// picks them up through p_dto.
							dto.notifyCallID = MessageUtil.pickCallID();
							dto.m_toTag = MessageUtil.pickTag();
							if (pubDTO != null){
								notificationStatus = pubDTO.m_BasicStatus;
								logger.debug("sending  status for Buddy Pin NO:"+pinNO);
								createNotifyMessageAndSendForSubscription(dto.subscriberUserName, subscribedTOUserName, dto.m_toTag, notificationStatus, true, dto);									
							}
							
						}
					}
					
				}else{
					logger.debug("sending notify to user:"+dto.toUserName);
					createNotifyMessageAndSendForSubscription(dto.subscriberUserName, dto.toUserName, dto.m_toTag, dto.notificationStatus, true, dto);
				}
				
				// Only reached when the item was handled without an exception. With a queue of 51
				// left after the take the thread keeps going, and with 50 it removes itself from
				// NotifyMessageSender's list and lowers the thread count.
				if (onDemand && QueueManager.statusNotifyQueue.size() <= 50){
					logger.debug("shutting down on demand thread");

					NotifyMessageSender.getInstance().processorList.remove(this);
					NotifyMessageSender.currentAvailableThread--;
					running = false;
				}
			}catch(InterruptedException ie){
				// woken by shutdown
			}catch(Exception ee){
				logger.fatal("Exception at sending notification to buddy", ee);
			}
		}
	}

	/**
	 * Builds a presence NOTIFY about the subscribed-to user and sends it to every published
	 * endpoint of the subscriber (only the matching IMEI when the DTO names one).
	 * @param subscriberUserName
	 * @param subscribeToUserName
	 * @param toTag
	 * @param status
	 * @param addBody
	 * @param p_dto
	 */
	protected void createNotifyMessageAndSendForSubscription(ByteArray subscriberUserName, ByteArray subscribeToUserName, byte[] toTag, byte status, boolean addBody, NotifySendingDTO p_dto){

		logger.debug("subscriber user name:"+subscriberUserName+" Buddy:"+subscribeToUserName);
		// The packet's data array is the write buffer for every endpoint in the loop below. Each
		// iteration starts a new ByteArrayBuffer over the same array, overwriting the previous
		// message.
		DatagramPacket packet = NotifyMessageSender.getInstance().getDatagramPacket();
		try{
			ArrayList<PublishInfoDTO> publist = Registrar.getInstance().getPublishInfoList(subscriberUserName);
			// A subscriber with no published endpoint receives nothing.
			if(publist == null || publist.size() == 0){
				return;
			}
			logger.debug("to user  publist size is:"+publist.size());
			// One Via branch is shared by all endpoints reached in this call.
			byte[] branch = MessageUtil.pickBranch();
			for(int i = 0; i < publist.size(); i++){
				PublishInfoDTO publishDTO = (PublishInfoDTO) publist.get(i);
				logger.debug("publish dto imei:"+publishDTO.imei);
				// A null imei in the DTO sends to every endpoint. A non-null one sends only to
				// endpoints with an equal imei, so endpoints with a null imei are skipped.
				if(p_dto.imei != null && !p_dto.imei.equals(publishDTO.imei)){
					continue;
				}

				ByteArrayBuffer response = new ByteArrayBuffer(packet.getData());
				// Request line: NOTIFY sip:subscriber@endpointIP:endpointPort SIP/2.0.
				response.append(DeclareHeaderValue.m_methodNotify).append(' ');
				response.append(DeclareHeaderValue.m_Sip).append(subscriberUserName).append('@').append(publishDTO.m_publishIP.getHostAddress().getBytes()).append(':').append(
						publishDTO.m_publishPort);
				response.append(' ').append(DeclareHeaderValue.m_SipVersion).append('\r', '\n');

				
				response.append(DeclareHeaderValue.m_headerVia).append(' ');
				response.append(DeclareHeaderValue.m_SipVersionwithUDP).append(' ');
				response.append(ConfigurationConstants.orgBindIP);
				response.append(':').append(ConfigurationConstants.orgBindPort);
				response.append(';');

				response.append(DeclareHeaderValue.m_ViaParamBranch).append('=');
				response.append(branch);
				response.append('\r', '\n');

				// The From identity is the subscribed-to user at this server's bind address. Its
				// display name comes from the dto field, not from p_dto.
				response.append(DeclareHeaderValue.m_headerFrom).append(' ');
				if(dto.subscribedToDisplayName != null && dto.subscribedToDisplayName.length > 0){
					response.append(dto.subscribedToDisplayName);
				}
				response.append('<').append(DeclareHeaderValue.m_Sip).append(subscribeToUserName).append('@').append(ConfigurationConstants.orgBindIP).append(':').append(
						ConfigurationConstants.orgBindPort);
				response.append('>');
				response.append(';').append(DeclareHeaderValue.m_Tag).append('=').append(p_dto.m_fromTag);
				response.append('\r', '\n');

				// The To header addresses the endpoint's published user name, IP and port.
				response.append(DeclareHeaderValue.m_headerTo).append(' ', '<').append(DeclareHeaderValue.m_Sip).append(publishDTO.m_PublishUserName).append('@').append(
						publishDTO.m_publishIP.getHostAddress().getBytes());
				response.append(':').append(publishDTO.m_publishPort);
				response.append('>');
				response.append(';').append(DeclareHeaderValue.m_Tag).append('=').append(p_dto.m_toTag);
				response.append('\r', '\n');

				response.append(DeclareHeaderValue.m_headerCallId).append(' ').append(p_dto.notifyCallID).append('\r', '\n');
				// Each message gets its own CSeq from pickCSeqNo.
				response.append(DeclareHeaderValue.m_headerCseq).append(' ').append(MessageUtil.pickCSeqNo()).append(' ').append(DeclareHeaderValue.m_methodNotify).append('\r',
						'\n');

				response.append(DeclareHeaderValue.m_headerContact).append(' ', '<').append(DeclareHeaderValue.m_Sip).append(subscribeToUserName).append('@');
				response.append(ConfigurationConstants.orgBindIP);
				response.append(':').append(ConfigurationConstants.orgBindPort).append('>').append('\r', '\n');

				response.append(DeclareHeaderValue.m_headerEvent).append(' ').append(DeclareHeaderValue.m_EventValuePresence).append('\r', '\n');
				// The IMEI header is added only for endpoints with a non-blank imei.
				if(publishDTO.imei != null && publishDTO.imei.trim().length() > 0){
					response.append(DeclareHeaderValue.m_HeaderXiTelIMEI).append(' ').append(publishDTO.imei.getBytes()).append('\r', '\n');
				}

				int expires = 3600;
				if(expires > 0){
					// status is used as an index into m_subscriptionStatus, so it must be a valid
					// index of that array.
					response.append(DeclareHeaderValue.m_subscriptionState).append(' ').append(DeclareHeaderValue.m_subscriptionStatus[status]).append(';');
					response.append(DeclareHeaderValue.m_expires).append('=').append(expires).append('\r', '\n');

					if(addBody){
						// The PIDF body is built first in its own buffer, as large as the packet
						// buffer, because Content-Length must be written before the body.
						ByteArrayBuffer sdp = new ByteArrayBuffer(new byte[packet.getData().length]);
						addNotifyContent(sdp, subscribeToUserName, status);

						// Last-Seen is sent only when the subscribed-to user has a pin record with
						// a positive registration time. It is written as a decimal string.
						PinDTO pinDTO = PinRepository.getInstance().getPinByPinNO(subscribeToUserName.toString());
						if (pinDTO != null) {
							if (pinDTO.pinLastRegistrationTime > 0) {
								response.append(DeclareHeaderValue.m_headerLastSeen).append(' ').append((pinDTO.pinLastRegistrationTime+"").getBytes()).append('\r', '\n');
							}
						}

						response.append(DeclareHeaderValue.m_headerContentLength).append(' ').append(sdp.length).append('\r', '\n');
						response.append(DeclareHeaderValue.m_headerContentType).append(' ').append(DeclareHeaderValue.m_ContentTypePidfXML).append('\r', '\n');
						response.append('\r', '\n');
						response.append(sdp.arr, sdp.offset, sdp.length);
					}else{
						response.append(DeclareHeaderValue.m_headerContentLength).append(' ').append("0".getBytes()).append('\r', '\n');
						response.append('\r', '\n');
					}
				}else{
					response.append(DeclareHeaderValue.m_subscriptionState).append(' ').append(DeclareHeaderValue.m_subscriptionStatus[(byte)2]).append(';');
					response.append(DeclareHeaderValue.m_SubscriptionStatusReasonTimeOut).append('\r', '\n');
					response.append(DeclareHeaderValue.m_headerContentLength).append(' ').append(0).append('\r', '\n');
				}

				// Encoding rewrites the buffer in place and returns the new length, which replaces
				// response.length before the packet is set up.
				if (publishDTO.isByteSaver){
					if (publishDTO.isDynamicKey){
						response.length = ByteSaver.getInstance().encodeWithDynamickey(response.arr, response.length);
					}else{
						response.length = ByteSaver.getInstance().encode(response.arr, response.offset, response.length, response.arr, response.offset, publishDTO.byteSaverSenderHeader, publishDTO.isDynamicKey);
					}
				}
				packet.setData(response.arr, response.offset, response.length);
				packet.setLength(response.length);
				packet.setPort(publishDTO.m_publishPort);
				packet.setAddress(publishDTO.m_publishIP);

				// Every endpoint in this call shares p_dto.notifyCallID, so they map to one entry
				// in notifyDToByCallID. The timeout element is due 400 ms after sending.
				ByteArray callid = new ByteArray(p_dto.notifyCallID);
				NotifyMessageSender.notifyDToByCallID.put(callid, IMTimeOutElement.IM_STATE.IM_NOTIFY_SEND);
				iTelSwitchApplication.sendSignalMessage(publishDTO.receiverSocket, packet, null, (short) 2);
				TimerManager.m_NotifyTimeOutQueue.offer(new IMTimeOutElement(packet, publishDTO.receiverSocket, (short) 2, callid, System.currentTimeMillis()+ 400L, IMTimeOutElement.IM_STATE.IM_NOTIFY_SEND, subscriberUserName));
			}
		}catch(Exception ee){
			// An exception here also stops the remaining endpoints for this subscriber.
			logger.fatal("Exception at sending notify :", ee);
		}
	}

	/**
	 * Appends the PIDF presence document of the subscribed-to user: basic status, note,
	 * IM status, location, profile picture and caller IDs.
	 * @param response
	 * @param p_subscribeToUserName
	 * @param statusValue
	 */
	private void addNotifyContent(ByteArrayBuffer response, ByteArray p_subscribeToUserName, byte statusValue){

		// Only the first published entry of the subscribed-to user feeds the body.
		ArrayList<PublishInfoDTO> publishList = Registrar.getInstance().getPublishInfoList(p_subscribeToUserName);
		PublishInfoDTO pubDTO = null;
		if (publishList != null && publishList.size() > 0){
			pubDTO = publishList.get(0);
		}
		
		if (pubDTO == null){
			logger.debug("Found publish DTO null for user name:"+p_subscribeToUserName);
		}

		try{
			response.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>".getBytes()).append('\r', '\n');

			response.append("<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"pres:".getBytes());
			response.append(p_subscribeToUserName).append('@').append(ConfigurationConstants.orgBindIP).append(':').append(ConfigurationConstants.orgBindPort);
			response.append("\">\r\n<tuple id=\"sip:".getBytes());
			response.append(p_subscribeToUserName).append('@').append(ConfigurationConstants.orgBindIP).append(':').append(ConfigurationConstants.orgBindPort);
			response.append("\">".getBytes()).append('\r', '\n');

			//open or closed byte array value
			byte[] status = DeclareHeaderValue.m_statusClosed;
			// The basic status is open only when the caller asks for status 1 and the published
			// entry also has m_BasicStatus 1. For example, statusValue 1 with a published status
			// of 0 gives closed and no note.
			if(statusValue == 1){
				logger.debug("Add notify body got status active and checking publish status");
				if (pubDTO != null && pubDTO.m_BasicStatus == 1) {
					response.append("<note>".getBytes()).append(pubDTO.m_note).append("</note>".getBytes()).append('\r', '\n');
					status = DeclareHeaderValue.m_statusOpen;
				}
			}
			
			response.append("<status>".getBytes()).append('\r', '\n');
			response.append("<basic>".getBytes()).append(status).append("</basic>".getBytes()).append('\r', '\n');
			// IM status and location depend only on the published status, not on statusValue.
			if (pubDTO != null && pubDTO.m_BasicStatus == 1) {
				if (pubDTO.m_IMStatus != null) {
					response.append('<').append(DeclareHeaderValue.m_IMIM).append('>').append(pubDTO.m_IMStatus).append('<', '/').append(DeclareHeaderValue.m_IMIM).append('>').append('\r', '\n');
				}
				if (pubDTO.m_Location != null) {
					response.append('<').append(DeclareHeaderValue.m_location).append('>').append(pubDTO.m_Location).append('<', '/').append(DeclareHeaderValue.m_location).append('>').append(
							'\r', '\n');
				}
			}

			response.append("</status>\r\n".getBytes());
			
			PinDTO pinDTO = PinRepository.getInstance().getPinByPinNO(p_subscribeToUserName.toString());
			
			if (pinDTO != null){				
				// The subscriber's name comes from the dto field set in run.
				String fromusername = dto.subscriberUserName.toString();
				PinDTO buddyPinDTO = PinRepository.getInstance().getPinByPinNO(fromusername);
	
				ProfilePictureDTO profilePictureDTO = ProfilePictureRepository.getInstance().getProfilePictureDTO(pinDTO.pinAccountID);
				byte[] profilePicture = null;
				byte[] pictureHash = null;
				if (profilePictureDTO != null){
					profilePicture = profilePictureDTO.profilePicture;
					pictureHash = profilePictureDTO.profilePicHash;
				}
	
				//leave the picture out when profile update notification is turned off for this subscriber
				if (buddyPinDTO != null){
					// The subscribed-to user's buddy list, indexed by the subscriber, holds that
					// user's sendProfileUpdateNotification choice for this subscriber.
					HashMap<Long,	BuddyInfoDTO> buddyMap = BuddyListRepository.getInstance().getBuddyListBySubscriberID(pinDTO.pinAccountID);
					BuddyInfoDTO buddyInfoDTO = buddyMap != null ? buddyMap.get(buddyPinDTO.pinAccountID) : null;
					
					if (buddyInfoDTO != null && buddyInfoDTO.sendProfileUpdateNotification == false){
						profilePicture = null;
						pictureHash = null;
					}				
				}
	
				// The element is written whenever a picture record exists. If the picture was
				// cleared above, it stays empty.
				if (profilePictureDTO != null){
	
					response.append('<').append(DeclareHeaderValue.m_profilePicture).append('>');
					if ( profilePicture != null && profilePicture.length > 0){
						response.append(profilePicture);
						response.append(' ').append(DeclareHeaderValue.m_AttributeFileHash).append(pictureHash);						
					}
					response.append('<', '/').append(DeclareHeaderValue.m_profilePicture).append('>');		
					response.append('\r', '\n');			
					
				}
	
				// Caller IDs are joined with commas, so a list of "a" and "b" becomes "a,b".
				ArrayList<String> callerIDList = CallerIDRepository.getInstance().getCallerIDList(pinDTO.pinAccountID);
				if (callerIDList != null && callerIDList.size() > 0){
					response.append("<callerIDs>".getBytes());
					
					String callerIDs = "";
					for (int i=0;i<callerIDList.size();i++){
						
						if (i>0){
							callerIDs +=",";
						}
						callerIDs +=callerIDList.get(i);
						
					}
					response.append(callerIDs.getBytes());
					response.append("</callerIDs>\r\n".getBytes());					
					
				}				
			}

			response.append("</tuple>\r\n</presence>".getBytes()).append('\r', '\n');
		}catch(Exception ee){
			logger.fatal("Exception adding notify body", ee);
		}
	}

	/**
	 * Clears the flag and interrupts a blocked take so the loop can exit even when the queue is
	 * empty.
	 */
	public void shutdown(){
		running = false;
		interrupt();
	}
}
