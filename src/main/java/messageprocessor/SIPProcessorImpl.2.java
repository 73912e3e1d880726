package messageprocessor;
import billing.AuthProcessor;
import client.ClientDTO;
import client.ClientRepository;
import com.zenratix.accounting.RateAndLeaseDetailsDTO;

import conf.VideoCallMsg;

import core.ConfigurationConstants;
import core.iTelSwitchApplication;

import factory.MessageFactory;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Arrays;

import media.MediaMsgProcessor;

import org.apache.log4j.Logger;

import queuemanager.QueueManager;

import sipmessageparser.DeclareHeaderValue;
import sipmessageparser.SIPDTO;
import sipmessageparser.SdpMedia;

import state.Dialog;
import timers.TimeOutElement;
import timers.TimerManager;

import util.ByteArray;
import util.MediaUtils;
import util.MessageUtil;

/**
 * Handles the merge (conference) and transfer paths of SIP processing, and builds the control
 * messages sent to the media proxy that starts, extends or drops a conference and bridges the
 * media of two calls.
 */
public class SIPProcessorImpl extends SIPProcessor 
{
	private static  Logger logger = Logger.getLogger(SIPProcessorImpl.class);
	public SIPDTO m_SipDTO;
	private DatagramPacket packet;
	private byte []sdpBuffer;
	private byte []mediaProxyMessageBuffer;

	/**
	 * Handles a merge request from either leg of a call. A request matching an originating dialog
	 * is answered towards the originator. Otherwise the Call-ID is looked up in the terminating
	 * table and the reply goes back on the terminating socket. Either path replies 202 and then
	 * asks the media proxy to start the conference. It replies 400 when Referred-By has no user or
	 * the referred call cannot be found.
	 */
	private void processMERGEMessage() {
		Dialog dialog=null;
		try 
		{
			 dialog =getOriginatingDialog(m_SipDTO,true);
			if(dialog != null)
			{
				logger.debug("Got Merge Message from Src");
				if(ConfigurationConstants.debug)
				{
					logIncommingMessages(dialog, (short) 0);
				}
				// Merging is accepted only between INVITE_OK_RECEIVED and INVITE_ACK_RECEIVED,
				// both included, which relies on the declaration order of ProxyState. Reordering
				// that enum changes which calls may merge.
				if(dialog.m_CurState.compareTo(Dialog.ProxyState.INVITE_OK_RECEIVED) >=0 &&
						dialog.m_CurState.compareTo(Dialog.ProxyState.INVITE_ACK_RECEIVED) <=0 )
				{
					Dialog referedDialog=null;
					// Without a Referred-By user there is no name to report to the other
					// participants, so the request is rejected before any conference flags are
					// set.
					if(m_SipDTO.m_HeaderReferedBy.m_UserNameLength <=0)
					{
						MessageFactory.getInstance().createResponseToOrg(m_SipDTO,dialog, 400, packet, sdpBuffer, DeclareHeaderValue.m_sdpAttributeSendRecv);
						iTelSwitchApplication.sendSignalMessage(dialog.orgSenderSocket, packet,dialog.acctSessionID, (short) 2);
						return;
					}
					String mergedByuser = new String(m_SipDTO.m_data,m_SipDTO.m_HeaderReferedBy.m_UserName,m_SipDTO.m_HeaderReferedBy.m_UserNameLength);
					 
					// A Refer-To with no user or no referred Call-ID is accepted silently. No
					// reply is sent and no flags change.
					if(m_SipDTO.m_HeaderReferTo.m_UserNameLength  > 0 && 
							m_SipDTO.m_HeaderReferTo.referedCallID!=null && 
							m_SipDTO.m_HeaderReferTo.referedCallID.length() > 0)
					{
						logger.debug("Got Conference call From src ");
						referedDialog = getReferredDialog(m_SipDTO); 
						boolean referingOhterCallsSrc = false;
						boolean hostSrcLeg = true;
						dialog.inConference = true;
						dialog.inConferenceFromSrc = true;
						// A hit on the originating side means this user is the source of both
						// calls. Otherwise the referred call is looked up as one this user
						// terminates.
						if(referedDialog != null)  
						{
							logger.debug("src for both call");
							referingOhterCallsSrc = true;
						}
						else
						{
							logger.debug("checking is Other call's terminator");
							ByteArray referredCallID = new ByteArray(m_SipDTO.m_HeaderReferTo.referedCallID.getBytes());
							referedDialog = QueueManager.m_TerTable.get(referredCallID);
						}
						if(referedDialog==null)
						{
							logger.debug("Did not found call with Merged To information");
							MessageFactory.getInstance().createResponseToOrg(m_SipDTO,dialog, 400, packet, sdpBuffer, DeclareHeaderValue.m_sdpAttributeSendRecv);
							iTelSwitchApplication.sendSignalMessage(dialog.orgSenderSocket, packet,dialog.acctSessionID, (short) 2);
							return;
						}
						referedDialog.inConference=true;	
						Dialog terDialog = QueueManager.m_TerTable.get(dialog.m_TerCallID);
						if(terDialog!=null)
							terDialog.inConference=true;
						// The referred leg is flagged as joined from the source only when it was
						// found as a terminating call.
						referedDialog.inConferenceFromSrc = referingOhterCallsSrc ? false:true;
						// The 202 is sent before the media proxy is told, so a failure in the
						// media request does not withhold the acceptance.
						MessageFactory.getInstance().createResponseToOrg(m_SipDTO,dialog, 202, packet, sdpBuffer, DeclareHeaderValue.m_sdpAttributeSendRecv);
						iTelSwitchApplication.sendSignalMessage(dialog.orgSenderSocket, packet,dialog.acctSessionID, (short) 2);
						Dialog hostDialog = dialog;
						// After an earlier merge the conference already has a host. New legs are
						// attached to that host dialog so every participant shares one conference.
						// A stale host id falls back to this dialog.
						if(dialog.confereceHostCallID!=null)
						{
							Dialog hDialog= QueueManager.m_TerTable.get(dialog.confereceHostCallID);									
							if(hDialog!=null)
							{
								hostDialog=hDialog;
							}
							else
							{
								logger.debug("found host dialog null  for conference host call id:"+dialog.confereceHostCallID);
							}
						}
						sendStartConferenceRequestToMedia(hostDialog, referedDialog, referingOhterCallsSrc, hostSrcLeg, mediaProxyMessageBuffer);
						logger.debug("updating other participants in conf  at merge request ");
						VideoCallMsg.getInstance().processUpdateParitipants(dialog,mergedByuser,m_SipDTO.m_imeiNumber);
						logger.debug("update other paticipants done");
					}
				}else{
					logger.debug("Merge Message for On Processing Calls in state:"+dialog.m_CurState);
				}
			}
			else
			{
				// This branch has no originating dialog, so the request came from the terminating
				// side and is keyed by its own Call-ID.
				ByteArray keyCallID = new ByteArray(m_SipDTO.m_data, m_SipDTO.m_HeaderCallId.m_StartIndex,m_SipDTO.m_HeaderCallId.m_Length);
				dialog = QueueManager.m_TerTable.get(keyCallID);
				if(dialog==null)
				{
					sendDialogDoesnotExists();
					return;
				}
				if(ConfigurationConstants.debug)
				{
					logIncommingMessages(dialog, (short) 1);
				}
				Dialog referedDialog=null;
				if(m_SipDTO.m_HeaderReferedBy.m_UserNameLength <=0)
				{
					MessageFactory.getInstance().createTERReponseMessage(m_SipDTO,400,packet);
					iTelSwitchApplication.sendSignalMessage(dialog.terSenderSocket, packet, dialog.acctSessionID, (short) 3);
					return;
				}
				String mergedByuser = new String(m_SipDTO.m_data,m_SipDTO.m_HeaderReferedBy.m_UserName,m_SipDTO.m_HeaderReferedBy.m_UserNameLength);
				if(m_SipDTO.m_HeaderReferTo.m_UserNameLength  > 0 && 
						m_SipDTO.m_HeaderReferTo.referedCallID !=null && 
						m_SipDTO.m_HeaderReferTo.referedCallID.length() > 0)
				{
					logger.debug("Got Conference Call from Ter Leg of  call");
					// Unlike the originating branch, this flag is set before the referred call is
					// known, so it stays set even when the request is then rejected with 400.
					dialog.inConference=true;
					referedDialog = getReferredDialog(m_SipDTO);
					boolean referingOhterCallsSrc = false;
					boolean hostSrcLeg = true;
						if(referedDialog != null)
						{
							logger.debug("Src for Other  call");
							referingOhterCallsSrc = true;
							referedDialog.inConference = true;
						}
						else
						{
							logger.debug("checking is Other call's terminator");
							ByteArray referredCallID = new ByteArray(m_SipDTO.m_HeaderReferTo.referedCallID.getBytes());
							referedDialog = QueueManager.m_TerTable.get(referredCallID);
						}
						if(referedDialog==null)
						{
							logger.debug("Did not found call with Merged To information");
							// This 400 goes to the originating socket, while the other replies in
							// this branch use the terminating socket.
							MessageFactory.getInstance().createResponseToOrg(m_SipDTO,dialog, 400, packet, sdpBuffer, DeclareHeaderValue.m_sdpAttributeSendRecv);
							iTelSwitchApplication.sendSignalMessage(dialog.orgSenderSocket, packet,dialog.acctSessionID, (short) 2);
							return;
						}
						referedDialog.inConference = true;
						referedDialog.inConferenceFromSrc = referingOhterCallsSrc ? false:true;
						Dialog orgDialog = QueueManager.m_OrgTable.get(dialog.orgTableKey);
						if(orgDialog !=null)
							orgDialog.inConference=true;
						MessageFactory.getInstance().createTERReponseMessage(m_SipDTO,202,packet);
						iTelSwitchApplication.sendSignalMessage(dialog.terSenderSocket, packet,dialog.acctSessionID, (short) 3);
						Dialog hostDialog = dialog;
						if(dialog.confereceHostCallID!=null)
						{
							Dialog hDialog= QueueManager.m_TerTable.get(dialog.confereceHostCallID);									
							if(hDialog!=null)
							{
								hostDialog=hDialog;
							}
							else
							{
								logger.debug("found host dialog null  for conference host call id:"+dialog.confereceHostCallID);
							}
						}
						sendStartConferenceRequestToMedia(hostDialog, referedDialog, referingOhterCallsSrc, hostSrcLeg, mediaProxyMessageBuffer);
						logger.debug("updating other participants in conf  at merge request ");
						VideoCallMsg.getInstance().processUpdateParitipants(dialog,mergedByuser,m_SipDTO.m_imeiNumber);
				}
			}
		} catch (Exception ex) {
			if(dialog !=null)
				logger.fatal("Exception for session ID:"+dialog.acctSessionID, ex);
			else
				logger.fatal("Exception at" , ex);
		}
	}
	/**
	 * Sends a start-conference request to the media proxy and records the membership. Type 16
	 * starts a new conference and type 116 adds a leg to an existing one. If the referred dialog
	 * already hosts a conference, that dialog stays the host and this dialog joins it. Otherwise
	 * this dialog becomes the host. The participant list always begins with the host's own
	 * terminating Call-ID, and duplicates are never added.
	 */
	@Override
	public void sendStartConferenceRequestToMedia(
			Dialog dialog,
			Dialog referedDialog,
			boolean referingOhterCallsSrc,
			boolean hostSrcLeg,
			byte[] mediaProxyMessageBuffer) {
		ByteArray conferenceHostcallID=null, OtherCallID=null;
		int messageType = 16;
		try
		{
			if(referedDialog.inConferenceAsHost)
			{
				messageType = 116;				
				// When joining an existing host, the host-leg flag is taken from whether the
				// referred call was found on its source side, and the caller's value is ignored.
				hostSrcLeg = referingOhterCallsSrc;			
				conferenceHostcallID = referedDialog.orgTableKey;
				OtherCallID = dialog.orgTableKey;			
			// A null list means the host has not recorded itself yet, so its own id is added
			// first.
			if(referedDialog.conferenceParticipantsID==null)
			{
				referedDialog.conferenceParticipantsID = new ArrayList<ByteArray>();
				logger.debug("adding id:"+referedDialog.m_TerCallID);
				referedDialog.conferenceParticipantsID.add(referedDialog.m_TerCallID);			
				
			}
			{
				if(!referedDialog.conferenceParticipantsID.contains(dialog.m_TerCallID))
				{
					logger.debug("adding id:"+dialog.m_TerCallID);
					referedDialog.conferenceParticipantsID.add(dialog.m_TerCallID);
				}
			}
			
				dialog.confereceHostCallID = referedDialog.m_TerCallID;			
				logger.debug(" conference participient size:"+referedDialog.conferenceParticipantsID.size());
			}
			else
			{	
				conferenceHostcallID = dialog.orgTableKey;
				OtherCallID = referedDialog.orgTableKey;
				// A dialog that already hosts a conference only gets another leg added (116), so
				// the media proxy does not create a second conference.
				if(dialog.inConferenceAsHost)
				{
					messageType = 116;				
				}
				
				dialog.inConferenceAsHost=true;
				dialog.confereceHostCallID = dialog.m_TerCallID;			
				
				// Both dialogs point at the same host, so later merges from either leg resolve to
				// this host.
				referedDialog.confereceHostCallID = dialog.m_TerCallID;
				
				if(dialog.conferenceParticipantsID == null)
				{
					dialog.conferenceParticipantsID = new ArrayList<ByteArray>();
					dialog.conferenceParticipantsID.add(dialog.m_TerCallID);
					logger.debug("adding id:"+dialog.m_TerCallID);
				}
				{
					if(!dialog.conferenceParticipantsID.contains(referedDialog.m_TerCallID))
					{
						logger.debug("adding id:"+referedDialog.m_TerCallID);
						dialog.conferenceParticipantsID.add(referedDialog.m_TerCallID);
					}
				}
				logger.debug(" conference participient size:"+dialog.conferenceParticipantsID.size());
			}
			logger.debug("dialog conf host id:"+dialog.confereceHostCallID+" and ter call id:"+dialog.m_TerCallID);
			// The attribute order matters to the media proxy: host id, host-leg flag, other call
			// id, referring-side flag. Only the length returned by the last addAttribute is sent.
			int mediaMessageLength = MediaUtils.prepareMessage(mediaProxyMessageBuffer, messageType);
			mediaMessageLength = MediaUtils.addAttribute(124, conferenceHostcallID.arr, 0, conferenceHostcallID.length, mediaProxyMessageBuffer);
			// the media proxy expects 0 when the host leg is the source leg
			mediaMessageLength = MediaUtils.addAttribute(125,hostSrcLeg?0:1,mediaProxyMessageBuffer);
			mediaMessageLength = MediaUtils.addAttribute(8, OtherCallID.arr,0, OtherCallID.length, mediaProxyMessageBuffer);
			mediaMessageLength = MediaUtils.addAttribute(126,referingOhterCallsSrc?1:0,mediaProxyMessageBuffer);
			MediaMsgProcessor.getInstance().send(mediaProxyMessageBuffer, mediaMessageLength, dialog.mediaAddress, dialog.mediaProxyPort);
		}catch(Exception e)
		{
			logger.fatal("Exception at Sedning Request to Media for Start Conference:", e);
		}
		
	}
	
	/**
	 * Asks the media proxy (type 117) to remove one leg from the conference hosted by
	 * conferenceHostcallID. It uses the shared message buffer, so it must not overlap with another
	 * message being built.
	 */
	private void dropCallLegFromConference(ByteArray conferenceHostcallID,Dialog dialog,ByteArray OtherCallID,boolean referingOhterCallsSrc)
	{
		int messageType = 117;
		try
		{
			logger.debug("dropping call id:"+OtherCallID+" from conf  host:"+conferenceHostcallID);
			int mediaMessageLength = MediaUtils.prepareMessage(mediaProxyMessageBuffer, messageType);
			mediaMessageLength = MediaUtils.addAttribute(124, conferenceHostcallID.arr, 0, conferenceHostcallID.length, mediaProxyMessageBuffer);
			mediaMessageLength = MediaUtils.addAttribute(8, OtherCallID.arr,0, OtherCallID.length, mediaProxyMessageBuffer);
			mediaMessageLength = MediaUtils.addAttribute(126,referingOhterCallsSrc?1:0,mediaProxyMessageBuffer);
			MediaMsgProcessor.getInstance().send(mediaProxyMessageBuffer, mediaMessageLength, dialog.mediaAddress, dialog.mediaProxyPort);
		}catch(Exception e)
		{
			logger.fatal("Exception at Sending Request to Media for dropping call leg from conference:", e);
		}
	}
	
	/**
	 * Runs after auth and routing for a blind transfer. On success it sends the INVITE on the
	 * chosen route. On failure it tears down the call being transferred. When both calls belong to
	 * the same originating client, the client's running-call count is lowered once per level of
	 * the account chain that matches.
	 */
	@Override
	public void handleTransferCallAfterAuthAndRouteCheck(Dialog referedDialog,
			byte[] p_mediaProxyMessageBuffer, DatagramPacket p_packet,
			byte[] p_sdpBuffer) {
		Dialog dialog = referedDialog;
		boolean needToDecrease = false;
		
		if(referedDialog.m_referedCallID!=null)// means it is transfer call
		{
			dialog = QueueManager.m_TerTable.get(referedDialog.m_referedCallID);
			// The clients are the same when the transferred call had the same originator as the
			// new leg, so that call was counted twice.
			if(dialog.m_orgClientID ==referedDialog.m_orgClientID)
			{
				needToDecrease = true;
			}
		}
		if(referedDialog.authResult == 1 && referedDialog.m_Routes.size() >0 ) 
		{
			referedDialog.m_CurState = Dialog.ProxyState.INVITE_SENT;
			// The INVITE must be answered within 20 s.
			referedDialog.inviteTimeout = System.currentTimeMillis() + 20000L;
			referedDialog.m_TerToUserName = referedDialog.m_Routes.get(referedDialog.m_CurrentRoute).dialedNumber.getBytes();
			
			logger.debug("Sending Invite  For Blind Transfer");
			
			// A registered callee with a push URL is reached by push instead of a direct INVITE.
			// That path returns before the timers are set, before accounting is sent and before
			// any count is lowered.
			if(referedDialog.m_callToRegisterdUser && referedDialog.m_Routes.get(referedDialog.m_CurrentRoute).pushURL!=null)
			{
				sendPushCall(referedDialog,p_packet);
				return;
			}
			
			
			MessageFactory.getInstance().createInviteMessage(referedDialog, p_packet, p_sdpBuffer, null, false, DeclareHeaderValue.m_sdpAttributeSendRecv);
			TimerManager.getTimerQueue(500).offer(new TimeOutElement(referedDialog,packet, referedDialog.m_CurState, TimeOutElement.TimeOutType.RETRANSMISSION_TIMEOUT,System.currentTimeMillis() + 500L,referedDialog.m_CurrentRoute, (short) 3, referedDialog.terSenderSocket));
			iTelSwitchApplication.sendSignalMessage(referedDialog.terSenderSocket, p_packet, referedDialog.acctSessionID, (short) 3);
			int gRanking = getCurrentGatewayRanking(referedDialog);
			// The route timeout grows with the gateway rank as 500 + 500·(2^(rank-1) - 1) ms. Rank
			// 1 gives 500 ms, rank 2 gives 1000 ms and rank 3 gives 2000 ms.
			double multiplicationFactor = Math.pow(2, (gRanking-1) )-1;
			TimerManager.getTimerQueue(500+(int)(500.0 * multiplicationFactor)).offer(new TimeOutElement(referedDialog,null, referedDialog.m_CurState, TimeOutElement.TimeOutType.INVITE_ROUTE_TIMEOUT,System.currentTimeMillis() + (500+(int)(500.0 * multiplicationFactor)),referedDialog.m_CurrentRoute,(short) 3, referedDialog.terSenderSocket));
			sendAccounting(referedDialog,3, -1, false);
			if(needToDecrease)
			{
				ClientDTO orgClientDTO = ClientRepository.getInstance().getClient(referedDialog.m_orgClientID);
				ArrayList<RateAndLeaseDetailsDTO> rateAndLeaseDTOList = AuthProcessor.rateInfoByOriginatingKey.get(referedDialog.orgTableKey);
				if(rateAndLeaseDTOList!=null)
				{
					for(int i=0;i<rateAndLeaseDTOList.size();i++)
					{
						long clientAccountID = rateAndLeaseDTOList.get(i).m_accountID;
						if(clientAccountID == orgClientDTO.getAccountID())
						{
							Integer totalCall = totalCallByClientID.get(clientAccountID);
							// The count is never taken below zero.
							if(totalCall!=null && totalCall >0)
							{
								totalCallByClientID.put(clientAccountID, totalCall-1);
								logger.debug("total  running calls  :"+ClientRepository.getInstance().getClient(clientAccountID).getCustomerID()+" is:"+(totalCall-1));
							}
							// Moves up to the parent account so each ancestor present in the rate
							// list is lowered too. The method stops when there is no parent.
							orgClientDTO = ClientRepository.getInstance().getClient(orgClientDTO.getParentAccountNo());
							if(orgClientDTO == null)
								return;
						}
					}
				}
			}
			return;
		}
		
		// Reached when auth failed or no route exists. The media is stopped and accounting is
		// closed with code 700 before the BYE, and the call is removed from the active calls and
		// the timer heap.
		stopRtpTrasmission(dialog, p_mediaProxyMessageBuffer);
		dialog.m_sendAccountingForFowardedLeg = true;
		logger.debug("Sending Account Req for org bye");
		sendAccounting(dialog, 2, 700, true);
		QueueManager.m_ActiveCall.remove(dialog.orgTableKey);
		dialog.m_ForcedEndTime= -1;
		TimerManager.heapOperation(dialog,2);
		// With the same client on both calls, the first call's terminating end is released.
		// Otherwise its originator is released.
		if(needToDecrease)
		{
			logger.debug("sending bye to terminating end of first call..");
			sendBYEtoTER(dialog, packet);
		}
		else
		{
			logger.debug("sending bye to org of first call...");
			sendBYEtoORG(dialog, packet);
		}
	}
	
	/**
	 * Asks the media proxy (type 2) to bridge the media of two calls. The audio port, payloads and
	 * proxy IP are added only for CallType 0. fromTer selects which dialog's proxy port and IP are
	 * used. Only audio m-lines add a port and payload attributes, and the port comes from one
	 * dialog for every audio line.
	 */
	private void connectTwoCallMedia(Dialog p_Dialog, Dialog referedDialog,boolean fromTer) {
		
		int mediaMessageLength=MediaUtils.prepareMessage(mediaProxyMessageBuffer, 2);
		logger.debug("at connect two call media:");
		if(p_Dialog.CallType == 0 )
		{
			int terAudioPort=0;
			logger.debug("adding media list");
			for(int i=0;i<p_Dialog.m_SipDTO.m_SdpMessage.m_headerSdpMediaList.size();i++)
			{
				SdpMedia sdpMedia = p_Dialog.m_SipDTO.m_SdpMessage.m_headerSdpMediaList.get(i);
				byte []mediaType = MessageUtil.copy(p_Dialog.m_SipDTO.m_data, sdpMedia.m_mediaType, sdpMedia.m_mediaTypeLength);
				
				if(Arrays.equals(mediaType, DeclareHeaderValue.m_sdpMediaAudio))
				{
					if(fromTer)
					{
						terAudioPort = (int)MessageUtil.byteToLong(referedDialog.m_OrgMediaProxyPort);
					}
					else
					{
						terAudioPort = (int)MessageUtil.byteToLong(p_Dialog.m_OrgMediaProxyPort);
					}
					logger.debug("Got Ter Audio port:"+terAudioPort);
					MediaUtils.addAttribute(7, terAudioPort, mediaProxyMessageBuffer);
					for(int j=0;j<sdpMedia.m_payloadList.size();j++)
					{
						int []couple= sdpMedia.m_payloadList.get(j);
						MediaUtils.addAttribute(25, p_Dialog.m_SipDTO.m_data, couple[0],couple[1],mediaProxyMessageBuffer);
					}
				}
				}
			
			if(fromTer)
			{
				mediaMessageLength = MediaUtils.addAttribute(6, referedDialog.m_TerMediaProxyIP, 0,  referedDialog.m_TerMediaProxyIP.length, mediaProxyMessageBuffer);
			}
			else 
			{
				mediaMessageLength = MediaUtils.addAttribute(6, p_Dialog.m_OrgMediaProxyIP, 0,  p_Dialog.m_OrgMediaProxyIP.length, mediaProxyMessageBuffer);
			}
			mediaMessageLength = MediaUtils.addAttribute(12,m_SipDTO.m_byteSaver? 1:0, mediaProxyMessageBuffer);
			
		}
		
		if(fromTer)
		{
			mediaMessageLength = MediaUtils.addAttribute(8, p_Dialog.orgTableKey.arr,p_Dialog.orgTableKey.offset, p_Dialog.orgTableKey.length, mediaProxyMessageBuffer);
		}
		else
		{ 
			mediaMessageLength = MediaUtils.addAttribute(8, referedDialog.orgTableKey.arr,referedDialog.orgTableKey.offset, referedDialog.orgTableKey.length, mediaProxyMessageBuffer);
		}
		if(ConfigurationConstants.recordMedia)
		{
			String recordedFileName  = p_Dialog.m_UserName+'_'+p_Dialog.m_ORGIpAddress+'_'+p_Dialog.m_orgDialedNumber+'_'+iTelSwitchApplication.df.format(p_Dialog.m_setupTime);
			
			// The '+' characters in a dialed number are turned into '_' in the recording file
			// name.
			recordedFileName = recordedFileName.replace('+', '_');
			
			// The length is taken in chars, which matches the byte count only for single-byte
			// encodings of the name.
			mediaMessageLength = MediaUtils.addAttribute(74, recordedFileName.getBytes(), 0, recordedFileName.length(), mediaProxyMessageBuffer);
		}
		
		MediaMsgProcessor.getInstance().send(mediaProxyMessageBuffer, mediaMessageLength, p_Dialog.mediaAddress, p_Dialog.mediaProxyPort);
	}
	
}
