package messageprocessor;
import billing.AuthProcessor;
import billing.ForwardInfo;
import billing.LeaseDTO;
import billing.RouteInfoDTO;
import client.ClientDTO;
import client.ClientRepository;
import com.zenratix.accounting.RateAndLeaseDetailsDTO;
import com.zenratix.utils.RadiusConfiguration;

import core.ConfigurationConstants;
import core.iTelSwitchApplication;

import factory.MessageFactory;

import ivr.IVRLanguageRepository;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Arrays;

import media.MediaMsgProcessor;

import org.apache.log4j.Logger;

import pin.PinDTO;
import pin.PinRepository;

import queuemanager.QueueManager;

import registrar.NotifyMessageSender;

import sipmessageparser.DeclareHeaderValue;
import sipmessageparser.SIPDTO;
import sipmessageparser.SdpConnection;
import sipmessageparser.SdpMedia;

import state.Dialog;

import timers.DTMFTimerThread;
import timers.TimeOutElement;
import timers.TimerConstants;
import timers.TimerManager;

import util.ByteArray;
import util.MediaUtils;
import util.MessageUtil;
import util.logger.EventLoggerDTO;

/**
 * Handles SIP messages for the proxy. Each instance works on the parsed message in m_SipDTO, the
 * outgoing packet and scratch buffers that are reused for every send.
 */
public class SIPProcessorImpl extends SIPProcessor{
	
	private static Logger logger = Logger.getLogger(SIPProcessorImpl.class.getName());
	public SIPDTO m_SipDTO;
	private DatagramPacket packet;
	private byte[] sdpBuffer ;
	private byte mediaProxyMessageBuffer[];
	
	@Override
	public void process200OKMessage() {
		Dialog dialog	=	null ;
		try {
			ByteArray keyCallID	=	new ByteArray(m_SipDTO.m_data , m_SipDTO.m_HeaderCallId.m_StartIndex,m_SipDTO.m_HeaderCallId.m_Length);
			dialog  =  QueueManager.m_TerTable.get(keyCallID);
			
			byte CseqMethod[] = new byte[m_SipDTO.m_HeaderCseq.m_MethodLength];
			System.arraycopy		(m_SipDTO.m_data, m_SipDTO.m_HeaderCseq.m_Method, CseqMethod, 0, m_SipDTO.m_HeaderCseq.m_MethodLength);
			// No terminating dialog exists. Only 200s for BYE, INVITE and NOTIFY are handled here.
			// Any other method gets a dialog-does-not-exist reply.
			if( dialog == null){
				if (Arrays.equals(DeclareHeaderValue.m_methodBye, CseqMethod) )	{
					dialog = this.getOriginatingDialog(m_SipDTO, false);
					if (dialog != null)	{	
						logger.debug("BYE OK Recevied at state:"+dialog.m_CurState +" and session id is:"+dialog.acctSessionID+" accounting status is:"+dialog.m_accountingStop);
						if(ConfigurationConstants.debug)
							this.logIncommingMessages(dialog, (short) 0 );
						// A BYE OK counts only once a BYE has been seen. An earlier state means
						// the OK arrived out of order and the dialog is left unchanged.
						if(dialog.m_CurState.compareTo(Dialog.ProxyState.BYE_RECEIVED) >= 0)
						{
							dialog.m_CurState =  Dialog.ProxyState.BYE_OK_RECEIVED;
							dialog.updateOrgClearingTimeState();
							dialog.updateTerClearingTimeState();
						}
						else{
							logger.debug("Ignoring the out of order BYE ok");
						}
					}else {
						this.sendDialogDoesnotExists();
					}
					return;
				}
				else if( Arrays.equals(DeclareHeaderValue.m_methodInvite, CseqMethod) )	{
					dialog = this.getOriginatingDialog(m_SipDTO, false);
					if (dialog != null)	{
						if(ConfigurationConstants.debug){
							this.logIncommingMessages(dialog,(short) 0);
						}
						// This 200 OK for INVITE belongs to the originating side, so it is
						// acknowledged toward the originating party, and video is stopped rather
						// than started.
						MessageFactory.getInstance().createORG_Request(DeclareHeaderValue.m_methodAck,dialog,packet, sdpBuffer,false,m_SipDTO);
						iTelSwitchApplication.sendSignalMessage(dialog.orgSenderSocket, packet,dialog.acctSessionID,(short) 2);
						startAndStopVideo(dialog,false,m_SipDTO);
						return;
					}
					else{
						sendDialogDoesnotExists();
					}
					return;
				}
				else if( Arrays.equals(DeclareHeaderValue.m_methodNotify, CseqMethod) )	{
					// A NOTIFY reply ends the pending notify kept for this Call-ID. Removing it
					// stops the notify sender from treating it as outstanding.
					NotifyMessageSender.notifyDToByCallID.remove(keyCallID);
					logger.debug("Notify Reply Found for call id:"+keyCallID.toString());
					return;
				}
				else {
					sendDialogDoesnotExists();
				}	
				return;
			}
			if (ConfigurationConstants.debug)
				logIncommingMessages(dialog,(short) 1);
			// Aborted and test dialogs never go through call setup. A test answer only raises the
			// gateway's ranking.
			if(dialog.m_GateWayAborted){
				return;
			}
			else if( dialog.m_GateWayTest){
				this.increaseGateWayRanking(dialog);
				return;
			}
			else if( Arrays.equals(DeclareHeaderValue.m_methodNotify, CseqMethod) )	{
				logger.debug("NOtify Reply Found");
				return;
			}
			// States are compared by enum order. Anything before CANCEL_RECEIVED is still setup,
			// anything before BYE_RECEIVED is the cancel path, and the rest is the bye path.
			if(dialog.m_CurState.compareTo(Dialog.ProxyState.CANCEL_RECEIVED) < 0 ){
				// The OK has already been forwarded to the originating side, so this is a repeat
				// or a late answer. It is acknowledged again, but state and billing are left
				// alone.
				if(dialog.m_CurState.compareTo(Dialog.ProxyState.INVITE_OK_SENT) >= 0 ){
					if(Arrays.equals(DeclareHeaderValue.m_methodCancel, CseqMethod)){
						// A 200 for CANCEL coming from a clone device of the same user is dropped
						// without an ACK.
						if(responseFromCloneDevice(dialog, m_SipDTO)){
							logger.debug("ignoring response from clone device");
							return;
						}
					}
					sendACK_200OK(dialog,m_SipDTO);
					startAndStopVideo(dialog,true,m_SipDTO);
		    		return;
		    	}
				else if( Arrays.equals(DeclareHeaderValue.m_methodInvite, CseqMethod) == false )	{
					logger.debug("not invite ok...ignorning");
					return;
				}
				// The stored to-tag is kept so that building the clone-device CANCEL cannot lose
				// it. It is put back before the new tag from this 200 overwrites it.
				byte[] oldTag = dialog.m_TerToTag;
				
				String toUser = new String(m_SipDTO.m_data, m_SipDTO.m_HeaderTo.m_UserName, m_SipDTO.m_HeaderTo.m_UserNameLength);
				sendCancelToCloneDevice(dialog, packet, sdpBuffer, toUser, m_SipDTO.m_imeiNumber);
				// The call forked to several routes of a registered user with no forwards. The
				// answering route is found by dialed user, IP and port, and the route list is cut
				// down to it, so later messages and billing use index 0. If no route matches, the
				// list stays as it was.
				if(dialog.m_callToRegisterdUser && dialog.m_Forwards.size() == 0
						&& dialog.m_Routes.size() > 1 &&
						 dialog.m_Routes.get(dialog.m_CurrentRoute).routeID <= 0)
				{//reset of route list to the answering route
					byte currentRoute = dialog.m_CurrentRoute;
					
					for(int i=0;i<dialog.m_Routes.size();i++){
						RouteInfoDTO rtInfo = dialog.m_Routes.get(i);
						if(rtInfo.dialedNumber.equals(toUser) && 
								 (rtInfo.TerminatingPort == m_SipDTO.m_PortNo && 
										 rtInfo.TerminatingIP.equals(m_SipDTO.m_IpAddress.getHostAddress()))){
							RouteInfoDTO activeRouteInfo = dialog.m_Routes.get(i);
							 logger.debug("active route dialed number:"+activeRouteInfo.dialedNumber+" imei:"+activeRouteInfo.imei);
							 dialog.m_Routes.clear();
							 dialog.m_Routes.add(activeRouteInfo);
							 dialog.m_TerToUserName = activeRouteInfo.dialedNumber.getBytes();
							 dialog.m_CurrentRoute = 0;
							 logger.debug("route list reset done");
							 break;
						}
					}
					
				}
				logger.debug("after reset current route:"+dialog.m_CurrentRoute);
				
				dialog.m_TerToTag = oldTag;
				dialog.m_TerBranch =  MessageUtil.pickBranch();
				dialog.m_CurState = Dialog.ProxyState.INVITE_OK_RECEIVED;
				dialog.m_TerToTag	=	MessageUtil.copy(m_SipDTO.m_data, m_SipDTO.m_HeaderTo.m_Tag, m_SipDTO.m_HeaderTo.m_TagLength);
				logger.debug("cuurent state is:"+dialog.m_CurState);
				dialog.m_terRequestURI		=	getTerRequestURI(m_SipDTO);
				
				logger.debug("Ter Request URI:"+dialog.m_terRequestURI+" call back call first leg is:"+dialog.callBackCallFirstLeg);
				dialog.m_RoutesHeader		=	getRouteHeader(m_SipDTO);
				sendACK_200OK(dialog,m_SipDTO);
				dialog.m_CurState  =  Dialog.ProxyState.INVITE_ACK_SENT;
				// RTP is started only when the answer carries SDP. A call-back call starts it only
				// on its first leg. Originating thread type 31 maps to thread type 32, and every
				// other value maps to 2.
				if( m_SipDTO.m_ContentLength > 0){
						int type = 2;
						if(dialog.m_orgRTPThreadType == 31)
							type = 32;
						if(!dialog.callBackCall || dialog.callBackCallFirstLeg){
							logger.debug("sending start rtp thread");
							startRtpTransmission(dialog,dialog.recordCall,type);
						}
				}
				OKreceived++;
				// This is the time from INVITE receipt to answer, added to the running totals. For
				// example, an INVITE at 1000 ms and this line at 3500 ms give 2500.
				dialog.OKReceivedTime = System.currentTimeMillis() - dialog.inviteReceiveTime;
				logger.debug("OK Receive time: "+ dialog.OKReceivedTime);
				OKTime += dialog.OKReceivedTime;
			}
			else if(dialog.m_CurState.compareTo(Dialog.ProxyState.BYE_RECEIVED) < 0 ){
				dialog.m_CurState =  Dialog.ProxyState.CANCEL_OK_RECEIVED;
				dialog.updateOrgClearingTimeState();
				dialog.updateTerClearingTimeState();
				dialog.m_TerToTag	=	MessageUtil.copy(m_SipDTO.m_data, m_SipDTO.m_HeaderTo.m_Tag, m_SipDTO.m_HeaderTo.m_TagLength);
			}
			else{
				dialog.m_CurState =  Dialog.ProxyState.BYE_OK_RECEIVED;
				dialog.updateOrgClearingTimeState();
				dialog.updateTerClearingTimeState();
			}
			// Only a fresh INVITE answer reaches INVITE_ACK_SENT here. Cancel and bye answers skip
			// logging, accounting and bridging.
			if(dialog.m_CurState.compareTo(Dialog.ProxyState.INVITE_ACK_SENT) == 0){
				EventLoggerDTO eventLoggerDTO = new EventLoggerDTO();
				eventLoggerDTO.m_SessionID	=	dialog.acctSessionID;	
				eventLoggerDTO.m_OriginatingClientID	=	dialog.m_orgClientID;
				eventLoggerDTO.m_dialedNumber			=	dialog.m_orgDialedNumber;
				eventLoggerDTO.m_TerClientID			=	dialog.m_Routes.get(dialog.m_CurrentRoute).terminatingClientAccountID;
				eventLoggerDTO.m_callStatus				=	2;
				eventLoggerDTO.m_Message				=	"Call Connected  ";	
				QueueManager.m_eventQueue.offer(eventLoggerDTO);
				logger.debug("Accounting Request from process200OKMessage for "+dialog.m_TerCallID);
				long currentTime						=	System.currentTimeMillis();
				// The call may run for actualDuration from the moment it connects. The lease also
				// starts counting from this moment.
				dialog.m_ForcedEndTime  = currentTime + dialog.actualDuration;
				dialog.leaseEffectiveTime = currentTime;
				logger.debug(" accounting start for table key:"+dialog.orgTableKey+" and callback first leg is:"+dialog.callBackCallFirstLeg);
				logger.debug("accounting start status:"+dialog.m_accountingStart);
				RouteInfoDTO activeRouteInfo = dialog.m_Routes.get(dialog.m_CurrentRoute);
				// A routeID of zero or less marks a push or registered-user call. Config key 30
				// turns free pin-to-pin calls on or off, and its default is 1 when the value is
				// missing or cannot be parsed.
				if(activeRouteInfo.routeID <= 0 ){
					int pintoPinFreeCall = 1;
					try{
						pintoPinFreeCall = Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(30L));
					}
					catch(Exception ex){
						
					}
					PinDTO srcPinDTO = PinRepository.getInstance().getPinByAccountID(dialog.m_orgClientID);
					if( pintoPinFreeCall == 1 && srcPinDTO != null){
						logger.debug("reverting back lease balance if any for push call");
						if(dialog.m_TerVideoPort == null)
							dialog.accountingCallType = 1;
						else
							dialog.accountingCallType = 2;
						revertBackLeaseAmount(dialog);
						dialog.routeForwarded = false;
					}
					// Forward entries from the last one back to the last one whose source user is
					// the answering number are dropped. Each of their leases and running-call
					// counts is released so that only the connected leg is billed. When nothing
					// matches, deleteUpto stays -1 and the loop would reach index -1.
					if(dialog.m_Forwards.size() > 0){
						int deleteUpto = -1 ;
						for(int i=0;i<dialog.m_Forwards.size();i++){
							ForwardInfo fwdDTO = dialog.m_Forwards.get(i);
							if(fwdDTO.srcUser.equals(activeRouteInfo.dialedNumber)){
								deleteUpto = i;
							}
						}
						logger.debug("clearning forwards to avoid  billing for other numbers till:"+deleteUpto);
						int start = dialog.m_Forwards.size() - 1;
						ArrayList<RateAndLeaseDetailsDTO> list = AuthProcessor.rateInfoByOriginatingKey.get(dialog.orgTableKey);
						for(int j= start;j>=deleteUpto;j--){
							ForwardInfo fwdDTO = dialog.m_Forwards.get(j);
							if(list != null){
								for(int i=0;i<list.size();i++){
									RateAndLeaseDetailsDTO dto = list.get(i);
									if(dto.m_accountID == fwdDTO.forwardClientAccountID){
										LeaseDTO leaseDTO = AuthProcessor.leaseAmountByAccountID.get(dto.m_accountID);
										if(leaseDTO != null){
											double leaseAmount = dto.m_AggregateBilledAmount+dto.m_LastLeaseAmount+dto.overheadChargeAmount;
											leaseDTO.decreaseLeaseAmount(leaseAmount);
											long clientAccountID = dto.m_accountID;
											Integer totalCall = totalCallByClientID.get(clientAccountID);
											if(totalCall != null){
												totalCallByClientID.put(clientAccountID, totalCall-1);
												logger.debug("total  running after dropping forward calls as call connected in previous state  :"+ClientRepository.getInstance().getClient(clientAccountID).getCustomerID()+" is:"+(totalCall -1));
											}
										}
										list.remove(dto);
										break;
									}
								}
							}
							dialog.m_Forwards.remove(fwdDTO);
						}
						// When the match is the first forward, the whole list is cleared.
						if(deleteUpto == 0)
							dialog.m_Forwards.clear();
					}
				}
				// Accounting start goes out before the call enters the active table and the timer
				// heap, so the timers only ever see calls that are already being billed.
				sendAccounting(dialog,1, -1,false);
				QueueManager.m_ActiveCall.put(dialog.orgTableKey, dialog);
				TimerManager.heapOperation(dialog,3);
				if(dialog.callBackCall){
					logger.debug("call back call of received");
					if(dialog.callBackCallFirstLeg){
						// First leg of a call-back. A cloned dialog becomes the second leg, with
						// fresh branch, tag, CSeq and Call-ID. The two legs point at each other
						// through m_referedCallID, and the media proxy audio ports are swapped
						// because the direction is reversed.
						dialog.m_dtmfTryCount = 0;
						dialog.m_playMinuteIVR = true;
						Dialog callBackDialog = dialog.clone();
						//set dialogu attribute;
						callBackDialog.m_playMinuteIVR = true;
						callBackDialog.packageID = -1;
						callBackDialog.m_CurrentRoute = 0;
						callBackDialog.m_CurState = Dialog.ProxyState.INVITE_RECEIVED;
						callBackDialog.callBackCallFirstLeg = false;
						callBackDialog.m_callToRegisterdUser = false;
						callBackDialog.m_Routes = null;
						callBackDialog.orgTableKey	=	getStateKey(m_SipDTO,false);
						
						callBackDialog.m_TerBranch = MessageUtil.pickBranch();
						callBackDialog.m_TerFromTag = MessageUtil.pickTag();
						callBackDialog.m_TerCSeq = MessageUtil.pickCSeqNo();
						callBackDialog.m_TerCallID = new ByteArray(MessageUtil.pickCallID());
						
						dialog.m_referedCallID = callBackDialog.m_TerCallID;
						callBackDialog.m_referedCallID = dialog.m_TerCallID;
						
						callBackDialog.inviteReceiveTime = System.currentTimeMillis();
						callBackDialog.leaseEffectiveTime = 0;
						callBackDialog.m_ringingReceivedTime = 0;
						callBackDialog.m_connectTime = 0;
						callBackDialog.m_setupTime = 0;
						callBackDialog.m_TerToTag = null;
						byte temp[] = callBackDialog.callOriginatingMediaProxyAudioPort;
						callBackDialog.callOriginatingMediaProxyAudioPort = callBackDialog.callTerminatingMediaProxyAudioPort;
						callBackDialog.callTerminatingMediaProxyAudioPort = temp;
						ClientDTO clientDTO  = ClientRepository.getInstance().getClient(callBackDialog.m_orgClientID);
						// When ANI is not used as the call-back caller ID, the caller's pin number
						// is sent as the From user instead. This needs a pin to exist for the
						// account.
						if( clientDTO.m_ANIAsCallBackCallerID == 0)
						{
							PinDTO pindto = PinRepository.getInstance().getPinByAccountID(clientDTO.getAccountID());
							callBackDialog.m_TerFromUserName = pindto.pinNO.getBytes();
						}
						else
							callBackDialog.m_TerFromUserName = MessageUtil.copy(dialog.m_SipDTO.m_data,dialog.m_SipDTO.m_HeaderFrom.m_UserName,dialog.m_SipDTO.m_HeaderFrom.m_UserNameLength); 
						QueueManager.m_TerTable.put(callBackDialog.m_TerCallID, callBackDialog);
						//send entered digit play for further Destination to media Proxy
						String dialedNumber = getDialedNumber(callBackDialog);
						// The destination is already known, so the second leg goes straight to
						// authorization and no prompt is played.
						if(dialedNumber != null && !dialedNumber.isEmpty()){
							callBackDialog.m_orgDialedNumber = dialedNumber;
							callBackDialog.m_CurrentRoute = 0;
							callBackDialog.m_dtmfTryCount = 3;
							logger.debug("call back dialog call back call is:"+callBackDialog.callBackCall + " and first leg:"+callBackDialog.callBackCallFirstLeg);
							QueueManager.m_authorizationQueue.offer(callBackDialog);
							return ;
						}
						byte[] language;
						// Otherwise the media proxy is asked to play the enter-number prompt in
						// the caller's IVR language. The request carries the caller's SDP address,
						// the audio RTP port and the table key.
						MediaUtils.prepareMessage(mediaProxyMessageBuffer, 15);
						language = IVRLanguageRepository.getInstance().getLanguageSuffixByID(dialog.m_ivrLanguage);
						MediaUtils.addAttribute(152, language, 0, language.length, mediaProxyMessageBuffer);
						MediaUtils.addAttribute(153, "enter-the-number-you-wish-to-call", mediaProxyMessageBuffer);
						//add address for origination party
						SdpConnection sdpConn	=	m_SipDTO.m_SdpMessage.m_headerSdpConnectionList.get(0);
						MediaUtils.addAttribute(4, m_SipDTO.m_data,sdpConn.m_Address, sdpConn.m_AddressLength, mediaProxyMessageBuffer);
						int orgAudioRtpPort;
						SdpMedia sdpMedia;
						byte mediaType[];
						for(int i=0;i<m_SipDTO.m_SdpMessage.m_headerSdpMediaList.size();i++){
							sdpMedia = m_SipDTO.m_SdpMessage.m_headerSdpMediaList.get(i);
							mediaType	=	MessageUtil.copy(m_SipDTO.m_data, sdpMedia.m_mediaType, sdpMedia.m_mediaTypeLength);
							
							if(Arrays.equals(mediaType, DeclareHeaderValue.m_sdpMediaAudio)){
								orgAudioRtpPort = (int)MessageUtil.byteToLong(m_SipDTO.m_data, sdpMedia.m_mediaPort, sdpMedia.m_mediaPortLength);
								MediaUtils.addAttribute(5, orgAudioRtpPort, mediaProxyMessageBuffer);
							}
						}						
						int mediaMessageLength = MediaUtils.addAttribute(8, dialog.orgTableKey.arr, dialog.orgTableKey.offset,dialog.orgTableKey.length, mediaProxyMessageBuffer);
					
						MediaMsgProcessor.getInstance().send(mediaProxyMessageBuffer, mediaMessageLength,dialog.mediaAddress, dialog.mediaProxyPort);
						// wait for the caller to enter the number to call
						dialog.dtmfTimeOut = (currentTime+7*TimerConstants.DTMF_TIME_OUT);
						dialog.checkDTMFtimeOut = true;
						DTMFTimerThread.getInstance().addToDtmfTimeOutList(dialog); 
						return;
					}
					else{
						//start rtp transmission for originate leg and bridge
						if(m_SipDTO.m_ContentLength > 0 && dialog.m_referedCallID != null)
						{
							logger.debug("sending start rtp transmission from :"+QueueManager.m_TerTable.get(dialog.m_referedCallID).orgTableKey);
							startRtpTransmission(QueueManager.m_TerTable.get(dialog.m_referedCallID),dialog.recordCall,2);	
						}
					}
					return;
				}
				else if(dialog.transferType != 1) 	{	
					if( dialog.callingCardCall == false && dialog.callBackCall == false){
						dialog.m_CurState			=	Dialog.ProxyState.INVITE_OK_SENT;
						
						MessageFactory.getInstance().createResponseToOrg(m_SipDTO,dialog,200, packet,sdpBuffer,DeclareHeaderValue.m_sdpAttributeSendRecv);
						if(dialog.m_SipDTO.messageReceiver != null){
							dialog.m_SipDTO.messageReceiver.send(packet.getData(), packet.getLength(), dialog.acctSessionID, (short) 2);
						}
						else{
							iTelSwitchApplication.sendSignalMessage(dialog.orgSenderSocket, packet,dialog.acctSessionID,(short) 2);
							TimerManager.getTimerQueue(500).offer(new TimeOutElement(dialog,packet,dialog.m_CurState,TimeOutElement.TimeOutType.RETRANSMISSION_TIMEOUT, System.currentTimeMillis()+500,dialog.m_CurrentRoute,(short) 2,dialog.orgSenderSocket));
						}
					}
					return;
				}
				// Transfer answered. The call legs are swapped with the referred dialog, which is
				// then marked acked, and the two dialogs point at each other again.
				if(dialog.m_referedCallID != null){
					Dialog referedDialog = QueueManager.m_TerTable.get(dialog.m_referedCallID);
					referedDialog	=	QueueManager.m_OrgTable.get(referedDialog.orgTableKey);
					if( referedDialog != null){
						exchangeCallLeg(dialog, referedDialog);
						dialog.m_CurState = referedDialog.m_CurState;
						dialog.updateOrgClearingTimeState();
						dialog.updateTerClearingTimeState();
						referedDialog.m_CurState = Dialog.ProxyState.INVITE_ACK_SENT;
						dialog.m_referedCallID	=	referedDialog.m_TerCallID;
						referedDialog.m_referedCallID	=	dialog.m_TerCallID;
					}	
				}
			}
		} catch (Exception ex) {
			if(dialog != null)
					logger.fatal("Exception for session ID:"+dialog.acctSessionID,ex);
			else
				logger.debug("Exception at",ex);
		}
	}


}
