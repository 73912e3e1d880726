package messageprocessor;
import billing.RouteInfoDTO;

import core.ConfigurationConstants;
import core.iTelSwitchApplication;

import factory.MessageFactory;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;
import presence.MessageInfoDTO;
import presence.PushNotificationRepository;
import presence.PushNotificationSenderThread;

import queuemanager.QueueManager;

import sipmessageparser.DeclareHeaderValue;
import sipmessageparser.SdpMedia;

import state.Dialog;

import timers.DTMFTimerThread;
import timers.TimeOutElement;
import timers.TimerConstants;
import timers.TimerManager;

import util.ByteArray;
import util.MessageUtil;
import util.logger.EventLoggerDTO;
import util.logger.PacketLoggerDTO;

////////////////////////////////////////////////////////////////////////
public class SIPProcessorImpl extends SIPProcessor
/**
 * This class contains Processing logic of various SIP messages of our
 * application.
 */
{
	/**
	 * Utility/Helper object to log messages.
	 */
	private static Logger logger = Logger.getLogger (SIPProcessorImpl.class);
	
	/**
	 *Object of this class is temporary buffer for holding incoming SIP messages
	 *from Originating PBX side
	 */
	private DatagramPacket packet;

	////////////////////////////////////////////////////////////////////////////
	@Override
	public synchronized void sendInvite(Dialog p_Dialog,
	                                        DatagramPacket p_packet,
	                                        byte[] p_sdpBuffer)
	{
		
		// Calling-card calls and call types 2, 4 and 8 wait for DTMF input, so they are registered
		// once with the DTMF timeout thread before any other handling.
		if ((p_Dialog.callingCardCall || 
				p_Dialog.CallType == 2 ||
				p_Dialog.CallType == 4 ||
				p_Dialog.CallType == 8) 
				&& !p_Dialog.checkDTMFtimeOut) {
			
			int multiplicationUnit = (int) p_Dialog.dtmfTimeOut;
			logger.debug("got multiplication unit:"+multiplicationUnit);
			long currentTime = System.currentTimeMillis();
			// dtmfTimeOut holds a multiplier until this point and an absolute deadline afterwards,
			// e.g. a value of 3 becomes now + 3 * DTMF_TIME_OUT. checkDTMFtimeOut guards against
			// multiplying a second time on a later INVITE.
			p_Dialog.dtmfTimeOut = currentTime + multiplicationUnit * TimerConstants.DTMF_TIME_OUT;//putting to dtmf time out handler
			p_Dialog.checkDTMFtimeOut = true;
			DTMFTimerThread.getInstance().addToDtmfTimeOutList(p_Dialog);
		}
		// Only type 0 non-calling-card calls are forwarded to a route; every other type is
		// answered locally below and the method returns without routing.
		if (p_Dialog.CallType == 0 && !p_Dialog.callingCardCall) {
			boolean exchangeMediaPort = false;
			//need to check from which server this invite is coming
			if (p_Dialog.callBackCall) {
				exchangeMediaPort = true;
			} else if (p_Dialog.m_SipDTO.messageReceiver != null) {
				// An INVITE received on a thread bound to an address other than orgBindIPStr came
				// in from the terminating side, so the originating and terminating media proxy
				// roles are reversed.
				String address = p_Dialog.m_SipDTO.messageReceiver.socket.getLocalAddress().getHostAddress();
				logger.debug("found socket local address:"+address);
				if (!address.equals(ConfigurationConstants.orgBindIPStr))//current server
					exchangeMediaPort = true;
			} else {
				// With no receiving thread, media is swapped only when the packet arrived on a
				// socket that is neither the originating socket nor any UDP receiver thread's
				// socket, and only when originating and terminating sockets differ.
				if (p_Dialog.m_SipDTO.receiverSocket != iTelSwitchApplication.orgSocket && iTelSwitchApplication.orgSocket != iTelSwitchApplication.terSocket) {
					exchangeMediaPort = true;
					for (int i = 0 ; i < iTelSwitchApplication.udpReceiverThreadList.size() ; i++) {
						if (p_Dialog.m_SipDTO.receiverSocket == iTelSwitchApplication.udpReceiverThreadList.get(i).socket) {
							exchangeMediaPort = false;
							break;
						}
					}
				}
			}
			// Audio port, IP and video port are swapped together so each proxy address stays
			// paired with its own ports. The ORG proxy fields are refreshed afterwards because
			// they are read from the swapped values.
			if (exchangeMediaPort) {
				logger.debug("Exchanging media ip and port");
				byte[] rtpPort = p_Dialog.callOriginatingMediaProxyAudioPort;
				p_Dialog.callOriginatingMediaProxyAudioPort = p_Dialog.callTerminatingMediaProxyAudioPort;
				p_Dialog.callTerminatingMediaProxyAudioPort = rtpPort;
				byte[] medipIP = p_Dialog.callOriginatingMediaProxyIP;
				p_Dialog.callOriginatingMediaProxyIP = p_Dialog.callTerminatingMediaProxyIP;
				p_Dialog.callTerminatingMediaProxyIP = medipIP;
				rtpPort = p_Dialog.callOriginatingMediaProxyVideoPort;
				p_Dialog.callOriginatingMediaProxyVideoPort = p_Dialog.callTerminatingMediaProxyVideoPort;
				p_Dialog.callTerminatingMediaProxyVideoPort = rtpPort;
				p_Dialog.m_OrgMediaProxyIP = p_Dialog.callOriginatingMediaProxyIP;
				p_Dialog.m_OrgMediaProxyPort = p_Dialog.callOriginatingMediaProxyAudioPort;
			}
			// On callback calls the media exchange above is the only preparation needed; no IVR
			// progress is sent.
			if (p_Dialog.callBackCall) {
				logger.debug("Excchange of port done above so doing nothing here.");
			} else if (p_Dialog.m_playMinuteIVR || p_Dialog.m_playBalanceIVR) {
				logger.debug("found min ivr:"+p_Dialog.m_playMinuteIVR);
				try {
					// If no 183 progress can be sent, the call is answered with 200 and marked as
					// a callback call. That stops the IVR step from running again on the next
					// INVITE for this dialog.
					boolean sendProgress = sendProgressMessage(p_Dialog);
					if (!sendProgress) {
						MessageFactory.getInstance().createResponseToOrg(p_Dialog.m_SipDTO, p_Dialog, 200, p_packet, p_sdpBuffer, DeclareHeaderValue.m_sdpAttributeSendRecv);
						p_Dialog.m_CurState = Dialog.ProxyState.INVITE_OK_SENT;
						iTelSwitchApplication.sendSignalMessage(p_Dialog.orgSenderSocket, 
										p_packet, p_Dialog.acctSessionID, (short) 2);
						p_Dialog.callBackCall = true;
					} else {
						MessageFactory.getInstance().createResponseToOrg(p_Dialog.m_SipDTO, p_Dialog, 183, p_packet, p_sdpBuffer, DeclareHeaderValue.m_sdpAttributeSendRecv);
						p_Dialog.m_CurState = Dialog.ProxyState.SESSION_PROGRESS_SENT;
						if (p_Dialog.m_SipDTO.messageReceiver != null) {
							// This sends the instance field packet, not p_packet that the 183 was
							// just built into. It holds whatever was last assigned to it.
							p_Dialog.m_SipDTO.messageReceiver.send(packet.getData(), packet.getLength(), p_Dialog.acctSessionID, (short) 2);
						} else {
							iTelSwitchApplication.sendSignalMessage(p_Dialog.orgSenderSocket, 
									p_packet, p_Dialog.acctSessionID, (short) 2);
							//putting to retransmission queue
							TimerManager.getTimerQueue(500).offer(new TimeOutElement(p_Dialog,
								p_packet, Dialog.ProxyState.IVR_PROGRESS_SENT, TimeOutElement.TimeOutType.RETRANSMISSION_TIMEOUT, 
								System.currentTimeMillis()+500L, 
								p_Dialog.m_CurrentRoute, (short) 2, p_Dialog.orgSenderSocket));
						}
						p_Dialog.updateOrgClearingTimeState();
					}
				} catch (Exception e) {
					logger.fatal("Exception in creating 183 Progress message for ORG", e);
				}
			}
			// The ring-wait deadline starts counting before the INVITE is forwarded, so delayed
			// first legs are covered by the same timeout.
			p_Dialog.inviteTimeout = System.currentTimeMillis() + ConfigurationConstants.ringWaitTimeInMillis;
			if (p_Dialog.callBackCallFirstLeg) {
				sendDelayedInviteToNextRoute(p_Dialog, p_packet, p_sdpBuffer);
			} else {
				if (p_Dialog.m_callToRegisterdUser) {
					//re-keying the terminating table with the Call-ID of this invite
					ByteArray oldTerKey = p_Dialog.m_TerCallID;
					p_Dialog.m_TerCallID = new ByteArray(MessageUtil.copy(p_Dialog.m_SipDTO.m_data, 
							p_Dialog.m_SipDTO.m_HeaderCallId.m_StartIndex, p_Dialog.m_SipDTO.m_HeaderCallId.m_Length));
					QueueManager.m_TerTable.remove(oldTerKey);
					QueueManager.m_TerTable.put(p_Dialog.m_TerCallID, p_Dialog);
					// A route with a push URL means the registered user is offline. The call is
					// delivered by push notification instead of an INVITE, so routing ends here.
					if (p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute).pushURL != null) {
						sendPushCall(p_Dialog, p_packet);
						return;
					}
				}
				// Calls that arrived from the other side get a local 180 so the originator hears
				// ringing before the next route answers.
				if (exchangeMediaPort) {
					try {
						MessageFactory.getInstance().createResponseToOrg(p_Dialog.m_SipDTO, p_Dialog, 180, p_packet, null, DeclareHeaderValue.m_sdpAttributeSendRecv);
						if (p_Dialog.m_SipDTO.messageReceiver != null) {
							p_Dialog.m_SipDTO.messageReceiver.send(p_packet.getData(), p_packet.getLength(), p_Dialog.acctSessionID, (short) 2);
						} else {
							iTelSwitchApplication.sendSignalMessage(p_Dialog.orgSenderSocket, 
									p_packet, p_Dialog.acctSessionID, (short) 2);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				sendInviteToNextRoute(p_Dialog, p_packet, p_sdpBuffer);
			}
			return;
		}
		try {
			// Every locally answered call except calling-card calls has accounting stopped.
			if (!p_Dialog.callingCardCall)
				p_Dialog.m_accountingStop = true;
			if (p_Dialog.CallType == 3) {
				// Type 3 to a registered user with no routes falls back to voice mail as a 408.
				// The method returns only if voice mail was actually sent; otherwise the call is
				// logged as failed.
				if (p_Dialog.m_callToRegisterdUser && 
						(p_Dialog.m_Routes == null || p_Dialog.m_Routes.size() == 0)) {
					logger.debug("call to another pin....checking voice mail ");
					boolean sendVoiceMail = needToSendVoiceMail(p_Dialog, 408);
					if (sendVoiceMail)
						return;
				} else {
					MessageFactory.getInstance().createResponseToOrg(p_Dialog.m_SipDTO, p_Dialog, 183, p_packet, p_sdpBuffer, DeclareHeaderValue.m_sdpAttributeSendRecv);
					p_Dialog.m_CurState = Dialog.ProxyState.IVR_PROGRESS_SENT;
					p_Dialog.updateOrgClearingTimeState();
					p_Dialog.updateTerClearingTimeState();
				}
					EventLoggerDTO eventLoggerDTO=new EventLoggerDTO();
			    	eventLoggerDTO.m_SessionID = p_Dialog.acctSessionID;
			    	eventLoggerDTO.m_OriginatingClientID = p_Dialog.m_orgClientID;
			    	eventLoggerDTO.m_dialedNumber = p_Dialog.m_orgDialedNumber;
					// Status 3 marks the event as a failed call; the reason comes from the
					// dialog's authorization result.
					eventLoggerDTO.m_callStatus = 3;//call failed
					eventLoggerDTO.m_Message = "Call Failed,Reason: "+p_Dialog.authFailedReason;
					QueueManager.m_eventQueue.offer(eventLoggerDTO);
			} else {
				MessageFactory.getInstance().createResponseToOrg(p_Dialog.m_SipDTO, p_Dialog, 200, p_packet, p_sdpBuffer, DeclareHeaderValue.m_sdpAttributeSendRecv);
				p_Dialog.m_CurState = Dialog.ProxyState.INVITE_OK_SENT;
			}
			if (p_Dialog.m_SipDTO.messageReceiver != null) {
				p_Dialog.m_SipDTO.messageReceiver.send(packet.getData(), packet.getLength(), p_Dialog.acctSessionID, (short) 2);
			} else {
				iTelSwitchApplication.sendSignalMessage(p_Dialog.orgSenderSocket, 
							p_packet, p_Dialog.acctSessionID, (short) 2);
			}
		} catch (Exception e) {
			logger.fatal("Exception in creating 200OK message for ORG", e);
		}
		
		
	}//end of method sendInvite
	////////////////////////////////////////////////////////////////////////////
	@Override
	public void sendOnCallVideoInvite (Dialog p_Dialog,
                                               DatagramPacket packet,
                                               byte[] p_sdpBuffer)
	{
		// ProxyState is ordered, so any state at or beyond CALL_FAILED means the call is ending
		// and no re-INVITE is sent.
		if (p_Dialog.m_CurState.compareTo(Dialog.ProxyState.CALL_FAILED) >= 0)
		{
			return;
		}
		
		// The re-INVITE for audio/video switching goes to the terminating side once the gate is
		// updated, otherwise to the originating side. Leg codes 3 and 2 select the terminating and
		// originating sender socket.
		if (p_Dialog.m_GateUpdated)
		{
			// create INVITE Request
			logger.debug("sending invite to terminating for audio video swithcing");
			MessageFactory.getInstance().createInviteMessage(p_Dialog, packet, p_sdpBuffer, null, false, DeclareHeaderValue.m_sdpAttributeSendRecv);				 
			// putting to retransmission queue
			TimerManager.getTimerQueue(500).offer(new TimeOutElement(p_Dialog,
							packet, Dialog.ProxyState.INVITE_SENT, TimeOutElement.TimeOutType.RETRANSMISSION_TIMEOUT, 
							System.currentTimeMillis()+500L, p_Dialog.m_CurrentRoute, (short) 3, p_Dialog.terSenderSocket));
			iTelSwitchApplication.sendSignalMessage(p_Dialog.terSenderSocket, packet, p_Dialog.acctSessionID, (short) 3);
		}
		else
		{
			// create INVITE Request
			logger.debug("sending invite to org for audio video switching");
			MessageFactory.getInstance().createORG_Request(DeclareHeaderValue.m_methodInvite, p_Dialog, packet, p_sdpBuffer, false, p_Dialog.m_SipDTO);				 
			// putting to retransmission queue
			TimerManager.getTimerQueue(500).offer(new TimeOutElement(p_Dialog,
									packet, Dialog.ProxyState.INVITE_SENT, TimeOutElement.TimeOutType.RETRANSMISSION_TIMEOUT, 
									System.currentTimeMillis()+500L, p_Dialog.m_CurrentRoute, (short) 2, p_Dialog.orgSenderSocket));
			iTelSwitchApplication.sendSignalMessage(p_Dialog.orgSenderSocket, packet, p_Dialog.acctSessionID, (short) 2);
		}

		return;
	}//end of method sendOnCallVideoInvite
	///////////////////////////////////////////////////////////////////////////
	@Override
	public void sendPushCall(Dialog p_Dialog, DatagramPacket p_packet) {
		RouteInfoDTO routeInfoDTO = p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute);
		if (routeInfoDTO.isProxy) {
			// Proxied routes need both allocated media proxy IP and audio port first. Otherwise a
			// port request is queued and the push is abandoned for this pass.
			if (p_Dialog.callOriginatingMediaProxyIP == null 
					|| p_Dialog.callOriginatingMediaProxyAudioPort == null) {
				logger.debug("sending request for media port ");
				QueueManager.m_rtpPortRequest.offer(p_Dialog);//send request for media port
				return;
			} else {
				logger.debug("call is proxy in this route");
				p_Dialog.m_TerMediaProxyIP = p_Dialog.callTerminatingMediaProxyIP;
				p_Dialog.m_TerMediaProxyPort = p_Dialog.callTerminatingMediaProxyAudioPort;
				p_Dialog.m_TerVideoPort = p_Dialog.callTerminatingMediaProxyVideoPort;
			}
		} else {
			logger.debug("call is non proxy for this route");
			// Non-proxied routes advertise the originator's own media address directly to the
			// pushed user.
			p_Dialog.m_TerMediaProxyIP = p_Dialog.orginatingMediaIP;
			p_Dialog.m_TerMediaProxyPort = p_Dialog.orginatingAudioPort;
			p_Dialog.m_TerVideoPort = p_Dialog.orginatingVideoPort; 
		}
		MessageInfoDTO messageDTO = new MessageInfoDTO();
		messageDTO.srcUser = new ByteArray(p_Dialog.m_UserName.getBytes());
		messageDTO.terUser = new ByteArray(routeInfoDTO.dialedNumber.getBytes());
		messageDTO.tertableKey = p_Dialog.m_TerCallID;
		messageDTO.type = 0;
		// push message: media ip:media port:codecs:from tag[:video codecs]
		ByteArray message = new ByteArray();
		message.append(p_Dialog.m_TerMediaProxyIP);
		message.append(':');
		message.append(p_Dialog.m_TerMediaProxyPort);
		message.append(':');
		String codec = "";
		String videoCodec = "";
		for (int ii = 0 ; ii < p_Dialog.m_SipDTO.m_SdpMessage.m_headerSdpMediaList.size() ; ii++) {
			SdpMedia sdpMedia = p_Dialog.m_SipDTO.m_SdpMessage.m_headerSdpMediaList.get(ii);
			byte[] mediaType = MessageUtil.copy(p_Dialog.m_SipDTO.m_data, sdpMedia.m_mediaType, sdpMedia.m_mediaTypeLength);
			if (Arrays.equals(mediaType, DeclareHeaderValue.m_sdpMediaAudio)) {
				int arrSize = sdpMedia.m_payloadList.size();
				for (int i = 0 ; i < arrSize ; i++) {
					int[] couple = sdpMedia.m_payloadList.get(i);
					message.append(p_Dialog.m_SipDTO.m_data, couple[0], couple[1]);
					codec += new String(p_Dialog.m_SipDTO.m_data, couple[0], couple[1]);
					if (i < arrSize-1) {
						message.append(' ');
						codec += " ";
					}
				}
			} else if (Arrays.equals(mediaType, DeclareHeaderValue.m_sdpMediaMessage)){
				int arrSize = sdpMedia.m_payloadList.size();
				for (int i = 0 ; i < arrSize ; i++) {
					int[] couple = sdpMedia.m_payloadList.get(i);
					message.append(p_Dialog.m_SipDTO.m_data, couple[0], couple[1]);
					codec += new String(p_Dialog.m_SipDTO.m_data, couple[0], couple[1]);
					if (i < arrSize-1) {
						message.append(' ');
						codec += " ";
					}
				}
			} else if (Arrays.equals(mediaType, DeclareHeaderValue.m_sdpMediaVideo)) {
				// Video codecs are collected only when a terminating video port exists, and video
				// is then flagged on the push message.
				if (p_Dialog.m_TerVideoPort != null) {
					int arrSize = sdpMedia.m_payloadList.size();
					messageDTO.video = 1;
					for (int i = 0 ; i < arrSize ; i++) {
						int[] couple = sdpMedia.m_payloadList.get(i);
						videoCodec += new String(p_Dialog.m_SipDTO.m_data, couple[0], couple[1]);
						if (i < arrSize-1) {
							videoCodec += " ";
						}
					}
				}
			}
		}
		message.append(':');
		message.append(p_Dialog.m_TerFromTag);
		if (videoCodec.trim().length() > 0) {
			message.append(':');
			message.append(videoCodec.getBytes());
		}
		String pushMessage = message.toString();
		messageDTO.message = pushMessage.getBytes();
		logger.debug("pushing to queue for push notification with message:"+pushMessage);
		PushNotificationSenderThread.pushNotificationQueue.offer(messageDTO);
		if (ConfigurationConstants.debug) {
			PacketLoggerDTO pdto = new PacketLoggerDTO();
			String logMessage = "Push Message";
			logMessage += "\nFrom :"+messageDTO.srcUser.toString();
			logMessage += "\nTo :"+messageDTO.terUser.toString();
			logMessage += "\nCall-ID:"+p_Dialog.m_TerCallID.toString();
			logMessage += "\nAudio IP:"+new String(p_Dialog.m_TerMediaProxyIP);
			logMessage += "\nAudio Port:"+new String(p_Dialog.m_TerMediaProxyPort);
			logMessage += "\nCodec:"+codec;
			logMessage += "\n From Tag:"+new String(p_Dialog.m_TerFromTag);
			if (videoCodec.trim().length()> 0) {
				logMessage += "\nvideo IP:"+new String(p_Dialog.m_TerMediaProxyIP);
				logMessage += "\n Video port :"+new String(p_Dialog.m_TerVideoPort);
				logMessage += "\n Video codec :"+videoCodec;
			}
			logMessage += "\n Push URL:"+PushNotificationRepository.getInstance().getPushNotificationURLByUser(messageDTO.terUser.toString());
			pdto.m_callId = p_Dialog.acctSessionID;
			pdto.m_content = logMessage.getBytes();
			pdto.m_direction = 3;
			pdto.m_timeStamp = System.currentTimeMillis();
			pdto.m_remoteIP = ConfigurationConstants.orgBindIPStr;
			pdto.m_remotePort = iTelSwitchApplication.orgPort;
			pdto.m_switchPort = iTelSwitchApplication.orgPort;
			pdto.m_switchIP = ConfigurationConstants.orgBindIPStr;
			QueueManager.m_packetQueue.offer(pdto);
		}
		try {
			// The configuration flag decides whether the originator receives a 180 now. The state
			// recorded here is what the retransmission element below is created with.
			if (ConfigurationConstants.sendRigingForPushCall) {
				MessageFactory.getInstance().createResponseToOrg(p_Dialog.m_SipDTO, p_Dialog, 180, p_packet, null, DeclareHeaderValue.m_sdpAttributeSendRecv);				
				iTelSwitchApplication.sendSignalMessage(p_Dialog.orgSenderSocket, p_packet, p_Dialog.acctSessionID, (short) 2);
				p_Dialog.m_CurState = Dialog.ProxyState.IVR_PROGRESS_SENT;
			} else {
				p_Dialog.m_CurState = Dialog.ProxyState.INVITE_SENT;
			}
			p_Dialog.updateOrgClearingTimeState();
			p_Dialog.updateTerClearingTimeState();
			// The push call list is keyed by the route's dialed number when the route carries a
			// push URL, so it matches the user the push was sent to. The originally dialed number
			// is used otherwise.
			String dilaedNumber = p_Dialog.m_orgDialedNumber;
			if (p_Dialog.m_Routes != null && p_Dialog.m_Routes.size() > 0) {
				RouteInfoDTO infoDTO = p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute);
				if (infoDTO.pushURL != null) {
					dilaedNumber = infoDTO.dialedNumber;
				}
			}
			ArrayList<Dialog> callList = QueueManager.pushNotificationCallListByUser.get(dilaedNumber);
			if (callList == null) {
				callList = new ArrayList<Dialog>();
				QueueManager.pushNotificationCallListByUser.put(dilaedNumber, callList);
			}
			// Each dialog is added to the user's pending push call list, and the list is created
			// on first use.
			callList.add(p_Dialog);
			p_Dialog.inviteForwardTime = System.currentTimeMillis();
			logger.debug("putting to retransmission queue with time out:"+(System.currentTimeMillis()+500L));
			// No packet is queued. The element only times the wait for the pushed user to respond
			// on the terminating leg.
			TimerManager.getTimerQueue(500).offer(new TimeOutElement(p_Dialog,
										null, p_Dialog.m_CurState, TimeOutElement.TimeOutType.RETRANSMISSION_TIMEOUT, 
										System.currentTimeMillis()+500L, 
										p_Dialog.m_CurrentRoute, (short) 3, p_Dialog.terSenderSocket));
			logger.debug("kept to timer queue");
		} catch (Exception ee) {
			logger.fatal("Exception at sending push call:", ee);
		}
	}

}//end of SIPProcessorImpl class
