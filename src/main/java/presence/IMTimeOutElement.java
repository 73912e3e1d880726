/*
 * Tracks one pending SIP message for retransmission: a packet, the socket to send it on, a
 * deadline and the state the message was in when sent. requiresRetransmit compares that state with
 * the live one, found in IMProcessor's terMessageMap or else in
 * NotifyMessageSender.notifyDToByCallID. It gives up once the state has moved on or the retry
 * limit is reached, and for an undelivered IM it queues a push notification. retransmit points the
 * packet at the user's current published address and sends it again, counting tries.
 * requiresRetransmit returns the packet to NotifyMessageSender's free queue on every false return.
 */
package presence;

import core.ConfigurationConstants;
import core.iTelSwitchApplication;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import registrar.NotifyMessageSender;
import registrar.Registrar;

import util.ByteArray;

public class IMTimeOutElement
{
	/**
	 * Only equality between states is used here, through compareTo equal to 0; their order never
	 * matters.
	 */
	public enum IM_STATE{IM_RECEIVED,TRYING_SEND,IM_SEND,IM_OK_RECEIVED,IM_ACK_SEND,
		IM_OK_SEND,IM_ACK_RECEIVED,IM_READ_RECEIVED,IM_READ_OK_SEND,IM_READ_SEND,IM_READ_OK_RECEIVED,IM_FAILED, IM_NOTIFY_SEND}

	static Logger logger = Logger.getLogger(IMTimeOutElement.class);
	
	DatagramPacket packet;
	DatagramSocket m_senderSocket;
	short retransmitDirection;
	ByteArray callID;
	long timeOutTime;
	IM_STATE state;
	ByteArray toUser;
	/**
	 * Starts at 1 for the first send, and each retransmit adds one; both checks stop at
	 * ConfigurationConstants.numberOfTimesToRetransmitMessage. E.g. with a limit of 3, counts go
	 * 1, 2, 3, so there is one send and two retransmits.
	 */
	int retransmissionCount=1;
	/**
	 * Set only by the DTO constructor; when it is non-null, the map key becomes the call ID plus
	 * ':' plus this value.
	 */
	String imei=null;
	  
	/**
	 * Builds the element from a message DTO, taking the call ID, target user and IMEI from its ter
	 * fields. A NOTIFY packet is kept as given. Any other packet is copied into a new buffer of
	 * exact length, so later changes to the caller's buffer do not alter what is retransmitted.
	 */
	public IMTimeOutElement(DatagramPacket p_Packet,DatagramSocket p_socket,short p_retransmitDirection,long p_timeOut,IM_STATE curState,MessageInfoDTO dto)
	{
		 if(curState.compareTo(IM_STATE.IM_NOTIFY_SEND)==0)
			  packet=p_Packet;
		  else
		  {
			  packet=new DatagramPacket(new byte[p_Packet.getLength()],p_Packet.getLength(),p_Packet.getAddress(),p_Packet.getPort());
			  // Copies from the source offset, so a packet that starts partway into its buffer is
			  // still copied correctly.
			  System.arraycopy(p_Packet.getData(),p_Packet.getOffset(),packet.getData(),0,p_Packet.getLength());
		  }
		 m_senderSocket=p_socket;
		 retransmitDirection=p_retransmitDirection;
		 callID = dto.tertableKey;
		 timeOutTime = p_timeOut;
		 state=curState;
		 toUser = dto.terUser;
		 imei = dto.terIMEI;
	}
	
	/**
	 * Handles the packet the same way as the other constructor, but takes the call ID and user
	 * directly and sets no IMEI, so lookups use the bare call ID.
	 */
	public IMTimeOutElement(DatagramPacket p_Packet,DatagramSocket p_socket,short p_retransmitDirection,ByteArray p_CallID,long p_timeOut,IM_STATE curState,ByteArray p_toUser)
	{
		  if(curState.compareTo(IM_STATE.IM_NOTIFY_SEND)==0)
			  packet=p_Packet;
		  else
		  {
			  packet=new DatagramPacket(new byte[p_Packet.getLength()],p_Packet.getLength(),p_Packet.getAddress(),p_Packet.getPort());
			  System.arraycopy(p_Packet.getData(),p_Packet.getOffset(),packet.getData(),0,p_Packet.getLength());
		  }
		 m_senderSocket=p_socket;
		 retransmitDirection=p_retransmitDirection;
		 callID=p_CallID;
		 timeOutTime=p_timeOut;
		 state=curState;
		 toUser=p_toUser;
	}
	
	 public long getTimeOut()
	{
		return timeOutTime;
	}

	 /**
	  * Returns true when the tracked IM or NOTIFY is still in the state it was sent in. For
	  * IM_SEND and for NOTIFY entries, the count must also be below the limit.
	  */
	 public boolean requiresRetransmit()	
	{
		
		// Rebuilds the per-device key used in terMessageMap; e.g. call ID abc with IMEI 123 is
		// looked up as abc:123.
		ByteArray terCallID = callID;
		if(imei != null) {
			String cloneCallID = terCallID.toString();
			ByteArray callIDWithIMEI = new ByteArray(cloneCallID.getBytes());
			callIDWithIMEI.append(':').append(imei.getBytes());
			terCallID = callIDWithIMEI;
		}
		
		logger.debug("ter call id at requires retransmit:"+terCallID.toString());
		MessageInfoDTO dto = IMProcessor.getInstance().terMessageMap.get(terCallID);
		if(dto != null) {
			logger.debug("found message dto at retranmist check");
			logger.debug("current message state is:"+dto.state);
		}
		else {
			// No IM entry was found, so it falls back to the NOTIFY map, which is keyed by the
			// bare call ID.
			IM_STATE curState= NotifyMessageSender.notifyDToByCallID.get(callID);
			if(curState!=null)
			{
				// A tracked NOTIFY retries while it is under the limit and its state is unchanged;
				// otherwise its entry is removed, so it is no longer tracked.
				if((retransmissionCount < ConfigurationConstants.numberOfTimesToRetransmitMessage)&& (state.compareTo(curState)==0))
					return true;
				else
					NotifyMessageSender.notifyDToByCallID.remove(callID);
			}
			// Reached when neither map calls for a retry; the packet buffer is handed back for
			// reuse.
			NotifyMessageSender.getInstance().addToFreeQueue(packet);
			return false;
		}
		// The message has moved to another state since this element was made, e.g. an OK arrived,
		// so this retry is no longer needed.
		if(dto.state.compareTo(state)!=0)
		{
			NotifyMessageSender.getInstance().addToFreeQueue(packet);
			return false;
		}
		// Only IM_SEND is capped here; other matching states return true without a count check,
		// and retransmit applies its own cap.
		if(dto.state.compareTo(IM_STATE.IM_SEND) == 0){
			logger.debug("state is same as im send now checking to restanmist or not");
			if(retransmissionCount >= ConfigurationConstants.numberOfTimesToRetransmitMessage) {
				logger.debug("Number of retranmission excceded max retransmission for call id:"+callID+"....sending push  to user:"+toUser.toString());
				PublishInfoDTO publishDTO = Registrar.getInstance().getPublishInfo(toUser, dto.terIMEI);
				if(publishDTO != null) {
					// The flag is set after the first push, so later timeouts for the same
					// registration do not queue another push.
					if(!publishDTO.sendNonDeliveredMessage) {
						logger.debug("sending push  to user:"+toUser.toString());
						PushNotificationSenderThread.pushNotificationQueue.offer(dto);
					}
					publishDTO.sendNonDeliveredMessage = true;
				}
				NotifyMessageSender.getInstance().addToFreeQueue(packet);
				return false;
			}
		}
		
		return true;

	}
	 
	public void setTimeOut(long newTimeOut)
	{
		this.timeOutTime = newTimeOut;
	}

	public boolean retransmit()
	{
		ByteArray terCallID = callID;
		if(imei != null) {
			String cloneCallID = terCallID.toString();
			ByteArray callIDWithIMEI = new ByteArray(cloneCallID.getBytes());
			callIDWithIMEI.append(':').append(imei.getBytes());
			terCallID = callIDWithIMEI;
		}
		
		logger.debug("checking with call id:"+terCallID.toString());
		MessageInfoDTO dto = IMProcessor.getInstance().terMessageMap.get(terCallID);
		if(dto == null) {
			logger.debug("did not found message in map..returnning");
			return false;
		}
		
		// Without an IMEI, the user's first published registration is used; with one, the
		// registration for that device is used.
		PublishInfoDTO publishDTO = null;
		if(imei==null)
		{
			ArrayList<PublishInfoDTO> publishDTOList = Registrar.getInstance().getPublishInfoList(toUser);
			if(publishDTOList != null && publishDTOList.size() > 0) {
				publishDTO = publishDTOList.get(0);
			}
		}
		else
		{
			publishDTO = Registrar.getInstance().getPublishInfo(toUser, imei);

		}

		if(publishDTO == null){
			logger.debug("Found publish dto null for the target user while retransmitting message:"+toUser+" and  imei:"+imei);
			NotifyMessageSender.getInstance().addToFreeQueue(packet);
			return false;
		}

		// Checked after the address lookup, so a missing registration ends the retries even when
		// tries remain.
		if(this.retransmissionCount >= ConfigurationConstants.numberOfTimesToRetransmitMessage) {
			
			logger.debug("max number of retransmission excceded so stopping retransmission to:"+this.toUser);
			if(NotifyMessageSender.notifyDToByCallID.containsKey(this.callID))
				NotifyMessageSender.notifyDToByCallID.remove(this.callID);
			NotifyMessageSender.getInstance().addToFreeQueue(packet);
			return false;
		}
		this.retransmissionCount++;
		logger.debug("retransmission count :"+this.retransmissionCount+" for call id:"+this.callID.toString());
		// The target is refreshed from the registration on each try, so a client that
		// re-registered at another address gets the retry there.
		packet.setPort(publishDTO.m_publishPort);
		packet.setAddress(publishDTO.m_publishIP);
		iTelSwitchApplication.sendSignalMessage(m_senderSocket, packet, null, retransmitDirection);
		
		return true;
	}
	

}
