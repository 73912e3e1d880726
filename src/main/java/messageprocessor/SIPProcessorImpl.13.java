package messageprocessor;
import billing.RouteInfoDTO;

import core.ConfigurationConstants;
import core.iTelSwitchApplication;

import factory.MessageFactory;

import java.net.DatagramPacket;
import java.util.Arrays;

import media.MediaMsgProcessor;

import org.apache.log4j.Logger;

import pin.PinDTO;
import pin.PinRepository;

import queuemanager.QueueManager;

import sipmessageparser.DeclareHeaderValue;
import sipmessageparser.SIPDTO;
import sipmessageparser.SdpConnection;
import sipmessageparser.SdpMedia;

import state.Dialog;
import timers.TimeOutElement;
import timers.TimerManager;

import util.ByteArray;
import util.MediaUtils;
import util.MessageUtil;
import util.logger.EventLoggerDTO;

import voicemail.VoiceMailDTO;
import voicemail.VoiceMailRepository;

public class SIPProcessorImpl extends SIPProcessor
{
	private static Logger logger=Logger.getLogger(SIPProcessorImpl.class);

	public SIPDTO m_SipDTO;

	private DatagramPacket packet;

	private byte []sdpBuffer;

	private byte []mediaProxyMessageBuffer;


	/**
	 * For a non-proxy route only the origin media address and audio and video ports are saved on
	 * the dialog and no media proxy message is sent. For a proxy route a media proxy message is
	 * built from the SDP and sent to the dialog's media address.
	 */
	void startRtpTransmission(Dialog p_Dialog,boolean recordCall,int messageType)
	{
		RouteInfoDTO routeInfoDTO=p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute);
		if(!routeInfoDTO.isProxy)
		{
			// Only the first SDP connection line is used, so the list must not be empty.
			SdpConnection sdpConnection=m_SipDTO.m_SdpMessage.m_headerSdpConnectionList.get(0);
			p_Dialog.m_OrgMediaProxyIP=MessageUtil.copy(m_SipDTO.m_data,sdpConnection.m_Address,sdpConnection.m_AddressLength);
			for(int i=0;i<m_SipDTO.m_SdpMessage.m_headerSdpMediaList.size();i++)
			{
				SdpMedia sdpMedia=m_SipDTO.m_SdpMessage.m_headerSdpMediaList.get(i);
				byte[] mediaType=MessageUtil.copy(m_SipDTO.m_data,sdpMedia.m_mediaType,sdpMedia.m_mediaTypeLength);
				if(Arrays.equals(mediaType,DeclareHeaderValue.m_sdpMediaAudio))
				{
					p_Dialog.m_OrgMediaProxyPort=MessageUtil.copy(m_SipDTO.m_data,sdpMedia.m_mediaPort,sdpMedia.m_mediaPortLength);
				}else if(Arrays.equals(mediaType,DeclareHeaderValue.m_sdpMediaVideo))
				{
					p_Dialog.m_OrgVideoPort=MessageUtil.copy(m_SipDTO.m_data,sdpMedia.m_mediaPort,sdpMedia.m_mediaPortLength);
				}
			}
			return;
		}
		// when the message arrived on another interface than the originating one, use the dialog's own SIP message
		boolean exchangeMediaPort=false;
		if(p_Dialog.m_SipDTO.messageReceiver!=null)
		{
			String address=p_Dialog.m_SipDTO.messageReceiver.socket.getLocalAddress().getHostAddress();
			logger.debug(new StringBuilder("found socket local address:").append(address).toString());
			if(!address.equals(ConfigurationConstants.orgBindIPStr))
			{
				exchangeMediaPort=true;
			}
		}else if(p_Dialog.m_SipDTO.receiverSocket!=iTelSwitchApplication.orgSocket&&iTelSwitchApplication.orgSocket!=iTelSwitchApplication.terSocket)
		{
			exchangeMediaPort=true;
		}
		// This local variable hides the field. Everything below reads the SIP message chosen here,
		// not necessarily this.m_SipDTO.
		SIPDTO m_SipDTO=this.m_SipDTO;
		if(exchangeMediaPort)
		{
			m_SipDTO=p_Dialog.m_SipDTO;
		}
		// Every addAttribute call below appends to this same buffer, so the order of the calls is
		// the order of the attributes in the message.
		MediaUtils.prepareMessage(mediaProxyMessageBuffer,messageType);
		if(p_Dialog.CallType==0)
		{
			// Stays -1 for the first leg of a callback call, so the media proxy gets no real audio
			// port for that leg.
			int terAudioPort=-1;
			// A video port of 0 means the video stream was declined.
			int terVideoPort=0;
			for(int i=0;i<m_SipDTO.m_SdpMessage.m_headerSdpMediaList.size();i++)
			{
				SdpMedia sdpMedia=m_SipDTO.m_SdpMessage.m_headerSdpMediaList.get(i);
				byte[] mediaType=MessageUtil.copy(m_SipDTO.m_data,sdpMedia.m_mediaType,sdpMedia.m_mediaTypeLength);
				if(Arrays.equals(mediaType,DeclareHeaderValue.m_sdpMediaAudio))
				{
					if(!p_Dialog.callBackCallFirstLeg){
						terAudioPort=(int)MessageUtil.byteToLong(m_SipDTO.m_data,sdpMedia.m_mediaPort,sdpMedia.m_mediaPortLength);
					}
					MediaUtils.addAttribute(7,terAudioPort,mediaProxyMessageBuffer);
					for(int j=0;j<sdpMedia.m_payloadList.size();j++)
					{
						int []couple=sdpMedia.m_payloadList.get(j);
						MediaUtils.addAttribute(25,m_SipDTO.m_data,couple[0],couple[1],mediaProxyMessageBuffer);
					}
					/**
					 * adding the first codec once more
					 */
					{
						// Reads payload index 0, so an audio media line with an empty payload list
						// fails here.
						int[] couple=sdpMedia.m_payloadList.get(0);
						MediaUtils.addAttribute(25,m_SipDTO.m_data,couple[0],couple[1],mediaProxyMessageBuffer);
					}
				}else if(Arrays.equals(mediaType,DeclareHeaderValue.m_sdpMediaVideo))
				{
					if(p_Dialog.accountingCallType==1)
					{
						p_Dialog.accountingCallType=2;
						logger.debug("setting call type to vidoe");
					}
					terVideoPort=(int)MessageUtil.byteToLong(m_SipDTO.m_data,sdpMedia.m_mediaPort,sdpMedia.m_mediaPortLength);
					// When video is declined with port 0, no video attributes are sent and the
					// dialog's stored origin video port is cleared.
					if(terVideoPort>0)
					{
						MediaUtils.addAttribute(22,terVideoPort,mediaProxyMessageBuffer);
						for(int j=0;j<sdpMedia.m_payloadList.size();j++)
						{
							int []couple=sdpMedia.m_payloadList.get(j);
							MediaUtils.addAttribute(26,m_SipDTO.m_data,couple[0],couple[1],mediaProxyMessageBuffer);
						}
					}else
					{
						p_Dialog.m_OrgVideoPort=null;
					}
				}
			}
			// The connection address is added after all media attributes, and only for call type
			// 0.
			SdpConnection sdpConnection=m_SipDTO.m_SdpMessage.m_headerSdpConnectionList.get(0);
			MediaUtils.addAttribute(6,m_SipDTO.m_data,sdpConnection.m_Address,sdpConnection.m_AddressLength,mediaProxyMessageBuffer);
		}

		if(m_SipDTO.bsVoiceParam != null && m_SipDTO.bsVoiceParam.trim().length() > 0) {
			RTPPortRequest.getInstance().addBSSpecificVoiceParam(m_SipDTO.bsVoiceParam, mediaProxyMessageBuffer);
		}
		// The return value is taken as the message length, so whichever attribute is appended last
		// decides how much of the buffer gets sent.
		int mediaMessageLength=MediaUtils.addAttribute(8,p_Dialog.orgTableKey.arr,p_Dialog.orgTableKey.offset,p_Dialog.orgTableKey.length,mediaProxyMessageBuffer);
		// When skipping of on-net calls is configured, a requested recording is kept only if
		// routeID is above 0.
		if(recordCall)
		{
			//skipping call recording of on net calls
			if(ConfigurationConstants.skipRecordOfOnNetCall)
			{
				logger.debug("skipped on net call checking  paid call or not");
				//a paid call (routeID>0) is not an internal call
				recordCall=routeInfoDTO.routeID>0;
			}
			logger.debug(new StringBuilder("record call is :").append(recordCall).toString());
		}
		if(recordCall)
		{
			String recordedFileName=new StringBuilder(String.valueOf(p_Dialog.m_UserName)).append('_').append(p_Dialog.m_ORGIpAddress).append('_').append(p_Dialog.m_orgDialedNumber).append('_').append(iTelSwitchApplication.df.format(p_Dialog.m_setupTime)).toString();
			recordedFileName=recordedFileName.replace('+','_');
			logger.debug(new StringBuilder("recorded media file name:").append(recordedFileName).toString());
			// The length is a char count, which matches the byte count only when the name is
			// single-byte in the default charset.
			mediaMessageLength=MediaUtils.addAttribute(74,recordedFileName.getBytes(),0,recordedFileName.length(),mediaProxyMessageBuffer);
		}
		MediaMsgProcessor.getInstance().send(mediaProxyMessageBuffer,mediaMessageLength,p_Dialog.mediaAddress,p_Dialog.mediaProxyPort);
	}


	/**
	 * Builds a route straight from the Contact header: host, port and user become the terminating
	 * IP, port and dialed number.
	 */
	public RouteInfoDTO getRouteFromContact(SIPDTO p_SipDTO)
	{
		RouteInfoDTO routeInfo=new RouteInfoDTO();
		routeInfo.TerminatingIP=new String(p_SipDTO.m_data, p_SipDTO.m_HeaderContact.m_UserHostName, p_SipDTO.m_HeaderContact.m_UserHostNameLength);
		routeInfo.TerminatingPort=(int)MessageUtil.byteToLong(p_SipDTO.m_data,p_SipDTO.m_HeaderContact.m_Port,p_SipDTO.m_HeaderContact.m_PortLength);
		// A Contact without a port parses to 0, so the default SIP port 5060 is used.
		if(routeInfo.TerminatingPort==0)
			routeInfo.TerminatingPort=5060;
		routeInfo.dialedNumber=new String(p_SipDTO.m_data,p_SipDTO.m_HeaderContact.m_UserName,p_SipDTO.m_HeaderContact.m_UserNameLength);
		return routeInfo;
	}

	/**
	 * An unknown gateway is registered in the shared table with rank 5. On the last route the rank
	 * is always 5, whatever the table holds.
	 */
	private int getCurrentGatewayRanking(Dialog p_Dialog)
	{
		Integer gatewayRank=QueueManager.m_GateWayTable.get(p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute).TerminatingIP);
		int gRanking=5;
		if(gatewayRank==null)
		{
			QueueManager.m_GateWayTable.put(p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute).TerminatingIP,new Integer(gRanking));
		}else
			gRanking=gatewayRank;
		if(p_Dialog.m_CurrentRoute==p_Dialog.m_Routes.size()-1)
			gRanking=5;
		return gRanking;
	}

	/**
	 * The fallback key has no source IP or port: Call-ID, then tag, then user name. The order
	 * differs from getStateKey, so the two keys never match each other.
	 */
	public ByteArray getSecondaryStateKey(SIPDTO m_SipDTO,boolean useFROMHeaderUserName)
	{
		ByteArray stateKey;
		if(useFROMHeaderUserName)
		{
			stateKey=new ByteArray(m_SipDTO.m_HeaderCallId.m_Length+m_SipDTO.m_HeaderFrom.m_TagLength+m_SipDTO.m_HeaderFrom.m_UserNameLength);
			stateKey.append(m_SipDTO.m_data,m_SipDTO.m_HeaderCallId.m_StartIndex,m_SipDTO.m_HeaderCallId.m_Length);
			stateKey.append(m_SipDTO.m_data,m_SipDTO.m_HeaderFrom.m_Tag,m_SipDTO.m_HeaderFrom.m_TagLength);
			stateKey.append(m_SipDTO.m_data,m_SipDTO.m_HeaderFrom.m_UserName,m_SipDTO.m_HeaderFrom.m_UserNameLength);
		}else
		{
			stateKey=new ByteArray(m_SipDTO.m_HeaderCallId.m_Length+m_SipDTO.m_HeaderTo.m_TagLength+m_SipDTO.m_HeaderTo.m_UserNameLength);
			stateKey.append(m_SipDTO.m_data,m_SipDTO.m_HeaderCallId.m_StartIndex,m_SipDTO.m_HeaderCallId.m_Length);
			stateKey.append(m_SipDTO.m_data,m_SipDTO.m_HeaderTo.m_Tag,m_SipDTO.m_HeaderTo.m_TagLength);
			stateKey.append(m_SipDTO.m_data,m_SipDTO.m_HeaderTo.m_UserName,m_SipDTO.m_HeaderTo.m_UserNameLength);
		}
		return stateKey;
	}

	/**
	 * The main key is source IP bytes, port, Call-ID, user name, then tag. The capacity sets aside
	 * 5 bytes for the port.
	 */
	public ByteArray getStateKey(SIPDTO m_SipDTO,boolean useFROMHeaderUserName)
	{
		ByteArray stateKey;
		if(useFROMHeaderUserName)
		{
			stateKey=new ByteArray(m_SipDTO.m_IpAddress.getAddress().length+5+m_SipDTO.m_HeaderCallId.m_Length+m_SipDTO.m_HeaderFrom.m_UserNameLength+m_SipDTO.m_HeaderFrom.m_TagLength);
			stateKey.appendIPAddress(m_SipDTO.m_IpAddress.getAddress());
			stateKey.append(m_SipDTO.m_PortNo);
			stateKey.append(m_SipDTO.m_data,m_SipDTO.m_HeaderCallId.m_StartIndex,m_SipDTO.m_HeaderCallId.m_Length);
			stateKey.append(m_SipDTO.m_data,m_SipDTO.m_HeaderFrom.m_UserName,m_SipDTO.m_HeaderFrom.m_UserNameLength);
			stateKey.append(m_SipDTO.m_data,m_SipDTO.m_HeaderFrom.m_Tag,m_SipDTO.m_HeaderFrom.m_TagLength);
		}else
		{
			stateKey=new ByteArray(m_SipDTO.m_IpAddress.getAddress().length+5+m_SipDTO.m_HeaderCallId.m_Length+m_SipDTO.m_HeaderTo.m_UserNameLength+m_SipDTO.m_HeaderTo.m_TagLength);
			stateKey.appendIPAddress(m_SipDTO.m_IpAddress.getAddress());
			stateKey.append(m_SipDTO.m_PortNo);
			stateKey.append(m_SipDTO.m_data,m_SipDTO.m_HeaderCallId.m_StartIndex,m_SipDTO.m_HeaderCallId.m_Length);
			stateKey.append(m_SipDTO.m_data,m_SipDTO.m_HeaderTo.m_UserName,m_SipDTO.m_HeaderTo.m_UserNameLength);
			stateKey.append(m_SipDTO.m_data,m_SipDTO.m_HeaderTo.m_Tag,m_SipDTO.m_HeaderTo.m_TagLength);
		}
		return stateKey;
	}
	
	/**
	 * The exact key with source address is tried first. The address-free key is used only when
	 * that lookup misses.
	 */
	@Override
	public Dialog getOriginatingDialog(SIPDTO p_sipDTO,boolean useFROMHeaderUserName)
	{
		Dialog orgDialog=null;
		ByteArray stateKey=getStateKey(p_sipDTO,useFROMHeaderUserName);
		orgDialog=QueueManager.m_OrgTable.get(stateKey);
		if(orgDialog!=null)
		{
			return orgDialog;
		}
		stateKey=getSecondaryStateKey(p_sipDTO,useFROMHeaderUserName);
		orgDialog=QueueManager.m_OrgTable.get(stateKey);
		return orgDialog;
	}

	@Override
	public void inviteTimeOutEvent(Dialog p_Dialog,DatagramPacket dgp,byte[] p_sdpBuffer,byte[] p_mediaProxyMessageBuffer,boolean sendTimeOutMessage)
	{
		// Runs only for dialogs not yet at CALL_FAILED or later, so a repeated timeout on a failed
		// call does nothing.
		if(p_Dialog.m_CurState.compareTo(Dialog.ProxyState.CALL_FAILED)<0)
		{
			p_Dialog.m_CurState = Dialog.ProxyState.GATEWAY_TRANSITION_STATE;
			p_Dialog.updateOrgClearingTimeState();
			p_Dialog.updateTerClearingTimeState();
			logger.debug(new StringBuilder("Accounting Request from inviteTimeOutEvent for ").append(p_Dialog.m_TerCallID).toString());
			EventLoggerDTO eventLoggerDTO=new EventLoggerDTO();
			eventLoggerDTO.m_SessionID=p_Dialog.acctSessionID;
			eventLoggerDTO.m_OriginatingClientID=p_Dialog.m_orgClientID;
			eventLoggerDTO.m_dialedNumber=p_Dialog.m_orgDialedNumber;
			eventLoggerDTO.m_TerClientID=p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute).terminatingClientAccountID;
			eventLoggerDTO.m_callStatus=3;
			eventLoggerDTO.m_Message= CALL_FAILED_TIMEOUT;
			QueueManager.m_eventQueue.offer(eventLoggerDTO);
			// The call is failed either on the last route or when the caller demands it. Otherwise
			// the next route is tried with code 704.
			if(p_Dialog.m_CurrentRoute==p_Dialog.m_Routes.size()-1||sendTimeOutMessage)
			{
				p_Dialog.m_sendAccountingForFowardedLeg=true;
				sendAccounting(p_Dialog,2,704,true);
				p_Dialog.m_CurState=Dialog.ProxyState.CALL_FAILED;
				p_Dialog.m_GateWayAborted=true;
				if(p_Dialog.callingCardCall||p_Dialog.multiplex){  
					revertBackLeaseAmount(p_Dialog);
					multiSessionCallMessage(p_Dialog,p_mediaProxyMessageBuffer);
				}else if(p_Dialog.callBackCall)
				{
					revertBackLeaseAmount(p_Dialog);
					// On the second callback leg, the referred dialog is torn down instead of this
					// one.
					if(!p_Dialog.callBackCallFirstLeg && p_Dialog.m_referedCallID != null) {
						Dialog referedDialog = QueueManager.m_TerTable.get(p_Dialog.m_referedCallID);
						if(referedDialog != null) {
							stopRtpTrasmission(referedDialog, p_mediaProxyMessageBuffer);
							sendAccounting(referedDialog,2,704,true);
							sendBYEtoTER(referedDialog,packet);
						}
					} else {
						stopRtpTrasmission(p_Dialog, p_mediaProxyMessageBuffer);
					}
				}else if(p_Dialog.transferType==1)
				{
					if(p_Dialog.m_referedCallID!=null)
					{
						Dialog referedTransaction=QueueManager.m_TerTable.get(p_Dialog.m_referedCallID);
						if(referedTransaction!=null)
						{
							stopRtpTrasmission(referedTransaction,p_mediaProxyMessageBuffer);
							sendAccounting(referedTransaction,2,704,true);
							sendBYEtoORG(referedTransaction,packet);
						}
					}
				}else
				{
					// For calls to a registered user, a 408 may divert to voice mail. The early
					// return skips the error response and the clearing-time updates below.
					if(p_Dialog.m_callToRegisterdUser)
					{
						logger.debug(new StringBuilder("call to another pin....checking voice mail for code:").append(m_SipDTO.m_Status.m_statusName).toString());
						boolean sendVoiceMail=needToSendVoiceMail(p_Dialog,408);
						if(sendVoiceMail)
						{
							return;
						}
					}
					stopRtpTrasmission(p_Dialog,p_mediaProxyMessageBuffer);
					sendErrorMessage(p_Dialog,408,dgp);
				}
				p_Dialog.updateOrgClearingTimeState();
				p_Dialog.updateTerClearingTimeState();
			}else
			{
				processToNextRoute(p_Dialog,dgp,p_sdpBuffer,704);
			}
		}
	}

	/**
	 * Returns true only when voice mail was started. In that case the caller receives a 200
	 * answer, a retransmission timer is armed, and call type becomes 3.
	 */
	private boolean needToSendVoiceMail(Dialog p_Dialog,int status)
	{
		boolean sendVoiceMail=false;
		PinDTO terPinDTO=PinRepository.getInstance().getPinByPinNO(p_Dialog.m_orgDialedNumber);
		if(terPinDTO!=null){
			//skipping voice mail for video call
			if(p_Dialog.CallType==2||p_Dialog.m_OrgVideoPort!=null)
			{
				logger.debug("skipping voice mail for video call");
				return false;
			}
			logger.debug(new StringBuilder("checking voice mail enable or not for account id:").append(terPinDTO.pinAccountID).toString());
			VoiceMailDTO voiceMailDTO=VoiceMailRepository.getInstance().getVmuser(terPinDTO.pinAccountID);
			if(voiceMailDTO!=null&&voiceMailDTO.status==1)
			{
				// "Always forward" wins. Otherwise 486 maps to busy, 480 to unanswered, 408 to
				// unreachable, and any other status gets no voice mail.
				sendVoiceMail=voiceMailDTO.alwaysFowardToVoiceMail;
				if(!sendVoiceMail)
				{
					if(status==486)
					{
						sendVoiceMail=voiceMailDTO.voiceMailWhenBusy;
					}else if(status==480)
					{
						sendVoiceMail=voiceMailDTO.voiceMailWhenUnAnswered;
					}else if(status==408)
					{
						sendVoiceMail=voiceMailDTO.voiceMailWhenUnreachable;	
					}
				}
				logger.debug(new StringBuilder("send voice mail for status ").append(status).append(":").append(sendVoiceMail).toString());
				if(sendVoiceMail)
				{
					revertBackLeaseAmount(p_Dialog);
					p_Dialog.m_CurState=Dialog.ProxyState.INVITE_OK_SENT;
					p_Dialog.updateOrgClearingTimeState();
					p_Dialog.updateTerClearingTimeState();
					p_Dialog.m_accountingStop=true;
					logger.debug("voice mail enabled sending request to start voice mail");
					try{
						MessageFactory.getInstance().createResponseToOrg(p_Dialog.m_SipDTO,p_Dialog,200,packet,sdpBuffer,DeclareHeaderValue.m_sdpAttributeSendRecv);
					}catch(Exception e)
					{
						e.printStackTrace();
					}
					iTelSwitchApplication.sendSignalMessage(p_Dialog.orgSenderSocket,packet,p_Dialog.acctSessionID,(short)2);
					// Retransmits the 200 every 500 ms, keyed to the state set above.
					TimerManager.getTimerQueue(500).offer(new TimeOutElement(p_Dialog,packet,p_Dialog.m_CurState,TimeOutElement.TimeOutType.RETRANSMISSION_TIMEOUT,System.currentTimeMillis()+500L,p_Dialog.m_CurrentRoute,(short)2,p_Dialog.orgSenderSocket));
					sendRequestToMediaToStartRecording(ConfigurationConstants.voiceMailDuration, p_Dialog, mediaProxyMessageBuffer,true);
					p_Dialog.CallType=3;
				}
			}
		}
		return sendVoiceMail;
	}

	@Override
	public void processingTimeOutEvent(Dialog p_Dialog,DatagramPacket dgp)
	{
		// Accounting is sent only when at least one route exists, since sendAccounting may read
		// the current route.
		if(p_Dialog.CallType==0)
		{
			if(p_Dialog.m_Routes!=null&&p_Dialog.m_Routes.size()>0)
			{
				sendAccounting(p_Dialog,2,817,true);
			}
			QueueManager.m_TerTable.remove(p_Dialog.m_TerCallID);
		}
		p_Dialog.m_CurState = Dialog.ProxyState.CALL_FAILED;
		p_Dialog.updateOrgClearingTimeState();
		// Transferred calls end the referred leg with BYE. All other calls send 503 to the caller.
		if(p_Dialog.transferType==1)
		{
			if(p_Dialog.m_referedCallID!=null)
			{
				Dialog referedTransaction=QueueManager.m_TerTable.get(p_Dialog.m_referedCallID);
				if(referedTransaction!=null)
					sendBYEtoORG(referedTransaction,packet);
			}
		}else
		{
			sendErrorMessage(p_Dialog,503,dgp);
		}
		EventLoggerDTO eventLoggerDTO=new EventLoggerDTO();
		eventLoggerDTO.m_SessionID=p_Dialog.acctSessionID;
		eventLoggerDTO.m_OriginatingClientID=p_Dialog.m_orgClientID;
		eventLoggerDTO.m_callStatus=3;
		eventLoggerDTO.m_Message="Call Failed,Reason: Internal Server Error";
		QueueManager.m_eventQueue.offer(eventLoggerDTO);
	}
}
