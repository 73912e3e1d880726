package messageprocessor;
import billing.ActiveCall;
import billing.AuthProcessor;
import billing.AuthProcessorImpl;
import billing.ForwardInfo;
import billing.LeaseDTO;
import billing.RouteInfoDTO;

import callroute.ACDASRUtil;
import callroute.RouteDTO;
import callroute.RouteRepository;
import callroute.StopFailOverCodesRepository;

import client.CallerIDRepository;
import client.ClientDTO;
import client.ClientRepository;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.accounting.AccountingRequestDTO;
import com.zenratix.accounting.RateAndLeaseDetailsDTO;
import com.zenratix.utils.IPConvert;
import com.zenratix.utils.RadiusConfiguration;
import com.zenratix.utils.RadiusConfigurationConstants;

import conf.VideoCallMsg;

import core.ConfigurationConstants;
import core.iTelSwitchApplication;

import databasemanager.DatabaseManager;

import did.DIDOutgoingClientDTO;
import did.DIDOutgoingDTO;
import did.OutgoingDIDClientRepository;
import did.OutgoingDIDRepository;

import externalDiameter.cca.DiameterCCRTermination;
import externalDiameter.cca.DiameterCCRUpdate;

import externalRadius.accounting.RadiusAccountRequestSender;

import factory.MessageFactory;
import factory.ProxyAuthorizationHeader;
import factory.Responses;

import galmeTix.IMEIDAO;

import gateway.ClientGatewayCategoryRepository;
import gateway.ClientGatewayDTO;

import ivr.IVRLanguageRepository;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import media.MediaMsgProcessor;

import org.apache.log4j.Logger;

import pin.PinDTO;
import pin.PinRepository;

import presence.IMProcessor;
import presence.MessageInfoDTO;
import presence.PushNotificationRepository;
import presence.PushNotificationSenderThread;

import queuemanager.QueueManager;

import redundancy.HeartBeatConstant;

import registrar.NotifyMessageSender;
import registrar.Registrar;
import registrar.RegistrationDTO;
import registrar.UserRepository;

import security.BlackAndWhiteListIpRepository;
import security.BlackListRequestDTO;
import security.BlackListedCallTracker;

import sipmessageparser.DeclareHeaderValue;
import sipmessageparser.RecordRoute;
import sipmessageparser.SIPDTO;
import sipmessageparser.SdpConnection;
import sipmessageparser.SdpMedia;
import sipmessageparser.Via;

import state.Dialog.ProxyState;
import state.Dialog;

import timers.DTMFTimerThread;
import timers.TimeOutElement;
import timers.TimerConstants;
import timers.TimerManager;

import util.ByteArray;
import util.ByteArrayBuffer;
import util.MD5;
import util.MediaUtils;
import util.MessageUtil;
import util.logger.EventLoggerDTO;
import util.logger.PacketLoggerDTO;

import voicemail.VoiceMailDTO;
import voicemail.VoiceMailRepository;

/**
 * Processes the non register SIP messages taken from the queue.
 *
 * Handles the merge (conference) and transfer paths of SIP processing, and builds the control
 * messages sent to the media proxy that starts, extends or drops a conference and bridges the
 * media of two calls.
 *
 * Handles SIP final error responses, ACKs and provisional responses for proxied calls; dialogs are
 * looked up by Call-ID in the terminating table first and the originating table second.
 *
 * Handles SIP messages for a call dialog. Fields hold the parsed message, the outgoing packet and
 * scratch buffers for SDP and media proxy messages, so one instance handles one message at a time.
 *
 * Handles SIP messages for the proxy. Each instance works on the parsed message in m_SipDTO, the
 * outgoing packet and scratch buffers that are reused for every send.
 *
 * This class contains Processing logic of various SIP messages of our
 * application.
 *
 * Concrete SIP processor whose only job here is building accounting records from a dialog and
 * routing them to the active-call, CDR, billing and external-auth queues.
 *
 * Call-count bookkeeping, RTP stream teardown, video media negotiation and the
 * 200 OK sent toward the terminating side.
 *
 * Turns parsed SIP messages into dialog state changes, replies and queue entries. The message
 * handlers share m_SipDTO, packet, sdpBuffer and mediaProxyMessageBuffer, so each handler rebuilds
 * the packet before every send and they cannot run at the same time on one instance.
 *
 * Handles re-INVITEs carrying hold, unhold, media change or keep-alive, and ringing timeouts that
 * move a call to its next route or fail it.
 */
public class SIPProcessorImpl extends SIPProcessor{
	
	public static final String CALL_BACK_CALL_KEY_SEPARATOR = "callBack";
	/**
	 * Utility/Helper object to log messages.
	 */
	private static Logger logger = Logger.getLogger(SIPProcessorImpl.class);
	
	public static DecimalFormat fmt = new DecimalFormat("0.00");
	
	boolean running;
	
	/**
	 * This holds the message being handled. prepareInvite stores it on the dialog, and the
	 * responses to the originator are built from it.
	 */
	public SIPDTO m_SipDTO;
	
	/**
	 * This is a reusable outgoing datagram. Each MessageFactory call overwrites its contents, so a
	 * send must follow its create before the next create runs.
	 */
	private DatagramPacket packet;
	
	private byte sdpBuffer[];
	private byte[] mediaProxyMessageBuffer;
	
	protected IMEIDAO m_imeiDAO;
	
	private ByteArrayBuffer a1;
	
	private ByteArrayBuffer a2;
	
	private ByteArrayBuffer response;

	ArrayList<String> fileNameList  = new ArrayList<String>();
	
	/**
	 * This counts the INVITEs handled since the last sweep of the org, ter and unordered message
	 * maps. It resets to zero after each sweep.
	 */
	private int callSinceLastCleaning = 0;
	
	AuthProcessor authRoute;
	
	static byte[] userAgentNimbuzz = "Nimbuzz".getBytes();
	

	/**
	 * Creates the processor, resets its counters and allocates its working buffers.
	 */
	public SIPProcessorImpl() {
		running = true;
		requestsReceived = 0L;
		inviteReceived = 0L;
		OKreceived = 0L;
		INVITETIME = 0L;
		OKTime = 0L;
		packet = new DatagramPacket(new byte[4096], 4096);
		sdpBuffer = new byte[3000];
		mediaProxyMessageBuffer = new byte[2048];
		a1 = new ByteArrayBuffer(new byte[2048]);
		a2 = new ByteArrayBuffer(new byte[2048]);
		response = new ByteArrayBuffer(new byte[2048]);
		if(ConfigurationConstants.imeiVerification){
			m_imeiDAO = new IMEIDAO();	
		}
		authRoute = AuthProcessor.getInstance();
	}

	
	/**
	 * Stops the processing loop and ends all active calls.
	 */
	@Override
	public void shutdown() {
		running = false;
		endAllActiveCall();
	}

	
	/**
	 * Override from java.lang.Runnable. 
	 * 
	 * 
	 */
	public void run() {
		while (running) {
			try {
				m_SipDTO = QueueManager.m_NonRegisterQueue.take();
		
				requestsReceived++;
				
			    switch (m_SipDTO.m_Status.m_statusName) {
				case 1:
				
					processInviteMessage();
					break;

				case 2:

					processBYEMessage();
					break;
				case 3:
					
					processACKMessage();
					break;
					
				case 8:

					processCANCELMessage();
					break;

				case 100:
				case 180:
				case 183:
					
					processProvisionalMesssage();
					break;
				case 181:// CALL IS BEING FORWARDED
						break;

				case 302:
					
					processMOVEDTEMPORARILY();
					break;
				case 487:
					
					processTERMINATEDMessage();
					break;
				case 9:
					
					processREFERMessage();
					break;
				case 13:
					processMERGEMessage();
				break;
				case 200:
					
					process200OKMessage();
					break;
				default : 
					
					processOtherMessages();
				}
			} catch (Exception ex) {

				logger.fatal("Exception while processing non register message:"+ex.getMessage(), ex);
			}
		}
	}
	

	/**
	 * Looks up the referred dialog by its primary key, falling back to the secondary key.
	 */
	private Dialog getReferredDialog(SIPDTO m_sipDto) {
		Dialog referredDialog = null;
		ByteArray referedStateKey  = getReferredStateKey(m_sipDto);
		referredDialog = QueueManager.m_OrgTable.get(referedStateKey);
		if(referredDialog != null)
			return referredDialog;
		else{
			ByteArray referedSecStateKey = getReferredSecondaryStateKey(m_sipDto); 
			referredDialog = QueueManager.m_OrgTable.get(referedSecStateKey);
			return referredDialog;
		}
	}
	


	/**
	 * secondary key for the dialog in the hash map: callID+fromTag+userName of the refer message
	 */
	private ByteArray getReferredSecondaryStateKey(SIPDTO mSipDto) {
		int length = m_SipDTO.m_HeaderReferTo.referedCallID.length();
		if(m_SipDTO.m_HeaderReferTo.referedFromTag != null)
			length += m_SipDTO.m_HeaderReferTo.referedFromTag.length() ;
		if(m_SipDTO.m_HeaderReferedBy.m_UserNameLength>0)
			length += m_SipDTO.m_HeaderReferedBy.m_UserNameLength;
		ByteArray callID = new ByteArray(length);
		callID.append(m_SipDTO.m_HeaderReferTo.referedCallID.getBytes());
		if(m_SipDTO.m_HeaderReferTo.referedFromTag != null)
			callID.append(m_SipDTO.m_HeaderReferTo.referedFromTag.getBytes());
		callID.append(m_SipDTO.m_data,m_SipDTO.m_HeaderReferedBy.m_UserName,m_SipDTO.m_HeaderReferedBy.m_UserNameLength);
		return callID;
	}


	/**
	 * primary stateKey will be ipAddress+portNo+callID+fromTag+userName of the refer message
	 */
	private ByteArray getReferredStateKey(SIPDTO mSipDto) {
		int length = m_SipDTO.m_IpAddress.getAddress().length + 5 + m_SipDTO.m_HeaderReferTo.referedCallID.length();
		if(m_SipDTO.m_HeaderReferTo.referedFromTag != null)
			length += m_SipDTO.m_HeaderReferTo.referedFromTag.length() ;
			if(m_SipDTO.m_HeaderReferedBy.m_UserNameLength>0)
				length += m_SipDTO.m_HeaderReferedBy.m_UserNameLength;
		ByteArray callID = new ByteArray(length);
		callID.appendIPAddress(m_SipDTO.m_IpAddress.getAddress());
		callID.append(m_SipDTO.m_PortNo);
		callID.append(m_SipDTO.m_HeaderReferTo.referedCallID.getBytes());
		if(m_SipDTO.m_HeaderReferTo.referedFromTag != null)
			callID.append(m_SipDTO.m_HeaderReferTo.referedFromTag.getBytes());
		callID.append(m_SipDTO.m_data,m_SipDTO.m_HeaderReferedBy.m_UserName,m_SipDTO.m_HeaderReferedBy.m_UserNameLength);
		return callID;
		
	}


	/**
	 * Handles a REFER request (attended or blind call transfer) coming from
	 * either the terminating or the originating leg.
	 */
	private void processREFERMessage() {
		Dialog dialog = null;
		try{
			
			// check wheather request is from terminating: a call to a registered user keeps the
			// caller's Call-ID on the terminating leg, so the caller's own dialog is looked up first.
			ByteArray keyCallID = new ByteArray(m_SipDTO.m_data,
						m_SipDTO.m_HeaderCallId.m_StartIndex,m_SipDTO.m_HeaderCallId.m_Length);
			
			Dialog orgDialog = getOriginatingDialog(m_SipDTO,true);
			dialog = orgDialog == null ? QueueManager.m_TerTable.get(keyCallID) : null;
			if (dialog != null) {

				if (ConfigurationConstants.debug)
					logIncommingMessages(dialog, (short) 1);
				Dialog referedDialog = null;
				String referedByuser = null;
				String referedToUser = null;
				if(m_SipDTO.m_HeaderReferedBy.m_UserNameLength<=0){
					MessageFactory.getInstance().createTERReponseMessage( m_SipDTO,  400, packet);
					iTelSwitchApplication.sendSignalMessage(dialog.terSenderSocket,packet,dialog.acctSessionID,(short) 3);
					return;
				}			
				MessageFactory.getInstance().createTERReponseMessage(m_SipDTO,202, packet);
				iTelSwitchApplication.sendSignalMessage(dialog.terSenderSocket,packet,dialog.acctSessionID,(short) 3);
				
				MessageFactory.getInstance().createRequest(sipmessageparser.DeclareHeaderValue.m_methodNotify,dialog, packet, sdpBuffer
						,null, false,sipmessageparser.DeclareHeaderValue.m_sdpAttributeSendRecv);
				iTelSwitchApplication.sendSignalMessage(dialog.terSenderSocket,packet,dialog.acctSessionID,(short) 3);
			
				 referedByuser = new String(m_SipDTO.m_data,m_SipDTO.m_HeaderReferedBy.m_UserName,m_SipDTO.m_HeaderReferedBy.m_UserNameLength);
				 if(m_SipDTO.m_HeaderReferTo.m_UserNameLength<=0)
					 return;
				 referedToUser = new String(m_SipDTO.m_data,m_SipDTO.m_HeaderReferTo.m_UserName,m_SipDTO.m_HeaderReferTo.m_UserNameLength);
					logger.debug("referred call id is:"+m_SipDTO.m_HeaderReferTo.referedCallID);
					logger.debug("referred from tag:"+m_SipDTO.m_HeaderReferTo.referedFromTag);
				if((m_SipDTO.m_HeaderReferTo.referedCallID != null)
						&&(m_SipDTO.m_HeaderReferTo.referedCallID.length() > 0)){// attended transfer
					logger.debug("Got Attended Transfer from ter");
					referedDialog = getReferredDialog(m_SipDTO);
			
					referedDialog.transferType = 2;
					
					exchangeCallLeg(dialog,referedDialog);
					
					connectTwoCallMedia(dialog,referedDialog,true);
					
					dialog.m_referedCallID = referedDialog.m_TerCallID;
					referedDialog.m_referedCallID = dialog.m_TerCallID;
					referedDialog.m_CurState = Dialog.ProxyState.BYE_RECEIVED;
					
					return;
				}else{
					logger.debug("Got Blind Transfer from ter ");
					referedDialog = dialog.clone();
					referedDialog.transferType = 1;
					referedDialog.m_OrgVideoPort = dialog.m_TerVideoPort;
					referedDialog.m_TerVideoPort = dialog.m_OrgVideoPort;
					referedDialog.m_UserName = referedByuser;
					referedDialog.m_callerID = referedByuser;
					referedDialog.m_orgDialedNumber = referedToUser;
					referedDialog.m_TerCallID = new ByteArray(MessageUtil.pickCallID());
					referedDialog.m_TerFromTag = MessageUtil.pickTag();
					
					ByteArray stateKey = getStateKey(m_SipDTO,true);
					
					referedDialog.orgTableKey = stateKey;
					dialog.m_referedCallID = referedDialog.m_TerCallID;
					referedDialog.m_referedCallID = dialog.m_TerCallID;
					
					referedDialog.inviteReceiveTime = System.currentTimeMillis();
					referedDialog.m_connectTime = 0;
					referedDialog.m_ORGIpAddress = m_SipDTO.m_IpAddress.getHostAddress();
					referedDialog.acctSessionID = referedDialog.orgTableKey.toString()+";"+referedDialog.inviteReceiveTime;
					
					QueueManager.m_TerTable.put(referedDialog.m_TerCallID,referedDialog);

					referedDialog.m_TerToTag = null;
					// a new leg: the INVITE goes to the route, not to the old leg's target
					referedDialog.m_terRequestURI = null;
					referedDialog.m_RoutesHeader = null;
					referedDialog.m_orgClientID = AccountingAuthenticationUtil.getOrginatingClientIdFromPIN(referedDialog.m_UserName);

					if(dialog.m_orgClientID == -1){
						MessageFactory.getInstance().createTERReponseMessage( m_SipDTO,  400, packet);
						iTelSwitchApplication.sendSignalMessage(dialog.terSenderSocket,packet,dialog.acctSessionID,(short) 3);
						stopRtpTrasmission(dialog,mediaProxyMessageBuffer);
						dialog.m_sendAccountingForFowardedLeg = true;
						logger.debug("Sending Account Req for org bye");
						sendAccounting(dialog,2,700,true);
						QueueManager.m_ActiveCall.remove(dialog.orgTableKey);
						dialog.m_ForcedEndTime = -1;
						TimerManager.heapOperation(dialog, 2);
						sendBYEtoORG(dialog,packet);
						return;
					}
					Dialog copyDialog = dialog;
					copyDialog.m_CurState = Dialog.ProxyState.BYE_RECEIVED;
					copyDialog.updateOrgClearingTimeState();
					copyDialog.updateTerClearingTimeState();
					
					referedDialog.m_Routes = null;
					referedDialog.m_Forwards = null;
					QueueManager.m_TerTable.put(copyDialog.m_TerCallID,copyDialog);
					QueueManager.m_authorizationQueue.offer(referedDialog);
				}
				return;
			}else{
				dialog = orgDialog;
				if (dialog == null) {
					sendDialogDoesnotExists();
					return;
				}
				logger.debug("Got Refer Message from Src");
				if (ConfigurationConstants.debug)
					logIncommingMessages(dialog, (short) 0);
				if (!((dialog.m_CurState.compareTo(Dialog.ProxyState.INVITE_OK_RECEIVED) >= 0) 
						&& (dialog.m_CurState.compareTo(Dialog.ProxyState.INVITE_ACK_RECEIVED) <= 0))) {
				logger.debug("Refer Message for On Processing Calls in state:"+dialog.m_CurState);
				return;
				}
				Dialog referedDialog = null;
				String referedByuser = null;
				String referedToUser =null;
				if(m_SipDTO.m_HeaderReferedBy.m_UserNameLength<=0){
					MessageFactory.getInstance().createResponseToOrg( m_SipDTO, dialog,  400, packet,
							sdpBuffer,sipmessageparser.DeclareHeaderValue.m_sdpAttributeSendRecv);
					iTelSwitchApplication.sendSignalMessage(dialog.orgSenderSocket,packet,dialog.acctSessionID,(short) 2);
					return;
					}			
				 referedByuser = new String(m_SipDTO.m_data,m_SipDTO.m_HeaderReferedBy.m_UserName,m_SipDTO.m_HeaderReferedBy.m_UserNameLength);
				 if(m_SipDTO.m_HeaderReferTo.m_UserNameLength<=0)
					 return;
				 referedToUser = new String(m_SipDTO.m_data,m_SipDTO.m_HeaderReferTo.m_UserName,m_SipDTO.m_HeaderReferTo.m_UserNameLength);
					logger.debug("referred call id is:"+m_SipDTO.m_HeaderReferTo.referedCallID);
					logger.debug("referred from tag:"+m_SipDTO.m_HeaderReferTo.referedFromTag);
				if((m_SipDTO.m_HeaderReferTo.referedCallID != null)
						&&(m_SipDTO.m_HeaderReferTo.referedCallID.length() > 0)){// attended transfer
					logger.debug("Got Attended Transfer from src");
					logger.debug("Refeered call id is:"+(new String(m_SipDTO.m_HeaderReferTo.referedCallID)));
					SIPDTO oldSIPDTO = dialog.m_SipDTO;
					dialog.m_SipDTO = m_SipDTO;
					MessageFactory.getInstance().createResponseToOrg( m_SipDTO, dialog,  202, packet,
							sdpBuffer,sipmessageparser.DeclareHeaderValue.m_sdpAttributeSendRecv);
					iTelSwitchApplication.sendSignalMessage(dialog.orgSenderSocket,packet,dialog.acctSessionID,(short) 2);

					MessageFactory.getInstance().createORG_Request(sipmessageparser.DeclareHeaderValue.m_methodNotify,dialog, packet, sdpBuffer,
							false,m_SipDTO);
					iTelSwitchApplication.sendSignalMessage(dialog.orgSenderSocket,packet,dialog.acctSessionID,(short) 2);

					referedDialog = getReferredDialog(m_SipDTO);
					
					if(referedDialog ==   null)
						referedDialog = QueueManager.m_TerTable.get(new ByteArray(m_SipDTO.m_HeaderReferTo.referedCallID.getBytes()));
					
					referedDialog.transferType = 2;
					
					exchangeCallLeg(dialog, referedDialog);
					dialog.m_SipDTO = oldSIPDTO;
					connectTwoCallMedia(dialog,referedDialog,false);
					
					dialog.m_referedCallID = referedDialog.m_TerCallID;
					referedDialog.m_referedCallID = dialog.m_TerCallID;

					Dialog copyDialog = dialog.clone();
					copyDialog.m_CurState = Dialog.ProxyState.BYE_RECEIVED;
					copyDialog.updateOrgClearingTimeState();
					copyDialog.updateTerClearingTimeState();
					QueueManager.m_OrgTable.put(copyDialog.orgTableKey, copyDialog);
					return;
				}else{
					logger.debug("Got Blind Transfer from src");
					dialog.callBackCall = true;
					referedDialog = dialog.clone();
					referedDialog.m_OrgMediaProxyPort = dialog.m_TerMediaProxyPort;
					referedDialog.m_TerMediaProxyPort = dialog.m_OrgMediaProxyPort;
					dialog.m_SipDTO = m_SipDTO;
					MessageFactory.getInstance().createResponseToOrg( m_SipDTO, dialog,  202, packet,
							sdpBuffer,sipmessageparser.DeclareHeaderValue.m_sdpAttributeSendRecv);
					iTelSwitchApplication.sendSignalMessage(dialog.orgSenderSocket,packet,dialog.acctSessionID,(short) 2);

					MessageFactory.getInstance().createORG_Request(sipmessageparser.DeclareHeaderValue.m_methodNotify,dialog, packet, sdpBuffer,
							false,m_SipDTO);
					iTelSwitchApplication.sendSignalMessage(referedDialog.orgSenderSocket,packet,referedDialog.acctSessionID,(short) 2);
					dialog.callBackCallFirstLeg = true;
					referedDialog.transferType = 1;
					referedDialog.m_UserName = referedByuser;
					referedDialog.m_callerID = referedByuser;
					referedDialog.m_orgDialedNumber = referedToUser;
					referedDialog.m_TerCallID = new ByteArray(MessageUtil.pickCallID());
					referedDialog.m_TerFromTag = MessageUtil.pickTag();
					ByteArray stateKey = getStateKey(m_SipDTO,true);
					referedDialog.orgTableKey = stateKey;
					dialog.m_referedCallID = referedDialog.m_TerCallID;
					referedDialog.m_referedCallID = dialog.m_TerCallID;
					referedDialog.inviteReceiveTime = System.currentTimeMillis();
					referedDialog.m_connectTime = 0;
					referedDialog.acctSessionID = referedDialog.orgTableKey.toString()+";"+referedDialog.inviteReceiveTime;
					QueueManager.m_TerTable.put(referedDialog.m_TerCallID,referedDialog);
					
					referedDialog.m_TerToTag = null;
					// a new leg: the INVITE goes to the route, not to the old leg's target
					referedDialog.m_terRequestURI = null;
					referedDialog.m_RoutesHeader = null;
					referedDialog.m_orgClientID = AccountingAuthenticationUtil.getOrginatingClientIdFromPIN(referedDialog.m_UserName);
	
					if(dialog.m_orgClientID == -1){
						MessageFactory.getInstance().createResponseToOrg( m_SipDTO, dialog,  400, packet,
								sdpBuffer,sipmessageparser.DeclareHeaderValue.m_sdpAttributeSendRecv);
						iTelSwitchApplication.sendSignalMessage(dialog.orgSenderSocket,packet,dialog.acctSessionID,(short) 2);
						stopRtpTrasmission(dialog,mediaProxyMessageBuffer);
						dialog.m_sendAccountingForFowardedLeg = true;
						logger.debug("Sending Account Req for org bye");
						sendAccounting(dialog,2,700,true);
						QueueManager.m_ActiveCall.remove(dialog.orgTableKey);

						dialog.m_ForcedEndTime = -1;
						TimerManager.heapOperation(dialog, 2);
						sendBYEtoTER(dialog,packet);
						return;
					}
					Dialog copyDialog = dialog.clone();
					copyDialog.m_CurState = Dialog.ProxyState.BYE_RECEIVED;
					copyDialog.updateOrgClearingTimeState();
					copyDialog.updateTerClearingTimeState();
					QueueManager.m_OrgTable.put(copyDialog.orgTableKey, copyDialog);
					
					referedDialog.m_Routes = null;
					referedDialog.m_Forwards = null;
					QueueManager.m_authorizationQueue.offer(referedDialog);
				}
				return;
			}
			
		
		}catch (Exception e) {
			if(dialog != null)
				logger.fatal("Exception for session ID:"+dialog.acctSessionID, e);
			else
				logger.fatal("Exception at",e);
		}
	}
	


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
			TimerManager.getTimerQueue(500).offer(new TimeOutElement(referedDialog,p_packet, referedDialog.m_CurState, TimeOutElement.TimeOutType.RETRANSMISSION_TIMEOUT,System.currentTimeMillis() + 500L,referedDialog.m_CurrentRoute, (short) 3, referedDialog.terSenderSocket));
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
	

    // Swaps the terminating-leg state of two dialogs and re-registers both under their new call IDs
    private void exchangeCallLeg(Dialog a_Dialog,Dialog a_OtherDialog)
    {

        ByteArray CallID = a_Dialog.m_TerCallID;
        a_Dialog.m_TerCallID=a_OtherDialog.m_TerCallID;
        a_OtherDialog.m_TerCallID = CallID;        

        byte[] m_TerBranch = a_Dialog.m_TerBranch;
        a_Dialog.m_TerBranch=a_OtherDialog.m_TerBranch;
        a_OtherDialog.m_TerBranch = m_TerBranch;        

        byte[] m_TerToUserName  =  a_Dialog.m_TerToUserName;
        a_Dialog.m_TerToUserName = a_OtherDialog.m_TerToUserName; 
        a_OtherDialog.m_TerToUserName = m_TerToUserName; 

        byte[] m_TerFromUserName = a_Dialog.m_TerFromUserName;
        a_Dialog.m_TerFromUserName = a_OtherDialog.m_TerFromUserName; 
        a_OtherDialog.m_TerFromUserName = m_TerFromUserName; 

        byte[] m_TerFromTag = a_Dialog.m_TerFromTag;
        a_Dialog.m_TerFromTag = a_OtherDialog.m_TerFromTag; 
        a_OtherDialog.m_TerFromTag = m_TerFromTag;

        byte[] m_TerToTag = a_Dialog.m_TerToTag;
        a_Dialog.m_TerToTag = a_OtherDialog.m_TerToTag;
        a_OtherDialog.m_TerToTag = m_TerToTag;

        byte[] m_TerCSeq = a_Dialog.m_TerCSeq;
        a_Dialog.m_TerCSeq = a_OtherDialog.m_TerCSeq;
        a_OtherDialog.m_TerCSeq =m_TerCSeq;

        byte m_CurrentRoute =a_Dialog.m_CurrentRoute;
        a_Dialog.m_CurrentRoute = a_OtherDialog.m_CurrentRoute;
        a_OtherDialog.m_CurrentRoute = m_CurrentRoute;

        byte[] terminatingSenderIP = a_Dialog.terminatingSenderIP;
        a_Dialog.terminatingSenderIP = a_OtherDialog.terminatingSenderIP;
        a_OtherDialog.terminatingSenderIP = terminatingSenderIP;

        byte[] terminatingSenderPort = a_Dialog.terminatingSenderPort;
        a_Dialog.terminatingSenderPort = a_OtherDialog.terminatingSenderPort;
        a_OtherDialog.terminatingSenderPort = terminatingSenderPort;

        String terminatingSenderIpStr = a_Dialog.terminatingSenderIpStr;
        a_Dialog.terminatingSenderIpStr = a_OtherDialog.terminatingSenderIpStr;
        a_OtherDialog.terminatingSenderIpStr = terminatingSenderIpStr;

        int terminatingSenderPortInt = a_Dialog.terminatingSenderPortInt;
        a_Dialog.terminatingSenderPortInt = a_OtherDialog.terminatingSenderPortInt;
        a_OtherDialog.terminatingSenderPortInt = terminatingSenderPortInt;

        ByteArray m_RoutesHeader = a_Dialog.m_RoutesHeader;
        a_Dialog.m_RoutesHeader = a_OtherDialog.m_RoutesHeader;
        a_OtherDialog.m_RoutesHeader = m_RoutesHeader;

        ByteArray m_terRequestURI = a_Dialog.m_terRequestURI;
        a_Dialog.m_terRequestURI = a_OtherDialog.m_terRequestURI;
        a_OtherDialog.m_terRequestURI = m_terRequestURI;


        // The call IDs have been exchanged, so each put overwrites the entry that held the other
        // dialog. This keeps the terminating table consistent with the swapped fields.
        QueueManager.m_TerTable.put(a_Dialog.m_TerCallID,a_Dialog);
        QueueManager.m_TerTable.put(a_OtherDialog.m_TerCallID,a_OtherDialog);
    }


    public void  endAllActiveCall(){
        try{
            // Keys are gathered first and BYEs are sent in a second pass, so that ending a call
            // does not change the map during this iteration.
            Set<ByteArray> set = QueueManager.m_ActiveCall.keySet();
            ArrayList<ByteArray> removableKey = new ArrayList<ByteArray>();
            Iterator<ByteArray> itr = set.iterator();
            while (itr.hasNext()) {

                ByteArray key = itr.next();

                Dialog dialog = QueueManager.m_ActiveCall.get(key);

                if (dialog != null) {
                    removableKey.add(key);
                } else {
                    // This branch only logs the call found in the originating table. It removes
                    // nothing and sends nothing.
                    dialog = QueueManager.m_OrgTable.get(key);

                    if (dialog != null && dialog.m_accountingStop != true) {
                        logger.debug("removing on progressing call from running calls for session id:"+dialog.acctSessionID);

                    }
                }
            }
            for(int i=0;i<removableKey.size();i++){
                // Each dialog is looked up again by key and ended with cause code 707.
                sendBYEtoBothEnd(QueueManager.m_ActiveCall.get(removableKey.get(i)),707,packet,mediaProxyMessageBuffer);
            }


        }
        catch(Exception e)
        {
            logger.fatal("Error while ending all Active Call",e);
        }
    }


    void clearOrgMap() {

        try {

            ConcurrentHashMap<ByteArray, Dialog> orgTable = QueueManager.m_OrgTable;
            Iterator<ByteArray> it = orgTable.keySet().iterator();
            long currentTime = System.currentTimeMillis();
            ArrayList<ByteArray> removableKey = new ArrayList<ByteArray>();
            while (it.hasNext()) {
                ByteArray key = it.next();

                Dialog dialog = orgTable.get(key);
                // A dialog is cleared only when its clearing deadline has passed and its state
                // still equals the state recorded with that deadline. A dialog that moved on since
                // the deadline was set is kept.
                if (currentTime > dialog.orgClearingTime && dialog.m_CurState.compareTo(dialog.orgClearingState)==0) {

                    // Dialogs for calls to registered users are also dropped from the per-number
                    // push list. The list entry itself is removed once it becomes empty, so no
                    // empty lists are kept.
                    if(dialog.m_callToRegisterdUser){
                        ArrayList<Dialog> list = QueueManager.pushNotificationCallListByUser.get(dialog.m_orgDialedNumber);
                        if(list!=null){
                            logger.debug("clearning from push call list for session id:"+dialog.acctSessionID);
                            list.remove(dialog);
                            if(list.size()==0){
                                QueueManager.pushNotificationCallListByUser.remove(dialog.m_orgDialedNumber);
                            }
                        }
                    }
                    // Calls at or past TRYING_RECEIVED but before INVITE_OK_RECEIVED, with
                    // accounting not yet stopped, get a BYE with code 710 and stay in the table.
                    // All other expired dialogs are queued for removal.
                    if(dialog.m_CurState.compareTo(Dialog.ProxyState.TRYING_RECEIVED)>=0 && dialog.m_CurState.compareTo(Dialog.ProxyState.INVITE_OK_RECEIVED)<0 && !dialog.m_accountingStop ){
                        logger.debug("sending bye to both as no connect found for 60 sec for session id:"+dialog.acctSessionID);
                        sendBYEtoBothEnd(dialog,710,packet,mediaProxyMessageBuffer);
                    }else{
                        removableKey.add(key);
                    }
                } else if((currentTime-dialog.orgClearingTime>60000) && (dialog.m_CurState.compareTo(Dialog.ProxyState.INVITE_OK_SENT)<0 || dialog.m_CurState.compareTo(Dialog.ProxyState.INVITE_ACK_RECEIVED)>0)){
                    logger.debug("session id:"+dialog.acctSessionID+" in state:"+dialog.m_CurState+" for  min:"+(currentTime-dialog.orgClearingTime)/60000);

                }
            }
            // Removal happens after the scan so that the key iterator is not disturbed by the
            // removals.
            for(int i=0;i<removableKey.size();i++){
                orgTable.remove(removableKey.get(i));
            }

        } catch (Exception ex) {
            logger.fatal("Exception in clearing orgMap", ex);
        }
    }

    void clearTerMap() {
        try {
            ConcurrentHashMap<ByteArray, Dialog> terTable = QueueManager.m_TerTable;
            Iterator<ByteArray> it = terTable.keySet().iterator();
            long currentTime = System.currentTimeMillis();
            ArrayList<ByteArray> removableKey = new ArrayList<ByteArray>();
            while (it.hasNext()) {

                ByteArray key = it.next();

                Dialog dialog = terTable.get(key);

                // A terminating entry is removed only when its state still matches the recorded
                // clearing state and the clearing time has passed.
                if (dialog.m_CurState.compareTo(dialog.terClearingState)==0 && currentTime > dialog.terClearingTime) {
                    removableKey.add(key);
                }else if((currentTime-dialog.orgClearingTime>60000) && (dialog.m_CurState.compareTo(Dialog.ProxyState.INVITE_OK_SENT)<0 ||  dialog.m_CurState.compareTo(Dialog.ProxyState.INVITE_ACK_RECEIVED)>0)){
                    logger.debug("session id:"+dialog.acctSessionID+" in state:"+dialog.m_CurState+" for  min:"+(currentTime-dialog.orgClearingTime)/60000);

                }
            }

            for(int i=0;i<removableKey.size();i++){

                terTable.remove(removableKey.get(i));

            }
        } catch (Exception ex) {
            logger.fatal("Exception in clearing terMap", ex);
        }
    }

    void clearUnorderedMessageMap() {
        try {
            ArrayList<ByteArray> removableKey = new ArrayList<ByteArray>();
            Iterator<ByteArray> it = QueueManager.unorderedMessageKeys.keySet().iterator();
            long currentTime = System.currentTimeMillis();
            while (it.hasNext()) {

                ByteArray key = it.next();
                Long msgReceivedTime = QueueManager.unorderedMessageKeys.get(key);
                // Unordered-message keys are kept for under 50 ms. For example, a key received at
                // time 1000 is dropped by any sweep at time 1050 or later.
                if (currentTime - msgReceivedTime >= 50) {

                    removableKey.add(key);
                }
            }


            for(int i=0;i<removableKey.size();i++){

                QueueManager.unorderedMessageKeys.remove(removableKey.get(i));

            }

        } catch (Exception ex) {
            logger.fatal("Exception in clearing unordermessage key map", ex);
        }
    }

    @Override
    public void processMOVEDTEMPORARILY()
    {
        ByteArray keyCallID = new ByteArray(m_SipDTO.m_data, m_SipDTO.m_HeaderCallId.m_StartIndex, m_SipDTO.m_HeaderCallId.m_Length);
        Dialog dialog = QueueManager.m_TerTable.get(keyCallID);		

        if(dialog !=null)
        {
            if(ConfigurationConstants.debug){
                logIncommingMessages(dialog,(short)1);
            }

            // The ACK is sent before the abort check, so the redirect response is acknowledged
            // even when the gateway leg was aborted.
            sendACKMessage(dialog);
            if(dialog.m_GateWayAborted)
            {
                return;
            }

            // The previous state is kept because the reroute decision below depends on it, not on
            // the transition state.
            Dialog.ProxyState oldState = dialog.m_CurState;
            dialog.m_CurState = Dialog.ProxyState.GATEWAY_TRANSITION_STATE;
            // The clearing times are refreshed after the state change, because the sweeps compare
            // the current state with the recorded clearing state.
            dialog.updateOrgClearingTimeState();
            dialog.updateTerClearingTimeState();
            // Rerouting happens only if the call had not reached CANCEL_RECEIVED or a later state.
            if(oldState.compareTo(Dialog.ProxyState.CANCEL_RECEIVED)<0){
                logger.debug("Accounting Request from moved for "+dialog.m_TerCallID);	
                RouteInfoDTO routeInfo = getRouteFromContact(m_SipDTO);
                // The route built from the Contact header is inserted right after the current
                // route, so it is the next route tried. The 709 code is passed on for this
                // reroute.
                dialog.m_Routes.add(dialog.m_CurrentRoute + 1, routeInfo);
                processToNextRoute(dialog, packet, sdpBuffer, 709);
            }
        }
        else
        {
            sendDialogDoesnotExists();
        }
    }

    public synchronized void logIncommingMessages(Dialog p_Dialog,short direction){
        PacketLoggerDTO pdto = new PacketLoggerDTO();
        pdto.m_callId=p_Dialog.acctSessionID;
        // The whole received buffer is copied, so later reuse of the SIP data does not change the
        // logged content.
        pdto.m_content = MessageUtil.copy(m_SipDTO.m_data, 0, m_SipDTO.m_data.length);

        pdto.m_direction=direction;
        if(p_Dialog.m_SipDTO.messageReceiver!=null)
        {
            try
            {
                pdto.m_remoteIP = p_Dialog.m_SipDTO.messageReceiver.socket.getInetAddress().getHostAddress();
                pdto.m_remotePort = p_Dialog.m_SipDTO.messageReceiver.socket.getPort();
            }catch(Exception exception)
            {                }
        }else
        {
            pdto.m_remoteIP = m_SipDTO.m_IpAddress.getHostAddress();
            pdto.m_remotePort = m_SipDTO.m_PortNo;
        }
        pdto.m_timeStamp = System.currentTimeMillis();

        // Direction 0 logs the switch's originating bind address and port. Any other direction
        // logs the dialog's terminating sender address and port.
        if(direction==0)
        {
            pdto.m_switchPort=iTelSwitchApplication.orgPort;
            pdto.m_switchIP=ConfigurationConstants.orgBindIPStr;
        }else
        {
            pdto.m_switchPort=p_Dialog.terminatingSenderPortInt;
            pdto.m_switchIP=p_Dialog.terminatingSenderIpStr;
        }
        QueueManager.m_packetQueue.offer(pdto);

    }


		@SuppressWarnings("static-access")
	@Override
	public void processOtherMessages() {

		// A 481 is returned at once, so no ACK, event or failover is done for it.
		if (this.m_SipDTO.m_Status.m_statusName == 481)// dialog does not exists
		{
			return;
		}

		// Only final codes from 300 to 700 go on; provisional and 2xx responses are logged and
		// dropped here.
		if (this.m_SipDTO.m_Status.m_statusName < 300
				|| this.m_SipDTO.m_Status.m_statusName > 700)// non SIP Responses
		{
			logger.debug("Got Other Messages not supported by switch:"

			+ m_SipDTO);
			return;
		}

		// find the Dialog info from TerTable from the m_SIPDTO.msg
		ByteArray keyCallID = new ByteArray(this.m_SipDTO.m_data,
				this.m_SipDTO.m_HeaderCallId.m_StartIndex,
				this.m_SipDTO.m_HeaderCallId.m_Length);

		// since Call ID is same for all responses so we can use Direct Mapping

		Dialog dialog = null;
		try {

			// try to find transaction from TerTansaction Map
			dialog = (Dialog) QueueManager.m_TerTable.get(keyCallID);

			if (dialog == null) {
				this.sendDialogDoesnotExists();
				return;
			}

			if (ConfigurationConstants.debug) {
				this.logIncommingMessages(dialog, (short) 1);
			}

			// Copy existing to tag

			byte terToTag[] = dialog.m_TerToTag;

			// set ToTag here

			if (this.m_SipDTO.m_HeaderTo.m_TagLength > 0) {
				dialog.m_TerToTag = MessageUtil.copy(this.m_SipDTO.m_data,
						this.m_SipDTO.m_HeaderTo.m_Tag,
						this.m_SipDTO.m_HeaderTo.m_TagLength);

			}

			// The ACK must carry the To tag of this response, so that tag is put on the dialog
			// only while the ACK is built and the previous tag is restored right after.
			this.sendACKMessage(dialog);

			// return original to Tag

			dialog.m_TerToTag = terToTag;

			/* If Gateway had been aborted. */

			if (dialog.m_GateWayAborted) {

				// ok. Don't do anything

				return;
			}

			/**
			 * Determine here if this a Gateway test call.
			 */

			if (dialog.m_GateWayTest) {
				this.increaseGateWayRanking(dialog);
				return;
			}

			/** If invite ok already had been sent */
			if (dialog.m_CurState.compareTo(Dialog.ProxyState.INVITE_OK_SENT) >= 0
					&& dialog.m_CurState
							.compareTo(Dialog.ProxyState.CANCEL_RECEIVED) < 0) {
				return;
			}

			EventLoggerDTO eventLoggerDTO = new EventLoggerDTO();

			eventLoggerDTO.m_SessionID = dialog.acctSessionID;
			eventLoggerDTO.m_OriginatingClientID = dialog.m_orgClientID;
			eventLoggerDTO.m_dialedNumber = dialog.m_orgDialedNumber;
			eventLoggerDTO.m_TerClientID = dialog.m_Routes
					.get(dialog.m_CurrentRoute).terminatingClientAccountID;
			eventLoggerDTO.m_callStatus = 3;
			// The status code indexes Responses.response directly, so a code without an entry
			// there throws and ends in the catch block.
			eventLoggerDTO.m_Message = "Call Failed," + "Reason: "
					+ new String(
							Responses.response[this.m_SipDTO.m_Status.m_statusName]);

			QueueManager.m_eventQueue.offer(eventLoggerDTO);

			// The failure event is queued even after a CANCEL, but the state change,
			// authentication and failover are skipped.
			if (dialog.m_CurState.compareTo(Dialog.ProxyState.CANCEL_RECEIVED) >= 0) {
				return;
			}

			dialog.m_CurState = Dialog.ProxyState.GATEWAY_TRANSITION_STATE;

			dialog.updateOrgClearingTimeState();

			dialog.updateTerClearingTimeState();

			// Check here the status code.

			// Check for Authentication Code

			if (this.m_SipDTO.m_Status.m_statusName == 407
					|| this.m_SipDTO.m_Status.m_statusName == 401) {

				// check for authentication credientials to login

				RouteInfoDTO rDTO = dialog.m_Routes.get(dialog.m_CurrentRoute);

				String gatewayUserName = rDTO.gatewayUserName;

				String gatewayUserPassword = rDTO.gatewayUserPassword;

				// if gateway user name and password exists based on the status
				// code for authentication

				if (gatewayUserName != null && gatewayUserName.length() > 0
						&& gatewayUserPassword != null
						&& gatewayUserPassword.length() > 0) {

					dialog.m_CurState = Dialog.ProxyState.INVITE_SENT_WITH_AUTH;

					dialog.updateOrgClearingTimeState();
					dialog.updateTerClearingTimeState();

					// getInstance() returns a shared object whose fields are overwritten on every
					// challenge, so they must all be set before createInviteMessage reads them.
					ProxyAuthorizationHeader authHeader = ProxyAuthorizationHeader
							.getInstance();

					authHeader.username = gatewayUserName.getBytes();
					authHeader.password = gatewayUserPassword.getBytes();

					// set To tag to empty
					dialog.m_TerToTag = null;

					// A 407 reads Proxy-Authenticate and sets headerType 1, while a 401 reads
					// WWW-Authenticate and sets headerType 2. If the matching header was not
					// parsed, nonce, realm and qop keep whatever the shared instance last held.
					if (this.m_SipDTO.m_Status.m_statusName == 407) {
						// get data from header

						if (this.m_SipDTO.m_HeaderProxyAuthenticate != null) {
							// Skips the first and last byte of the parsed nonce token (offset +1,
							// length -2), e.g. a 10-byte token "\"abcdefgh\"" yields the 8 bytes
							// between. The realm is trimmed the same way; qop is copied as parsed,
							// untrimmed.
							authHeader.nonce = MessageUtil
									.copy(this.m_SipDTO.m_data,
											this.m_SipDTO.m_HeaderProxyAuthenticate.m_AuthNonce + 1,
											this.m_SipDTO.m_HeaderProxyAuthenticate.m_AuthNonceLength - 2);

							authHeader.realm = MessageUtil
									.copy(this.m_SipDTO.m_data,
											this.m_SipDTO.m_HeaderProxyAuthenticate.m_AuthRealm + 1,
											this.m_SipDTO.m_HeaderProxyAuthenticate.m_AuthRealmLength - 2);

							authHeader.qop = MessageUtil
									.copy(this.m_SipDTO.m_data,
											this.m_SipDTO.m_HeaderProxyAuthenticate.m_AuthQop,
											this.m_SipDTO.m_HeaderProxyAuthenticate.m_AuthQopLength);
							authHeader.headerType = 1;
						}

					} else {
						if (this.m_SipDTO.m_HeaderWWWAuthenticate != null) {

							authHeader.nonce = MessageUtil
									.copy(this.m_SipDTO.m_data,
											this.m_SipDTO.m_HeaderWWWAuthenticate.m_AuthNonce + 1,
											this.m_SipDTO.m_HeaderWWWAuthenticate.m_AuthNonceLength - 2);

							authHeader.realm = MessageUtil
									.copy(this.m_SipDTO.m_data,
											this.m_SipDTO.m_HeaderWWWAuthenticate.m_AuthRealm + 1,
											this.m_SipDTO.m_HeaderWWWAuthenticate.m_AuthRealmLength - 2);

							authHeader.qop = MessageUtil
									.copy(this.m_SipDTO.m_data,
											this.m_SipDTO.m_HeaderWWWAuthenticate.m_AuthQop,
											this.m_SipDTO.m_HeaderWWWAuthenticate.m_AuthQopLength);
							authHeader.headerType = 2;
						}
					}

					authHeader.uri = new ByteArray();
					authHeader.uri.append(DeclareHeaderValue.m_Sip);
					authHeader.uri.append(dialog.m_TerToUserName);
					authHeader.uri.append('@');
					authHeader.uri
							.append(dialog.m_Routes.get(dialog.m_CurrentRoute).TerminatingIP
									.getBytes());
					// The port is appended only when it differs from 5060, so a route on 5060
					// gives "sip:user@ip" and one on 5070 gives "sip:user@ip:5070".
					if (dialog.m_Routes.get(dialog.m_CurrentRoute).TerminatingPort != 5060) {
						authHeader.uri
								.append(':')
								.append(dialog.m_Routes.get(
										dialog.m_CurrentRoute).TerminatingPort);
					}

					// Increment cseq
					dialog.m_TerCSeq = MessageUtil.nextByte(dialog.m_TerCSeq);

					MessageFactory
							.getInstance()
							.createInviteMessage(
									dialog,
									this.packet,
									this.sdpBuffer,
									authHeader,
									false,
									DeclareHeaderValue.m_sdpAttributeSendRecv);
					iTelSwitchApplication.sendSignalMessage(
							dialog.terSenderSocket, this.packet,
							dialog.acctSessionID, (short) (3));
					return;
				}
			}
			{
				logger.debug("got message of Type:"
						+ this.m_SipDTO.m_Status.m_statusName
						+ " and callback first leg is:"
						+ dialog.callBackCallFirstLeg);

				// Failover ends when the last route has been tried or the code is listed as
				// stop-failover; otherwise processToNextRoute tries the next route.
				if (dialog.m_CurrentRoute == dialog.m_Routes.size() - 1
						|| StopFailOverCodesRepository.getInstance()
								.getStopFailOverStatusByCode(
										this.m_SipDTO.m_Status.m_statusName)) {
					logger.debug("current route is:" + dialog.m_CurrentRoute);

					logger.debug("Accounting Request from other for "
							+ dialog.m_TerCallID);
					dialog.m_sendAccountingForFowardedLeg = true;

					this.sendAccounting(dialog,
							2,
							this.m_SipDTO.m_Status.m_statusName,
							dialog.m_accountingSetUp);

					dialog.m_CurState = Dialog.ProxyState.CALL_FAILED;

					dialog.updateOrgClearingTimeState();
					dialog.updateTerClearingTimeState();

					// A 407 that could not be answered with credentials is passed on as 603.
					if (this.m_SipDTO.m_Status.m_statusName == 407) {
						this.m_SipDTO.m_Status.m_statusName = 603;
					}

					if (!dialog.callingCardCall && !dialog.multiplex) {

						if (dialog.callBackCall) // send bye to the other leg of a call back
						{

							this.revertBackLeaseAmount(dialog);
							if (!dialog.callBackCallFirstLeg && dialog.m_referedCallID != null) {

								Dialog referedDialog = QueueManager.m_TerTable
										.get(dialog.m_referedCallID);
								if (referedDialog != null) {
									this.sendAccounting(referedDialog,
											2,
											this.m_SipDTO.m_Status.m_statusName,
											true);

									// The referred leg's forced end time is set to -1 before the
									// heap update, and it is taken out of the active calls before
									// it receives a BYE.
									referedDialog.m_ForcedEndTime = -1;
									TimerManager.heapOperation(referedDialog, 2);
									QueueManager.m_ActiveCall
											.remove(referedDialog.orgTableKey);

									this.stopRtpTrasmission(referedDialog,
											this.mediaProxyMessageBuffer);

									this.sendBYEtoTER(referedDialog,
											this.packet);
								}
							} else {
								this.stopRtpTrasmission(dialog,
										this.mediaProxyMessageBuffer);
							}
						} else {

							logger.debug("now checking transfer type call...");
							if (dialog.transferType == 1) {
								this.revertBackLeaseAmount(dialog);
								if (dialog.m_referedCallID != null) {
									Dialog referedTransaction = QueueManager.m_TerTable.get(dialog.m_referedCallID);
									if (referedTransaction != null) {
										this.stopRtpTrasmission(referedTransaction,
												this.mediaProxyMessageBuffer);

										logger.debug("sending accounting for  transfer type call ....");
										this.sendAccounting(referedTransaction,
												2,
												this.m_SipDTO.m_Status.m_statusName,
												true);

										referedTransaction.m_ForcedEndTime = -1;
										TimerManager.heapOperation(referedTransaction, 2);
										QueueManager.m_ActiveCall.remove(referedTransaction.orgTableKey);
										this.sendBYEtoORG(referedTransaction, this.packet);
									}
								}
							} else {
								if (dialog.m_callToRegisterdUser) {
									logger.debug("call to another pin....checking voice mail for code:"
											+ this.m_SipDTO.m_Status.m_statusName);
									// For a call to another pin, the voice mail path handles the
									// call when it applies, so no error response or RTP stop
									// follows.
									boolean sendVoiceMail = this.needToSendVoiceMail(dialog, this.m_SipDTO.m_Status.m_statusName);
									if (sendVoiceMail) {
										return;
									}
								}
								
								this.stopRtpTrasmission(dialog,
										this.mediaProxyMessageBuffer);
								this.sendErrorMessage(dialog,
										this.m_SipDTO.m_Status.m_statusName, this.packet);
							}
						}
					} else {

						this.revertBackLeaseAmount(dialog);

						this.multiSessionCallMessage(dialog,
								this.mediaProxyMessageBuffer);
					}

					byte oldToTag[] = dialog.m_TerToTag;

					// For a call to a registered user forked to several devices, CANCEL is sent to
					// every other non-routed leg that dialed the same user and has no push URL.
					// The leg whose IMEI matches the responder is skipped and kept as the current
					// route.
					if (dialog.m_callToRegisterdUser // send cancel to the invites forked to clone devices
							&& dialog.m_Forwards.size() == 0
							&& dialog.m_Routes.size() > 1
							&& dialog.m_Routes.get(dialog.m_CurrentRoute).routeID <= 0) {
						logger.debug(" cancelling  clone invite ");

						dialog.m_TerToTag = null;

						// m_CurrentRoute is moved onto each cancelled leg so createCANCELMessage
						// builds it for that route, then set back to the responding leg when the
						// loop ends.
						byte currentRoute = dialog.m_CurrentRoute;

						String toUser = new String(
								this.m_SipDTO.m_data,
								this.m_SipDTO.m_HeaderTo.m_UserName,
								this.m_SipDTO.m_HeaderTo.m_UserNameLength);
						for (int i = 0; i < dialog.m_Routes.size(); i++) {
							RouteInfoDTO infoDTO = dialog.m_Routes.get(i);

							if (infoDTO.routeID <= 0) {

								if (m_SipDTO.m_imeiNumber != null
										&& infoDTO.imei != null
										&& m_SipDTO.m_imeiNumber
												.equals(infoDTO.imei)) {
									currentRoute = (byte) i;
									continue;
								}
								if (toUser.equals(infoDTO.dialedNumber)
										&& infoDTO.pushURL == null ) {

									dialog.m_CurrentRoute = (byte) i;
									MessageFactory.getInstance().createCANCELMessage(dialog, packet, sdpBuffer);
									// Each CANCEL is sent twice in a row.
									iTelSwitchApplication.sendSignalMessage(dialog.terSenderSocket, packet, dialog.acctSessionID,
											(short) 3);
									iTelSwitchApplication.sendSignalMessage(dialog.terSenderSocket, packet, dialog.acctSessionID,
											(short) 3);

									logger.debug("cancel send to clone invite ip and port:"+ infoDTO.TerminatingIP + ":"
											+ infoDTO.TerminatingPort);

								}

							}

						}
						dialog.m_CurrentRoute = currentRoute;

					}

					// The To tag was cleared for the CANCEL messages and is restored here.
					dialog.m_TerToTag = oldToTag;
				} else {
					this.processToNextRoute(dialog, this.packet, this.sdpBuffer,
							this.m_SipDTO.m_Status.m_statusName);
				}
				return;
			}

		} catch (Exception ex) {
			// On an exception the clearing time states are still refreshed, so a dialog is not
			// left with stale timers.
			if (dialog != null) {

				logger.fatal("Exception for session ID:" + dialog.acctSessionID, ex);
				
				dialog.updateOrgClearingTimeState();
				dialog.updateTerClearingTimeState();

			} else {

				logger.fatal("Exception at", ex);
			}
		}
	}

	/**
	 * This handles a busy response the same way: it queues a failed-call event, ACKs with the
	 * response's To tag, and when no CANCEL was seen, accounts with code 705, passes on 486 or a
	 * BYE, and cancels clone-device forks. Unlike processOtherMessages, the To tag set for the ACK
	 * is not restored afterwards.
	 */
	void processBUSYMessage() {

		// find the Dialog info from TerTable from the m_SIPDTO.msg

		// since Call ID is same for all responses so we can use Direct Mapping

		ByteArray keyCallID = new ByteArray(this.m_SipDTO.m_data,
				this.m_SipDTO.m_HeaderCallId.m_StartIndex,
				this.m_SipDTO.m_HeaderCallId.m_Length);

		Dialog dialog = null;
		try {
			// try to find transaction from TerTansaction Map
			dialog = (Dialog) QueueManager.m_TerTable.get(keyCallID);

			if (dialog != null) {

				EventLoggerDTO eventLoggerDTO = new EventLoggerDTO();

				eventLoggerDTO.m_SessionID = dialog.acctSessionID;
				eventLoggerDTO.m_OriginatingClientID = dialog.m_orgClientID;
				eventLoggerDTO.m_dialedNumber = dialog.m_orgDialedNumber;
				eventLoggerDTO.m_TerClientID = dialog.m_Routes
						.get(dialog.m_CurrentRoute).terminatingClientAccountID;
				eventLoggerDTO.m_callStatus = 3;
				eventLoggerDTO.m_Message = "Call Failed," + "Reason: "
						+ new String(
								Responses.response[this.m_SipDTO.m_Status.m_statusName]);

				QueueManager.m_eventQueue.offer(eventLoggerDTO);

				if (ConfigurationConstants.debug) {
					this.logIncommingMessages(dialog, (short) 1);
				}

				// set ToTag here

				if (this.m_SipDTO.m_HeaderTo.m_TagLength > 0) {
					dialog.m_TerToTag = MessageUtil.copy(this.m_SipDTO.m_data,
							this.m_SipDTO.m_HeaderTo.m_Tag,
							this.m_SipDTO.m_HeaderTo.m_TagLength);
				}

				this.sendACKMessage(dialog);

				if (dialog.m_GateWayAborted) {
					dialog.m_CurState = Dialog.ProxyState.BUSY_ACK_SENT;
					dialog.updateTerClearingTimeState();
					return;

				}

				/**
				 * Determine here if this a Gateway test call.
				 */

				else if (dialog.m_GateWayTest) {
					this.increaseGateWayRanking(dialog);
					return;
				}

				// Once a CANCEL has been received, only the ACK is sent and the state moves to
				// BUSY_ACK_SENT, with no accounting or error response.
				if (dialog.m_CurState.compareTo(Dialog.ProxyState.CANCEL_RECEIVED) < 0) {
					dialog.m_sendAccountingForFowardedLeg = true;

					this.sendAccounting(dialog, 2,
							705, true);

					logger.debug("Accounting Request from Busy for "
							+ dialog.m_TerCallID);

					// Only the last assignment takes effect, and the state is set again to
					// BUSY_ACK_SENT after the legs are handled.
					dialog.m_CurState = Dialog.ProxyState.BUSY_RECEIVED;

					dialog.m_CurState = Dialog.ProxyState.BUSY_ACK_SENT;
					dialog.m_CurState = Dialog.ProxyState.BUSY_SENT;

					if (!dialog.callingCardCall && !dialog.multiplex) {

						this.stopRtpTrasmission(dialog,
								this.mediaProxyMessageBuffer);

						if (dialog.transferType == 1) {
							Dialog referedTransaction = null;

							if (dialog.m_referedCallID != null) {
								referedTransaction = QueueManager.m_TerTable
										.get(dialog.m_referedCallID);

								if (referedTransaction != null) {
									this.stopRtpTrasmission(
											referedTransaction,
											this.mediaProxyMessageBuffer);

									this.sendAccounting(referedTransaction,
											2, 705,
											true);

									this.sendBYEtoORG(referedTransaction,
											this.packet);
								}
							}

						} else {
							this.sendErrorMessage(dialog, 486, this.packet);
						}
					}

					else {

						this.multiSessionCallMessage(dialog,
								this.mediaProxyMessageBuffer);
					}

					dialog.m_CurState = Dialog.ProxyState.BUSY_ACK_SENT;

					dialog.updateOrgClearingTimeState();
					dialog.updateTerClearingTimeState();

					byte oldToTag[] = dialog.m_TerToTag;

					String toUser = new String(
							this.m_SipDTO.m_data,
							this.m_SipDTO.m_HeaderTo.m_UserName,
							this.m_SipDTO.m_HeaderTo.m_UserNameLength);

					this.sendCancelToCloneDevice(dialog, this.packet,
							this.sdpBuffer, toUser, this.m_SipDTO.m_imeiNumber);

					dialog.m_TerToTag = oldToTag;

				} else {

					// cancel already received: only the ack is sent and the
					// time states are updated
					dialog.m_CurState = Dialog.ProxyState.BUSY_ACK_SENT;

					dialog.updateOrgClearingTimeState();
					dialog.updateTerClearingTimeState();

				}
			} else {

				this.sendDialogDoesnotExists();
				return;
			}
		} catch (Exception ex) {

			if (dialog != null) {

				dialog.updateOrgClearingTimeState();
				dialog.updateTerClearingTimeState();

				logger.fatal(
						"Exception for session ID:" + dialog.acctSessionID, ex);
			} else {

				logger.debug("Exception at" , ex);
			}

		}
	}

    /**
     * Handles a final non-2xx response from the terminating side: logs a failed-call event,
     * acknowledges the response, then either tries the next route or fails the call toward the
     * originating leg.
     */
    @Override
    public void processTERMINATEDMessage() {

        Dialog dialog = null;

        try {

            // The key wraps the Call-ID bytes in the received buffer, so it must be built before
            // the buffer is reused.
            ByteArray keyCallID = new ByteArray(m_SipDTO.m_data, m_SipDTO.m_HeaderCallId.m_StartIndex, m_SipDTO.m_HeaderCallId.m_Length);

            dialog = QueueManager.m_TerTable.get(keyCallID);
            if (dialog != null) {

                EventLoggerDTO eventLoggerDTO = new EventLoggerDTO();
                eventLoggerDTO.m_SessionID = dialog.acctSessionID;
                eventLoggerDTO.m_OriginatingClientID = dialog.m_orgClientID;
                eventLoggerDTO.m_dialedNumber = dialog.m_orgDialedNumber;
                // Throws if m_CurrentRoute is outside m_Routes; the catch block below then only
                // logs the error and refreshes the clearing timers.
                eventLoggerDTO.m_TerClientID = dialog.m_Routes.get(dialog.m_CurrentRoute).terminatingClientAccountID;
                eventLoggerDTO.m_callStatus = 3;//Call Failed
                // The status code indexes the response text table directly, so a status outside
                // that table throws and is caught below.
                eventLoggerDTO.m_Message = "Call Failed,Reason: " + new String(Responses.response[m_SipDTO.m_Status.m_statusName]);
                QueueManager.m_eventQueue.offer(eventLoggerDTO);

                if (ConfigurationConstants.debug) {
                    logIncommingMessages(dialog, (short) 1);
                }
                // A final response from a clone device is acknowledged directly and nothing else
                // is done, so the call's state, routing and accounting are left untouched.
                if(responseFromCloneDevice(dialog, m_SipDTO)){
                    logger.debug("received response from clone device  ignoring othe processing...");
                    MessageFactory.getInstance().createTerRequestWithoutDialog(m_SipDTO, DeclareHeaderValue.m_methodAck, m_SipDTO.m_IpAddress.getHostAddress(), m_SipDTO.m_PortNo, dialog.m_TerCallID, dialog.m_TerFromTag, dialog.m_TerBranch, packet);
                    iTelSwitchApplication.sendSignalMessage(dialog.terSenderSocket, packet, dialog.acctSessionID, (short) 3);
                    return;
                }
                // The To tag is stored only when present so that an earlier tag is not overwritten
                // by an empty one.
                if (m_SipDTO.m_HeaderTo.m_TagLength > 0) {
                    dialog.m_TerToTag = MessageUtil.copy(m_SipDTO.m_data, m_SipDTO.m_HeaderTo.m_Tag, m_SipDTO.m_HeaderTo.m_TagLength);
                }

                byte currentRoute = dialog.m_CurrentRoute;

                // A call to a registered user can fork to several contacts whose routes have
                // routeID <= 0; the responding contact is found by matching the sender's IP and
                // port against each route's terminating address.
                if (dialog.m_callToRegisterdUser && dialog.m_Forwards.size() == 0 && dialog.m_Routes.size() > 1 && dialog.m_Routes.get(dialog.m_CurrentRoute).routeID <= 0L) {

                    for (int i = 0; i < dialog.m_Routes.size(); i++) {
                        RouteInfoDTO infoDTO = dialog.m_Routes.get(i);

                        if (infoDTO.TerminatingPort == m_SipDTO.m_PortNo && infoDTO.TerminatingIP.equals(m_SipDTO.m_IpAddress.getHostAddress())) {
                            dialog.m_CurrentRoute = (byte) i;
                            break;
                        }
                    }
                }

                // The route index was changed above only so the ACK goes to the leg that answered;
                // it is restored right after, so later route fall-over starts from the route the
                // call was actually on.
                sendACKMessage(dialog);

                dialog.m_CurrentRoute=currentRoute;
                // Aborted and test gateway calls end here after the ACK; a test call also raises
                // the gateway ranking, since the gateway did answer.
                if (dialog.m_GateWayAborted) {
                    return;
                }
                if (dialog.m_GateWayTest) {
                    increaseGateWayRanking(dialog);
                    return;
                }
                // Only calls not yet cancelled fall over to another route or fail; a final
                // response after CANCEL_RECEIVED just records that the ACK went out.
                if (dialog.m_CurState.compareTo(Dialog.ProxyState.CANCEL_RECEIVED) < 0) {
                    dialog.m_CurState = Dialog.ProxyState.GATEWAY_TRANSITION_STATE;
                    dialog.updateOrgClearingTimeState();
                    dialog.updateTerClearingTimeState();
                    /**if next route is available then move to next route
                     * if next route is not available then set disconnect code as 487 and send this code to originating leg also send accounting stop
                     */

                    if (dialog.m_CurrentRoute == dialog.m_Routes.size() - 1) {

                        /**
                         * send accounting
                         */

                        logger.debug("Accounting Request from Terminated for:" + dialog.m_TerCallID);

                        // Set before sending accounting so that the stop record also covers a
                        // forwarded leg.
                        dialog.m_sendAccountingForFowardedLeg = true;
                        sendAccounting(dialog, 2, 487, true);
                        dialog.m_CurState = Dialog.ProxyState.CALL_FAILED;
                        dialog.updateOrgClearingTimeState();
                        dialog.updateTerClearingTimeState();

                        // Calling-card and multiplexed calls return the leased amount and are
                        // cleared through the multi-session path rather than by answering 487 to
                        // the originator.
                        if (dialog.callingCardCall || dialog.multiplex) {

                            revertBackLeaseAmount(dialog);
                            multiSessionCallMessage(dialog, mediaProxyMessageBuffer);

                        } else {

                            if (dialog.callBackCall) {

                                revertBackLeaseAmount(dialog);

                                stopRtpTrasmission(dialog, mediaProxyMessageBuffer);

                                // The first leg of a callback call is left to go on; only a later
                                // leg tears down the call it refers to.
                                if (dialog.callBackCallFirstLeg) {
                                    //let call back call proceed...
                                } else {

                                    if (dialog.m_referedCallID != null) {

                                        Dialog referedDialog = QueueManager.m_TerTable.get(dialog.m_referedCallID);
                                        
                                        if (referedDialog != null) {

                                            sendAccounting(referedDialog, 2, m_SipDTO.m_Status.m_statusName, true);
                                            sendBYEtoTER(referedDialog, packet);
                                        }
                                    }
                                }

                            } else {

                                stopRtpTrasmission(dialog, mediaProxyMessageBuffer);

                                // Transfer type 1 ends the call that referred this one with a BYE
                                // to its originator and accounting code 705 instead of answering
                                // 487.
                                if (dialog.transferType == 1) {

                                    if (dialog.m_referedCallID != null) {

                                        Dialog referedTransaction = QueueManager.m_TerTable.get(dialog.m_referedCallID);
                                        
                                        if (referedTransaction != null) {

                                            stopRtpTrasmission(referedTransaction, mediaProxyMessageBuffer);

                                            sendAccounting(referedTransaction, 2, 705, true);
                                            sendBYEtoORG(referedTransaction, packet);
                                        }
                                    }

                                } else {
                                    sendErrorMessage(dialog, 487, packet);
                                }
                            }

                        }

                    } else {

                        // Not the last route, so the call is retried on the next one, with the
                        // failure status passed along.
                        processToNextRoute(dialog, packet, sdpBuffer, m_SipDTO.m_Status.m_statusName);
                    }

                } else {
                    dialog.m_CurState = Dialog.ProxyState.TERMINATED_ACK_SENT;
                    dialog.updateOrgClearingTimeState();
                    dialog.updateTerClearingTimeState();
                }

            } else {
                sendDialogDoesnotExists();
            }

        } catch (Exception ex) {
            if (dialog != null) {
                dialog.updateOrgClearingTimeState();
                dialog.updateTerClearingTimeState();
                logger.fatal("Exception for session ID:" + dialog.acctSessionID, ex);

            } else {
                logger.debug("Exception at", ex);
            }
        }
    }

    /**
     * Handles an ACK from either side; its effect depends only on how far the originating dialog's
     * state has advanced, checked from the latest states downward.
     */
    @Override
    public void processACKMessage() {

        Dialog dialog = null;

        try {

            dialog = getOriginatingDialog(m_SipDTO, true);

            if (dialog == null) {
                /**
                 * No ACK message should come from terminating candidate as all 2xx responses are terminated by proxy server. but if a ACK is received from terminating candidate
                 * then terminating candidate must have sent this acknowledgment for some unhandled 2xx response that's why look for terminating dialog and ignore it,as dialog should already
                 * be handled..
                 */

                ByteArray keyCallID = new ByteArray(m_SipDTO.m_data, m_SipDTO.m_HeaderCallId.m_StartIndex, m_SipDTO.m_HeaderCallId.m_Length);

                // An ACK matching only a terminating dialog is logged and dropped.
                dialog = QueueManager.m_TerTable.get(keyCallID);

                if (dialog != null) {
           
                    if (ConfigurationConstants.debug) {
                        logIncommingMessages(dialog, (short) 1);
                    }
                    return;
                }
                /**
                 * There is no originating or terminating dialog, so send it to IM Processor to process it further..
                 */
                IMProcessor.getInstance().processACKMessage(m_SipDTO);
                return;
            }

            if (ConfigurationConstants.debug) {
                logIncommingMessages(dialog, (short) 0);
            }
            /**
             * no further processing as 2xx is already acknowledged then no other ACK should be received..
             */
            if (dialog.m_CurState.compareTo(Dialog.ProxyState.INVITE_ACK_RECEIVED) == 0) {
                return;
            }
            // A second ACK after a failed call moves the state to CALL_REMOVED; any ACK after that
            // is ignored.
            if (dialog.m_CurState.compareTo(Dialog.ProxyState.CALL_FAILED) == 0) {

                dialog.m_CurState = Dialog.ProxyState.CALL_REMOVED;
                dialog.updateOrgClearingTimeState();
                dialog.updateTerClearingTimeState();
                return;

            } else if (dialog.m_CurState.compareTo(Dialog.ProxyState.CALL_REMOVED) == 0) {

                return;
            }

            // These checks rely on the order in which ProxyState values are declared; the busy
            // range is tested before the cancel range because it lies above it.
            if (dialog.m_CurState.compareTo(Dialog.ProxyState.BUSY_RECEIVED) >= 0) {

                dialog.m_CurState = Dialog.ProxyState.BUSY_ACK_RECEIVED;
                dialog.updateOrgClearingTimeState();
                dialog.updateTerClearingTimeState();

            } else if (dialog.m_CurState.compareTo(Dialog.ProxyState.CANCEL_RECEIVED) >= 0) {
                /**
                 * if cancel has received even then if ok is not received for cancel then ack can be received so that state will change to terminated ack received and from here below
                 * message ok will be send..
                 */
                if (dialog.m_CurState.compareTo(Dialog.ProxyState.CANCEL_OK_RECEIVED) < 0) {
                    dialog.m_CurState = Dialog.ProxyState.TERMINATED_ACK_RECEIVED;
                    dialog.updateOrgClearingTimeState();
                    dialog.updateTerClearingTimeState();
                }

            } /**
             * if ack is received after we have sent the 2xx response then change state so that later ack will not cause problem..
             */
            else if (dialog.m_CurState.compareTo(Dialog.ProxyState.INVITE_OK_SENT) >= 0) {

                dialog.m_CurState = Dialog.ProxyState.INVITE_ACK_RECEIVED;
                // The source address of the ACK replaces the stored originating address, so later
                // requests to the caller go to wherever the ACK came from.
                dialog.m_SipDTO.m_IpAddress = m_SipDTO.m_IpAddress;
                dialog.m_SipDTO.m_PortNo = m_SipDTO.m_PortNo;

                /**
                 * could be possibility of server transaction so to treat it properly we will copy important values like branch,request uri,routes etc..i.e. in case only invite 2xx and ack
                 * receovered or request is received from middle..
                 */
                Via via = m_SipDTO.m_ListOfVia.get(0);

                // Uses the top Via; a message with no Via throws here and ends up in the catch
                // block.
                dialog.m_OrgBranch = MessageUtil.copy(m_SipDTO.m_data, via.m_ParamBranch, via.m_ParamBranchLength);
                dialog.m_orgRequestURI = getOrgRequestURI(dialog, m_SipDTO);

                ByteArray orgRouteHeader = getOrgRouteHeader(m_SipDTO);
                if (orgRouteHeader != null) {
                    dialog.m_OrgRoutesHeader = orgRouteHeader;
                }

            } else if (dialog.m_CurState.compareTo(Dialog.ProxyState.AUTH_SENT) == 0) {
                dialog.m_CurState = Dialog.ProxyState.AUTH_ACK_RECEIVED;
                dialog.updateOrgClearingTimeState();
            }

        } catch (Exception ex) {

            if (dialog != null) {
                logger.fatal("Exception for session ID:" + dialog.acctSessionID, ex);
            } else {
                logger.debug("Exception at", ex);
            }
        }
    }

    /**
     * Handles 1xx responses from the terminating side: refreshes gateway ranking, cancels test or
     * aborted gateway calls, arms the ringing timer and relays ringing or progress to the
     * originator at most once without SDP.
     */
    @Override
    public void processProvisionalMesssage() {

        Dialog dialog = null;

        try {

            ByteArray keyCallID = new ByteArray(m_SipDTO.m_data, m_SipDTO.m_HeaderCallId.m_StartIndex, m_SipDTO.m_HeaderCallId.m_Length);

            dialog = QueueManager.m_TerTable.get(keyCallID);

            if (dialog != null) {
   
                if (ConfigurationConstants.debug) {
                    logIncommingMessages(dialog, (short) 1);
                }

                // Any provisional response counts toward the gateway's ranking before the test or
                // abort check below.
                increaseGateWayRanking(dialog);

                if (dialog.m_GateWayTest || dialog.m_GateWayAborted) {

                    logger.debug(" sending cancel as test gateway:" + dialog.m_GateWayTest + " or aborted:" + dialog.m_GateWayAborted);

                    MessageFactory.getInstance().createCANCELMessage(dialog, packet, sdpBuffer);
                    dialog.m_CurState = Dialog.ProxyState.CANCEL_SENT;
                    dialog.updateTerClearingTimeState();

                    Dialog orgDialog = QueueManager.m_OrgTable.get(dialog.orgTableKey);

                    // The originating clearing time is refreshed only when this dialog is also the
                    // one registered in the originating table.
                    if (orgDialog == dialog) {
                        dialog.updateOrgClearingTimeState();
                    }

                    iTelSwitchApplication.sendSignalMessage(dialog.terSenderSocket, packet, dialog.acctSessionID, (short) 3);
                    return;
                }

                /**
                 * invite ok has received then this is delayed or this has received from some other host so discard it..
                 */
                if (dialog.m_CurState.compareTo(Dialog.ProxyState.INVITE_OK_RECEIVED) >= 0) {

                    return;
                }

                dialog.m_TerToTag = MessageUtil.copy(m_SipDTO.m_data, m_SipDTO.m_HeaderTo.m_Tag, m_SipDTO.m_HeaderTo.m_TagLength);
                boolean hasSDP= (m_SipDTO.m_SdpMessage.m_headerSdpConnectionList.size() > 0 && m_SipDTO.m_SdpMessage.m_headerSdpMediaList.size() > 0);
                if (hasSDP && !dialog.callBackCall) {
                    int messageType;
                    // 500 is passed as the message type when starting media for an early-media
                    // response.
                    messageType=500;

                    startRtpTransmission(dialog, false,	messageType);
                }

                Dialog.ProxyState oldState = dialog.m_CurState;

                // The ringing timer is armed only on the first provisional response; once
                // TRYING_RECEIVED is reached it is not re-armed.
                if (dialog.m_CurState.compareTo(Dialog.ProxyState.TRYING_RECEIVED) < 0) {

                    /**
                     * allow next ringing time only if no response came in stipulated time...
                     */
                    dialog.ringingTimeOut = System.currentTimeMillis() + ConfigurationConstants.ringWaitTimeInMillis;
                    TimerManager.getTimerQueue(TimerConstants.RINGING_TIMEOUT).offer(
                            new TimeOutElement(
                            dialog, 
                            null,
                             dialog.m_CurState, 
                            TimeOutElement.TimeOutType.RINGING_TIME_OUT, 
                            dialog.ringingTimeOut, 
                            dialog.m_CurrentRoute,
                            (short) 3,
                            dialog.terSenderSocket));
                }

                if (m_SipDTO.m_Status.m_statusName == 100) {

                    dialog.m_CurState = Dialog.ProxyState.TRYING_RECEIVED;
                    dialog.updateOrgClearingTimeState();
                    dialog.updateTerClearingTimeState();

                } else {

                    // A 180 or 183 is acted on only before progress was sent, or again when it
                    // carries SDP, so that early media can still be passed on.
                    if ((m_SipDTO.m_Status.m_statusName == 180 || m_SipDTO.m_Status.m_statusName == 183) && (dialog.m_CurState.compareTo(Dialog.ProxyState.SESSION_PROGRESS_SENT) < 0 || hasSDP)) {

                        oldState = dialog.m_CurState;

                        if (hasSDP) {

                            dialog.m_CurState = Dialog.ProxyState.RINGING_SENT;

                        } else {
                            dialog.m_CurState = Dialog.ProxyState.SESSION_PROGRESS_SENT;
                        }

                        /**
                         * send ringing/progress message to iTel...
                         */

                        if (!(dialog.m_playMinuteIVR || dialog.callingCardCall || dialog.callBackCall) && oldState.compareTo(Dialog.ProxyState.RINGING_SENT) < 0) {

                            MessageFactory.getInstance().createResponseToOrg(m_SipDTO, dialog, m_SipDTO.m_Status.m_statusName, packet, sdpBuffer, DeclareHeaderValue.m_sdpAttributeSendRecv);


                            if (dialog.m_SipDTO.messageReceiver != null) {
                                dialog.m_SipDTO.messageReceiver.send(packet.getData(), packet.getLength(), dialog.acctSessionID, (short) 2);
                            } else {
                                iTelSwitchApplication.sendSignalMessage(dialog.orgSenderSocket, packet, dialog.acctSessionID, (short) 2);
                            }

                            // Retransmission every 500 ms is set up only for a caller with a PIN,
                            // on the first ringing, when the reply goes out through
                            // messageReceiver.
                            if (PinRepository.getInstance().getPinByAccountID(dialog.m_orgClientID) != null && dialog.m_ringingReceivedTime == 0 && dialog.m_SipDTO.messageReceiver != null) {
                                logger.debug("putting into Timer for retransmission");

                                TimerManager.getTimerQueue(500).offer(
                                        new TimeOutElement(
                                        dialog, packet,
                                         dialog.m_CurState, 
                                        TimeOutElement.TimeOutType.RETRANSMISSION_TIMEOUT, 
                                        System.currentTimeMillis() + 500L,
                                        dialog.m_CurrentRoute,
                                        (short) 2, 
                                        dialog.orgSenderSocket));
                            }
                        }

                        // Records when the first ringing or progress arrived; later ones leave it
                        // unchanged.
                        if (dialog.m_ringingReceivedTime == 0) {
                            dialog.m_ringingReceivedTime = System.currentTimeMillis();
                        }
                    }
                }
            } else {

                dialog = getOriginatingDialog(m_SipDTO, false);
                if (dialog != null) {

                    if (ConfigurationConstants.debug) {
                        logIncommingMessages(dialog, (short) 0);
                    }
                } else {
                    sendDialogDoesnotExists();
                }
            }

        } catch (Exception ex) {
            if (dialog != null) {
                logger.fatal("Exception for session ID:" + dialog.acctSessionID, ex);
            } else {
                logger.debug("Exception at", ex);
            }
        }
    }

	/**
	 * Processes the SIP BYE message
	 */
	@Override
	public void processBYEMessage() {
		Dialog callDetails = null;
		try {
			callDetails = getOriginatingDialog(m_SipDTO, true);
			if (callDetails != null) {

				if (callDetails.m_orgClientID != -1) {
					EventLoggerDTO eventLoggerDTO=new EventLoggerDTO();
					eventLoggerDTO.m_SessionID = callDetails.acctSessionID;
					eventLoggerDTO.m_OriginatingClientID = callDetails.m_orgClientID;
					eventLoggerDTO.m_dialedNumber = callDetails.m_orgDialedNumber;
					if (callDetails.m_Routes != null && callDetails.m_Routes.size() > 0) {
						try {
							eventLoggerDTO.m_TerClientID = callDetails.m_Routes.get(callDetails.m_CurrentRoute).terminatingClientAccountID;
						}
						catch (Exception ex) {
						}
					}
					eventLoggerDTO.m_callStatus= 5;
					eventLoggerDTO.m_Message = "Call Connected Over";
					QueueManager.m_eventQueue.offer(eventLoggerDTO);
				}

				logger.debug("CUR STATE For ORG Bye:"+callDetails.m_CurState);
				callDetails.checkDTMFtimeOut=false;
				if (ConfigurationConstants.debug) {
					if(callDetails.callBackCall)
						logIncommingMessages(callDetails, (short) 1);
					else {
						logIncommingMessages(callDetails, (short) 0);
					}
				}

				// Calls with a non-zero CallType, and calling card calls with no routes or a push
				// URL on the current route, are answered locally. No BYE is forwarded and no
				// accounting is sent here. When the calling card test reaches get(m_CurrentRoute),
				// m_Routes is non-empty.
				if (callDetails.CallType != 0||(callDetails.callingCardCall && (callDetails.m_Routes==null || callDetails.m_Routes.size()==0 ||callDetails.m_Routes.get(callDetails.m_CurrentRoute).pushURL!=null))){

					callDetails.m_CurState = ProxyState.BYE_RECEIVED;
					if (callDetails.mediaAddress != null)
						stopRtpTrasmission(callDetails,mediaProxyMessageBuffer);
					callDetails.m_SipDTO = m_SipDTO;
					MessageFactory.getInstance().createResponseToOrg(m_SipDTO,callDetails,200, packet, sdpBuffer, DeclareHeaderValue.m_sdpAttributeSendRecv);
					callDetails.m_CurState = ProxyState.BYE_OK_SENT;
					callDetails.updateOrgClearingTimeState();
					callDetails.updateTerClearingTimeState();
					if (callDetails.m_SipDTO.messageReceiver!=null){
						callDetails.m_SipDTO.messageReceiver.send(packet.getData(),packet.getLength(),callDetails.acctSessionID,(short)2);
					}
					else {
						iTelSwitchApplication.sendSignalMessage(callDetails.orgSenderSocket, packet, callDetails.acctSessionID, (short)2);
					}
					return;
				}
				else if (callDetails.m_CurState.compareTo(ProxyState.INVITE_SENT) < 0) {// Invite not sent
					if (callDetails.callBackCall==true && callDetails.m_referedCallID!=null){

						Dialog terCallDetails = QueueManager.m_TerTable.get(callDetails.m_referedCallID);

						// terCallDetails comes from m_TerTable with no null check, so a missing
						// referred dialog throws here and the outer catch only logs it.
						if (terCallDetails.callBackCallFirstLeg==true){
							terCallDetails.checkDTMFtimeOut=false;
							stopRtpTrasmission(terCallDetails,mediaProxyMessageBuffer);
							callDetails.m_SipDTO = m_SipDTO;
							logger.debug("Sending Account Req for   bye for call back call's  first leg Ter side");
							sendAccounting( terCallDetails, 2, 701, true);
							QueueManager.m_ActiveCall.remove(terCallDetails.orgTableKey);
							terCallDetails.m_ForcedEndTime = -1;
							TimerManager.heapOperation(terCallDetails,2);
						}
						callDetails.m_SipDTO = m_SipDTO;
						MessageFactory.getInstance().createResponseToOrg(m_SipDTO,callDetails,200, packet, sdpBuffer, DeclareHeaderValue.m_sdpAttributeSendRecv);
						callDetails.m_CurState = ProxyState.BYE_OK_SENT;
						callDetails.updateOrgClearingTimeState();
						callDetails.updateTerClearingTimeState();
						if (callDetails.m_SipDTO.messageReceiver!=null){
							callDetails.m_SipDTO.messageReceiver.send(packet.getData(),packet.getLength(),callDetails.acctSessionID,(short)2);
						}
						else {
							iTelSwitchApplication.sendSignalMessage(callDetails.orgSenderSocket, packet, callDetails.acctSessionID, (short)2);
						}

					}
					else{
						// This branch does not return, so the 200 OK to the originator is sent by
						// the shared tail at the end of the originating block.
						stopRtpTrasmission(callDetails,mediaProxyMessageBuffer);
						if (callDetails.m_Routes != null
								&& callDetails.m_Routes.size() > 0) {
							sendAccounting( callDetails, 2, 700, callDetails.m_accountingSetUp);
							revertBackLeaseAmount(callDetails);
						}
						// Removing the termination entry stops a later response from termination
						// from matching this abandoned dialog.
						if (callDetails.m_TerCallID != null)
							QueueManager.m_TerTable.remove(callDetails.m_TerCallID);

						callDetails.m_CurState = ProxyState.BYE_RECEIVED;
						callDetails.updateOrgClearingTimeState();
						callDetails.updateTerClearingTimeState();
					}
				}
				else {
					if (callDetails.m_CurState.compareTo(ProxyState.INVITE_OK_RECEIVED) < 0) {

						revertBackLeaseAmount(callDetails);
						/*
						 * stop trasmting the RTP if already started */
						stopRtpTrasmission(callDetails,mediaProxyMessageBuffer);

						callDetails.m_CurState = ProxyState.BYE_RECEIVED;
						callDetails.updateOrgClearingTimeState();
						callDetails.updateTerClearingTimeState();
						/** 
						 * Send Cancel To Termination Side
						 */
						if (callDetails.m_Routes.size() > 0) {
							callDetails.m_sendAccountingForFowardedLeg = true;
							sendAccounting( callDetails, 2, 700, callDetails.m_accountingSetUp);
							// A clone with a cleared To tag is stored under the termination
							// Call-ID and used to build the CANCEL. A CANCEL matches the original
							// INVITE, which carried no To tag.
							Dialog terCallDetails = callDetails.clone();
							terCallDetails.m_TerToTag =null;
							QueueManager.m_TerTable.put(terCallDetails.m_TerCallID, terCallDetails);
							sendCANCEL( terCallDetails, packet);
						}

						if (callDetails.callingCardCall) {
							callDetails.m_SipDTO = m_SipDTO;
						}
					}
					else {
						// If accounting has already stopped, or a CANCEL has already been
						// received, no second accounting stop or BYE is sent. The request only
						// gets the 200 OK in the shared tail.
						if (callDetails.m_accountingStop==false && callDetails.m_CurState.compareTo(ProxyState.CANCEL_RECEIVED) < 0){
							callDetails.m_CurState = ProxyState.BYE_RECEIVED;

							callDetails.m_sendAccountingForFowardedLeg = true;
							logger.debug("Sending Account Req for org bye");
							logger.debug("dialg ter username:"+new String(callDetails.m_TerToUserName)+" current route:"+callDetails.m_CurrentRoute);
							long byeReceivedTime = System.currentTimeMillis();
							sendAccounting( callDetails, 2, 700, true);
							QueueManager.m_ActiveCall.remove(callDetails.orgTableKey);
							callDetails.m_ForcedEndTime = -1;
							// heapOperation with 2 after m_ForcedEndTime is set to -1 takes the
							// dialog off the forced-end timer. The same pair appears at every
							// accounting stop in this method.
							TimerManager.heapOperation(callDetails,2);

							// Connect-to-BYE gap under 20 ms counts as an unconnected call, so the
							// leased balance is returned after accounting stop. m_connectTime and
							// byeReceivedTime are both milliseconds, e.g. 1000 then 1015 gives 15,
							// which is refunded.
							if (byeReceivedTime-callDetails.m_connectTime<20){
								logger.debug("giving back balance for session id where duration is less than 20 ms for session id:"+callDetails.acctSessionID);
								revertBackLeaseAmount(callDetails);
							}

							if (callDetails.m_referedCallID!=null){
								stopRtpTrasmission(callDetails,mediaProxyMessageBuffer);
								Dialog terCallDetails = QueueManager.m_TerTable.get(callDetails.m_referedCallID);
								//Stopping the call to other leg..
								if (terCallDetails!=null){
									terCallDetails.m_sendAccountingForFowardedLeg = true;
									stopRtpTrasmission(terCallDetails,mediaProxyMessageBuffer);
									sendAccounting( terCallDetails, 2, 700, true);
									QueueManager.m_ActiveCall.remove(terCallDetails.orgTableKey);

									terCallDetails.m_ForcedEndTime = -1;
									TimerManager.heapOperation(terCallDetails,2);
									// For a transfer of type 1 whose other leg has not yet been
									// answered, the originator gets its 200 OK and the other leg
									// is cancelled rather than sent a BYE.
									if (terCallDetails.transferType==1 && terCallDetails.m_CurState.compareTo(ProxyState.INVITE_OK_RECEIVED) < 0){

										callDetails.m_SipDTO = m_SipDTO;
										MessageFactory.getInstance().createResponseToOrg(m_SipDTO,callDetails,200, packet, sdpBuffer, DeclareHeaderValue.m_sdpAttributeSendRecv);
										terCallDetails.m_CurState = ProxyState.BYE_OK_SENT;
										terCallDetails.updateOrgClearingTimeState();
										terCallDetails.updateTerClearingTimeState();
										if (callDetails.m_SipDTO.messageReceiver!=null){
											callDetails.m_SipDTO.messageReceiver.send(packet.getData(),packet.getLength(),callDetails.acctSessionID,(short)2);
										}
										else {
											iTelSwitchApplication.sendSignalMessage(callDetails.orgSenderSocket, packet, callDetails.acctSessionID, (short)2);
										}
										if (terCallDetails.m_Routes.size() > 0) {
											terCallDetails.m_TerToTag =null;
											sendCANCEL( terCallDetails, packet);
										}
										return;

									}
									// After both legs of a transfer are stopped, the route vectors
									// are swapped. The BYE to termination below then uses the
									// other leg's routes.
									Vector<RouteInfoDTO> temp = callDetails.m_Routes;
									callDetails.m_Routes = terCallDetails.m_Routes;
									terCallDetails.m_Routes = temp;

								}
							}
							else if (callDetails.inConference) {
								logger.debug("in conf for org bye");
								logger.debug("dialog in conf as host:"+callDetails.inConferenceAsHost+" from src:"+callDetails.inConferenceFromSrc);

								// In a conference the host and each participant are separate
								// dialogs. inConferenceFromSrc tells which side of the dialog sits
								// in the conference, and so decides whether a BYE goes to ORG or
								// TER.
								if (callDetails.inConferenceAsHost) {
									if (callDetails.inConferenceFromSrc) {
										logger.debug("dialog in conference from src ");
										sendByeToConferenceParticipients(callDetails, packet);
										sendBYEtoTER(callDetails, packet);
										logger.debug("pariticipants size  is:"+callDetails.conferenceParticipantsID.size());
										// Participants already got their BYE above, so the list is
										// cleared before the size test below. That makes the test
										// send BYE to termination a second time for this host
										// branch.
										callDetails.conferenceParticipantsID.clear();
										dropCallLegFromConference(callDetails.orgTableKey, callDetails, callDetails.orgTableKey, callDetails.inConferenceFromSrc);
									}
									else {
										callDetails.conferenceParticipantsID.remove(callDetails.m_TerCallID);
										dropCallLegFromConference(callDetails.orgTableKey, callDetails, callDetails.orgTableKey, !callDetails.inConferenceFromSrc);
									}
									if (callDetails.conferenceParticipantsID.size() == 0) {
										sendBYEtoTER(callDetails, packet);
									}
									else {
										logger.debug("updating other participants in conf of org bye ");
										VideoCallMsg.getInstance().processUpdateParitipants(callDetails, new String(m_SipDTO.m_data, m_SipDTO.m_HeaderFrom.m_UserName,m_SipDTO.m_HeaderFrom.m_UserNameLength), m_SipDTO.m_imeiNumber);
									}

								}
								else {
									if (callDetails.inConferenceFromSrc) {
										logger.debug("Getting host Dialog");
										// The host dialog is looked up by Call-ID in the
										// termination table. When the host joined from its source
										// side, the originating table entry holds the participant
										// list.
										Dialog confDialog = QueueManager.m_TerTable.get(callDetails.confereceHostCallID);
										if (confDialog.inConferenceFromSrc) {
											logger.debug("host Dialg in conf from src");
											confDialog = QueueManager.m_OrgTable.get(confDialog.orgTableKey);
										}
										confDialog.conferenceParticipantsID.remove(callDetails.m_TerCallID);
										logger.debug("host dialog participients id:"+confDialog.conferenceParticipantsID.size());
										if ( confDialog.conferenceParticipantsID.size()>0) {
											logger.debug("updating other participants in conf of org bye ");
											VideoCallMsg.getInstance().processUpdateParitipants(callDetails, new String(m_SipDTO.m_data, m_SipDTO.m_HeaderFrom.m_UserName,m_SipDTO.m_HeaderFrom.m_UserNameLength), m_SipDTO.m_imeiNumber);

										}
										else {
											if(confDialog.inConferenceFromSrc)
												sendBYEtoORG(confDialog, packet);
											else 
												sendBYEtoTER(confDialog, packet);
										}
										dropCallLegFromConference(confDialog.orgTableKey, callDetails, callDetails.orgTableKey, callDetails.inConferenceFromSrc);

									}

								}

								logger.debug("outside changing DTO with new DTO");
								callDetails.m_SipDTO = m_SipDTO;
								MessageFactory.getInstance().createResponseToOrg(m_SipDTO, callDetails, 200, packet, sdpBuffer, DeclareHeaderValue.m_sdpAttributeSendRecv);
								if (callDetails.m_SipDTO.messageReceiver != null) {
									callDetails.m_SipDTO.messageReceiver.send(packet.getData(), packet.getLength(), callDetails.acctSessionID, (short) 2);
								}
								else {
									iTelSwitchApplication.sendSignalMessage(callDetails.orgSenderSocket, packet, callDetails.acctSessionID, (short) 2);
								}

								return;

							}

							stopRtpTrasmission(callDetails,mediaProxyMessageBuffer);
							callDetails.m_SipDTO = m_SipDTO;
							callDetails.m_TerBranch = MessageUtil.pickBranch();
							// The BYE to termination is a new request on that side, so it needs a
							// fresh branch and the next CSeq. These must be set before
							// sendBYEtoTER reads them.
							callDetails.m_TerCSeq = MessageUtil.nextByte(callDetails.m_TerCSeq);
							logger.debug("Sending 200ok of Bye message");
							MessageFactory.getInstance().createResponseToOrg(m_SipDTO,callDetails,200, packet, sdpBuffer, DeclareHeaderValue.m_sdpAttributeSendRecv);

							callDetails.m_CurState = ProxyState.BYE_OK_SENT;
							callDetails.updateOrgClearingTimeState();
							callDetails.updateTerClearingTimeState();
							if (callDetails.m_SipDTO.messageReceiver!=null){
								callDetails.m_SipDTO.messageReceiver.send(packet.getData(),packet.getLength(),callDetails.acctSessionID,(short)2);
							}
							else {
								// Unlike the other replies, this one goes out on the socket the
								// current BYE arrived on, not on orgSenderSocket.
								iTelSwitchApplication.sendSignalMessage(m_SipDTO.receiverSocket, packet, callDetails.acctSessionID, (short)2);
							}
							// Sending Bye to Termination...
							sendBYEtoTER(callDetails,  packet);
							return;
						}
						else if (callDetails.inConference) {
							if (callDetails.inConferenceAsHost) {
								if (!callDetails.inConferenceFromSrc) {
									if (callDetails.conferenceParticipantsID.size() == 1
											&& callDetails.conferenceParticipantsID.contains(callDetails.m_TerCallID)) {
										logger.debug("sending bye to participients for other leg bye of host");
										sendByeToConferenceParticipients(callDetails, packet);
										callDetails.conferenceParticipantsID.clear();
									}
								}
								else {
									logger.debug("sending bye to participients for other leg bye of host");
									// first sending to other participants
									sendByeToConferenceParticipients(callDetails, packet);
									callDetails.conferenceParticipantsID.clear();
								}

							}

							// only a host dialog holds the participant list
							if (callDetails.conferenceParticipantsID != null && callDetails.conferenceParticipantsID.size() > 0) {
								logger.debug("updating other participants about current member status at bye received from other leg of host ");
								VideoCallMsg.getInstance().processUpdateParitipants(callDetails, new String(m_SipDTO.m_data, m_SipDTO.m_HeaderFrom.m_UserName,m_SipDTO.m_HeaderFrom.m_UserNameLength), m_SipDTO.m_imeiNumber);

							}

						}
					}
				}
				// This shared tail is reached only by branches that did not return: early
				// teardown, CANCEL of an unanswered call, and the duplicate or conference cases.
				// It answers the BYE with 200 OK.
				logger.debug("outside changing DTO with new DTO");
				callDetails.m_SipDTO = m_SipDTO;
				MessageFactory.getInstance().createResponseToOrg(m_SipDTO, callDetails, 200, packet, sdpBuffer, DeclareHeaderValue.m_sdpAttributeSendRecv);
				if(callDetails.m_SipDTO.messageReceiver!=null){
					callDetails.m_SipDTO.messageReceiver.send(packet.getData(),packet.getLength(),callDetails.acctSessionID,(short)2);
				}
				else {
					iTelSwitchApplication.sendSignalMessage(callDetails.orgSenderSocket, packet, callDetails.acctSessionID, (short)2);
				}
				return;

			}
			// No originating dialog matched, so the BYE is looked up as coming from termination,
			// by its raw Call-ID bytes.
			ByteArray callID = new ByteArray(m_SipDTO.m_data,m_SipDTO.m_HeaderCallId.m_StartIndex,m_SipDTO.m_HeaderCallId.m_Length);
			logger.debug("checking for call id:"+callID.toString());
			callDetails = QueueManager.m_TerTable.get(callID);
			if (callDetails == null) {
				long currenTime = System.currentTimeMillis();
				ByteArray key = getStateKey(m_SipDTO, true);
				// add this call ID to unordered message queue
				Long oldTime = QueueManager.unorderedMessageKeys.get(key);
				// The first unmatched BYE is only recorded with its arrival time, in case it came
				// ahead of the message that creates the dialog. A second BYE with the same key
				// gets a dialog-does-not-exist reply.
				if (oldTime == null) {
					logger.debug("Could not match the BYE message with any call..");
					QueueManager.unorderedMessageKeys.put(key, currenTime);
				}
				else {
					sendDialogDoesnotExists();
					return;
				}
				return;
			}
			EventLoggerDTO eventLoggerDTO=new EventLoggerDTO();
			eventLoggerDTO.m_SessionID = callDetails.acctSessionID;
			eventLoggerDTO.m_OriginatingClientID = callDetails.m_orgClientID;
			eventLoggerDTO.m_dialedNumber = callDetails.m_orgDialedNumber;
			// Any failure while reading the route, such as null routes or an index out of range,
			// leaves the terminating client ID unset. The event is still queued.
			try {
				eventLoggerDTO.m_TerClientID = callDetails.m_Routes.get(callDetails.m_CurrentRoute).terminatingClientAccountID;

			}
			catch (Exception ex) {	
			}
			eventLoggerDTO.m_callStatus= 5;
			eventLoggerDTO.m_Message = "Call Connected Over";
			QueueManager.m_eventQueue.offer(eventLoggerDTO);
			if (ConfigurationConstants.debug) {
				logIncommingMessages(callDetails, (short) 1);
			}
			// Test and aborted gateway calls are never answered or accounted here. A test call
			// only raises the gateway's ranking.
			if(callDetails.m_GateWayAborted)
				return;
			else if(callDetails.m_GateWayTest){
				increaseGateWayRanking(callDetails);
				return;
			}
			logger.debug("accounting stop:"+callDetails.m_accountingStop+" current state is:"+callDetails.m_CurState);
			// A BYE that arrives after accounting stop or after a CANCEL is just answered with 200
			// OK, so the call is not accounted twice.
			if (callDetails.m_accountingStop==true || callDetails.m_CurState.compareTo(ProxyState.CANCEL_RECEIVED) >= 0) {

				MessageFactory.getInstance().createTERReponseMessage(m_SipDTO, 200, packet);
				iTelSwitchApplication.sendSignalMessage(callDetails.terSenderSocket, packet, callDetails.acctSessionID, (short)3);
				return;
			}
			if (callDetails.m_CurState.compareTo(ProxyState.INVITE_OK_RECEIVED) < 0) {
				logger.debug("Recevied Bye from termination without 200Ok for session id:"+callDetails.acctSessionID);
				revertBackLeaseAmount(callDetails);
			}


			// BYE_RECEIVED is set before accounting and BYE_OK_SENT after the response is built.
			// Both states come before the 200 OK is actually sent.
			callDetails.m_CurState = ProxyState.BYE_RECEIVED;
			callDetails.m_sendAccountingForFowardedLeg = true;
			logger.debug("Accounting Request from BYETerm for " + callDetails.m_TerCallID);

			long byeReceivedTime = System.currentTimeMillis();
			sendAccounting(  callDetails, 2, 701, callDetails.m_accountingSetUp);
			QueueManager.m_ActiveCall.remove(callDetails.orgTableKey);

			callDetails.m_ForcedEndTime = -1;
			TimerManager.heapOperation(callDetails,2);


			MessageFactory.getInstance().createTERReponseMessage(m_SipDTO, 200, packet);

			callDetails.m_CurState = ProxyState.BYE_OK_SENT;
			callDetails.updateOrgClearingTimeState();
			callDetails.updateTerClearingTimeState();
			iTelSwitchApplication.sendSignalMessage(callDetails.terSenderSocket, packet, callDetails.acctSessionID, (short)3);

			// Same 20 ms refund rule as for the originating BYE. The time was taken before
			// accounting and the 200 OK, so that work does not count toward the gap.
			if (byeReceivedTime-callDetails.m_connectTime<20){
				logger.debug("giving back balance for session id where duration is less than 20 ms for session id:"+callDetails.acctSessionID);
				revertBackLeaseAmount(callDetails);
			}
			if (callDetails.callBackCall==true && callDetails.m_referedCallID!=null){

				// For a callback call the referred dialog is looked up in m_TerTable, the same
				// table as the other leg. Its own state decides whether it needs a BYE, a CANCEL
				// or just a lease refund.
				Dialog orgCallDetails = QueueManager.m_TerTable.get(callDetails.m_referedCallID);

				if (orgCallDetails!=null){
					orgCallDetails.m_sendAccountingForFowardedLeg = true;
					if (orgCallDetails.callBackCallFirstLeg==true){
						orgCallDetails.checkDTMFtimeOut=false;

						stopRtpTrasmission(orgCallDetails,mediaProxyMessageBuffer);
						logger.debug("Sending Account Req for Ter bye");
						sendAccounting( orgCallDetails, 2, 701, true);
						QueueManager.m_ActiveCall.remove(orgCallDetails.orgTableKey);


						orgCallDetails.m_ForcedEndTime = -1;
						TimerManager.heapOperation(orgCallDetails,2);

						sendBYEtoTER(orgCallDetails, packet);
					}
					else {
						stopRtpTrasmission(callDetails,mediaProxyMessageBuffer);

						// The referred leg never sent an INVITE, so its termination entry is
						// dropped and its lease is refunded with no message sent.
						if (orgCallDetails.m_CurState.compareTo(ProxyState.INVITE_SENT) < 0) {
							if (orgCallDetails.m_TerCallID != null)
								QueueManager.m_TerTable.remove(orgCallDetails.m_TerCallID);
							revertBackLeaseAmount(orgCallDetails);
						}
						else if (orgCallDetails.m_CurState.compareTo(ProxyState.INVITE_OK_RECEIVED) < 0) {

							revertBackLeaseAmount(orgCallDetails);
							orgCallDetails.m_CurState = ProxyState.BYE_RECEIVED;
							orgCallDetails.updateOrgClearingTimeState();
							orgCallDetails.updateTerClearingTimeState();
							/** 
							 * Send Cancel To Termination Side
							 */
							if (orgCallDetails.m_Routes.size() > 0) {
								orgCallDetails.m_sendAccountingForFowardedLeg = true;
								sendAccounting( orgCallDetails, 2, 700, true);
								orgCallDetails.m_TerToTag =null;
								sendCANCEL( orgCallDetails, packet);
							}
						}
						else {
							if (orgCallDetails.m_accountingStop==false && orgCallDetails.m_CurState.compareTo(ProxyState.CANCEL_RECEIVED) < 0){

								orgCallDetails.m_CurState = ProxyState.BYE_RECEIVED;

								orgCallDetails.m_sendAccountingForFowardedLeg = true;
								logger.debug("Sending Account Req for Ter bye");

								sendAccounting( orgCallDetails, 2, 700, true);
								QueueManager.m_ActiveCall.remove(orgCallDetails.orgTableKey);
								orgCallDetails.m_ForcedEndTime = -1;
								TimerManager.heapOperation(orgCallDetails,2);
								sendBYEtoTER( orgCallDetails,  packet);						
							}
						}
					}
				}
				return;
			}
			else if (callDetails.inConference) {
				logger.debug("in conf for ter bye");
				logger.debug("dialog in conf as host:"+callDetails.inConferenceAsHost+" from src:"+callDetails.inConferenceFromSrc);

				if (callDetails.inConferenceAsHost) {
					/**
					 * host in conference from ter side send bye to org
					 */
					if (!callDetails.inConferenceFromSrc) {
						sendByeToConferenceParticipients(callDetails, packet);
						sendBYEtoORG(callDetails, packet);
						dropCallLegFromConference(callDetails.orgTableKey, callDetails, callDetails.orgTableKey, !callDetails.inConferenceFromSrc);
					}
					else {
						callDetails.conferenceParticipantsID.remove(callDetails.m_TerCallID);
						dropCallLegFromConference(callDetails.orgTableKey, callDetails, callDetails.orgTableKey, true);
					}
					if (callDetails.conferenceParticipantsID.size() == 0) {
						sendBYEtoORG(callDetails, packet);
						return;
					}
					logger.debug("updating other participants about current member status at bye received from other leg of host ");

					VideoCallMsg.getInstance().processUpdateParitipants(callDetails, new String(m_SipDTO.m_data, m_SipDTO.m_HeaderFrom.m_UserName,m_SipDTO.m_HeaderFrom.m_UserNameLength), m_SipDTO.m_imeiNumber);

				}
				else {
					if (!callDetails.inConferenceFromSrc) {
						logger.debug("Getting host Dialog");
						Dialog confDialog = QueueManager.m_TerTable.get(callDetails.confereceHostCallID);
						// confDialog is not null-checked. A missing host dialog throws, and the
						// exception is logged by the outer catch.
						if (confDialog.inConferenceFromSrc) {
							logger.debug("host Dialog in conf from src");
							confDialog = QueueManager.m_OrgTable.get(confDialog.orgTableKey);
						}
						confDialog.conferenceParticipantsID.remove(callDetails.m_TerCallID);
						dropCallLegFromConference(confDialog.orgTableKey, callDetails, callDetails.orgTableKey, false);
						logger.debug("host dialog participients id:"+confDialog.conferenceParticipantsID.size());
						if ( confDialog.conferenceParticipantsID.size()>0){
							logger.debug("updating other participants about current member status at bye received from other leg of host ");
							VideoCallMsg.getInstance().processUpdateParitipants(callDetails, new String(m_SipDTO.m_data, m_SipDTO.m_HeaderFrom.m_UserName,m_SipDTO.m_HeaderFrom.m_UserNameLength), m_SipDTO.m_imeiNumber);

						}
						else {							
							if (confDialog.inConferenceFromSrc) {
								sendBYEtoORG(confDialog, packet);

							}
							else
								sendBYEtoTER(confDialog, packet);
						}

					}

				}
				return;

			}
			else if (callDetails.m_referedCallID!=null){
				Dialog terCallDetails = QueueManager.m_TerTable.get(callDetails.m_referedCallID);
				if (terCallDetails!=null){
					terCallDetails.m_sendAccountingForFowardedLeg = true;

					stopRtpTrasmission(terCallDetails,mediaProxyMessageBuffer);
					logger.debug("Sending Account Req for Ter bye");
					sendAccounting( terCallDetails, 2, 701, true);
					QueueManager.m_ActiveCall.remove(terCallDetails.orgTableKey);

					terCallDetails.m_ForcedEndTime = -1;
					TimerManager.heapOperation(terCallDetails,2);	
					if (callDetails.transferType==1)
						callDetails.m_UserName = terCallDetails.m_UserName;
				}
			}
			// Calling card and multiplexed calls are handed to multiSessionCallMessage rather than
			// getting a BYE to the originator. Media for them is not stopped here.
			if (callDetails.callingCardCall || callDetails.multiplex)
				multiSessionCallMessage(callDetails,mediaProxyMessageBuffer);
			else {

				stopRtpTrasmission(callDetails,mediaProxyMessageBuffer);
				sendBYEtoORG(callDetails, packet);
			}

			return;
		}
		catch (Exception e) {
			// Every exception is caught and logged. The BYE then gets no reply, and any state
			// changed before the failure is kept.
			if (callDetails != null)
				logger.fatal("Exception for session ID:" + callDetails.acctSessionID, e);
			else 
				logger.debug("Exception at", e);

		}
	}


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
					// matches, nothing is dropped.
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
						for(int j= start;deleteUpto>=0 && j>=deleteUpto;j--){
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
						// the first leg's target is no target of the second
						callBackDialog.m_terRequestURI = null;
						callBackDialog.m_RoutesHeader = null;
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



	/**
	 * Looks up the number stored by a callback request for the originating client. Returns null
	 * when there is no row, the request is older than 120000 ms, or any error occurs.
	 */
	private String getDialedNumber(Dialog callBackDialog)
	{
	    Connection cn = null;
	    Statement stmt = null;
	    
	    try
	    {	        
	        cn = DatabaseManager.getInstance().getConnection();
	        stmt = cn.createStatement();
	        
	        // The client ID is concatenated into the SQL; it is a numeric field of the dialog.
	        String sql =new StringBuilder(" select cbrDialNumber "
	                +" , cbrRequestTime ")
	                .append(" from vbCallBackRequest where cbrSrcClientID =")
	                .append(callBackDialog.m_orgClientID).toString();
	        
	        ResultSet rs  = stmt.executeQuery(sql);
	        
	        String dialedNumber = null;
	        long time;
	        
	        // Only the first row is read, and cbrRequestTime is taken as epoch milliseconds.
	        if(rs.next()){
	            time= rs.getLong(2);
	            
	            // only requests made within the last two minutes are used
	            if(System.currentTimeMillis()- time <=120000L )
	            {
	                dialedNumber = rs.getString(1); 
	            }
	        }
	        
	        rs.close();
	        
	        return dialedNumber;
	    }	    
	    catch (Exception e) {
	    	return null;
	    	
		}
	 	finally{
	 		if(stmt!=null){
	 			try{
	 				stmt.close();
	 				stmt = null;
	 			}catch (Exception e) {
	 				
				}
	 		}
	 		
	 		if(cn!=null){
	 			try{ 				
	 				DatabaseManager.getInstance().freeConnection(cn);
	 				cn = null;
	 			}catch (Exception e) {
	 				
				}	 			
	 		}
	 	}
	 	
	 
	}
	
	/**
	 * Moves a failed call to its next route. A clone marked CALL_FAILED carries the stop
	 * accounting for the old attempt, and the live dialog gets a fresh Call-ID and branch so the
	 * next gateway sees a new transaction.
	 */
	private void processToNextRoute(Dialog p_Dialog,DatagramPacket dgp,byte[] p_sdpBuffer,int disConnectCause){
		Dialog copyDialog = p_Dialog.clone();
		copyDialog.m_GateWayAborted = true;
		copyDialog.m_CurState = Dialog.ProxyState.CALL_FAILED;
		copyDialog.updateTerClearingTimeState();
		copyDialog.m_accountingSetUp = p_Dialog.m_accountingSetUp;
		sendAccounting(copyDialog,2,disConnectCause,false);
		p_Dialog.m_TerCallID = new ByteArray(MessageUtil.pickCallID());
		p_Dialog.m_TerBranch = MessageUtil.pickBranch();
											//Changing Ter Call ID in call back call and this call is in failed state
		if(p_Dialog.callBackCall && !p_Dialog.callBackCallFirstLeg && p_Dialog.m_referedCallID != null){
			// In the second leg of a callback call, the peer dialog must point at the new
			// terminating Call-ID, or later lookups by m_referedCallID miss.
			Dialog refrredDialog = QueueManager.m_TerTable.get(p_Dialog.m_referedCallID);
			refrredDialog.m_referedCallID = p_Dialog.m_TerCallID;
		}
		
		 	//Transfer TER
		QueueManager.m_TerTable.put(copyDialog.m_TerCallID, copyDialog);
		QueueManager.m_TerTable.put(p_Dialog.m_TerCallID, p_Dialog);
		
		RouteInfoDTO routeInfoDTO = p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute);
		// The call count on the old route is released before m_CurrentRoute moves. Callers must
		// make sure a next route exists, or get() fails.
		routeInfoDTO.decreaseCall(p_Dialog.acctSessionID);
		
		p_Dialog.m_CurrentRoute ++;
		
		routeInfoDTO = p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute);
		long currentRouteID = routeInfoDTO.routeID;
		increaseRouteWiseCall(p_Dialog,currentRouteID);
		
		sendInviteToNextRoute(p_Dialog,dgp,p_sdpBuffer);
	}
	
	@Override
	public synchronized void sendBYEtoBothEnd(Dialog p_Dialog, int disconnectCause,
			DatagramPacket dgp, byte[] p_mediaProxyMessageBuffer) 
	{		
		try{
		// Returns without action when a non-calling-card call has already reached CANCEL_RECEIVED
		// or a later state, or when the dialog has not yet reached INVITE_RECEIVED; this relies on
		// the declaration order of Dialog.ProxyState.
		if (((!p_Dialog.callingCardCall && p_Dialog.m_CurState.compareTo(Dialog.ProxyState.CANCEL_RECEIVED)>=0) || p_Dialog.m_CurState.compareTo(Dialog.ProxyState.INVITE_RECEIVED)<0))
        return;
	        if (p_Dialog.m_CurState.compareTo(Dialog.ProxyState.INVITE_OK_RECEIVED)>=0){									// Call Connected, send bye to both end				
				// Cause 702 skips stopping RTP here; every other cause stops media before any BYE
				// is sent.
				if (disconnectCause!= 702)
		        	stopRtpTrasmission(p_Dialog, p_mediaProxyMessageBuffer);
				
										
				// Calling-card calls only send BYE to the originator here when there is no route,
				// or when the current route has a push URL. They return before any accounting or
				// timer cleanup.
				if(p_Dialog.callingCardCall && (p_Dialog.m_Routes==null || p_Dialog.m_Routes.size()==0 || p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute).pushURL != null)){
					logger.debug("Sending bye to org for session id:" + p_Dialog.acctSessionID);
					sendBYEtoORG(p_Dialog, dgp );
					return;
				}
				
				if(p_Dialog.CallType ==0){ 
					
					p_Dialog.m_sendAccountingForFowardedLeg =true;
					sendAccounting(p_Dialog, 2, disconnectCause, p_Dialog.m_accountingSetUp);
					
					p_Dialog.m_ForcedEndTime = -1;
					TimerManager.heapOperation(p_Dialog, 2);
					QueueManager.m_ActiveCall.remove(p_Dialog.orgTableKey);
					
					// The terminating CSeq is advanced before any BYE is built for this leg, so
					// the BYE does not reuse the INVITE's sequence number.
					p_Dialog.m_TerCSeq = MessageUtil.nextByte(p_Dialog.m_TerCSeq);
					
					// referred call clearance
					if(p_Dialog.callBackCall && p_Dialog.m_referedCallID!=null){
						sendBYEtoTER(p_Dialog, dgp);
						Dialog referedDialog = QueueManager.m_TerTable.get(p_Dialog.m_referedCallID);
						if(referedDialog!=null){
							referedDialog.m_sendAccountingForFowardedLeg=true;
							// The referred leg has not sent its INVITE yet. It is dropped from the
							// terminating table and its lease is given back, with no signalling.
							if(referedDialog.m_CurState.compareTo(Dialog.ProxyState.INVITE_SENT)<0){										
								if(referedDialog.m_TerCallID!=null){
									QueueManager.m_TerTable.remove(referedDialog.m_TerCallID);
								}
								revertBackLeaseAmount(referedDialog);
								return;
							}
							else if(referedDialog.m_CurState.compareTo(Dialog.ProxyState.INVITE_OK_RECEIVED)<0){
								revertBackLeaseAmount(referedDialog);
								if(referedDialog.m_Routes.size()>0){
									referedDialog.m_sendAccountingForFowardedLeg=true;
									sendAccounting(referedDialog, 2, 700,true);
									referedDialog.m_TerToTag=null;
									sendCANCEL(referedDialog, packet);
								}
								return;
							}
							if(!referedDialog.m_accountingStop && referedDialog.m_CurState.compareTo(Dialog.ProxyState.CANCEL_RECEIVED)<0){										// Call Connected, send bye
								referedDialog.m_CurState = Dialog.ProxyState.BYE_RECEIVED;
								referedDialog.m_sendAccountingForFowardedLeg=true; 
								logger.debug("Sending Account Req for Ter bye");
								sendAccounting(referedDialog, 2, 700,true);
								QueueManager.m_ActiveCall.remove(referedDialog.orgTableKey);
								referedDialog.m_ForcedEndTime = -1;
								TimerManager.heapOperation(referedDialog, 2);
								sendBYEtoTER(referedDialog, packet);
							}
						}
						return;													// return from here
					}
					
					Vector<RouteInfoDTO> m_Routes = p_Dialog.m_Routes;
					if(p_Dialog.m_referedCallID!=null){
						Dialog referedDialog = QueueManager.m_TerTable.get(p_Dialog.m_referedCallID);
						if(referedDialog!=null){
							referedDialog.m_sendAccountingForFowardedLeg=true;
							stopRtpTrasmission(referedDialog, p_mediaProxyMessageBuffer);
							sendAccounting(referedDialog, 2, disconnectCause, true);
							QueueManager.m_ActiveCall.remove(referedDialog.orgTableKey);
							referedDialog.m_ForcedEndTime = -1;
							TimerManager.heapOperation(referedDialog, 2);
							// The referred dialog's routes are borrowed so the BYE is addressed
							// through them. The original route list is put back right after the
							// send.
							p_Dialog.m_Routes = referedDialog.m_Routes;
						}
					}
					
					
					
					sendBYEtoTER(p_Dialog, dgp);	
					p_Dialog.m_Routes = m_Routes;
			}					
			// The clone is stored under both the originating key and a secondary state key, so the
			// originator's reply to this BYE finds the clone with accounting stop set. The live
			// dialog is not used for that reply.
			Dialog copyDialog = p_Dialog.clone();
			copyDialog.m_accountingStop = true;									// Add accounting stop message
			// The BYE toward the originator reuses the originator's own Call-ID and CSeq, not the
			// terminating ones.
			copyDialog.m_TerCSeq = copyDialog.m_OrgCSeqNo;
			copyDialog.m_TerCallID = new ByteArray(MessageUtil.copy(copyDialog.m_SipDTO.m_data, copyDialog.m_SipDTO.m_HeaderCallId.m_StartIndex, copyDialog.m_SipDTO.m_HeaderCallId.m_Length));
			ByteArray secondaryStateKeyNew = getSecondaryStateKey(copyDialog.m_SipDTO, true); 
		
			
			QueueManager.m_OrgTable.put(copyDialog.orgTableKey, copyDialog);
			QueueManager.m_OrgTable.put(secondaryStateKeyNew, copyDialog);
					
			sendBYEtoORG(copyDialog, dgp);										// Send Bye to Originator
			return;
		}
		
		if (p_Dialog.CallType == 3)
		{
			if (disconnectCause!=702) stopRtpTrasmission(p_Dialog, p_mediaProxyMessageBuffer);
			p_Dialog.m_CurState = Dialog.ProxyState.CALL_FAILED;
			p_Dialog.updateOrgClearingTimeState();
			p_Dialog.m_sendAccountingForFowardedLeg=true;
			sendErrorMessage(p_Dialog, 404, dgp);
			return;					
		}		
		else if (p_Dialog.CallType == 0)											// Case local call	
		{
				if (p_Dialog.m_CurState.compareTo(Dialog.ProxyState.GATEWAY_TRANSITION_STATE)!=0){
					// Only states between IVR_PROGRESS_SENT and CALL_FAILED (both exclusive) are
					// treated as a pending outgoing INVITE that needs CANCEL.
					// GATEWAY_TRANSITION_STATE is excluded.
					if (p_Dialog.m_CurState.compareTo(Dialog.ProxyState.CALL_FAILED)<0 && p_Dialog.m_CurState.compareTo(Dialog.ProxyState.IVR_PROGRESS_SENT)>0){											// Call not transfer to other gateway	
							p_Dialog.m_CurState = Dialog.ProxyState.CALL_FAILED;
							p_Dialog.updateOrgClearingTimeState();
							p_Dialog.updateTerClearingTimeState();
							
							p_Dialog.m_sendAccountingForFowardedLeg=true;
							logger.debug(" Sending accounting stop request for bye to both end for not connected calls");
							logger.debug("accounting setup is:"+p_Dialog.m_accountingSetUp);
							sendAccounting(p_Dialog, 2, disconnectCause, p_Dialog.m_accountingSetUp);
							
							
							p_Dialog.m_TerToTag=null;
							RouteInfoDTO routeInfoDTO = p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute);
							int cancelSent =-1;
							String toUser = routeInfoDTO.dialedNumber;
							if(routeInfoDTO.pushURL==null){
								sendCANCEL(p_Dialog, dgp);
								// This records which route already got a CANCEL, so the clone loop
								// below does not cancel it twice.
								cancelSent=p_Dialog.m_CurrentRoute;	//Sent CANCEL on latest Route
							}
							// for cancel clone invite
							if(p_Dialog.m_callToRegisterdUser && p_Dialog.m_Forwards.size()==0 &&( p_Dialog.m_Routes.size()>1 && !p_Dialog.routeForwarded)){//sending cancel to the other routes of the call
								logger.debug(" cancelling  clone invite ");
								byte currentRoute = p_Dialog.m_CurrentRoute;
								for(int i=0; i<p_Dialog.m_Routes.size();i++){
									RouteInfoDTO infoDTO =  p_Dialog.m_Routes.get(i);
									if(cancelSent!=-1 &&cancelSent==i){
										currentRoute=(byte)i;
										continue;
									}
									// With route type 0, only routes that dialed the same number
									// as the current route are cancelled.
									if(p_Dialog.registeredUserRouteType ==0 && !toUser.equals(infoDTO.dialedNumber))
										continue;
									
									if(infoDTO.pushURL == null){
										// m_CurrentRoute is switched temporarily because the
										// CANCEL is built from the current route. It is restored
										// after the loop.
										p_Dialog.m_CurrentRoute=(byte)i;
										MessageFactory.getInstance().createCANCELMessage(p_Dialog, packet, sdpBuffer);
										// The CANCEL is sent twice on the terminating socket.
										iTelSwitchApplication.sendSignalMessage(p_Dialog.terSenderSocket,packet, p_Dialog.acctSessionID, (short) 3);
										iTelSwitchApplication.sendSignalMessage(p_Dialog.terSenderSocket,packet, p_Dialog.acctSessionID, (short) 3);
										logger.debug("cancel send to clone invite ip and port:"+infoDTO.TerminatingIP+":"+infoDTO.TerminatingPort);
									}
								}
								p_Dialog.m_CurrentRoute=currentRoute;	//restore the current route
							}
							
						    }
		
					}			
		}
				
				Dialog copyDialog = p_Dialog.clone();
				copyDialog.m_accountingStop = true;
				copyDialog.m_accountingSetUp =  p_Dialog.m_accountingSetUp;
				ByteArray secondaryStateKey = getSecondaryStateKey(p_Dialog.m_SipDTO, true);
				QueueManager.m_OrgTable.put(secondaryStateKey, copyDialog);
				QueueManager.m_OrgTable.put(copyDialog.orgTableKey, copyDialog);
			
				if(p_Dialog.callingCardCall){
					if (disconnectCause!=702)
						stopRtpTrasmission(p_Dialog, p_mediaProxyMessageBuffer);
					
					revertBackLeaseAmount(p_Dialog);
					sendBYEtoORG(copyDialog,dgp);
					
				
					
				} else {
					copyDialog.m_CurState = Dialog.ProxyState.CALL_FAILED;
					copyDialog.updateOrgClearingTimeState();
				    
				    if(copyDialog.m_callToRegisterdUser){
				    	logger.debug("call to another pin....checking voice mail for code:"+m_SipDTO.m_Status.m_statusName);
						// A voice-mail diversion takes over the originator leg, so neither the 480
						// nor the RTP stop follows when it happens.
						boolean sendVoiceMail = needToSendVoiceMail(copyDialog,480);
						if(sendVoiceMail)
							return;
						
					}
				    
					if (disconnectCause!=702)
						stopRtpTrasmission(p_Dialog, p_mediaProxyMessageBuffer);
                  	sendErrorMessage(copyDialog, 480,dgp);
				}	
		}
		
		catch(Exception ex){
			if(p_Dialog !=null)
				logger.fatal("Exception for session ID:"+p_Dialog.acctSessionID,ex);
			else
				logger.debug("Exception at",ex);
		}
		
	}


   
 

	@Override
	public void sendErrorMessage(Dialog p_Dialog, int messageCode,DatagramPacket dgp)
	{
		MessageFactory.getInstance().createReponseMessage(p_Dialog.m_SipDTO, messageCode, dgp,p_Dialog);
		// For a 407 challenge the call is only asked to authenticate, so the reserved lease stays
		// in place.
		if(messageCode!=407){
			revertBackLeaseAmount(p_Dialog);
		}
		long currentTime = System.currentTimeMillis();
		// A response on a connection with a message receiver goes out through that receiver only.
		// Otherwise it is sent over UDP, and a 500 ms retransmission timeout is queued for it.
		if(p_Dialog.m_SipDTO.messageReceiver !=null){
			p_Dialog.m_SipDTO.messageReceiver.send(dgp.getData(), dgp.getLength(), p_Dialog.acctSessionID, (short) 2);
		}else{
			TimerManager.getTimerQueue(500).offer(new TimeOutElement(p_Dialog, dgp, p_Dialog.m_CurState, TimeOutElement.TimeOutType.RETRANSMISSION_TIMEOUT, currentTime + 500, p_Dialog.m_CurrentRoute, (short) 2,p_Dialog.orgSenderSocket));
		    iTelSwitchApplication.sendSignalMessage(p_Dialog.orgSenderSocket,dgp, p_Dialog.acctSessionID, (short) 2);
		}
		
		
	}

	@Override
	public synchronized void revertBackLeaseAmount(Dialog p_Dialog) {
		ArrayList<RateAndLeaseDetailsDTO> list = AuthProcessor.rateInfoByOriginatingKey.get(p_Dialog.orgTableKey);
		if(list == null){
			logger.debug("list is null for table key:"+p_Dialog.orgTableKey);
			return;
		}
		logger.debug("giving back balance for session id:" +p_Dialog.acctSessionID);
		
		for (int i = 0; i < list.size(); i ++) {
			RateAndLeaseDetailsDTO dto = list.get(i);
			LeaseDTO leaseDTO = AuthProcessor.leaseAmountByAccountID.get(dto.m_accountID);
			
			if(leaseDTO != null){
				// Released amount = aggregate billed + last lease + overhead. For example, 1.20 +
				// 0.50 + 0.05 gives 1.75.
				double leaseAmount = dto.m_AggregateBilledAmount+ dto.m_LastLeaseAmount+ dto.overheadChargeAmount;
				leaseDTO.decreaseLeaseAmount(leaseAmount);				
			}
			
			logger.debug("accounting setup:"+p_Dialog.m_accountingSetUp);
			// The running-call count per client is only decremented when accounting was set up,
			// because only then was it counted.
			if(p_Dialog.m_accountingSetUp){
				long clientAccountID = dto.m_accountID;
				if(i==0){
					logger.debug("decreasing org client :"+dto.m_accountID + " call for session id:"+p_Dialog.acctSessionID);
					
					
				}
				
				
				Integer totalCall =   totalCallByClientID.get(clientAccountID);
				  if (totalCall != null) {
					  totalCallByClientID.put(clientAccountID, totalCall -1);
					  logger.debug("total  running after dropping current calls  :"+ClientRepository.getInstance().getClient(clientAccountID).getCustomerID()+" is:" + (totalCall -1));
					  
				  }				
					
			}
		}
		// The entry is removed after all accounts are processed, so a second revert finds nothing.
		AuthProcessor.rateInfoByOriginatingKey.remove(p_Dialog.orgTableKey);		
	}
	
	void sendACKMessage(Dialog p_Dialog) {
		
		MessageFactory.getInstance().createACKMessage(p_Dialog, packet, sdpBuffer);
		iTelSwitchApplication.sendSignalMessage(p_Dialog.terSenderSocket,packet, p_Dialog.acctSessionID, (short) 3);
	}
	
	void sendACK_200OK(Dialog p_Dialog, SIPDTO p_SIPDTO) {
		
		MessageFactory.getInstance().createACK_200OK(p_Dialog, p_SIPDTO, packet, sdpBuffer);
		iTelSwitchApplication.sendSignalMessage(p_Dialog.terSenderSocket,packet, p_Dialog.acctSessionID, (short) 3);
	}
	
	private boolean sendProgressMessage(Dialog pDialog)
	{
		boolean sendProgress=true;
		// Compares the User-Agent header bytes in place, as a prefix match on raw bytes without
		// decoding.
		int start = pDialog.m_SipDTO.m_HeaderUserAgent.m_StartIndex;
		int length = pDialog.m_SipDTO.m_HeaderUserAgent.m_Length;
		// A header shorter than the prefix cannot match, so progress is sent.
		if(length < userAgentNimbuzz.length)
			return sendProgress;
		
		// no progress message when the user agent starts with "Nimbuzz"
		for (int i=0; i< userAgentNimbuzz.length; i++)
		{
			if (userAgentNimbuzz[i]!= pDialog.m_SipDTO.m_data[start + i]) {
				break;
			}
			// Reaching the last index means every byte matched, so the whole prefix is present.
			if(i == userAgentNimbuzz.length-1)
				sendProgress = false;
		}
		return sendProgress;
	}

	
	


	////////////////////////////////////////////////////////////////////////////
	@Override
	public synchronized void sendInvite(Dialog p_Dialog,
	                                        DatagramPacket p_packet,
	                                        byte[] p_sdpBuffer)
	{
		
		// Calling-card calls and call types 2, 4 and 8 wait for DTMF input, and types 1 (balance),
		// 5 (forward), 6 (package) and 7 (recharge) by short code are served by the DTMF processor
		// without any, so they are registered once with the DTMF timeout thread before any other handling.
		if ((p_Dialog.callingCardCall || 
				p_Dialog.CallType == 1 ||
				p_Dialog.CallType == 2 ||
				p_Dialog.CallType == 5 ||
				p_Dialog.CallType == 6 ||
				p_Dialog.CallType == 7 ||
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
							p_Dialog.m_SipDTO.messageReceiver.send(p_packet.getData(), p_packet.getLength(), p_Dialog.acctSessionID, (short) 2);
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
				p_Dialog.m_SipDTO.messageReceiver.send(p_packet.getData(), p_packet.getLength(), p_Dialog.acctSessionID, (short) 2);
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


	@Override
	public void sendDelayedInviteToNextRoute(Dialog p_Dialog,DatagramPacket dgp,byte[] p_sdpBuffer) {
		
		// Relies on ProxyState order: every state from CALL_FAILED onward counts as finished, so
		// nothing more is sent.
		if(p_Dialog.m_CurState.compareTo(Dialog.ProxyState.CALL_FAILED) >= 0) return;

		
		logger.debug("at send delayed Invite");
		
		p_Dialog.m_TerToUserName = p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute).dialedNumber.getBytes();
		p_Dialog.m_TerToTag = null;
	
		try{
			for(int i=p_Dialog.m_CurrentRoute;i<p_Dialog.m_Routes.size();i++){

				int gRanking = getCurrentGatewayRanking(p_Dialog);

				if(gRanking > 1){

					RouteInfoDTO routeInfoDTO = p_Dialog.m_Routes.get(i);

					if(routeInfoDTO.isProxy)//proxy call
					{

						// Without originating proxy media, no INVITE is sent. The dialog is handed
						// to the RTP port request queue and the method returns.
						if(p_Dialog.callOriginatingMediaProxyIP == null || p_Dialog.callOriginatingMediaProxyAudioPort == null ){//if port is not set

							logger.debug("sending request for media port ");
							QueueManager.m_rtpPortRequest.offer(p_Dialog);//offer for media port
							return;
						}else{

							logger.debug("call is proxy in this route");
							p_Dialog.m_TerMediaProxyIP = p_Dialog.callTerminatingMediaProxyIP;
							p_Dialog.m_TerMediaProxyPort = p_Dialog.callTerminatingMediaProxyAudioPort;
							p_Dialog.m_TerVideoPort = p_Dialog.callTerminatingMediaProxyVideoPort;
						}
					}else{//non proxy call

						logger.debug("call is non proxy for this route");
						p_Dialog.m_TerMediaProxyIP = p_Dialog.orginatingMediaIP;
						p_Dialog.m_TerMediaProxyPort = p_Dialog.orginatingAudioPort;
						p_Dialog.m_TerVideoPort = p_Dialog.orginatingVideoPort;
					}

					p_Dialog.m_CurState = Dialog.ProxyState.INVITE_SENT;
					// Unlike the normal INVITE path, this sends nothing directly. It only builds
					// the INVITE and arms a CALLBACK_CALL_TIMEOUT for the delayed send.
					MessageFactory.getInstance().createInviteMessage(p_Dialog, dgp,p_sdpBuffer,null,false,DeclareHeaderValue.m_sdpAttributeSendRecv);
					long callbackFirstInviteTime =  System.currentTimeMillis() + TimerConstants.CALL_BACK_CALL_DELAYED_INVITE;  
					//offer to callback queue 
					TimerManager.getTimerQueue(TimerConstants.CALL_BACK_CALL_DELAYED_INVITE).offer(new TimeOutElement(p_Dialog,dgp,p_Dialog.m_CurState,TimeOutElement.TimeOutType.CALLBACK_CALL_TIMEOUT,callbackFirstInviteTime, p_Dialog.m_CurrentRoute,(short)3,p_Dialog.terSenderSocket));
					EventLoggerDTO eventLoggerDTO = new EventLoggerDTO();
					eventLoggerDTO.m_SessionID = p_Dialog.acctSessionID;
					eventLoggerDTO.m_OriginatingClientID = p_Dialog.m_orgClientID;
					eventLoggerDTO.m_dialedNumber = p_Dialog.m_orgDialedNumber;
					eventLoggerDTO.m_TerClientID = p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute).terminatingClientAccountID;
					eventLoggerDTO.m_callStatus = 1;
					eventLoggerDTO.m_Message = "Dialing to "+p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute).dialedNumber;
					QueueManager.m_eventQueue.offer(eventLoggerDTO);
					
					break;
				}else{

					logger.debug("at else of gateway ranking check");
					boolean hasOtherRoutes = (p_Dialog.m_CurrentRoute < p_Dialog.m_Routes.size());
					testGateWay(p_Dialog, dgp, p_sdpBuffer,!hasOtherRoutes);
					if(hasOtherRoutes)
					{
					//decrement route call for testing route 
					RouteInfoDTO routeInfoDTO = p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute);
					routeInfoDTO.decreaseCall(p_Dialog.acctSessionID);
					
					// After a tested gateway, the next route's count is raised, so the per-route
					// totals follow m_CurrentRoute.
					p_Dialog.m_CurrentRoute++;
					p_Dialog.m_TerToUserName = p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute).dialedNumber.getBytes();
					
					long currentRouteID = p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute).routeID;
					increaseRouteWiseCall(p_Dialog,currentRouteID);
				}
			}
		}
	
	}catch(Exception ex){logger.fatal("Exception for session ID:"+p_Dialog.acctSessionID,ex);}
}
	@Override
	public void sendBYEtoORG(Dialog p_Dialog,DatagramPacket dgp)
	{
		long currentTime =  System.currentTimeMillis();
		MessageFactory.getInstance().createORG_BYE(DeclareHeaderValue.m_methodBye, p_Dialog, dgp);
		p_Dialog.m_CurState = Dialog.ProxyState.BYE_SENT;
		p_Dialog.updateOrgClearingTimeState();
		p_Dialog.updateTerClearingTimeState();
		
		// When a message receiver is present, the BYE goes through it and no retransmission timer
		// is queued. Otherwise a 500 ms retransmission is armed before sending on the originating
		// socket.
		if(p_Dialog.m_SipDTO.messageReceiver!=null){
			
			p_Dialog.m_SipDTO.messageReceiver.send(dgp.getData(),dgp.getLength(),p_Dialog.acctSessionID,(short)2);
		}else{
			
			TimerManager.getTimerQueue(500).offer(new TimeOutElement(p_Dialog,dgp,p_Dialog.m_CurState,TimeOutElement.TimeOutType.RETRANSMISSION_TIMEOUT,
					currentTime+500L,p_Dialog.m_CurrentRoute,(short)2,p_Dialog.orgSenderSocket));
			iTelSwitchApplication.sendSignalMessage(p_Dialog.orgSenderSocket,dgp,p_Dialog.acctSessionID,(short)2);
		}
	}
	@Override
	public void sendBYEtoTER(Dialog p_Dialog,DatagramPacket dgp)
	{
		
		// The state and clearing times are updated even when there are no routes and no BYE is
		// sent.
		p_Dialog.m_CurState = Dialog.ProxyState.BYE_SENT;
		p_Dialog.updateOrgClearingTimeState();
		p_Dialog.updateTerClearingTimeState();
		
		if(p_Dialog.m_Routes == null)
			return;
		
		long currentTime = System.currentTimeMillis();
		MessageFactory.getInstance().createRequest(DeclareHeaderValue.m_methodBye,p_Dialog,dgp,sdpBuffer,null,false,DeclareHeaderValue.m_sdpAttributeSendRecv);
		TimerManager.getTimerQueue(500).offer(new TimeOutElement(p_Dialog,dgp,
				p_Dialog.m_CurState,TimeOutElement.TimeOutType.RETRANSMISSION_TIMEOUT,
				currentTime+500L,p_Dialog.m_CurrentRoute,(short)3,p_Dialog.terSenderSocket));
		iTelSwitchApplication.sendSignalMessage(p_Dialog.terSenderSocket, dgp, p_Dialog.acctSessionID,(short)3);
	}
	@Override
	public void sendCANCEL(Dialog p_Dialog,DatagramPacket p_packet) 
	{
		MessageFactory.getInstance().createCANCELMessage(p_Dialog,p_packet,null); 
		p_Dialog.m_CurState = Dialog.ProxyState.CANCEL_SENT;
		p_Dialog.updateOrgClearingTimeState();
		p_Dialog.updateTerClearingTimeState();
		// The retransmission timer is queued before the CANCEL is sent, so it exists by the time
		// any reply arrives.
		TimerManager.getTimerQueue(500).offer(new TimeOutElement(p_Dialog,p_packet,
				p_Dialog.m_CurState,TimeOutElement.TimeOutType.RETRANSMISSION_TIMEOUT,
				System.currentTimeMillis()+500L,p_Dialog.m_CurrentRoute,(short)3,p_Dialog.terSenderSocket));
		iTelSwitchApplication.sendSignalMessage(p_Dialog.terSenderSocket, p_packet, p_Dialog.acctSessionID,(short)3);
	}
	/**
	 * Answers the request in m_SipDTO with 481 on the socket it arrived on. No session ID is
	 * attached.
	 */
	void sendDialogDoesnotExists()
	{
		
		MessageFactory.getInstance().createReponseMessage(m_SipDTO,481, packet,null);
		iTelSwitchApplication.sendSignalMessage(m_SipDTO.receiverSocket, packet, null,(short)0);
	}
	
	
	
	@Override
	public synchronized void sendInviteToNextRoute(Dialog p_Dialog,DatagramPacket dgp,byte[] p_sdpBuffer) {
		
		// Relies on ProxyState order: every state from CALL_FAILED onward counts as finished, so
		// nothing more is sent.
		if(p_Dialog.m_CurState.compareTo(Dialog.ProxyState.CALL_FAILED) >= 0) return;
		
		p_Dialog.m_TerToTag = null;
		p_Dialog.inviteForwardTime = System.currentTimeMillis();
		
	
		
		try{

			
			
			boolean isSendingToForwardRoute = false;
			if(p_Dialog.m_Forwards.size() > 0){
				
				isSendingToForwardRoute = true;
			}
			
			for(int i=p_Dialog.m_CurrentRoute;i<p_Dialog.m_Routes.size();i++){

				int gRanking = getCurrentGatewayRanking(p_Dialog);

				if(gRanking > 1){

					RouteInfoDTO routeInfoDTO = p_Dialog.m_Routes.get(i);
					// The chosen route index is stored back on the dialog. Later timers, event
					// logs and accounting all read m_CurrentRoute.
					p_Dialog.m_CurrentRoute = (byte)i;
					p_Dialog.m_TerToUserName = routeInfoDTO.dialedNumber.getBytes();
					
					String terFromUsername = new String(p_Dialog.m_TerFromUserName);
					routeInfoDTO.gatewayUserName = terFromUsername;
					
					ClientGatewayDTO clGatewayDTO = ClientGatewayCategoryRepository.getInstance().getClientGtwayTypeDTOByGatewayIP(routeInfoDTO.TerminatingIP);
					
					// For gateways of type 5 or 1, the From user is replaced by the PIN owner's
					// last caller ID or by the PIN number. The route's caller ID translation below
					// is then applied on top of that result.
					if(clGatewayDTO != null && (clGatewayDTO.m_gatewayType == 5 ||
							              clGatewayDTO.m_gatewayType == 1)){
						
						int setIPtspNumberAsPin = 0;
						try{
							
							// If configuration 124 is missing or not numeric, the value stays 0,
							// and the last-caller-ID path is used.
							setIPtspNumberAsPin = Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(124L));
						}catch(Exception ex){
							
						}
						
						
						PinDTO srcPinDTO = PinRepository.getInstance().getPinByAccountID(p_Dialog.m_orgClientID);
						if(srcPinDTO != null){
		
							if(setIPtspNumberAsPin == 0){
		
								String callerID =  CallerIDRepository.getInstance().getLastCallerID(p_Dialog.m_orgClientID);
								if(callerID != null && callerID.trim().length() > 0)
									terFromUsername = callerID;
							}else{
		
								terFromUsername = srcPinDTO.pinNO;
							}
						}else if(isSendingToForwardRoute){
		
							// With no PIN for the originator, a forwarded call uses the first
							// forward entry: its source user, or that forwarding account's last
							// caller ID.
							String dialedNumber = p_Dialog.m_Forwards.get(0).srcUser;
							if(setIPtspNumberAsPin == 1){
		
								terFromUsername =dialedNumber;
							}else{
		
								String callerID = CallerIDRepository.getInstance().getLastCallerID(p_Dialog.m_Forwards.get(0).forwardClientAccountID);
								if(callerID != null && callerID.trim().length() > 0)
									terFromUsername = callerID;
							}
						}
		
						routeInfoDTO.gatewayUserName = terFromUsername;
						logger.debug("for sending to bdix/ICX it has change caller id to:"+terFromUsername);
					}
					
					
					
					
					routeInfoDTO.gatewayUserName  = getTerminatingCallerID(routeInfoDTO.routeID, terFromUsername);
					logger.debug("After change caller id is:"+routeInfoDTO.gatewayUserName);
					if(routeInfoDTO.isProxy){

						// Without originating proxy media, no INVITE is sent. The dialog is handed
						// to the RTP port request queue, and the method returns with
						// m_CurrentRoute already set to this route.
						if(p_Dialog.callOriginatingMediaProxyIP == null || p_Dialog.callOriginatingMediaProxyAudioPort == null ){//if port is not set

							logger.debug("sending request for media port ");
							QueueManager.m_rtpPortRequest.offer(p_Dialog);//offer for media port
							return;
						}else{
							p_Dialog.m_TerMediaProxyIP = p_Dialog.callTerminatingMediaProxyIP;
							p_Dialog.m_TerMediaProxyPort = p_Dialog.callTerminatingMediaProxyAudioPort;
							p_Dialog.m_TerVideoPort = p_Dialog.callTerminatingMediaProxyVideoPort;
							
						}
					}else{

						p_Dialog.m_TerMediaProxyIP = p_Dialog.orginatingMediaIP;
						p_Dialog.m_TerMediaProxyPort = p_Dialog.orginatingAudioPort;
						p_Dialog.m_TerVideoPort = p_Dialog.orginatingVideoPort;
					}
					
					if(routeInfoDTO.pushURL == null){
						
						

						p_Dialog.m_CurState = Dialog.ProxyState.INVITE_SENT;
						p_Dialog.updateOrgClearingTimeState();
						p_Dialog.updateTerClearingTimeState();
						MessageFactory.getInstance().createInviteMessage(p_Dialog, dgp,p_sdpBuffer,null,false,DeclareHeaderValue.m_sdpAttributeSendRecv);

						
						EventLoggerDTO eventLoggerDTO = new EventLoggerDTO();
						eventLoggerDTO.m_SessionID = p_Dialog.acctSessionID;
						eventLoggerDTO.m_OriginatingClientID = p_Dialog.m_orgClientID;
						eventLoggerDTO.m_dialedNumber = p_Dialog.m_orgDialedNumber;
						eventLoggerDTO.m_TerClientID = p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute).terminatingClientAccountID;
						eventLoggerDTO.m_callStatus = 1;
						eventLoggerDTO.m_Message = "Dialing to "+p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute).dialedNumber;
						QueueManager.m_eventQueue.offer(eventLoggerDTO);

						TimeOutElement timeOutElement = new TimeOutElement(p_Dialog,dgp,p_Dialog.m_CurState,timers.TimeOutElement.TimeOutType.RETRANSMISSION_TIMEOUT,
								System.currentTimeMillis()+500L,p_Dialog.m_CurrentRoute,(short)3,p_Dialog.terSenderSocket);
						TimerManager.getTimerQueue(500).offer(timeOutElement);
						iTelSwitchApplication.sendSignalMessage(p_Dialog.terSenderSocket, dgp,p_Dialog.acctSessionID,(short)3);

						logger.debug("invite sent to route index :"+p_Dialog.m_CurrentRoute);
						
						// Registered-user calls do not arm INVITE_ROUTE_TIMEOUT. Only other calls
						// get the ranking-based timer.
						if(p_Dialog.m_callToRegisterdUser){
							
							if(p_Dialog.m_Forwards.size() == 0){
								
								//sequential route type: keep inviting while the next route goes to the same registered number
								if((p_Dialog.registeredUserRouteType == 0) && (i < (p_Dialog.m_Routes.size() - 1))){
									
									if(p_Dialog.m_Routes.get(i+1).dialedNumber.equals(routeInfoDTO.dialedNumber) && p_Dialog.m_Routes.get(i+1).routeID <= 0){
										
										
										continue;
									}else{
									
										logger.debug("got route to antoher pin so skipping this route as route is sequential");
										break;
									}
								}
								
								// For a registered-user call without forwards, the loop goes on
								// and invites the next route as well. No route timeout is queued
								// here.
								continue;
							}
							
						}else{
							// The wait before trying the next route grows with gateway ranking. It
							// is 500*(2^(r-1)-1)+500 ms, so r=2 gives 1000 ms and r=3 gives 2000
							// ms. The same value selects the timer queue and sets the expiry time.
							double multiplicationFactor = Math.pow(2, (gRanking-1))-1;
							TimerManager.getTimerQueue((int)(500*multiplicationFactor)+500).offer(new TimeOutElement(p_Dialog,null,p_Dialog.m_CurState,TimeOutElement.TimeOutType.INVITE_ROUTE_TIMEOUT,
									System.currentTimeMillis()+((int)(500*multiplicationFactor)+500),
									p_Dialog.m_CurrentRoute,(short)3,p_Dialog.terSenderSocket));
						}

						if(isSendingToForwardRoute){
							sendForwardingMessage(p_Dialog,dgp);
							logger.debug("send message call is being forwarded");
						}
						break;
					}else{
						
						logger.debug("Route is push route sending push message");
						// Push routes send the 181 forwarding notice before the push call and do
						// not leave the loop.
						if(isSendingToForwardRoute){
							sendForwardingMessage(p_Dialog,dgp);
							logger.debug("send message call is being forwarded");
						}
						sendPushCall(p_Dialog,dgp);
					}
					
					
					
					
				}else{
					
					
					// Ranking 1 or lower means this gateway is only tested. The test route's call
					// count is released, the next route's count is incremented, and the loop moves
					// on.
					p_Dialog.m_CurrentRoute = (byte)i;
					boolean hasOtherRoutes = p_Dialog.m_CurrentRoute < p_Dialog.m_Routes.size();
					testGateWay(p_Dialog, dgp, p_sdpBuffer,!hasOtherRoutes);
					if(hasOtherRoutes)
					{					
					RouteInfoDTO infoDTO = p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute);//decrementing test routes
					infoDTO.decreaseCall(p_Dialog.acctSessionID);
					
					p_Dialog.m_CurrentRoute++;
					p_Dialog.m_TerToUserName = p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute).dialedNumber.getBytes();
					
					//increase route wise call  
					long currentRouteID = p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute).routeID;
					increaseRouteWiseCall(p_Dialog,currentRouteID);
				}


			}
			
			}

			
		
			
			
			// Runs after the loop whether or not an INVITE went out. It reports the current route
			// to ActiveCall with status type 7.
			AccountingRequestDTO dto = new AccountingRequestDTO();
			long currentRouteID = p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute).routeID;
			//inserting route id in account request DTO and offering it as active call
			dto.Acct_Session_Id = p_Dialog.acctSessionID;
			dto.routeID = currentRouteID;
			dto.terClientAccountID = p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute).terminatingClientAccountID;
			dto.Acct_Status_Type = 7;
			ActiveCall.getInstance().activeCallDTO.offer(dto);
		
		}catch(Exception ex){logger.fatal("Exception for session ID:"+p_Dialog.acctSessionID,ex);}
	}
	
	/**
	 * Sends a 181 to the originating side, through the message receiver if one exists, otherwise
	 * on the originating socket. Failures are ignored so that call setup continues.
	 */
	private void sendForwardingMessage(Dialog p_Dialog,DatagramPacket dgp){
		
		try{
			
			MessageFactory.getInstance().createResponseToOrg(p_Dialog.m_SipDTO,p_Dialog, 181,dgp,null,DeclareHeaderValue.m_sdpAttributeSendRecv);
			if(m_SipDTO.messageReceiver!=null){
				
				m_SipDTO.messageReceiver.send(dgp.getData(),dgp.getLength(),p_Dialog.acctSessionID,(short)2);
			}else{
				
				
				iTelSwitchApplication.sendSignalMessage(p_Dialog.orgSenderSocket,dgp,p_Dialog.acctSessionID,(short)2);
			}
		}catch(Exception ex){
			
			
		}
		
	}
	
	/**
	 * Adds one to the running call count for the route. A route with no entry starts at 1. The
	 * method is synchronized so that concurrent increments do not lose counts.
	 */
	private synchronized void increaseRouteWiseCall(Dialog p_Dialog,long currentRouteID){
		
		
		Integer routeCalls =  totalCallByRouteID.get(currentRouteID);
		//increasing total call counter
		int calls = 1;
		if(routeCalls != null){
			
			calls += routeCalls;
			
		}
		logger.debug("increasing call for route id:"+currentRouteID+" for session id:"+p_Dialog.acctSessionID);
		logger.debug("total call running  to route id:"+currentRouteID+" is:"+calls);
		totalCallByRouteID.put(currentRouteID, calls);
		
		
	}
	
	/**
	 * Applies the route's caller ID prefix translation. '?' in a replacement prefix becomes a
	 * random digit from 0 to 9.
	 */
	String getTerminatingCallerID(long routeID,String callerID){
		
		
		RouteDTO dto = RouteRepository.getInstance().getRouteDTOByID(routeID);
		// When the route is unknown, translation is off, or there are no translation entries, the
		// caller ID is returned unchanged.
		if(dto == null || dto.callerIDtranslationEnable != 1 || 
				 dto.callerIDReplacementPrefixByIncomingPrefix==null || dto.callerIDReplacementPrefixByIncomingPrefix.size() == 0){
				logger.debug("returning src caller id as caller as  translation is not there");
				return callerID;
		}
		
		String terCallerID = callerID;
		
		String  incomingPrefix = "";
		String replacementPrefix = "";
		boolean starfound = false;
		
		
		// Picks the translation entry by longest matching prefix. The "*" entry is used only when
		// no real prefix matched. For example, with {"88":"0", "*":"99?"}, caller "880171" becomes
		// "0" + "0171" = "00171", while caller "123" becomes "99" plus one random digit, such as
		// "994".
		for (Iterator<String> iterator = dto.callerIDReplacementPrefixByIncomingPrefix.keySet().iterator(); iterator.hasNext();) {
			
			String prefix = iterator.next();
			
			String key = prefix;
			
			// The star is taken only while nothing else has been chosen. It is marked by starfound
			// so that a later real prefix match still replaces it, whatever the key order.
			if(key.equals("*")){
				
				//the star entry is taken as replacement prefix only if nothing was matched before
				if(replacementPrefix.trim().length() == 0 && incomingPrefix.trim().length() == 0){
					
					incomingPrefix = key;
					replacementPrefix = dto.callerIDReplacementPrefixByIncomingPrefix.get(key); 
					starfound = true;
				}
				continue;
			}
			if(callerID.startsWith(key)){
				
				// A real prefix wins over a longer earlier match only when the earlier choice was
				// the star. Otherwise the longer key wins.
				if(incomingPrefix.length() < key.length() || starfound){
					
					//if the digit count is more than what previously found setting that as found digit and prefix that will be replaced with replacement
					incomingPrefix = key;
					replacementPrefix = dto.callerIDReplacementPrefixByIncomingPrefix.get(key);
					
					//if once star found then taking the key length of maximum and preferring the prefix matching over star matching.
					starfound  = false;
				}
			}
	
			
		}
		if(incomingPrefix != null && incomingPrefix.trim().length()>0){

			
			String changedCallerID = "";
			
			for(int i=0;i<replacementPrefix.length();i++){
				
				char repPrefix = replacementPrefix.charAt(i);
				
				//'?' in the replacement prefix is replaced by a random digit
				if(repPrefix == '?' ){
					
					int number = (int)(Math.random() * 10);
					changedCallerID = changedCallerID+number;
				}else{
					
					changedCallerID = changedCallerID+repPrefix;
				}
				
			}
			// A star match replaces the whole caller ID. A prefix match replaces only the matched
			// prefix and keeps the rest of the digits.
			if(starfound){
				
				terCallerID = changedCallerID;
			}else{
				
				terCallerID = changedCallerID+callerID.substring(incomingPrefix.length());
			}
		}
		logger.debug("sending ter caller id:"+terCallerID);
		return terCallerID;
	}

	/**
	 * Handles start (1), stop (2) and setup (3) accounting for one dialog. The method is
	 * synchronized, so the check-and-set of the per-dialog duplicate flags and the running-call
	 * counter updates are atomic for this instance. On stop, the finally block still queues a CDR
	 * even after an early return or an exception.
	 */
	@Override
	public synchronized void sendAccounting(Dialog p_Dialog, int statusCode, int disconnectCauseCode, boolean deleteActiveCall){
		AccountingRequestDTO accDTO = new AccountingRequestDTO();
		try{
			
			accDTO.Acct_Status_Type = statusCode;
			accDTO.Called_Station_Id_In = p_Dialog.m_orgDialedNumber;
			accDTO.Calling_Station_Id = p_Dialog.m_callerID;
			accDTO.h323_remote_address = p_Dialog.m_ORGIpAddress;
			accDTO.Access_Number = p_Dialog.accessNumber;
			try{
				// An unparseable or missing generator IP is ignored, and orginalSrcIP keeps its
				// default.
				accDTO.orginalSrcIP = IPConvert.stringToLong( p_Dialog.callGeneratorIP );
			}catch(Exception e){}
			accDTO.orgSrcPort = p_Dialog.callGeneratorPort;
			long currentTime = System.currentTimeMillis();
			accDTO.User_Name = p_Dialog.m_UserName;
			accDTO.orgClientAccountID = p_Dialog.m_orgClientID;
			accDTO.orgPort = p_Dialog.orgPort;
			accDTO.incomingPrefix = p_Dialog.m_incomingCallingID;
			accDTO.callType = p_Dialog.accountingCallType;
			// The index is bounds-checked so a dialog whose route list is exhausted still gets
			// accounting, just without terminating details.
			if( p_Dialog.m_Routes != null && p_Dialog.m_CurrentRoute < p_Dialog.m_Routes.size() ){
				RouteInfoDTO routeInfoDTO = p_Dialog.m_Routes.get( p_Dialog.m_CurrentRoute );
				accDTO.isProxyCall = routeInfoDTO.isProxy;
				accDTO.terminating_IP_Address = routeInfoDTO.TerminatingIP;
				accDTO.terminatingPort = routeInfoDTO.TerminatingPort;
				accDTO.Called_Station_Id_Out = routeInfoDTO.dialedNumber;
				accDTO.terClientAccountID = routeInfoDTO.terminatingClientAccountID;
				// With a route selected, the calling number reported is the terminating From user
				// rather than the caller ID set above.
				accDTO.Calling_Station_Id = new String( p_Dialog.m_TerFromUserName );
				RouteDTO routeDTO = RouteRepository.getInstance().getRouteDTOByID( routeInfoDTO.routeID );
				accDTO.routeID = routeInfoDTO.routeID;
				accDTO.terDestCode = routeInfoDTO.terDestCode;
				accDTO.terRateID = routeInfoDTO.terRateID;
				accDTO.terPrefix = routeInfoDTO.terPrefix;
				if( routeDTO != null ){
					// The prefix from the route repository takes precedence over the one stored on
					// the route info.
					accDTO.terPrefix = routeDTO.m_prefix;
					accDTO.terDestCode = routeInfoDTO.terDestCode;
					accDTO.terRateID = routeInfoDTO.terRateID;
					logger.debug("from routinfo ter dest code checking number is:"+accDTO.terDestCode);
				}else if( p_Dialog.m_callToRegisterdUser ){
					// no route entry: take the terminating address from the callee's registration
					ArrayList<RegistrationDTO> rDTOList = Registrar.getInstance().getRegistrations( new ByteArray( routeInfoDTO.dialedNumber.getBytes() ) );
					if( rDTOList != null && rDTOList.size() > 0 ){
						RegistrationDTO regDTO = rDTOList.get(0);
						accDTO.terminating_IP_Address = regDTO.originalSrcIP;
						accDTO.terminatingPort = regDTO.orginalSrcPort;
					}
				}
			}else{
				logger.fatal("CurrentRoute:"+p_Dialog.m_CurrentRoute+" Failed to get Terminating IP");
			}
			// A dialog that never recorded a setup time uses the current time, so the
			// setup-to-ringing delay on stop is never computed from zero.
			if( p_Dialog.m_setupTime > 0 ){
				accDTO.h323_setup_time = p_Dialog.m_setupTime;
			}else{
				accDTO.h323_setup_time = currentTime;
			}
			
			accDTO.Acct_Session_Id = p_Dialog.acctSessionID;//CallID
			accDTO.Src_Codec = null;
			accDTO.Dst_Codec = null;
			accDTO.nas_IP_Address = ConfigurationConstants.orgBindIPStr;
			switch(accDTO.Acct_Status_Type){
				case 1://Start Accounting
					// Start is sent at most once per dialog; a repeat returns before any queue is
					// touched.
					if( p_Dialog.m_accountingStart ){
						logger.debug("Duplicate Accounting Start with CallID:"+accDTO.Acct_Session_Id);
						return;
					}else{
						p_Dialog.m_accountingStart = true;
					}
					logger.debug("Accounting Start request.");
					accDTO.h323_connect_time = currentTime;
					// Stop later reuses this connect time; without it, stop falls back to its own
					// current time.
					p_Dialog.m_connectTime = currentTime;
					// Active-call and external accounting are produced only when MY_STATUS is 1;
					// otherwise start only sets the flags and connect time.
					if( HeartBeatConstant.MY_STATUS == 1 ){
					try{
						accDTO.orgMediaIP = IPConvert.stringToLong( new String( p_Dialog.orginatingMediaIP ) );
						accDTO.terMediaIP = IPConvert.stringToLong( new String( p_Dialog.m_OrgMediaProxyIP ) );
					}catch(Exception e){
					}
	                if( p_Dialog.m_Forwards.size() > 0 ){
	                	logger.debug("forward size is:"+p_Dialog.m_Forwards.size());
	                	for( int i = 0; i < p_Dialog.m_Forwards.size(); i++ ){
	                		// Each forward leg gets its own clone, taken before accDTO is
	                		// rewritten below, so every leg starts from the unmodified original
	                		// values.
	                		AccountingRequestDTO forwardedAccounting = accDTO.clone();
		        			forwardedAccounting.orgClientAccountID = p_Dialog.m_Forwards.get( i ).forwardClientAccountID;
		        			long childAccountID = forwardedAccounting.orgClientAccountID;
		        			if( accDTO.rateAndLeaseDTOList != null ){
				        		for( int j = 0; j < accDTO.rateAndLeaseDTOList.size(); j++ ){
				        			RateAndLeaseDetailsDTO dto = accDTO.rateAndLeaseDTOList.get(j);
				        			// Walks the account chain: an entry matches on the leg's
				        			// account or on the current child link, and its account then
				        			// becomes the next child to follow.
				        			if( forwardedAccounting.orgClientAccountID == dto.m_accountID || childAccountID == dto.m_childAccountID ){
				        				forwardedAccounting.orgRateID = dto.m_rateID;
				        				forwardedAccounting.orgDestCode = dto.m_DestCode;
				        				childAccountID = dto.m_accountID;
				        			}
				        		}
		        			}
		        			// Every leg except the last terminates on this node's bind address;
		        			// the last leg keeps the real route's terminating details.
		        			if( i < p_Dialog.m_Forwards.size() - 1 ){
		        				forwardedAccounting.terminating_IP_Address = ConfigurationConstants.orgBindIPStr;
		        				forwardedAccounting.Called_Station_Id_Out = p_Dialog.m_Forwards.get(i).forwardedNumber;
		        				PinDTO pindto = PinRepository.getInstance().getPinByPinNO( p_Dialog.m_Forwards.get(i).forwardedNumber );
		        				if( pindto != null ){
		        					forwardedAccounting.terClientAccountID = pindto.pinAccountID;
		        				}else{
		        					forwardedAccounting.terClientAccountID = -1L;
		        				}
		        				forwardedAccounting.Acct_Status_Type = 5;
		        				
		        			}
		        			forwardedAccounting.h323_remote_address = ConfigurationConstants.orgBindIPStr;
		        			forwardedAccounting.Called_Station_Id_In = p_Dialog.m_Forwards.get(i).forwardedNumber;
		        			forwardedAccounting.User_Name = p_Dialog.m_Forwards.get( i ).srcUser;
		        			logger.debug("forward accounting src user:"+forwardedAccounting.User_Name+" ter ip address:"+forwardedAccounting.terminating_IP_Address+" dialed number:"+forwardedAccounting.Called_Station_Id_In+" ter client id:"+forwardedAccounting.terClientAccountID );
		        			ActiveCall.getInstance().activeCallDTO.offer( forwardedAccounting );
	                	}
	                	// The parent record is rewritten only after all legs are cloned, so the
	                	// changes below do not leak into the legs.
	                	accDTO.Acct_Status_Type = 5;
	                	accDTO.Called_Station_Id_Out = accDTO.Called_Station_Id_In;
	    				PinDTO pindto = PinRepository.getInstance().getPinByPinNO( accDTO.Called_Station_Id_Out );
	                	if( pindto != null ){
	    					accDTO.terClientAccountID = pindto.pinAccountID;
	    				}else{
	    					accDTO.terClientAccountID = -1L;
	    				}
	                	accDTO.terminating_IP_Address = ConfigurationConstants.orgBindIPStr;
	                }else{
	                	accDTO.forwardedCallByRoute = p_Dialog.routeForwarded;
	                	if( accDTO.rateAndLeaseDTOList != null && accDTO.rateAndLeaseDTOList.size() > 0 ){
			        		RateAndLeaseDetailsDTO leaseDTO = accDTO.rateAndLeaseDTOList.get(0);
			        		accDTO.orgRateID = leaseDTO.m_rateID;
	    					accDTO.orgDestCode = leaseDTO.m_DestCode;
			        	}
	                	// This branch runs only when there are no forwards, so this check never
	                	// sets orgDestCode here.
	                	if( p_Dialog.m_Forwards.size() > 0 ){
	    					accDTO.orgDestCode = "";
	    				}
	                }
	                ActiveCall.getInstance().activeCallDTO.offer( accDTO );
					// Calls to a registered user that were not forwarded by route produce no
					// external accounting.
					if( p_Dialog.m_callToRegisterdUser && !p_Dialog.routeForwarded ){
						return;
					}
					if( ConfigurationConstants.externalAuthType == 1 ){
						accDTO.callID = p_Dialog.m_TerCallID.toString();
						String dialedNumber = p_Dialog.m_orgDialedNumber;
						String username = p_Dialog.m_UserName;
						// With forwards, the external record reports the last forward's number as
						// the dialed number and its source user as the caller.
						if( p_Dialog.m_Forwards != null && p_Dialog.m_Forwards.size() > 0 ){
							ForwardInfo forwardInfo = p_Dialog.m_Forwards.get( p_Dialog.m_Forwards.size()-1 );
							dialedNumber = forwardInfo.forwardedNumber;
							accDTO.Called_Station_Id_In = p_Dialog.m_orgDialedNumber;
							accDTO.Called_Station_Id_Out = dialedNumber;
							accDTO.Calling_Station_Id = forwardInfo.srcUser;
							accDTO.User_Name = username;
						}
						RadiusAccountRequestSender.getInstance().addToQueue( accDTO );
					}else if( ConfigurationConstants.externalAuthType == 2 ){
						DiameterCCRUpdate.getInstance().fixPriorityQueue( p_Dialog );
					}
					}
					break;
				case 2://Stop Accounting
					// Stop is processed at most once per dialog; the flag is set before any work,
					// so a stop that throws is not retried.
					if( p_Dialog.m_accountingStop ){
						logger.debug("Duplicate Accounting Stop with CallID:"+accDTO.Acct_Session_Id);
						return;
					}else{
						p_Dialog.m_accountingStop = true;
					}
					
					accDTO.clientPackageID = p_Dialog.packageID;
					accDTO.clientPackageHistoryID = p_Dialog.packageHistoryID; 
					if( p_Dialog.callingCardCall ){
						accDTO.callType = 4;
					}else if( p_Dialog.callBackCall ){
						accDTO.callType = 3;
					}
					
					logger.debug("setting package id:"+ p_Dialog.packageID +" to accounting request");
					
					logger.debug("Accounting Stop request.");
					
					if( p_Dialog.m_connectTime > 0 ){
						accDTO.h323_connect_time = p_Dialog.m_connectTime;
					}else{
						// No connect time means the call never connected; connect time and lease
						// start both become now, which makes the billed duration zero.
						accDTO.h323_connect_time = currentTime;
						p_Dialog.leaseEffectiveTime = currentTime;
					}
					
					// Without a ringing time, the connect time is used. For example, setup at
					// 1,000 ms and connect at 4,000 ms with no ringing gives Acct_Delay_Time
					// 3,000.
					if( p_Dialog.m_ringingReceivedTime == 0 ){
						p_Dialog.m_ringingReceivedTime = accDTO.h323_connect_time;
					}
					accDTO.Acct_Delay_Time = p_Dialog.m_ringingReceivedTime - accDTO.h323_setup_time;
					accDTO.h323_disconnect_time = currentTime;
					accDTO.h323_disconnect_cause = Integer.toHexString( disconnectCauseCode );
				
					if( HeartBeatConstant.MY_STATUS == 1 ){
						// Defaults to 0, which disables the ACD/ASR updates below, if the
						// configuration value is missing or not numeric.
						int advancedRouting = 0;
						try{
							advancedRouting = Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue( 25L ) );
						}catch(Exception e){}
					try{
						accDTO.orgMediaIP = IPConvert.stringToLong( new String( p_Dialog.orginatingMediaIP ) );
						accDTO.terMediaIP = IPConvert.stringToLong( new String( p_Dialog.m_OrgMediaProxyIP ) );
					}catch(Exception e){
					}
					logger.debug( "media ip:"+accDTO.orgMediaIP+ " and ter:"+accDTO.terMediaIP );
      				// Cause codes above 800 skip billing and go only to the auth-failed queue,
      				// with both destination codes set to authAndRoutingNumber.
      				if( disconnectCauseCode > 800 ){
      					accDTO.orgDestCode = p_Dialog.authAndRoutingNumber;
      					accDTO.terDestCode = p_Dialog.authAndRoutingNumber;
      					QueueManager.m_authFailedStopAccountingQueue.put( accDTO );
      				}else if( p_Dialog.m_TerCallID != null ){
      					ArrayList<RateAndLeaseDetailsDTO> rateAndLeaseDTOList = AuthProcessor.rateInfoByOriginatingKey.get( p_Dialog.orgTableKey );
						
						// Billing runs only when the disconnect time is strictly after the connect
						// time; otherwise the call is written as failed.
						if( accDTO.h323_disconnect_time > accDTO.h323_connect_time ){
							accDTO.rateAndLeaseDTOList = rateAndLeaseDTOList;
							// Seconds since the lease became effective, truncated. For example,
							// lease start 10,000 ms and disconnect 95,000 ms give 85.
							int duration = (int) (((accDTO.h323_disconnect_time - p_Dialog.leaseEffectiveTime) / 1000));
							
							// do not bill beyond the currently granted lease
							if( duration > p_Dialog.currentLeaseDuration && rateAndLeaseDTOList != null && rateAndLeaseDTOList.size() > 0 ){
								// Clamps the disconnect time to the end of the lease. For example,
								// a 60 s lease starting at 10,000 ms clamps 95,000 to 70,000.
								accDTO.h323_disconnect_time = p_Dialog.leaseEffectiveTime + ( p_Dialog.currentLeaseDuration*1000 );
								logger.debug("adjusted time is:"+accDTO.h323_disconnect_time);
							}
							AuthProcessor.getInstance().calculateBilledAmount( p_Dialog, accDTO.h323_disconnect_time );
							// The rate info is dropped once billed, so a later lookup by
							// orgTableKey finds nothing for this dialog.
							AuthProcessor.rateInfoByOriginatingKey.remove( p_Dialog.orgTableKey );
							accDTO.accessNumberBuyingRateId = p_Dialog.didBuyingRateID;
							accDTO.accessNumberSellingRateId = p_Dialog.didSellingRateID;
	      					
	      					if( p_Dialog.m_Forwards.size() > 0 ){
	      						logger.debug("forward size is:"+p_Dialog.m_Forwards.size());
	      						// Defaults to 1 when the value is absent or not numeric, which
	      						// keeps pin-to-pin calls free.
	      						int pintoPinFreeCall = 1;
	      						try{
		    						pintoPinFreeCall = Integer.parseInt( RadiusConfiguration.getInstance().getConfigurationValue( 30L ) );
		    					}catch( Exception e ){}
	      						for( int i = 0; i < p_Dialog.m_Forwards.size(); i++ ){
	      			        		AccountingRequestDTO forwardedAccounting = accDTO.clone();
	      			        		forwardedAccounting.rateAndLeaseDTOList = new ArrayList<RateAndLeaseDetailsDTO>();
	      			        		// the forwarder pays his leg from his balance, not from the caller's package
	      			        		forwardedAccounting.clientPackageID = -1;
	      			        		forwardedAccounting.orgClientAccountID = p_Dialog.m_Forwards.get( i ).forwardClientAccountID;
	      			        		long childAccountID = forwardedAccounting.orgClientAccountID;
	      			        		if( rateAndLeaseDTOList != null ){
	      			        			
		      			        		// move the entries that belong to this forward leg into its own list
		      			        		for( int j = 0; j < rateAndLeaseDTOList.size(); j++ ){
		      			        			if( j == 0 ){
		      			        				forwardedAccounting.forwardedCallByRoute = p_Dialog.routeForwarded;
		      			        			}
		      			        			
		      			        			RateAndLeaseDetailsDTO dto = rateAndLeaseDTOList.get(j);
		      			        			if( forwardedAccounting.orgClientAccountID == dto.m_accountID || childAccountID == dto.m_childAccountID ){
		      			        				forwardedAccounting.orgBilledAmount = dto.m_AggregateBilledAmount;
		      			        				forwardedAccounting.orgBilledDuration = dto.m_billedDuration;
		      			        				forwardedAccounting.orgRateID = dto.m_rateID;
		      			        				forwardedAccounting.orgDestCode = dto.m_DestCode;
		      			        				logger.debug("org Billed Information set");
		      			        				if( forwardedAccounting.orgClientAccountID == dto.m_accountID ){
		      			        					// An entry owned directly by the leg's account goes
		      			        					// to the front, so index 0 of the leg's list is its
		      			        					// own rate.
		      			        					forwardedAccounting.rateAndLeaseDTOList.add( 0, rateAndLeaseDTOList.get(j) );
		      			        				}else{
		      			        					forwardedAccounting.rateAndLeaseDTOList.add( rateAndLeaseDTOList.get(j) );
		      			        				}
		      			        				rateAndLeaseDTOList.remove( j );
		      			        				j--;
		      			        				childAccountID = dto.m_accountID;
		      			        			}
		      			        		}
	      			        		}
	      			        		// Legs other than the last are not tied to a route and use the
	      			        		// outgoing number as their destination code.
	      			        		if( i != p_Dialog.m_Forwards.size()-1 ){
	      			        			forwardedAccounting.routeID = 0;
	      			        			forwardedAccounting.terDestCode = forwardedAccounting.Called_Station_Id_Out;
	      			        		}
	      			        		// The first leg is always treated as an intermediate leg, even
	      			        		// when it is the only forward.
	      			        		if( i < p_Dialog.m_Forwards.size()-1 || i == 0 ){
	      			        			forwardedAccounting.terminating_IP_Address = ConfigurationConstants.orgBindIPStr;
	      			        			forwardedAccounting.Called_Station_Id_Out = p_Dialog.m_Forwards.get(i).forwardedNumber;
	      			        			logger.debug("called station id out:"+forwardedAccounting.Called_Station_Id_Out);
	      			        			PinDTO pindto = PinRepository.getInstance().getPinByPinNO( p_Dialog.m_Forwards.get(i).forwardedNumber );
	      			        			if( pindto != null ){
	      			        				logger.debug(" forward number is pin");
	      			        				PinDTO srcPinDTO = PinRepository.getInstance().getPinByAccountID( p_Dialog.m_orgClientID );
	      			        				forwardedAccounting.terClientAccountID = pindto.pinAccountID;
	      			        				// The leg is free only when both the forwarded number
	      			        				// and the originating account are pins and the
	      			        				// configuration value is 1; it then carries no rate
	      			        				// list, so no client call counts are decreased for it.
	      			        				if( srcPinDTO != null && pintoPinFreeCall == 1 ){
	      			        					logger.debug("pin to pin free call");
	      			        					logger.debug("setting free for first forward number as pin to pin is free");
	      			        					forwardedAccounting.forwardedCallByRoute = false;
	      			        					forwardedAccounting.callType = 1;
	      			        					forwardedAccounting.rateAndLeaseDTOList = null;
	      			        				}
	      			        			}
	      			        			forwardedAccounting.Acct_Status_Type = 6;
		      			        	}
	      			        		forwardedAccounting.h323_remote_address = ConfigurationConstants.orgBindIPStr;
	      			        		forwardedAccounting.Called_Station_Id_In = p_Dialog.m_Forwards.get(i).forwardedNumber;
	      			        		forwardedAccounting.User_Name = p_Dialog.m_Forwards.get( i ).srcUser;
	      			        		logger.debug("forward accounting src user:"+forwardedAccounting.User_Name+" ter ip address:"+forwardedAccounting.terminating_IP_Address);
									// The ";fwd" suffix keeps a forward leg's key distinct from
									// the parent record's key for the same call.
									forwardedAccounting.uniqueCheckingStr = p_Dialog.m_TerCallID.toString()+";"+forwardedAccounting.h323_setup_time+";"+forwardedAccounting.Called_Station_Id_In+";"+forwardedAccounting.terminating_IP_Address+";fwd";
	      			        			logger.debug("decreasing org client call for forward call session id:"+p_Dialog.acctSessionID);
	      			        				decreaseTotalCallsForClient( forwardedAccounting.rateAndLeaseDTOList );
			        					logger.debug("route id for forward accounting is:"+forwardedAccounting.routeID);
			        					ActiveCall.getInstance().activeCallDTO.offer( forwardedAccounting );
			        					forwardedAccounting.accountingRequestID = DatabaseManager.getInstance().getNextSequenceId("vbStop_Accounting_Request");
										if( !ConfigurationConstants.delaySuccessfulCDRWriting ){
											QueueManager.m_successfulStopAccountingQueue.put( forwardedAccounting );
										}
										QueueManager.m_CDRSQLQueue.put( forwardedAccounting );
	      						}
	      						// Once the legs are written, the parent record describes the hop
	      						// from the original dialed number to this node.
	      						accDTO.Acct_Status_Type = 2;
	      						accDTO.Called_Station_Id_Out = accDTO.Called_Station_Id_In;
	    		        		PinDTO pindto = PinRepository.getInstance().getPinByPinNO( accDTO.Called_Station_Id_Out );
	    		        		accDTO.routeID = 0;
	    		        		accDTO.terPrefix = "";
	    		        		accDTO.terDestCode = accDTO.Called_Station_Id_Out;
	      			        	if( pindto != null ){
	      			        		PinDTO srcPinDTO = PinRepository.getInstance().getPinByAccountID( p_Dialog.m_orgClientID );
	    					 		accDTO.terClientAccountID = pindto.pinAccountID;
	    					 		if( pintoPinFreeCall == 1 && srcPinDTO != null ){
    		        					logger.debug("pin to pin free call");
    		        					logger.debug("setting free for first forward number as pin to pin is free");
    		        					accDTO.forwardedCallByRoute = false;
    		        					accDTO.callType = 1;
    		        					accDTO.forwardedCallByRoute = false;
    		        					accDTO.rateAndLeaseDTOList = null;
    		        				}
	    					 	}
	    					 	accDTO.terminating_IP_Address = ConfigurationConstants.orgBindIPStr;
	      					}else{
	      						accDTO.forwardedCallByRoute = p_Dialog.routeForwarded;
	      					}
	    					accDTO.uniqueCheckingStr = p_Dialog.m_TerCallID.toString()+";"+accDTO.h323_setup_time+";"+accDTO.Called_Station_Id_In+";"+accDTO.terminating_IP_Address;
	    					accDTO.accountingRequestID = DatabaseManager.getInstance().getNextSequenceId("vbStop_Accounting_Request");
	    					if( !ConfigurationConstants.delaySuccessfulCDRWriting ){
								QueueManager.m_successfulStopAccountingQueue.put( accDTO );
							}
	    					QueueManager.m_CDRSQLQueue.offer( accDTO );
	    					// A route ID of -1 is excluded; the ACD value is the connected time in
	    					// whole seconds.
	    					if( advancedRouting == 1 && accDTO.routeID != -1 ){
	    						ACDASRUtil.getInstanceOf().updateACDASR( accDTO.routeID, true, ( accDTO.h323_disconnect_time- accDTO.h323_connect_time )/1000 );
	    					}
	    					logger.debug("decreasing org client :"+accDTO.orgClientAccountID+" call for session id:"+p_Dialog.acctSessionID);
	    					decreaseTotalCallsForClient( accDTO.rateAndLeaseDTOList );
	    					if( !p_Dialog.m_callToRegisterdUser || p_Dialog.routeForwarded ){
	    						if( ConfigurationConstants.externalAuthType == 1 ){
	    							accDTO.callID = p_Dialog.m_TerCallID.toString();
	    							String dialedNumber = p_Dialog.m_orgDialedNumber;
	    							String username = p_Dialog.m_UserName;
	    							//only exception for forwarded call
	    							if( p_Dialog.m_Forwards != null && p_Dialog.m_Forwards.size() > 0 ){
	    								ForwardInfo forwardInfo = p_Dialog.m_Forwards.get( p_Dialog.m_Forwards.size()-1 );
    									dialedNumber = forwardInfo.forwardedNumber;
    									accDTO.Called_Station_Id_In = p_Dialog.m_orgDialedNumber;
    									accDTO.Called_Station_Id_Out = dialedNumber;
    									accDTO.Calling_Station_Id = forwardInfo.srcUser;
    									accDTO.User_Name = username;
	    							}
	    							RadiusAccountRequestSender.getInstance().addToQueue( accDTO );
	    						}
	    					}
      					}else{
      						logger.debug("called station id in :"+accDTO.Called_Station_Id_In+" and out:"+accDTO.Called_Station_Id_Out );
      						// no terminating address and no forwarded leg to report: no CDR is written
      						if(( accDTO.terminating_IP_Address==null|| accDTO.terminating_IP_Address.equals("0.0.0.0")) && !p_Dialog.m_sendAccountingForFowardedLeg ){
      							logger.debug("not inserting cdr as no ter ip found  and not failed completely");
      							return;
      						}
      						if( p_Dialog.m_Forwards.size() > 0 ){
								if( p_Dialog.m_sendAccountingForFowardedLeg ){
									logger.debug("sending forward call accounting...");
									for( int i = 0; i < p_Dialog.m_Forwards.size(); i++ ){
										AccountingRequestDTO forwardedAccounting = accDTO.clone();
										forwardedAccounting.orgClientAccountID = p_Dialog.m_Forwards.get( i ).forwardClientAccountID;
										if( i == 0 ){
		      			        			forwardedAccounting.forwardedCallByRoute = p_Dialog.routeForwarded;
		      			        		}
										if( i != p_Dialog.m_Forwards.size()-1 ){
		      			        			forwardedAccounting.routeID = 0;
		      			        			forwardedAccounting.terDestCode = forwardedAccounting.Called_Station_Id_Out;
		      			        		}
										// On failure, only intermediate legs are rewritten to this
										// node and given status type 6; the last leg keeps the
										// route details.
										if( i < p_Dialog.m_Forwards.size()-1 ){
											forwardedAccounting.terminating_IP_Address = ConfigurationConstants.orgBindIPStr;
		      			        			forwardedAccounting.Called_Station_Id_Out = p_Dialog.m_Forwards.get(i).forwardedNumber;
		      			        			forwardedAccounting.routeID = 0;
		      			        			PinDTO pindto = PinRepository.getInstance().getPinByPinNO( p_Dialog.m_Forwards.get(i).forwardedNumber );
		      			        			if( pindto != null ){
		    		        					forwardedAccounting.terClientAccountID = pindto.pinAccountID;
		    		        				}else{
		    		        					forwardedAccounting.terClientAccountID = -1L;
		    		        				}
		      			        			forwardedAccounting.Acct_Status_Type = 6;
										}
										forwardedAccounting.h323_remote_address = ConfigurationConstants.orgBindIPStr;
	      			        			forwardedAccounting.Called_Station_Id_In = p_Dialog.m_Forwards.get(i).forwardedNumber;
	      			        			forwardedAccounting.User_Name = p_Dialog.m_Forwards.get( i ).srcUser;
	      			        			forwardedAccounting.uniqueCheckingStr = p_Dialog.m_TerCallID.toString()+";"+forwardedAccounting.h323_setup_time+";"+forwardedAccounting.Called_Station_Id_In+";"+forwardedAccounting.terminating_IP_Address;
										ActiveCall.getInstance().activeCallDTO.offer( forwardedAccounting );
										QueueManager.m_failedStopAccountingQueue.put( forwardedAccounting );
									}
									accDTO.Called_Station_Id_Out = accDTO.Called_Station_Id_In;
									accDTO.terClientAccountID = -1L;
									accDTO.terPrefix = "";
									PinDTO pindto = PinRepository.getInstance().getPinByPinNO( accDTO.Called_Station_Id_Out );
									if( pindto != null ){
										accDTO.terClientAccountID = pindto.pinAccountID;
									}
									accDTO.terminating_IP_Address = ConfigurationConstants.orgBindIPStr;
								}else{
		    						// When forward legs are not reported separately, the single
		    						// failed record is presented as coming from the last forward.
		    						accDTO.User_Name = p_Dialog.m_Forwards.get( p_Dialog.m_Forwards.size() - 1 ).srcUser;
		    			        	accDTO.Called_Station_Id_In = p_Dialog.m_Forwards.get( p_Dialog.m_Forwards.size() - 1 ).forwardedNumber;
		    						accDTO.h323_remote_address = ConfigurationConstants.orgBindIPStr;
		    						accDTO.uniqueCheckingStr = p_Dialog.m_TerCallID.toString()+";"+accDTO.h323_setup_time+";"+accDTO.Called_Station_Id_In+";"+accDTO.terminating_IP_Address;
		    						accDTO.terClientAccountID = -1L;
		    						accDTO.terPrefix = "";
		    						PinDTO pindto = PinRepository.getInstance().getPinByPinNO( accDTO.Called_Station_Id_Out );
			      			        if( pindto != null ){
			      			        	accDTO.terClientAccountID = pindto.pinAccountID;
			      			        }
									}
		    				 	accDTO.Acct_Status_Type = 2;
									// When the active call is kept, the record is attributed to
									// the last forward's client account.
									if( !deleteActiveCall ){
										accDTO.orgClientAccountID = p_Dialog.m_Forwards.get( p_Dialog.m_Forwards.size() - 1 ).forwardClientAccountID;
									}
		    				 }else{
		    					accDTO.forwardedCallByRoute = p_Dialog.routeForwarded;
		    				}
	    					accDTO.uniqueCheckingStr = p_Dialog.m_TerCallID.toString()+";"+accDTO.h323_setup_time+";"+accDTO.Called_Station_Id_In+";"+accDTO.terminating_IP_Address;
	    					if( advancedRouting == 1 && accDTO.routeID != -1 ){
	    						ACDASRUtil.getInstanceOf().updateACDASR( accDTO.routeID, false, 0 );
	    					}
	    					// Restores the rate list fetched for this dialog, since a failed call
	    					// never reached the billing branch that attaches it.
	    					accDTO.rateAndLeaseDTOList = rateAndLeaseDTOList;
      							QueueManager.m_failedStopAccountingQueue.put( accDTO );
	    					if( !p_Dialog.m_callToRegisterdUser || p_Dialog.routeForwarded ){
	    						if( ConfigurationConstants.externalAuthType == 1 ){
	    							// The external record is a clone, so its forward-specific
	    							// numbers do not alter the CDR already queued.
	    							AccountingRequestDTO cloneDTO = accDTO.clone();
	    							cloneDTO.callID = p_Dialog.m_TerCallID.toString();
	    							String dialedNumber = p_Dialog.m_orgDialedNumber;
	    							//only exception for forwarded call
	    							if( p_Dialog.m_Forwards != null && p_Dialog.m_Forwards.size() > 0 ){
	    								ForwardInfo forwardInfo = p_Dialog.m_Forwards.get( p_Dialog.m_Forwards.size()-1 );
    									dialedNumber = forwardInfo.forwardedNumber;
    									cloneDTO.Called_Station_Id_In = p_Dialog.m_orgDialedNumber;
    									cloneDTO.Called_Station_Id_Out = dialedNumber;
	    								cloneDTO.Calling_Station_Id = forwardInfo.srcUser;
	    							}
	    							RadiusAccountRequestSender.getInstance().addToQueue( cloneDTO );
	    						}else if( ConfigurationConstants.externalAuthType == 2 ){
	    							AccountingRequestDTO cloneDTO = accDTO.clone();
	    							cloneDTO.Acct_Session_Time = p_Dialog.ivrDuration;
	    							cloneDTO.callID = p_Dialog.m_TerCallID.toString();
	    							cloneDTO.accessNumberBuyingRateId = p_Dialog.m_dtmfTryCount++;
    								p_Dialog.didSellingRateID = -1;
	    							DiameterCCRTermination.getInstance().diameterCCRTerminationQueue.offer( cloneDTO );
	    						}
	    					}
      					}
      				}
					}
					// Pairs with the increment on setup, so the running-call count and the route's
					// call count are released exactly once, only for callers that delete the
					// active call.
					if( deleteActiveCall ){
	  	        		logger.debug("decreasing Running Call for session id:"+p_Dialog.acctSessionID);
	  	        		totalRunningCalls--;
	  	        		// A failure in the route lookup or decrement is logged and does not stop
	  	        		// the active-call update below.
	  	        		try{
	    		        	if( p_Dialog.m_Routes != null && p_Dialog.m_Routes.size() > 0 ){
	    			    		RouteInfoDTO routeInfoDTO = p_Dialog.m_Routes.get( p_Dialog.m_CurrentRoute );
	    			    		routeInfoDTO.decreaseCall( p_Dialog.acctSessionID );
	    		        	}
	    		        }catch(Exception ee){
	    		        	logger.fatal("Exception for session ID:"+ p_Dialog.acctSessionID,ee);
	    		        }
				      	ActiveCall.getInstance().activeCallDTO.offer( accDTO );
	  	        	}
					break;
				case 3: //Accouting SetUp
					// A setup that arrives after stop is ignored, so the counts already released
					// on stop are not increased again.
					if( p_Dialog.m_accountingStop ){
						logger.debug("got accounting setup after accounting stop message for session id:"+p_Dialog.acctSessionID);
						return;
					}else if( p_Dialog.m_accountingSetUp ){
						logger.debug("Duplicate Accounting Setup " +" with CallID:"+accDTO.Acct_Session_Id);
						return;
					}else{
						p_Dialog.m_accountingSetUp = true;
					}
					logger.debug("Accounting SetUP request.");
					accDTO.h323_setup_time = currentTime;
					// The rate list fetched here is used to count the call per client; stop uses
					// the same key to decrease the count.
					accDTO.rateAndLeaseDTOList = AuthProcessor.rateInfoByOriginatingKey.get( p_Dialog.orgTableKey );
					logger.debug("Increasing Running Call for session id:"+ p_Dialog.acctSessionID );
					++totalRunningCalls;
					logger.debug("increasing org client :"+accDTO.orgClientAccountID+" call for session id:"+p_Dialog.acctSessionID);
					increaseTotalCallsForClient( accDTO.rateAndLeaseDTOList );
					increaseRouteWiseCall( p_Dialog, accDTO.routeID );
					
					if( HeartBeatConstant.MY_STATUS == 1 ){
						accDTO.forwardedCallByRoute = p_Dialog.routeForwarded;
						if( accDTO.rateAndLeaseDTOList != null && accDTO.rateAndLeaseDTOList.size() > 0 ){
			        		RateAndLeaseDetailsDTO leaseDTO = accDTO.rateAndLeaseDTOList.get(0);
			        		accDTO.orgRateID = leaseDTO.m_rateID;
	    					accDTO.orgDestCode = leaseDTO.m_DestCode;
			        	}
						if( p_Dialog.m_Forwards.size() > 0 ){
	    					accDTO.orgDestCode = "";
	    				}
						ActiveCall.getInstance().activeCallDTO.offer( accDTO );
					}
					return;
				default:
					logger.debug("Unknown Acct_Status_Type:"+accDTO.Acct_Status_Type);
					break;
			}
			
		}catch(Exception ex){
			if( p_Dialog != null ){
				logger.fatal("Exception for session ID:"+ p_Dialog.acctSessionID,ex);
			}else{
				logger.debug("Exception at",ex);
			}
		}finally{
			// Runs after returns and exceptions alike, so every stop request processed while
			// MY_STATUS is 1, including duplicates and skipped CDRs, is offered to the CDR queue.
			if( HeartBeatConstant.MY_STATUS == 1 && statusCode == 2 ){
				QueueManager.m_CDRQueue.offer( accDTO );
			}
		}
	}


	/** counts one more running call for each client in the list */
	@Override
	public void increaseTotalCallsForClient(ArrayList<RateAndLeaseDetailsDTO>  rateAndLeaseDTOList)
	{
		// A null list is logged and ignored. An empty list changes nothing.
		if(rateAndLeaseDTOList == null)
		{
		    logger.debug("list is null");
			return;
		}
		
		for(int i = 0;i<rateAndLeaseDTOList.size();i++)
		{
			long clientAccountID = ((RateAndLeaseDetailsDTO)rateAndLeaseDTOList.get(i)).m_accountID;
			
			// A client with no entry counts from 0, so its first call stores 1.
			Integer totalCall = totalCallByClientID.get(clientAccountID);
			int calls = 0;
			if(totalCall !=null)
				calls = totalCall;
			logger.debug("total call running for client :"+ClientRepository.getInstance().getClient(clientAccountID).getCustomerID()+" is:"+calls);
			totalCallByClientID.put(clientAccountID,calls+1);
		}
	}

	@Override
	public void decreaseTotalCallsForClient(ArrayList<RateAndLeaseDetailsDTO> rateAndLeaseDTOList)
	   {
	     if (rateAndLeaseDTOList == null) {
	       logger.debug("  list is null");

	       return;
	     }

	     for (int i = 0; i < rateAndLeaseDTOList.size(); i++) {
	       long clientAccountID = ((RateAndLeaseDetailsDTO)rateAndLeaseDTOList.get(i)).m_accountID;

	       Integer totalCall = (Integer)this.totalCallByClientID.get(Long.valueOf(clientAccountID));

	       // The count is never lowered below 0, and clients with no entry are skipped. Extra
	       // decreases do nothing.
	       if ((totalCall != null) && (totalCall.intValue() > 0)) {
	         this.totalCallByClientID.put(Long.valueOf(clientAccountID), Integer.valueOf(totalCall.intValue() - 1));

	         logger.debug("total  running after dropping current calls  :" + ClientRepository.getInstance().getClient(clientAccountID).getCustomerID() + " is:" + (totalCall.intValue() - 1));
	       }
	     }
	   }
	/**this will stop media transmission for a certain Session **/
	@Override
	public synchronized void stopRtpTrasmission(Dialog p_Dialog,byte[] p_mediaProxyBuffer)
	{
		stopRtpTrasmission(p_Dialog,p_mediaProxyBuffer,false);
	}
	
	/**this will stop media transmission for a certain Session formOrg is true if request from original call**/
	public synchronized void stopRtpTrasmission(Dialog p_Dialog,byte[] p_mediaProxyBuffer,boolean p_fromOrg)
	{
		try
		{
		   // A dialog with no originating audio proxy port never had media set up, so no stop
		   // message is sent.
		   if(p_Dialog.callOriginatingMediaProxyAudioPort == null)
		   {
			   return;
		   }
		   // A conference leg asks for a drop using the host dialog's table key (attribute 124)
		   // and flags whether the request came from the originating call (127: 1 or 0). An
		   // ordinary call sends a plain stop (type 3) keyed by its own table key.
		   if(p_Dialog.confereceHostCallID != null)
		   {
			   logger.debug("sending drop from confernece call");
			   MediaUtils.prepareMessage(p_mediaProxyBuffer,117);
			   Dialog hostDialog = QueueManager.m_TerTable.get(p_Dialog.confereceHostCallID);
			   MediaUtils.addAttribute(124,hostDialog.orgTableKey.arr,0,
				   hostDialog.orgTableKey.length,p_mediaProxyBuffer);
			   MediaUtils.addAttribute(127,(p_fromOrg?1:0),p_mediaProxyBuffer);
			   int length = MediaUtils.addAttribute(8, p_Dialog.orgTableKey.arr, p_Dialog.orgTableKey.offset, p_Dialog.orgTableKey.length, p_mediaProxyBuffer);
			   MediaMsgProcessor.getInstance().send(p_mediaProxyBuffer, length, p_Dialog.mediaAddress, p_Dialog.mediaProxyPort);
		   }
		   else
		   {
			   MediaUtils.prepareMessage(p_mediaProxyBuffer,3);
		       int mediaMessageLength = MediaUtils.addAttribute(8, p_Dialog.orgTableKey.arr, p_Dialog.orgTableKey.offset, p_Dialog.orgTableKey.length, p_mediaProxyBuffer);
		       MediaMsgProcessor.getInstance().send(p_mediaProxyBuffer, mediaMessageLength, p_Dialog.mediaAddress, p_Dialog.mediaProxyPort);
		   }
		}
		catch(Exception ex)
		{
			// Failures are logged and not rethrown, so call teardown goes on even if the media
			// proxy message cannot be built or sent.
			logger.fatal("Exception for session ID:"+p_Dialog.acctSessionID , ex);
		}
	}
	
	/**
	 * Reads a re-INVITE SDP, tells the media proxy to start (202) or stop (203) video on proxied
	 * routes, stores video endpoints on non-proxied routes, and answers with a 200 OK toward the
	 * other side. All exceptions are logged here.
	 */
	void startAndStopVideo(Dialog p_Dialog ,boolean fromTer,SIPDTO p_SipDTO)
	{
		try
		{
			byte[] audioPort = null;
			byte[] videoPort = null;
			int orgAudioMediaPort = 0;
			int videoMediaPort = 0;
			boolean mediaChanged = false;
			byte[] conIP = null;
			int mediaIpType = 6;
			int videoPortType = 22;
			// The attribute types depend on direction. The terminating side uses IP type 6 and
			// video port type 22, and the originating side uses 4 and 23.
			if(!fromTer)
			{
				  mediaIpType = 4;
				  videoPortType = 23;
			}
			boolean proxyMedia = p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute).isProxy;
			if(p_SipDTO.m_SdpMessage.m_headerSdpConnectionList.size()>0)
			{
				// Only the last c= line is used as the media address for both audio and video.
				SdpConnection sdpCon = p_SipDTO.m_SdpMessage.m_headerSdpConnectionList.get(p_SipDTO.m_SdpMessage.m_headerSdpConnectionList.size()-1);
				conIP = new byte[sdpCon.m_AddressLength];
				System.arraycopy(p_SipDTO.m_data, sdpCon.m_Address, conIP, 0,sdpCon.m_AddressLength);
				int videoMediaIndex = -1;
				for(int i=0;i<p_SipDTO.m_SdpMessage.m_headerSdpMediaList.size();i++)
				{
					SdpMedia sdpMedia = p_SipDTO.m_SdpMessage.m_headerSdpMediaList.get(i);
					byte[] mediaType =    MessageUtil.copy(p_SipDTO.m_data, sdpMedia.m_mediaType, sdpMedia.m_mediaTypeLength);
					if(Arrays.equals(mediaType, DeclareHeaderValue.m_sdpMediaAudio))
					{
						audioPort =  MessageUtil.copy(p_SipDTO.m_data,sdpMedia.m_mediaPort,sdpMedia.m_mediaPortLength);
						orgAudioMediaPort = (int)MessageUtil.byteToLong(audioPort);
						mediaChanged = true;
					}
					else if(Arrays.equals(mediaType, DeclareHeaderValue.m_sdpMediaVideo))
					{
						logger.debug("found media type video");
						videoPort =  MessageUtil.copy(p_SipDTO.m_data,sdpMedia.m_mediaPort,sdpMedia.m_mediaPortLength);
						videoMediaPort = (int)MessageUtil.byteToLong(videoPort);
						mediaChanged = true;
						videoMediaIndex = i;
					}	
				}
				// Only proxied routes ask the media proxy to open or close a video stream.
				// Non-proxied routes just record the ports below.
				if(proxyMedia ) // if this route is proxied media
				{
				// A video port of 0, or no m=video line at all, is treated as video switched off.
				if(videoMediaPort > 0)
				{
					logger.debug("got request for video call");
					int mediaMessageLength;
					MediaUtils.prepareMessage(mediaProxyMessageBuffer,202);
					MediaUtils.addAttribute(videoPortType,videoMediaPort,mediaProxyMessageBuffer);
					MediaUtils.addAttribute(mediaIpType, p_SipDTO.m_data,
							sdpCon.m_Address, sdpCon.m_AddressLength, mediaProxyMessageBuffer);
					SdpMedia sdpMedia = p_SipDTO.m_SdpMessage.m_headerSdpMediaList.get(videoMediaIndex);
					for(int i = 0 ; i< sdpMedia.m_payloadList.size() ;i++)
					{
						int[] couple = sdpMedia.m_payloadList.get(i);
						MediaUtils.addAttribute(26,p_SipDTO.m_data,couple[0],couple[1],mediaProxyMessageBuffer);
					}
					// The originating audio port is sent only when the offer came from the
					// originating side.
					if(!fromTer)
						MediaUtils.addAttribute(5,orgAudioMediaPort,mediaProxyMessageBuffer);
					mediaMessageLength = MediaUtils.addAttribute(8, p_Dialog.orgTableKey.arr, p_Dialog.orgTableKey.offset, p_Dialog.orgTableKey.length, mediaProxyMessageBuffer);
					logger.debug("Sending request to create video thread to  Media:"+p_Dialog.mediaAddress);
					MediaMsgProcessor.getInstance().send(mediaProxyMessageBuffer, mediaMessageLength, p_Dialog.mediaAddress, p_Dialog.mediaProxyPort);
				}
				else
				{
					logger.debug("video is off..");
 					// A stop request is sent only if a terminating video port was recorded
 					// earlier. Clearing both proxy ports first also keeps the video m= line out of
 					// a later 200 OK to the terminating side.
 					if(p_Dialog.m_TerVideoPort != null)
 					{
 						logger.debug("request to get stop video call...");
						MediaUtils.prepareMessage(mediaProxyMessageBuffer,203);
						p_Dialog.m_OrgMediaProxyPort = null;
						p_Dialog.m_TerMediaProxyPort= null;
						int mediaMessageLength = MediaUtils.addAttribute(8, p_Dialog.orgTableKey.arr, p_Dialog.orgTableKey.offset, p_Dialog.orgTableKey.length, mediaProxyMessageBuffer);
						logger.debug("Sending request to create vidoe thread to  Media:"+p_Dialog.mediaAddress);
						MediaMsgProcessor.getInstance().send(mediaProxyMessageBuffer, mediaMessageLength, p_Dialog.mediaAddress, p_Dialog.mediaProxyPort);					
 					}
				}
			  }
				// Without a media proxy, the far side's video port and connection IP are stored on
				// the dialog for the opposite leg: an offer from the originating side fills the
				// Ter fields, and one from the terminating side fills the Org fields.
				if(videoMediaPort > 0  && !proxyMedia) // it is not proxy media
				{
					if(!fromTer)
					{
						p_Dialog.m_TerVideoPort = videoPort;
						p_Dialog.m_TerMediaProxyIP = conIP;
					}
					else
					{
						p_Dialog.m_OrgVideoPort = videoPort;
						p_Dialog.m_OrgMediaProxyIP = conIP;	
					}
				}
			}
			// A request from the terminating side is answered toward the originating side, and one
			// from the originating side is answered toward the terminating side. In both cases a
			// reply goes out only if an audio or video m= line was found.
			if(fromTer)
			{
				logger.debug("sedning ok to src for media changed..");
				if(mediaChanged)
				{
					try
					{
						logger.debug("media proxy ip before :"+ new String(p_Dialog.m_OrgMediaProxyIP));
						MessageFactory.getInstance().createResponseToOrg(p_SipDTO, p_Dialog, 200, packet, sdpBuffer,DeclareHeaderValue.m_sdpAttributeSendRecv);
					iTelSwitchApplication.sendSignalMessage(p_Dialog.orgSenderSocket, packet, p_Dialog.acctSessionID, (short) 2);
        			 
        	    	// The same packet is queued for retransmission 500 ms from now in
        	    	// INVITE_OK_SENT state, so the 200 OK is resent until the timer entry is
        	    	// cleared.
        	    	TimerManager.getTimerQueue(500).offer( new TimeOutElement(p_Dialog, packet, Dialog.ProxyState.INVITE_OK_SENT, TimeOutElement.TimeOutType.RETRANSMISSION_TIMEOUT, (System.currentTimeMillis()+500L),p_Dialog.m_CurrentRoute,(short) 2,p_Dialog.orgSenderSocket));
					}catch(Exception ee)
					{
						logger.fatal("Exception at sending 200 ok to org:",ee);
					}
				}
			}
			else
			{
				if(mediaChanged)
				{
					logger.debug("from src media changed ...so sending 200 ok to ter");
					//send 200 ok to ter
					try
					{
					createAndSend200MessageToTer(p_Dialog,p_SipDTO);
					}catch(Exception e)
					{
						logger.debug("Exception at creating packet",e);
					}
				}
			}
		}catch(Exception ee)
		{
			logger.fatal("Exception at starting and stoping video:",ee);
		}
	}

	/**
	 * Builds the 200 OK for the terminating leg by hand from the dialog's terminating-side
	 * Call-ID, tags, branch and CSeq. The SDP advertises the terminating media proxy IP and ports,
	 * with codecs and rtpmap lines copied from the received SDP.
	 */
	private void createAndSend200MessageToTer(Dialog p_Dialog,SIPDTO p_SipDTO) 
	{
		logger.debug("at create and send 200 ok to ter");
		String terUser = new String(p_Dialog.m_TerToUserName);
		String fromUser = new String(p_Dialog.m_UserName);
		StringBuilder response = new StringBuilder();
		
		RouteInfoDTO routeInfo = null;
		// routeInfo stays null when the dialog has no routes, and the From line below dereferences
		// it.
		if(p_Dialog.m_Routes != null)
				routeInfo = p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute);
		
		String message = "SIP/2.0 200 OK\r\n"+
			"Via: SIP/2.0/UDP "+ConfigurationConstants.terBindIPStr+":"+new String(ConfigurationConstants.terBindPort)+";branch="+new String(p_Dialog.m_TerBranch)+"\r\n"+
			"From: \""+routeInfo.dialedNumber+"\" <sip:"+routeInfo.dialedNumber+"@"+routeInfo.TerminatingIP+":"+routeInfo.TerminatingPort+">;tag="+new String(p_Dialog.m_TerToTag)+"\r\n"+
			"To: <sip:"+fromUser+"@"+ConfigurationConstants.terBindIPStr+":"+new String(ConfigurationConstants.terBindPort)+">"+";tag="+new String(p_Dialog.m_TerFromTag)+"\r\n"+
			"Call-Id: "+p_Dialog.m_TerCallID.toString()+"\r\n"+
			"Contact: \""+terUser+"\" <sip:"+terUser+"@"+ConfigurationConstants.terBindIPStr+":"+new String(ConfigurationConstants.terBindPort)+">\r\n"+
			"Max-Forwards: 70\r\n"+
			"CSeq: "+new String(p_Dialog.m_TerCSeq) +" INVITE\r\n"+
			"Content-Type: application/sdp\r\n";

			String sdp = "v=0\r\n"+
		  			     "o=- 22469580 22469580 IN IP4 "+new String(p_Dialog.m_TerMediaProxyIP)+"\r\n"+
		  			 	 "s="+ new String(iTelSwitchApplication.session)+"\r\n"+
		  			     "c=IN IP4 "+new String(p_Dialog.m_TerMediaProxyIP)+"\r\n"+
		  			     "t=0 0\r\n";
			 
			 for(int i=0;i<p_SipDTO.m_SdpMessage.m_headerSdpMediaList.size();i++)
			 {
				 SdpMedia sdpMedia = p_SipDTO.m_SdpMessage.m_headerSdpMediaList.get(i);
				byte[] mediaType =    MessageUtil.copy(p_SipDTO.m_data, sdpMedia.m_mediaType, sdpMedia.m_mediaTypeLength);
				if(Arrays.equals(mediaType, DeclareHeaderValue.m_sdpMediaAudio))
				{
					sdp+="m=audio "+ new String(p_Dialog.m_TerMediaProxyPort) +" RTP/AVP";
					int payLoadSize = sdpMedia.m_payloadList.size();
					for(int ii = 0 ; ii<payLoadSize;ii++)
					{
						int[] couple = sdpMedia.m_payloadList.get(ii);
						sdp += " "+new String(p_SipDTO.m_data,couple[0],couple[1]);
					}
			
					sdp+="\r\n";
					int arrSize =  sdpMedia.m_SdpMediaAttribute.m_headerSdpMediaAttributeRtpmap.size();
					for(int ii = 0 ;ii<arrSize;ii++)
					{
						int[] couple =  sdpMedia.m_SdpMediaAttribute.m_headerSdpMediaAttributeRtpmap.get(ii);
						sdp+="a=rtpmap:"+new String(p_SipDTO.m_data,couple[0],couple[1])+" "+new String(p_SipDTO.m_data,couple[2],couple[3])+"\r\n";
					}
				}
				else if(Arrays.equals(mediaType, DeclareHeaderValue.m_sdpMediaVideo) && p_Dialog.m_TerMediaProxyPort != null)
				{
					sdp+="m=video "+ new String(p_Dialog.m_TerVideoPort) +" RTP/AVP";
					int payLoadSize = sdpMedia.m_payloadList.size();
					for(int ii = 0 ; ii<payLoadSize;ii++)
					{
						int[] couple = sdpMedia.m_payloadList.get(ii);
						sdp += " "+new String(p_SipDTO.m_data,couple[0],couple[1]);
					}
			
					sdp+="\r\n";
					int arrSize =  sdpMedia.m_SdpMediaAttribute.m_headerSdpMediaAttributeRtpmap.size();
					for(int ii = 0 ;ii<arrSize;ii++)
					{
						int[] couple =  sdpMedia.m_SdpMediaAttribute.m_headerSdpMediaAttributeRtpmap.get(ii);
						sdp+="a=rtpmap:"+new String(p_SipDTO.m_data,couple[0],couple[1])+" "+new String(p_SipDTO.m_data,couple[2],couple[3])+"\r\n";
					}
				}
			 }
			// Content-Length is taken from the SDP text alone, after every m= and a=rtpmap line
			// has been appended, so the header must be built last and placed between the headers
			// and the body.
			String contentLength = "Content-Length: "+sdp.length()+"\r\n\r\n";

			response.append(message);
			response.append(contentLength);
			response.append(sdp);
			logger.debug("sending response to ter:"+response.toString());
			byte[] resp;
			try
			{
				resp = response.toString().getBytes();
				// The shared packet buffer is overwritten and its length set to the new response,
				// so the packet is reused for each reply.
				ByteArrayBuffer responsebuffer = new ByteArrayBuffer(packet.getData());
				responsebuffer.append(resp);
				packet.setLength(resp.length);
				packet.setPort(routeInfo.TerminatingPort);
				packet.setAddress(InetAddress.getByName(routeInfo.TerminatingIP));
				logger.debug("Packet sending data:"+new String(packet.getData(),0,resp.length));
				iTelSwitchApplication.sendSignalMessage(p_Dialog.orgSenderSocket, packet, p_Dialog.acctSessionID, (short) 3);
	 
				iTelSwitchApplication.sendSignalMessage(p_Dialog.orgSenderSocket, packet, p_Dialog.acctSessionID, (short) 3);
			}catch(Exception ee)
			{
			 logger.fatal("Exception at sending packet",ee);
			}
	}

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

	/**
	 * Sends a test INVITE on a cloned dialog under a fresh Call-ID, registered in m_TerTable so
	 * that replies find the clone and not the original dialog.
	 */
	public void testGateWay(Dialog p_Dialog, DatagramPacket p_packet, byte[] p_sdpBuffer, boolean deleteFromActiveCall)
	{
		p_Dialog.m_CurrentRoute = p_Dialog.m_CurrentRoute;

		RouteInfoDTO routeInfoDTO = p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute);
		// Sets the dialed number of the current route on the original dialog before cloning, so
		// the clone carries it too.
		p_Dialog.m_TerToUserName = routeInfoDTO.dialedNumber.getBytes();

		Dialog copyDialog = p_Dialog.clone();
		copyDialog.m_GateWayTest = true;
		copyDialog.m_TerCallID = new ByteArray(MessageUtil.pickCallID());
		
		QueueManager.m_TerTable.put(copyDialog.m_TerCallID, copyDialog);
		MessageFactory.getInstance().createInviteMessage(copyDialog, p_packet, p_sdpBuffer, null, false, DeclareHeaderValue.m_sdpAttributeSendRecv);
		copyDialog.m_CurState = Dialog.ProxyState.INVITE_SENT;
		copyDialog.updateTerClearingTimeState();
		iTelSwitchApplication.sendSignalMessage(p_Dialog.terSenderSocket, p_packet, p_Dialog.acctSessionID, (short) 3);

		// When deleteFromActiveCall is set, accounting is sent, then the original call is failed
		// with 408 and its RTP is stopped.
		sendAccounting(copyDialog, 2, 706, deleteFromActiveCall);
		if (deleteFromActiveCall)
		{
			p_Dialog.m_CurState = Dialog.ProxyState.CALL_FAILED;
			p_Dialog.updateOrgClearingTimeState();
			p_Dialog.updateTerClearingTimeState();
			stopRtpTrasmission(p_Dialog, this.mediaProxyMessageBuffer);
			sendErrorMessage(p_Dialog, 408, p_packet);
		}

	}

	/**
	 * Raises the ranking of the current route's gateway by one, capped at 5. It does this at most
	 * once per dialog through m_GateUpdated, and only for positive route IDs whose gateway already
	 * has an entry.
	 */
	private void increaseGateWayRanking(Dialog p_Dialog)
	{
		RouteInfoDTO routeInfoDTO = p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute);
		if (routeInfoDTO.routeID > 0)
		{
			Integer gateWayRanking = (Integer) QueueManager.m_GateWayTable.get(p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute).TerminatingIP);
			if (!p_Dialog.m_GateUpdated && (gateWayRanking != null) && (gateWayRanking.intValue() < 5))
			{
				int gRanking = gateWayRanking.intValue();
				gRanking++;
				QueueManager.m_GateWayTable.put(p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute).TerminatingIP, new Integer(gRanking));
				p_Dialog.m_GateUpdated = true;
			}
		}
	}

	/**
	 * Bounds check written as offset <= length(data) - length so the sum offset + length is never
	 * formed and cannot overflow. Example: data of 100 bytes, offset 90, length 10 passes; length
	 * 11 fails.
	 */
	private boolean isWithinMessage(int offset, int length)
	{
		return offset >= 0 && length >= 0 && offset <= m_SipDTO.m_data.length - length;
	}

	/**
	 * A zero or negative length means the parameter was absent, so it passes without a position
	 * check.
	 */
	private boolean isOptionalWithinMessage(int offset, int length)
	{
		return length <= 0 || isWithinMessage(offset, length);
	}

	boolean checkNonceAndDigestValidity()
	{
		// Nonce and response must be at least 2 bytes because the quotes around them are stripped
		// below. Every later slice of the header is taken from m_data, so all of them are checked
		// here before any copy.
		if (m_SipDTO.m_HeaderProxyAuthorization.m_AuthNonceLength < 2
				|| !isWithinMessage(m_SipDTO.m_HeaderProxyAuthorization.m_AuthNonce, m_SipDTO.m_HeaderProxyAuthorization.m_AuthNonceLength)
				|| m_SipDTO.m_HeaderProxyAuthorization.m_AuthResponseLength < 2
				|| !isWithinMessage(m_SipDTO.m_HeaderProxyAuthorization.m_AuthResponse, m_SipDTO.m_HeaderProxyAuthorization.m_AuthResponseLength)
				|| !isOptionalWithinMessage(m_SipDTO.m_HeaderProxyAuthorization.m_AuthUser, m_SipDTO.m_HeaderProxyAuthorization.m_AuthUserLength)
				|| !isOptionalWithinMessage(m_SipDTO.m_HeaderProxyAuthorization.m_AuthRealm, m_SipDTO.m_HeaderProxyAuthorization.m_AuthRealmLength)
				|| !isOptionalWithinMessage(m_SipDTO.m_HeaderProxyAuthorization.m_AuthUri, m_SipDTO.m_HeaderProxyAuthorization.m_AuthUriLength)
				|| !isOptionalWithinMessage(m_SipDTO.m_HeaderProxyAuthorization.m_AuthNc, m_SipDTO.m_HeaderProxyAuthorization.m_AuthNcLength)
				|| !isOptionalWithinMessage(m_SipDTO.m_HeaderProxyAuthorization.m_AuthCnonce, m_SipDTO.m_HeaderProxyAuthorization.m_AuthCnonceLength)
				|| !isOptionalWithinMessage(m_SipDTO.m_HeaderProxyAuthorization.m_AuthQop, m_SipDTO.m_HeaderProxyAuthorization.m_AuthQopLength))
		{
			logger.debug("Malformed Proxy-Authorization header");
			return false;
		}

		// check nonce
		byte[] nonce = MessageFactory.getNonce();
		// Offsets of +1 and -2 drop the surrounding quotes. A nonce of "abc" is stored with length
		// 5 and compared as the 3 bytes abc.
		if (MessageUtil.equals(nonce, 0, nonce.length, m_SipDTO.m_data, m_SipDTO.m_HeaderProxyAuthorization.m_AuthNonce + 1, m_SipDTO.m_HeaderProxyAuthorization.m_AuthNonceLength - 2) == false)
		{
			// The previous nonce is also accepted, so a client that was challenged just before the
			// nonce rotated still authenticates.
			nonce = MessageFactory.getOldNonce();
			if (MessageUtil.equals(nonce, 0, nonce.length, m_SipDTO.m_data, m_SipDTO.m_HeaderProxyAuthorization.m_AuthNonce + 1, m_SipDTO.m_HeaderProxyAuthorization.m_AuthNonceLength - 2) == false)
				return false;
		}
		
		// A length of 2 or less leaves no user name once the quotes are removed, so the request is
		// rejected before the password lookup.
		if(m_SipDTO.m_HeaderProxyAuthorization.m_AuthUserLength <= 2)
		{
			logger.debug("Got Auth User length 0:");
			return false;
		}

		ByteArray authUser = new ByteArray(m_SipDTO.m_data, m_SipDTO.m_HeaderProxyAuthorization.m_AuthUser + 1, m_SipDTO.m_HeaderProxyAuthorization.m_AuthUserLength - 2);
		ByteArray password = (ByteArray) UserRepository.getInstance().getPassword(authUser);

		if (password == null)
		{
			if (logger.isDebugEnabled())
				logger.debug("Auth user password is null ");
			return false;
		}

		// Configuration value 100 selects the order in which digest fields are joined. A missing
		// or unparsable value keeps 0.
		int md5Type = 0;
		try
		{
			md5Type = Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(100L));
		}
		catch (Exception ex)
		{
			// keep the default digest layout
		}

		// The first hash input is built in a1, which is reused and overwritten. This method is not
		// reentrant on one instance.
		a1.copy(authUser).append(':');
		// Layout 0 joins user:realm:password. Layout 1 joins user:password:realm. Any other value
		// hashes only "user:".
		if (md5Type == 0)
		{

			if (m_SipDTO.m_HeaderProxyAuthorization.m_AuthRealmLength > 2)
			{
				a1.append(m_SipDTO.m_data, m_SipDTO.m_HeaderProxyAuthorization.m_AuthRealm + 1, m_SipDTO.m_HeaderProxyAuthorization.m_AuthRealmLength - 2);
				a1.append(':');
			}
			if (password != null)
				a1.append(password);
		}
		else if (md5Type == 1)
		{

			if (password != null)
			{
				a1.append(password);
				a1.append(':');
			}

			if (m_SipDTO.m_HeaderProxyAuthorization.m_AuthRealmLength > 2)
				a1.append(m_SipDTO.m_data, m_SipDTO.m_HeaderProxyAuthorization.m_AuthRealm + 1, m_SipDTO.m_HeaderProxyAuthorization.m_AuthRealmLength - 2);
		}

		byte[] secretDigest = MD5.digest(a1);

		// a1 now holds the hex form of its own digest, which is reused as the first part of the
		// final hash input.
		a1.reset();
		MessageUtil.toHex(secretDigest, a1);

		a2.reset();

		// For layout 0 the second input is method:uri. For layout 1 it is uri:method. The method
		// is always INVITE.
		if (md5Type == 0)
		{
			a2.append(DeclareHeaderValue.m_methodInvite);
			if (m_SipDTO.m_HeaderProxyAuthorization.m_AuthUriLength > 2)
			{
				a2.append(':').append(m_SipDTO.m_data, m_SipDTO.m_HeaderProxyAuthorization.m_AuthUri + 1, m_SipDTO.m_HeaderProxyAuthorization.m_AuthUriLength - 2);
			}
		}
		else if (md5Type == 1)
		{
			if (m_SipDTO.m_HeaderProxyAuthorization.m_AuthUriLength > 2)
			{
				a2.append(m_SipDTO.m_data, m_SipDTO.m_HeaderProxyAuthorization.m_AuthUri + 1, m_SipDTO.m_HeaderProxyAuthorization.m_AuthUriLength - 2).append(':');
			}
			a2.append(DeclareHeaderValue.m_methodInvite);
		}

		byte[] a2Digest = MD5.digest(a2);

		a2.reset();
		MessageUtil.toHex(a2Digest, a2);

		response.reset();

		// Layout 0 hashes hex(a1):nonce[:nc][:cnonce]:qop:hex(a2). Layout 1 puts the a2 side first
		// and hex(a1) last.
		if (md5Type == 0)
		{
			a1.append(':');
			a1.append(m_SipDTO.m_data, m_SipDTO.m_HeaderProxyAuthorization.m_AuthNonce + 1, m_SipDTO.m_HeaderProxyAuthorization.m_AuthNonceLength - 2);

			if (m_SipDTO.m_HeaderProxyAuthorization.m_AuthQopLength > 0)
			{
				if (m_SipDTO.m_HeaderProxyAuthorization.m_AuthNcLength > 0)
				{
					a1.append(':');
					// nc and qop are appended without stripping because they are unquoted. cnonce
					// is quoted, so it is trimmed by one byte on each side.
					a1.append(m_SipDTO.m_data, m_SipDTO.m_HeaderProxyAuthorization.m_AuthNc, m_SipDTO.m_HeaderProxyAuthorization.m_AuthNcLength);
				}

				if (m_SipDTO.m_HeaderProxyAuthorization.m_AuthCnonceLength > 2)
				{
					a1.append(':');
					a1.append(m_SipDTO.m_data, m_SipDTO.m_HeaderProxyAuthorization.m_AuthCnonce + 1, m_SipDTO.m_HeaderProxyAuthorization.m_AuthCnonceLength - 2);
				}

				a1.append(':');
				a1.append(m_SipDTO.m_data, m_SipDTO.m_HeaderProxyAuthorization.m_AuthQop, m_SipDTO.m_HeaderProxyAuthorization.m_AuthQopLength);
			}

			// For an md5Type other than 0 or 1, neither branch writes response, so it stays empty
			// after the reset above.
			MessageUtil.toHex(MD5.digest(a1.append(':').append(a2)), response);
		}
		else if (md5Type == 1)
		{
			a2.append(':');
			a2.append(m_SipDTO.m_data, m_SipDTO.m_HeaderProxyAuthorization.m_AuthNonce + 1, m_SipDTO.m_HeaderProxyAuthorization.m_AuthNonceLength - 2);

			if (m_SipDTO.m_HeaderProxyAuthorization.m_AuthQopLength > 0)
			{
				if (m_SipDTO.m_HeaderProxyAuthorization.m_AuthNcLength > 0)
				{
					a2.append(':');
					a2.append(m_SipDTO.m_data, m_SipDTO.m_HeaderProxyAuthorization.m_AuthNc, m_SipDTO.m_HeaderProxyAuthorization.m_AuthNcLength);
				}

				if (m_SipDTO.m_HeaderProxyAuthorization.m_AuthCnonceLength > 2)
				{
					a2.append(':');
					a2.append(m_SipDTO.m_data, m_SipDTO.m_HeaderProxyAuthorization.m_AuthCnonce + 1, m_SipDTO.m_HeaderProxyAuthorization.m_AuthCnonceLength - 2);
				}

				a2.append(':');
				a2.append(m_SipDTO.m_data, m_SipDTO.m_HeaderProxyAuthorization.m_AuthQop, m_SipDTO.m_HeaderProxyAuthorization.m_AuthQopLength);
			}

			MessageUtil.toHex(MD5.digest(a2.append(':').append(a1)), response);
		}

		// The client response is compared without its quotes against the lowercase or uppercase
		// hex that toHex produces. The match is exact and case sensitive.
		ByteArray responseInMessage = new ByteArray(m_SipDTO.m_data, m_SipDTO.m_HeaderProxyAuthorization.m_AuthResponse + 1, m_SipDTO.m_HeaderProxyAuthorization.m_AuthResponseLength - 2);

		return response.equals(responseInMessage);
	}

	/**
	 * Chooses the request target for the terminating side. With no Record-Route, or with lr on the
	 * first route, the Contact user@host:port is used, falling back to the packet's source
	 * address. Otherwise the first route without its angle brackets is used.
	 */
	@Override
	public ByteArray getTerRequestURI(SIPDTO p_SIPDTO)
	{
		ByteArray retValue = new ByteArray();

		// The branch below appends host:port from the packet source when no Contact header was
		// parsed.
		if (p_SIPDTO.m_ListOfRecordRoute == null)
		{
			if (p_SIPDTO.m_HeaderContact.m_Header)
			{
				if (p_SIPDTO.m_HeaderContact.m_UserNameLength > 0)
					retValue.append(p_SIPDTO.m_data, p_SIPDTO.m_HeaderContact.m_UserName, p_SIPDTO.m_HeaderContact.m_UserNameLength).append('@');

				retValue.append(p_SIPDTO.m_data, p_SIPDTO.m_HeaderContact.m_UserHostName, p_SIPDTO.m_HeaderContact.m_UserHostNameLength);

				if (p_SIPDTO.m_HeaderContact.m_PortLength > 0)
					retValue.append(':').append(p_SIPDTO.m_data, p_SIPDTO.m_HeaderContact.m_Port, p_SIPDTO.m_HeaderContact.m_PortLength);
			}
			else
			{
				retValue.append(p_SIPDTO.m_IpAddress.getHostAddress().getBytes());
				retValue.append(':').append(p_SIPDTO.m_PortNo);
			}
		}
		else if (p_SIPDTO.m_ListOfRecordRoute.get(0).m_isLRfoundInFirstRoute)
		{
			if (logger.isDebugEnabled())
				logger.debug("lr found");
			if (p_SIPDTO.m_HeaderContact.m_Header)
			{
				logger.debug("Contact Header Found");
				if (p_SIPDTO.m_HeaderContact.m_UserNameLength > 0)
					retValue.append(p_SIPDTO.m_data, p_SIPDTO.m_HeaderContact.m_UserName, p_SIPDTO.m_HeaderContact.m_UserNameLength).append('@');

				retValue.append(p_SIPDTO.m_data, p_SIPDTO.m_HeaderContact.m_UserHostName, p_SIPDTO.m_HeaderContact.m_UserHostNameLength);

				if (p_SIPDTO.m_HeaderContact.m_PortLength > 0)
					retValue.append(':').append(p_SIPDTO.m_data, p_SIPDTO.m_HeaderContact.m_Port, p_SIPDTO.m_HeaderContact.m_PortLength);
			}
			else
			{
				retValue.append(p_SIPDTO.m_IpAddress.getHostAddress().getBytes());
				retValue.append(':').append(p_SIPDTO.m_PortNo);
			}
		}
		else
		{
			retValue.append(p_SIPDTO.m_data, p_SIPDTO.m_ListOfRecordRoute.get(0).m_startIndexOfFirstRoute + 1, p_SIPDTO.m_ListOfRecordRoute.get(0).m_firstRouteLength - 2);
		}

		return retValue;
	}

	/**
	 * Same choice for the originating side. Without a Contact it reuses the whole Contact header
	 * saved in the dialog's own SIPDTO, and in the first branch it keeps Contact parameters after
	 * ';'.
	 */
	public ByteArray getOrgRequestURI(Dialog transaction, SIPDTO p_SIPDTO)
	{
		ByteArray retValue = new ByteArray();
		if (p_SIPDTO.m_ListOfRecordRoute == null)
		{
			if (p_SIPDTO.m_HeaderContact.m_Header)
			{
				boolean addAtChar = false;
				if (p_SIPDTO.m_HeaderContact.m_UserNameLength > 0)
				{
					retValue.append(p_SIPDTO.m_data, p_SIPDTO.m_HeaderContact.m_UserName, p_SIPDTO.m_HeaderContact.m_UserNameLength);
					addAtChar = true;
				}
				if (p_SIPDTO.m_HeaderContact.m_UserHostNameLength > 0)
				{
					if (addAtChar)
						retValue.append('@');
					retValue.append(p_SIPDTO.m_data, p_SIPDTO.m_HeaderContact.m_UserHostName, p_SIPDTO.m_HeaderContact.m_UserHostNameLength);
					if (p_SIPDTO.m_HeaderContact.m_PortLength > 0)
						retValue.append(':').append(p_SIPDTO.m_data, p_SIPDTO.m_HeaderContact.m_Port, p_SIPDTO.m_HeaderContact.m_PortLength);
				}

				if (p_SIPDTO.m_HeaderContact.m_contactOtherParamLength > 0)
				{
					retValue.append(';');
					retValue.append(p_SIPDTO.m_data, p_SIPDTO.m_HeaderContact.m_contactOtherParam, p_SIPDTO.m_HeaderContact.m_contactOtherParamLength);

				}

			}
			else
			{
				retValue.append(transaction.m_SipDTO.m_data, transaction.m_SipDTO.m_HeaderContact.m_ContactHeader,
						transaction.m_SipDTO.m_HeaderContact.m_ContactHeaderLength);
			}
		}
		else if (p_SIPDTO.m_ListOfRecordRoute.get(0).m_isLRfoundInFirstRoute)
		{
			if (p_SIPDTO.m_HeaderContact.m_Header)
			{
				if (p_SIPDTO.m_HeaderContact.m_UserNameLength > 0)
					retValue.append(p_SIPDTO.m_data, p_SIPDTO.m_HeaderContact.m_UserName, p_SIPDTO.m_HeaderContact.m_UserNameLength).append('@');

				if (p_SIPDTO.m_HeaderContact.m_UserHostNameLength > 0)
				{
					retValue.append(p_SIPDTO.m_data, p_SIPDTO.m_HeaderContact.m_UserHostName, p_SIPDTO.m_HeaderContact.m_UserHostNameLength);

					if (p_SIPDTO.m_HeaderContact.m_PortLength > 0)
						retValue.append(':').append(p_SIPDTO.m_data, p_SIPDTO.m_HeaderContact.m_Port, p_SIPDTO.m_HeaderContact.m_PortLength);
				}

			}
			else
			{
				retValue.append(transaction.m_SipDTO.m_data, transaction.m_SipDTO.m_HeaderContact.m_ContactHeader,
						transaction.m_SipDTO.m_HeaderContact.m_ContactHeaderLength);
			}
		}
		else
		{
			retValue.append(p_SIPDTO.m_data, p_SIPDTO.m_ListOfRecordRoute.get(0).m_startIndexOfFirstRoute + 1, p_SIPDTO.m_ListOfRecordRoute.get(0).m_firstRouteLength - 2);
		}

		return retValue;
	}

	/**
	 * Builds one Route header that lists the record routes in received order, separated by commas.
	 * If the first route lacks lr, the Contact URI is appended as a final entry. Returns null when
	 * there are no routes.
	 */
	public static ByteArray getOrgRouteHeader(SIPDTO p_SIPDTO)
	{
		RecordRoute recordRoute;
		ByteArray retValue = null;
		if ((p_SIPDTO.m_ListOfRecordRoute != null) && (p_SIPDTO.m_ListOfRecordRoute.size() > 0))
		{
			retValue = new ByteArray();
			retValue.append(DeclareHeaderValue.m_Route).append(' ').append('<');

			for (int i = 0; i < p_SIPDTO.m_ListOfRecordRoute.size(); i++)
			{
				recordRoute = p_SIPDTO.m_ListOfRecordRoute.get(i);
				retValue.append(p_SIPDTO.m_data, recordRoute.m_routeStartIndex, recordRoute.m_routeLength).append('>');
				if (i < p_SIPDTO.m_ListOfRecordRoute.size() - 1)
				{
					retValue.append(',');
					retValue.append('<');
				}
			}

			if (p_SIPDTO.m_ListOfRecordRoute.get(0).m_isLRfoundInFirstRoute == false)
			{
				retValue.append(',').append('<').append(DeclareHeaderValue.m_Sip);

				if (p_SIPDTO.m_HeaderContact.m_UserNameLength > 0)
					retValue.append(p_SIPDTO.m_data, p_SIPDTO.m_HeaderContact.m_UserName, p_SIPDTO.m_HeaderContact.m_UserNameLength).append('@');

				retValue.append(p_SIPDTO.m_data, p_SIPDTO.m_HeaderContact.m_UserHostName, p_SIPDTO.m_HeaderContact.m_UserHostNameLength);

				// The port is appended unconditionally here, so an empty port still leaves a
				// trailing ':'.
				retValue.append(':').append(p_SIPDTO.m_data, p_SIPDTO.m_HeaderContact.m_Port, p_SIPDTO.m_HeaderContact.m_PortLength);

				retValue.append('>');
			}

			retValue.append('\r', '\n');
		}
		return retValue;
	}

	/**
	 * Emits one Route header line per record route in reverse order, last received first. Returns
	 * null if the list is null or the first route is 1 byte or shorter.
	 */
	public static ByteArray getRouteHeader(SIPDTO p_SIPDTO)
	{
		if (p_SIPDTO.m_ListOfRecordRoute == null)
			return null;
		ByteArray retValue = null;
		boolean lrInfirstRoute = false;

		// The list must hold at least one entry, because get(0) is read without a size check.
		if (p_SIPDTO.m_ListOfRecordRoute.get(0).m_routeLength > 1)
		{
			lrInfirstRoute = p_SIPDTO.m_ListOfRecordRoute.get(0).m_isLRfoundInFirstRoute;
			retValue = new ByteArray();

			int i = 0;
			for (i = p_SIPDTO.m_ListOfRecordRoute.size() - 1; i >= 0; i--)
			{
				retValue.append(DeclareHeaderValue.m_Route).append(' ');
				retValue.append('<');
				retValue.append(p_SIPDTO.m_data, p_SIPDTO.m_ListOfRecordRoute.get(i).m_routeStartIndex, p_SIPDTO.m_ListOfRecordRoute.get(i).m_routeLength).append('>');
				retValue.append('\r', '\n');
			}

			return retValue;
		}
		else
		{
			return retValue;
		}

	}


	private synchronized void multiSessionCallMessage(Dialog p_Dialog,byte[] p_mediaProxyMessageBuffer) {

		if(AuthProcessorImpl.isKloudPBX){

			if(p_Dialog.m_callToRegisterdUser){
				
				logger.debug("call to another pin....checking voice mail for code:"+m_SipDTO.m_Status.m_statusName);
				
				boolean sendVoiceMail=needToSendVoiceMail(p_Dialog, m_SipDTO.m_Status.m_statusName);
				if(sendVoiceMail) return ;
			}
			
			
			if(p_Dialog.m_CurrentRoute==p_Dialog.m_Routes.size()-1){
				sendBYEtoORG(p_Dialog,packet);
			}

			return;
		}

		Dialog terDialog=p_Dialog.clone();

		Vector<RouteInfoDTO> routes=new Vector<RouteInfoDTO>();
		routes.add(p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute));
		terDialog.m_Routes=routes;
		terDialog.m_CurrentRoute=0;

		p_Dialog.m_dtmfTryCount=0;
		QueueManager.m_TerTable.put(terDialog.m_TerCallID,terDialog);

		p_Dialog.m_TerCallID = new ByteArray(MessageUtil.pickCallID());

		//coming call update copy time
		terDialog.m_accountingStart=p_Dialog.m_accountingStart;
		terDialog.m_accountingStop=p_Dialog.m_accountingStop;

		QueueManager.m_TerTable.put(p_Dialog.m_TerCallID, p_Dialog);

		p_Dialog.leaseEffectiveTime=0;
		p_Dialog.m_ringingReceivedTime=0;
		p_Dialog.m_connectTime=0;
		p_Dialog.m_setupTime=0;
		p_Dialog.authResult=-1;

		//initialized route and performance
		p_Dialog.m_Routes.clear();
		p_Dialog.m_Routes=null;
		p_Dialog.m_CurrentRoute=0;
		p_Dialog.m_CurState=Dialog.ProxyState.INVITE_OK_SENT;
		p_Dialog.m_GateWayAborted=false;
		p_Dialog.m_GateWayTest=false;

		MediaUtils.prepareMessage(p_mediaProxyMessageBuffer, 15);


		byte[] language=IVRLanguageRepository.getInstance().getLanguageSuffixByID(p_Dialog.m_ivrLanguage);

		MediaUtils.addAttribute(152, language, 0, language.length, p_mediaProxyMessageBuffer);


		if(!p_Dialog.multiplex){

			MediaUtils.addAttribute(153,"if-you-would-like-to-make-another-call-press-hash-key-twice",p_mediaProxyMessageBuffer);

			MediaUtils.addAttribute(153,"press-star-1-to-redial", p_mediaProxyMessageBuffer);

			long orgClientID=CallerIDRepository.getInstance().getAccountID(p_Dialog.m_callerID);

			if(orgClientID!=p_Dialog.m_orgClientID){
				MediaUtils.addAttribute(153,"press-star-2-to-save-callerID", p_mediaProxyMessageBuffer);
			}
			else{
				MediaUtils.addAttribute(153,"press-star-3-to-Clean-callerID", p_mediaProxyMessageBuffer);
			}

		}else{

			logger.debug("Found multiplex call");
			if(p_Dialog.callingCardCall){
				logger.debug("dailed number was not associated earlier");
				DIDOutgoingDTO outgoingDTO=OutgoingDIDRepository.getInstance().getDIDOutgoingDTOByDidNo(p_Dialog.accessNumber);

				if(outgoingDTO!=null){

					DIDOutgoingClientDTO outgoingClientDTO=OutgoingDIDClientRepository.getInstance().getDIDOutgoingDTOByDidAndClientID(outgoingDTO.didID, p_Dialog.m_orgClientID);

					if(outgoingClientDTO!=null){
						MediaUtils.addAttribute(153,"press-star-4-to-add-the-dialed-number-to-DID",p_mediaProxyMessageBuffer);	
					}else{
						MediaUtils.addAttribute(153,"if-you-would-like-to-make-another-call-press-hash-key-twice",p_mediaProxyMessageBuffer);
						MediaUtils.addAttribute(153,"press-star-1-to-redial", p_mediaProxyMessageBuffer);

					}
				}


			}else{
				MediaUtils.addAttribute(153,"press-star-5-to-remove-the-dialed-number-from-DID".trim(),p_mediaProxyMessageBuffer);
			}

		}

		int mediaMessageLength;



		mediaMessageLength = MediaUtils.addAttribute(8, p_Dialog.orgTableKey.arr, p_Dialog.orgTableKey.offset, p_Dialog.orgTableKey.length, p_mediaProxyMessageBuffer);

		MediaMsgProcessor.getInstance().send(p_mediaProxyMessageBuffer, mediaMessageLength,p_Dialog.mediaAddress, p_Dialog.mediaProxyPort);



		//update dialog time out to dialog and it will handle by timer to remove call that have no response

		long currentTime=System.currentTimeMillis();
		p_Dialog.checkDTMFtimeOut=true;
		p_Dialog.dtmfTimeOut=currentTime+(3*TimerConstants.DTMF_TIME_OUT);

		DTMFTimerThread.getInstance().addToDtmfTimeOutList(p_Dialog);

	}


	public void processInviteMessage() {

		Dialog p_Dialog = null;

		try{

			p_Dialog = getOriginatingDialog(m_SipDTO,true);

			if(p_Dialog!=null){

				logger.debug("found dialog with current state:"+p_Dialog.m_CurState+" and callback call is:"+p_Dialog.callBackCall);
				if (ConfigurationConstants.debug) {
					logIncommingMessages(p_Dialog, (short)0);
				}
				if (p_Dialog.m_CurState.compareTo(Dialog.ProxyState.INVITE_RECEIVED) < 0) {


					if(this.m_SipDTO.m_HeaderProxyAuthorization!=null && this.m_SipDTO.m_HeaderProxyAuthorization.m_AuthNonceLength>0){

						if(this.checkNonceAndDigestValidity()){

							if(m_SipDTO.m_HeaderProxyAuthorization.m_AuthUserLength>2){
								p_Dialog.m_UserName = new String(m_SipDTO.m_data,m_SipDTO.m_HeaderProxyAuthorization.m_AuthUser + 1,m_SipDTO.m_HeaderProxyAuthorization.m_AuthUserLength - 2);

								logger.debug("Trying to find client ID for User Name:"+p_Dialog.m_UserName);
								p_Dialog.m_orgClientID=AccountingAuthenticationUtil.getOrginatingClientIdFromPIN(p_Dialog.m_UserName);
								logger.debug("org client id is:"+p_Dialog.m_orgClientID);
							}

							this.prepareInvite(p_Dialog);
							return;
						}else{
							p_Dialog.m_CurState = Dialog.ProxyState.CALL_FAILED;
							p_Dialog.m_accountingStop=true;
							p_Dialog.updateOrgClearingTimeState();
							p_Dialog.m_SipDTO = this.m_SipDTO;
							SIPProcessor.getInstance().sendErrorMessage(p_Dialog, 403,packet );
							return;
						}
					}

					if (p_Dialog.m_CurState.compareTo(Dialog.ProxyState.AUTH_ACK_RECEIVED) < 0) {

						logger.debug("Sending authorization challenge method");

						p_Dialog.m_CurState = Dialog.ProxyState.AUTH_SENT;
						SIPProcessor.getInstance().sendErrorMessage(p_Dialog, 407,packet);
						p_Dialog.updateOrgClearingTimeState();

					}

					return;

				}else if (p_Dialog.m_CurState.compareTo(Dialog.ProxyState.INVITE_RECEIVED) >= 0 && (p_Dialog.m_CurState.compareTo(Dialog.ProxyState.INVITE_OK_RECEIVED)<0)) {

					logger.debug("Re Invite received for session id:"+p_Dialog.acctSessionID);

					//can receive another invite with same call id and from tag but with different CSEQ.
					//after 180 +sdp sent .
					if ((p_Dialog.m_CurState.compareTo(Dialog.ProxyState.TRYING_SENT) >= 0)|| (p_Dialog.m_CurState.compareTo(Dialog.ProxyState.TRYING_RECEIVED) <= 0)) {
						//send trying
						try {

							MessageFactory.getInstance().createResponseToOrg(m_SipDTO, p_Dialog,100, packet, sdpBuffer,DeclareHeaderValue.m_sdpAttributeSendRecv);

							if(p_Dialog.m_SipDTO.messageReceiver!=null){

								p_Dialog.m_SipDTO.messageReceiver.send(packet.getData(), packet.getLength(),p_Dialog.acctSessionID, (short)2);
							}else{
								iTelSwitchApplication.sendSignalMessage(p_Dialog.orgSenderSocket, packet,p_Dialog.acctSessionID, (short)2);
							}
						} catch (Exception ex) {

							logger.fatal("Exception for session ID:"+p_Dialog.acctSessionID,ex);
						}
					}
					if(p_Dialog.callingCardCall && (p_Dialog.m_CurState.compareTo(Dialog.ProxyState.INVITE_SENT) >= 0)){
						processHoldUnhold(p_Dialog, m_SipDTO, true, (short)2);
					}
					return;
				}else if(p_Dialog.m_CurState.compareTo(Dialog.ProxyState.CALL_FAILED) >= 0){

					logger.debug("got invite after the call is failed for session id:"+p_Dialog.acctSessionID);
					return;
				}else if((p_Dialog.callingCardCall && p_Dialog.m_CurState.compareTo(Dialog.ProxyState.INVITE_ACK_SENT) ==0) || (p_Dialog.m_CurState.compareTo(Dialog.ProxyState.INVITE_OK_SENT)>= 0) && (p_Dialog.m_CurState.compareTo(Dialog.ProxyState.CANCEL_RECEIVED) < 0)){

					if(p_Dialog.CallType==0){
						processHoldUnhold(p_Dialog, m_SipDTO, true, (short)2);
					}
					return;
				}else if(p_Dialog.callBackCall && p_Dialog.callBackCallFirstLeg ){

					logger.debug("dialog current state while receiving invite is:"+p_Dialog.m_CurState);
					if((p_Dialog.m_CurState.compareTo(Dialog.ProxyState.CALL_FAILED) >= 0) || (p_Dialog.m_CurState.compareTo(Dialog.ProxyState.INVITE_SENT) ==0) ){
						logger.debug("Found  Re Invite for callback call's first leg for session id:"+p_Dialog.acctSessionID);
						return;
					}
				}

			}else{

				ByteArray keyCallID=new ByteArray(m_SipDTO.m_data, m_SipDTO.m_HeaderCallId.m_StartIndex,m_SipDTO.m_HeaderCallId.m_Length);
				p_Dialog = QueueManager.m_TerTable.get(keyCallID);

				if(p_Dialog!=null){

					if (ConfigurationConstants.debug) {
						logIncommingMessages(p_Dialog, (short)1);
					}
					logger.debug("Invite received from ter side in state:"+p_Dialog.m_CurState+" for session id:"+p_Dialog.acctSessionID);


					if((p_Dialog.m_CurState.compareTo(Dialog.ProxyState.INVITE_ACK_SENT)>=0 && p_Dialog.m_CurState.compareTo(Dialog.ProxyState.CANCEL_RECEIVED)<0)){
						processHoldUnhold(p_Dialog, m_SipDTO, false, (short)3);
					}
					return ;
				}

			}
			
			boolean fromValidIP=true;
			String fromIP=m_SipDTO.m_IpAddress.getHostAddress();
			logger.debug("ip security value is:"+RadiusConfigurationConstants.ipSecurityCheckValue);
			
			if(RadiusConfigurationConstants.ipSecurityCheckValue==2){
				fromValidIP=!BlackAndWhiteListIpRepository.getInstance().isBlackListedIP(fromIP);
				
			}else if(RadiusConfigurationConstants.ipSecurityCheckValue==1){
				fromValidIP=BlackAndWhiteListIpRepository.getInstance().isWhiteListed(fromIP);
			}
			
			if(!fromValidIP){

				logger.debug("Request from unAuthorized Ip:"+fromIP+" ignoring it:");
				
				if(!BlackAndWhiteListIpRepository.getInstance().isBlackListedIP(fromIP)){
					BlackListRequestDTO ipdto=new BlackListRequestDTO();
					ipdto.ip=fromIP;
					ipdto.fromUser=new String(m_SipDTO.m_data, m_SipDTO.m_HeaderFrom.m_UserName, m_SipDTO.m_HeaderFrom.m_UserNameLength);
	 					
					BlackListedCallTracker.getInstance().blackListedIPRequestQueue.offer(ipdto);
				}
				MessageFactory.getInstance().createReponseMessage(m_SipDTO,603, packet, null);
				iTelSwitchApplication.sendSignalMessage(this.m_SipDTO.receiverSocket, packet, null,(short)2);
				return;
			}
			

			String dialedNumber=null;
			
			if(ConfigurationConstants.dialedNumberFromRequestURI){
				dialedNumber=new String(m_SipDTO.m_data, m_SipDTO.m_HeaderRequestLine.m_UserName, m_SipDTO.m_HeaderRequestLine.m_UserNameLength);
			}else{
				dialedNumber=new String(m_SipDTO.m_data, m_SipDTO.m_HeaderTo.m_UserName, m_SipDTO.m_HeaderTo.m_UserNameLength);
			}

			String userName=new String(m_SipDTO.m_data, m_SipDTO.m_HeaderFrom.m_UserName, m_SipDTO.m_HeaderFrom.m_UserNameLength);
			String callerID=null;

			if(ConfigurationConstants.checkCallerIDfromPAssertedIdentity && m_SipDTO.m_PAssertedIdentityHeader!=null ){
				callerID=new String(m_SipDTO.m_data, m_SipDTO.m_PAssertedIdentityHeader.m_UserName, m_SipDTO.m_PAssertedIdentityHeader.m_UserNameLength);

			}else{
				callerID=userName;
			}

			if(m_SipDTO.m_HeaderDiversion!=null){
				String divertedUser=getUsernameFromDiversionHeader(m_SipDTO);

				if(divertedUser!=null){
					callerID=divertedUser;
				}
			}

			if((callerID!=null && callerID.length()>30) || (dialedNumber==null || dialedNumber.length()>30)){

				logger.debug("incalid callerID/dialed number length. caller id:"+callerID +" and dialed number is :"+dialedNumber);

				MessageFactory.getInstance().createReponseMessage(m_SipDTO,400, packet, null);
				iTelSwitchApplication.sendSignalMessage(this.m_SipDTO.receiverSocket, packet, null,(short)2);
				return;
			}

			// with imeiVerification a device whose IMEI is not allowed for the user is refused
			if(m_imeiDAO!=null && m_SipDTO.m_imeiNumber!=null && !m_imeiDAO.checkIMEIValidity(userName, m_SipDTO.m_imeiNumber)){
				MessageFactory.getInstance().createReponseMessage(m_SipDTO,403, packet, null);
				iTelSwitchApplication.sendSignalMessage(this.m_SipDTO.receiverSocket, packet, null,(short)2);
				return;
			}
			
			ByteArray stateKey = this.getStateKey(m_SipDTO,true);
			Long cancelOrByeReceivedTime=QueueManager.unorderedMessageKeys.get(stateKey);

			if(cancelOrByeReceivedTime!=null && ((m_SipDTO.queuePushTime-cancelOrByeReceivedTime)<50)){

				logger.debug("Cancel Received Already for this call ...ignoring this invite");
				return;
			}

			ByteArray secondaryStateKey = this.getSecondaryStateKey(m_SipDTO,true);

			p_Dialog = new Dialog(m_SipDTO);

			p_Dialog.srcIMEI=m_SipDTO.m_imeiNumber;
			p_Dialog.inviteReceiveTime=System.currentTimeMillis();
			SIPProcessor.inviteReceived++;



			p_Dialog.m_TerFromUserName=MessageUtil.copy(m_SipDTO.m_data, m_SipDTO.m_HeaderFrom.m_UserName, m_SipDTO.m_HeaderFrom.m_UserNameLength);

			p_Dialog.m_UserName = userName;
			p_Dialog.m_callerID = callerID;
			p_Dialog.m_ORGIpAddress =m_SipDTO.m_IpAddress.getHostAddress();
			p_Dialog.orgPort=m_SipDTO.m_PortNo;
			p_Dialog.callGeneratorIP=m_SipDTO.orgSrcIP;
			p_Dialog.callGeneratorPort=m_SipDTO.orgSrcPort;
			p_Dialog.m_orgDialedNumber=dialedNumber;
			p_Dialog.orgTableKey = stateKey;
			
			p_Dialog.acctSessionID=p_Dialog.orgTableKey.toString()+";"+p_Dialog.inviteReceiveTime;
			p_Dialog.acctSessionID=p_Dialog.acctSessionID.replace("+", "{{plus}}");
			
			
			QueueManager.m_OrgTable.put(stateKey, p_Dialog);

			// add to global hashMap

			QueueManager.m_OrgTable.put(secondaryStateKey, p_Dialog);

			p_Dialog.orgSenderSocket = m_SipDTO.receiverSocket;

			//RECORRDING
			p_Dialog.recordCall=m_SipDTO.recordCall;

			p_Dialog.updateOrgClearingTimeState();

			if (ConfigurationConstants.debug) {
				logIncommingMessages(p_Dialog, (short)0);
			}

			boolean sendChallenge=AuthProcessor.getInstance().sendChallenge(p_Dialog);

			logger.debug("Send Challenge:"+sendChallenge);
			if (!sendChallenge) {

				logger.debug("Processing received invite message without proxy authorization challenge");
				this.prepareInvite(p_Dialog);

			} else {

				if(p_Dialog.forwardingCall && p_Dialog.m_orgDialedNumber==null){


					logger.debug("sending decline as for forwarding call no number found");
					p_Dialog.m_CurState = Dialog.ProxyState.CALL_FAILED;
					SIPProcessor.getInstance().sendErrorMessage(p_Dialog, 603,packet);
					p_Dialog.updateOrgClearingTimeState();

				}else{
					logger.debug("Sending authorization challenge method");
					p_Dialog.m_CurState = Dialog.ProxyState.AUTH_SENT;
					SIPProcessor.getInstance().sendErrorMessage(p_Dialog, 407,packet);
					p_Dialog.updateOrgClearingTimeState();
				}

			}
		}catch(Exception ex){

			if(p_Dialog!=null){
				logger.fatal("Exception for session ID:"+p_Dialog.acctSessionID,ex);
			}else{
				logger.debug("Exception at",ex);
			}

		}
	}
	
	private String getUsernameFromDiversionHeader(SIPDTO m_SipDTO) {

		String diversion=new String(m_SipDTO.m_data, m_SipDTO.m_HeaderDiversion.m_StartIndex, m_SipDTO.m_HeaderDiversion.m_Length);

		String numberFromDiversion=null;

		int indexOfTel=diversion.indexOf("tel:");

		int numberStartIndex=-1;
		int numberEndIndex=-1;

		if(indexOfTel>-1){

			numberStartIndex=indexOfTel+"tel:".length();

			int indexOfGreater=diversion.indexOf(">",indexOfTel);

			if(indexOfGreater>-1){
				numberEndIndex=indexOfGreater;
			}

		}else{

			int indexOfSip=diversion.indexOf("sip:");

			if(indexOfSip>-1){
				numberStartIndex=indexOfSip+"sip:".length();

				numberEndIndex=diversion.indexOf("@",indexOfSip);

				if(numberEndIndex==-1){
					numberEndIndex=diversion.indexOf(">",indexOfSip);
				}
			}
		}

		if(numberStartIndex>-1 && numberEndIndex>=numberStartIndex){

			numberFromDiversion= diversion.substring(numberStartIndex, numberEndIndex);

			if(numberFromDiversion.startsWith("+")){
				numberFromDiversion=numberFromDiversion.substring(1);
			}

		}

		return numberFromDiversion;
	}

    /**
     * Handles a received INVITE: sends 100 Trying to the originator, rejects
     * non numeric dialed numbers and unassigned forwarding DIDs, sets up the
     * dialog and queues it for authorization or RTP port allocation.
     *
     * @param p_Dialog
     */

    void prepareInvite(Dialog p_Dialog) {

        // The dialog keeps its own reference to this message, so the 100 Trying below and later
        // replies can be built from the dialog alone.
        p_Dialog.m_SipDTO = this.m_SipDTO;
        p_Dialog.m_CurState = Dialog.ProxyState.INVITE_RECEIVED;
        //send 100 trying
        try {
            // The state goes to TRYING_SENT before the send is attempted, so it stays set even if
            // building or sending the 100 throws.
            p_Dialog.m_CurState = Dialog.ProxyState.TRYING_SENT;

            MessageFactory.getInstance().createResponseToOrg(this.m_SipDTO, p_Dialog, 100,
                    this.packet, sdpBuffer, DeclareHeaderValue.m_sdpAttributeSendRecv);
            // A message that came in through a messageReceiver is answered through the same
            // receiver. Otherwise the reply goes out through the originator's socket.
            if (this.m_SipDTO.messageReceiver != null) {

                this.m_SipDTO.messageReceiver.send(this.packet.getData(), this.packet.getLength(), p_Dialog.acctSessionID, (short) 2);
            } else

                iTelSwitchApplication.sendSignalMessage(p_Dialog.orgSenderSocket, this.packet, p_Dialog.acctSessionID, (short) 2);
        } catch (Exception ex) {
            // A failure here is only logged. The INVITE is still checked and routed below, just
            // without a 100 Trying.
            logger.
                    fatal("Exception for session ID:" + p_Dialog.acctSessionID, ex);

        }
        // The default is 1, so the numeric check stays on whenever setting 93 is missing or not an
        // integer.
        int onlyNumericNumber = 1;
        try {
            onlyNumericNumber = Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(93L));
        } catch (Exception ex) {

        }

        String dialed = p_Dialog.m_orgDialedNumber;
        // Only digits are accepted, plus one '+' at index 0. For example, "+8801" passes, while
        // "88+01" or "12a" fails at the first bad character. An empty or null number passes.
        if (onlyNumericNumber == 1 && dialed != null) {
            for (int i = 0; i < dialed.length(); i++) {
                char newChar = dialed.charAt(i);
                // newChar - '0' lies in 0..9 exactly when the character is '0' through '9'.
                if (((newChar - '0' >= 0) && (newChar - '0' <= 9))
                        || (newChar == '+' && i == 0)) {
                    continue;
                } else {
                    // we have non numeric number hence sending an error message
                    logger.debug("Found non numeric dialed number "
                            + dialed + " skipping the call....");
                    // The first bad character ends the call. Accounting is sent with cause 805, an
                    // event is logged with status 4, and the originator gets 403. No terminating
                    // leg is set up.
                    p_Dialog.m_CurState = Dialog.ProxyState.CALL_FAILED;
                    p_Dialog.authResult = 805;
                    p_Dialog.authFailedReason = "Exception";
                    SIPProcessor.getInstance().sendAccounting(
                            p_Dialog, 2, p_Dialog.authResult, false);
                    // This marks accounting as stopped, so the clearing path does not send a
                    // second stop for this rejected call.
                    p_Dialog.m_accountingStop = true;

                    EventLoggerDTO eventDTO = new EventLoggerDTO();
                    eventDTO.m_SessionID = p_Dialog.acctSessionID;
                    eventDTO.m_OriginatingClientID = p_Dialog.
                            m_orgClientID;
                    eventDTO.m_dialedNumber = p_Dialog.m_orgDialedNumber;
                    eventDTO.m_callStatus = 4;

                    eventDTO.m_Message = p_Dialog.authFailedReason;
                    eventDTO.m_eventResellerID = p_Dialog.eventsResellerID;
                    eventDTO.m_eventCause = p_Dialog.authResult;
                    QueueManager.m_eventQueue.offer(eventDTO);

                    p_Dialog.updateOrgClearingTimeState();
                    SIPProcessor.getInstance().sendErrorMessage(
                            p_Dialog, 403, this.packet);
                    return;
                }
            }
        }

        // keep the Route headers of the originating side
        p_Dialog.m_OrgRoutesHeader = getOrgRouteHeader(this.m_SipDTO);

        // check for the case when forwarded did number is not yet assigned
        if (p_Dialog.forwardingCall && (p_Dialog.m_orgClientID == -1 || p_Dialog.m_orgDialedNumber == null)) {
                // A forwarded call with no client or no dialed number gets 404. The event is
                // queued only when the client is known, because it is keyed by the client id.
                logger.debug(" Found call to a unassigned forwarding DID " + p_Dialog.accessNumber);
                p_Dialog.m_CurState = Dialog.ProxyState.CALL_FAILED;
                p_Dialog.m_accountingStop = true;
                if (p_Dialog.m_orgClientID != -1) {

                     EventLoggerDTO eventDTO = new EventLoggerDTO();
                    eventDTO.m_SessionID = p_Dialog.acctSessionID;
                    eventDTO.m_OriginatingClientID = p_Dialog.
                            m_orgClientID;
                    eventDTO.m_dialedNumber = p_Dialog.m_orgDialedNumber;
                    eventDTO.m_callStatus = 4;
                    eventDTO.m_Message = "Client Not Found";
                    eventDTO.m_eventResellerID = p_Dialog.eventsResellerID;
                    eventDTO.m_eventCause = p_Dialog.authResult;
                    QueueManager.m_eventQueue.offer(eventDTO);
                }

                p_Dialog.updateOrgClearingTimeState();
                sendErrorMessage(
                        p_Dialog, 404, this.packet);

                return;
            }



        // The setup time is taken from when the INVITE arrived, not from when it was processed
        // here.
        p_Dialog.m_setupTime = p_Dialog.inviteReceiveTime;
        // assign a locally generated To tag for the responses to the originator
        p_Dialog.m_orgToTag = MessageUtil.pickTag();

        // Extract the CSeq number and the Via header branch
        p_Dialog.m_OrgCSeqNo = MessageUtil.copy(m_SipDTO.m_data,
                m_SipDTO.m_HeaderCseq.m_CseqNo, m_SipDTO.m_HeaderCseq.
                m_CseqNoLength);

        // The first Via is the most recent hop. Its branch identifies this transaction when
        // responses go back to the originator. The list must not be empty.
        Via viaHeader = this.m_SipDTO.m_ListOfVia.get(0);
        p_Dialog.m_OrgBranch = MessageUtil.copy(m_SipDTO.m_data, viaHeader.
                m_ParamBranch, viaHeader.m_ParamBranchLength);

        try {

            // Calls that are handled locally all use RTP thread type 101. They are told apart by
            // CallType: 4 and 2 keep their type, the IVR number gives 1, the forward code gives 5,
            // the package code gives 6, the recharge code gives 7, and voicemail gives 8. The
            // first match wins, so the order of these tests matters. A dialed number that is null
            // here throws, and the catch at the end only logs it.
            if (p_Dialog.CallType == 4) {
                p_Dialog.
                        m_orgRTPThreadType = 101;
            } else if (p_Dialog.m_orgDialedNumber.equals(
                    ConfigurationConstants.ivrNumber)) {
                p_Dialog.CallType = 1;
                p_Dialog.
                        m_orgRTPThreadType = 101;
            } else if (p_Dialog.CallType == 2) {
                p_Dialog.m_orgRTPThreadType = 101;
            } else if (p_Dialog.m_orgDialedNumber.startsWith(ConfigurationConstants.
                    callForwardedShortCode)) {
                p_Dialog.m_orgRTPThreadType = 101;
                p_Dialog.CallType = 5;
            } else if (p_Dialog.m_orgDialedNumber.startsWith(ConfigurationConstants.
                    callForwardedShortCode)) {
                p_Dialog.m_orgRTPThreadType = 101;
                p_Dialog.CallType = 5;
            } else if (p_Dialog.m_orgDialedNumber.startsWith(
                    ConfigurationConstants.packageDialingShortCode)) { // package dialing short code
                p_Dialog.m_orgRTPThreadType = 101;
                p_Dialog.CallType = 6;
            } else if (p_Dialog.m_orgDialedNumber.startsWith(
                    ConfigurationConstants.rechargeShortCode)) { // recharge short code
                p_Dialog.m_orgRTPThreadType = 101;
                p_Dialog.CallType = 7;
            } else if (p_Dialog.m_orgDialedNumber.equals(
                    ConfigurationConstants.voicemailShortCode)) {
                logger.
                        debug("got voice mail type call");
                p_Dialog.CallType = 8;
                p_Dialog.
                        m_orgRTPThreadType = 101;
            }

            // Any CallType other than 0 is served from a single leg. Those calls skip the
            // terminating setup and go straight to RTP port allocation.
            boolean processingNeeded = true;
            //if the call requires only one leg towards ivr do not do origination
            if (p_Dialog.CallType != 0) {
                processingNeeded = false;
            }
            if (processingNeeded) {

                // For a callback call, the first leg is looked up by the caller id. Afterwards the
                // dialed number is replaced by the caller id, so the call is placed back toward
                // that caller.
                if (p_Dialog.callBackCall) {
                    p_Dialog.callBackCallFirstLeg = true;

                    p_Dialog.m_orgClientID = CallerIDRepository.
                            getInstance().
                            getAccountID(p_Dialog.m_callerID);
                    // An unknown caller becomes a calling card call. The call is re-keyed under
                    // orgTableKey + "callBack" so that it does not collide with the original
                    // entry.
                    if (p_Dialog.m_orgClientID == -1) { //caller id is not recognized play message and process the call

                        p_Dialog.callingCardCall = true;
                        p_Dialog.m_playIvrFile = null;
                        ByteArray callBackIDKey = new ByteArray();
                        callBackIDKey.append(p_Dialog.orgTableKey).append(
                                "callBack".getBytes());
                        p_Dialog.orgTableKey = callBackIDKey;
                        QueueManager.m_OrgTable.put(p_Dialog.orgTableKey,
                                p_Dialog);
                    } else { //caller id is recognized disconnect the first leg
                        // A known caller has its first leg rejected with 603. The clone carries
                        // the original key and gets the failed state, while the real dialog moves
                        // to the "callBack" key and carries on.
                        Dialog cloneDialog = p_Dialog.clone();
                        cloneDialog.m_CurState = Dialog.ProxyState.CALL_FAILED;
                        cloneDialog.updateOrgClearingTimeState();
                        ByteArray callBackIDKey = new ByteArray();
                        callBackIDKey.append(p_Dialog.orgTableKey).append(
                                "callBack".getBytes());
                        p_Dialog.orgTableKey = callBackIDKey;

                        QueueManager.m_OrgTable.put(p_Dialog.orgTableKey,
                                p_Dialog);
                        QueueManager.m_OrgTable.put(cloneDialog.orgTableKey, cloneDialog);
                        SIPProcessor.getInstance().sendErrorMessage(cloneDialog, 603,
                                this.packet);

                    }
                    p_Dialog.m_orgDialedNumber = p_Dialog.m_callerID;
                }

                boolean isFileTransfer = false;
                // If any SDP media line equals m_sdpMediaMessage, the call is treated as a file
                // transfer and gets RTP thread type 31 instead.
                for (int mediaTypeIndex = 0; mediaTypeIndex < this.
                        m_SipDTO.m_SdpMessage.m_headerSdpMediaList.size();
                        mediaTypeIndex++) {

                    SdpMedia mediaMessage = this.m_SipDTO.m_SdpMessage.
                            m_headerSdpMediaList.
                            get(mediaTypeIndex);

                    byte mediaType[] = MessageUtil.copy(
                            m_SipDTO.m_data,
                            mediaMessage.m_mediaType,
                            mediaMessage.m_mediaTypeLength);

                    if (Arrays.equals(mediaType,
                            DeclareHeaderValue.m_sdpMediaMessage)) {
                        isFileTransfer = true;
                        p_Dialog.
                                m_orgRTPThreadType = 31;
                    }
                }

                // New branch, From tag, CSeq and Call-ID values are picked for the terminating
                // leg. The dialog is indexed by that Call-ID, so responses from the terminator can
                // find it.
                p_Dialog.m_TerBranch = MessageUtil.pickBranch();

                p_Dialog.m_TerFromTag = MessageUtil.pickTag();
                p_Dialog.m_TerCSeq = MessageUtil.pickCSeqNo();
                p_Dialog.m_TerCallID = new ByteArray(MessageUtil.pickCallID());
                QueueManager.m_TerTable.put(p_Dialog.m_TerCallID, p_Dialog);
                p_Dialog.updateTerClearingTimeState();
                //Authorization
                if (!p_Dialog.callingCardCall) {
                    QueueManager.m_authorizationQueue.offer(p_Dialog);
                } else {
                    logger.debug("found calling card call ...so putting to rtp request queue skipping authorization");
                    logger.debug("language before pushing to queue is"+ p_Dialog.m_ivrLanguage);
                    QueueManager.m_rtpPortRequest.offer(p_Dialog);
                }
            } else {
                    QueueManager.m_rtpPortRequest.offer(p_Dialog);
            }
            iTelSwitchApplication.totalInviteProcessed++;
            this.callSinceLastCleaning++;
            logger.debug("Total calls  is:" +
                    this.callSinceLastCleaning);
            // Once more than 1000 INVITEs have been handled, the org, ter and unordered message
            // maps are swept and the count restarts at zero.
            if (this.callSinceLastCleaning > 1000) {
                clearOrgMap();
                clearTerMap();
                clearUnorderedMessageMap();
                this.callSinceLastCleaning = 0;
            }
        } catch (Exception ex) {

            logger.fatal("Exception for session ID:" + p_Dialog.acctSessionID, ex);

        }
    }

    /**
     * Handles a received CANCEL: clears the matching call, cancels or ends the
     * terminating leg and answers the originator with 487 and 200. An unmatched
     * CANCEL is remembered once and answered with 481 when it comes again.
     */

    public void processCANCELMessage() {

        // The second argument presumably selects the lookup used for CANCEL. A null result sends
        // the CANCEL down the unmatched branch at the end of this method.
        Dialog tempDialogInstance = getOriginatingDialog(this.m_SipDTO, true);

        if (tempDialogInstance != null) {

             EventLoggerDTO eventLoggerDTO = new EventLoggerDTO();
            eventLoggerDTO.m_SessionID = tempDialogInstance.acctSessionID;
            eventLoggerDTO.m_OriginatingClientID = tempDialogInstance.
                    m_orgClientID;
            eventLoggerDTO.m_dialedNumber = tempDialogInstance.m_orgDialedNumber;

            eventLoggerDTO.m_callStatus = 3;
            eventLoggerDTO.m_Message = "Call Canceled";
            QueueManager.m_eventQueue.offer(eventLoggerDTO);
            tempDialogInstance.checkDTMFtimeOut = false;

            logger.debug("At process cancel message state is:" +
                    tempDialogInstance.m_CurState);
            if (ConfigurationConstants.debug) {
                logIncommingMessages(tempDialogInstance, (short) 0);
            }
            byte terToTag[] = null;
            // handle only calls that are not cancelled yet
            if (tempDialogInstance.m_CurState.compareTo(
                    Dialog.ProxyState.CANCEL_RECEIVED) < 0) {
                // save the terminator To tag before clearing it
                if (tempDialogInstance.m_TerToTag != null) {
                    // The To tag is copied before the field is cleared, because the BYE to the
                    // terminator below needs the saved tag.
                    terToTag = new byte[tempDialogInstance.m_TerToTag.length];
                    System.arraycopy(tempDialogInstance.
                            m_TerToTag, 0, terToTag, 0,
                            tempDialogInstance.m_TerToTag.length);
                }

                tempDialogInstance.m_TerToTag = null;

                //If before invite was sent from proxy
                if (tempDialogInstance.m_CurState.compareTo(
                        Dialog.ProxyState.INVITE_SENT) < 0) {

                    tempDialogInstance.m_CurState = Dialog.ProxyState.
                            CANCEL_RECEIVED;

                    if (tempDialogInstance.m_TerCallID != null) {

                        if (tempDialogInstance.m_Routes != null &&
                                tempDialogInstance.m_Routes.size() > 0) {

                            stopRtpTrasmission(tempDialogInstance,
                                    mediaProxyMessageBuffer);

                            // Send accounting
                            int disConnectCause = 706;

                            sendAccounting(tempDialogInstance,
                                    2,
                                    disConnectCause,
                                    tempDialogInstance.m_accountingSetUp);

                            // Revert back the lease amount
                            revertBackLeaseAmount(tempDialogInstance);
                        }

                        QueueManager.m_TerTable.remove(tempDialogInstance.
                                m_TerCallID);

                    }

                    tempDialogInstance.m_accountingStop = true;
                    tempDialogInstance.updateOrgClearingTimeState();
                    tempDialogInstance.updateTerClearingTimeState();
                } else {
                    // the terminator already answered: stop media, send accounting and BYE to the terminator
                    if (tempDialogInstance.m_CurState.compareTo(
                            Dialog.ProxyState.INVITE_OK_RECEIVED) >= 0
                            &&
                            (!tempDialogInstance.callingCardCall
                            || tempDialogInstance.m_CurState.compareTo(Dialog.ProxyState.INVITE_OK_SENT) != 0)) {

                        tempDialogInstance.m_CurState = Dialog.ProxyState.
                                CANCEL_RECEIVED;
                        tempDialogInstance.updateOrgClearingTimeState();
                        tempDialogInstance.updateTerClearingTimeState();

                        //send a stop to media proxys terminator leg
                        SIPProcessor.getInstance().stopRtpTrasmission(
                                tempDialogInstance, mediaProxyMessageBuffer);

                        // Only normal calls (CallType 0) get the BYE path. For other types the
                        // state is set and media is stopped, but no BYE is sent.
                        if (tempDialogInstance.CallType == 0) { // for normal calls
                            tempDialogInstance.m_sendAccountingForFowardedLeg =
                                    true;
                            logger.debug("Accounting Request from Cancel for ter side connected call: " +
                                    tempDialogInstance.m_TerCallID);
                            SIPProcessor.getInstance().sendAccounting(tempDialogInstance,
                                    2,
                                    706,
                                    tempDialogInstance.m_accountingSetUp);
                            // Revert back the lease amount
                            revertBackLeaseAmount(
                                    tempDialogInstance);

                            /*
                             * The clone of the dialog is used to send the BYE
                             * to the terminating side.
                             */
                            Dialog clonedDialog = tempDialogInstance.clone();
                            clonedDialog.m_accountingStop = true;
                            // restore the saved terminator To tag
                            clonedDialog.m_TerToTag = terToTag;
                            /*
                             * Store the clone under the terminating side call id
                             */
                            QueueManager.m_TerTable.put(tempDialogInstance.
                                    m_TerCallID, clonedDialog);
                            /*
                             * Now update the CSeq of the clone
                             */
                            byte[] cseqNoArray = MessageUtil.nextByte(
                                    clonedDialog.m_TerCSeq);
                            clonedDialog.m_TerCSeq = cseqNoArray;

                            QueueManager.m_ActiveCall.remove(
                                    tempDialogInstance.
                                    orgTableKey);

                            // A forced end time of -1 together with heap operation 2 presumably
                            // takes the dialog off the call-duration timer heap, since this call
                            // is ending now.
                            tempDialogInstance.m_ForcedEndTime =
                                    -1;
                            TimerManager.heapOperation(tempDialogInstance,
                                    2);

                            clonedDialog.m_CurState =
                                    Dialog.ProxyState.BYE_SENT;
                            clonedDialog.updateOrgClearingTimeState();
                            clonedDialog.updateTerClearingTimeState();

                            /*
                             * Now send the BYE to the Terminating side
                             */
                            if (clonedDialog.m_Routes == null) {
                                // With no routes, a BYE cannot be addressed. The method returns
                                // before sending the 487 and 200 to the originator.
                                return;
                            }

                            long currentTime = System.currentTimeMillis();
                            MessageFactory.
                                    getInstance().
                                    createRequest(
                                            DeclareHeaderValue.m_methodBye,
                                            clonedDialog, packet,
                                      sdpBuffer, null,false,
                                     DeclareHeaderValue.m_sdpAttributeSendRecv);

                            // The BYE is retransmitted 500 ms after it is sent unless a reply
                            // arrives first. The timer is queued before the first send.
                            TimerManager.getTimerQueue(
                                    500).offer(
                                            new TimeOutElement(
                                                    clonedDialog,
                                                    packet,
                                                    clonedDialog.
                                                    m_CurState,
                                                    TimeOutElement.
                                                    TimeOutType.
                                                    RETRANSMISSION_TIMEOUT,
                                                    currentTime +
                                                    500L,
                                                    clonedDialog.m_CurrentRoute,
                                                    (short) 3, clonedDialog.terSenderSocket));

                            iTelSwitchApplication.sendSignalMessage(
                                    clonedDialog.terSenderSocket,
                                    this.packet,
                                    clonedDialog.acctSessionID, (short) 3);
                            /*
                             * For a call to a registered user, send CANCEL to the
                             * routes before the current one.
                             */
                            if (tempDialogInstance.m_callToRegisterdUser &&
                                    tempDialogInstance.m_Forwards.size() == 0
                                    && tempDialogInstance.m_Routes.size() > 0
                                    &&
                                    tempDialogInstance.m_Routes.
                                    get(tempDialogInstance.m_CurrentRoute).
                                    routeID <= 0) {

                                logger.debug(" cancelling  clone invite ");
                                // send cancel to all upto the current route
                                byte savedCurrentRoute = tempDialogInstance.
                                        m_CurrentRoute;
                                logger.debug(
                                        "before sending current route cancel is:" +
                                        savedCurrentRoute);
                                // Earlier routes may still hold parallel INVITEs from forking to a
                                // registered user. Each non-push route before the current one is
                                // sent a CANCEL, twice. m_CurrentRoute is pointed at each route
                                // while its CANCEL is built, then restored.
                                for (int i = 0;
                                        i <
                                        tempDialogInstance.m_CurrentRoute; i++) {

                                    RouteInfoDTO tempRoute1 =
                                            tempDialogInstance.m_Routes.get(i);
                                    if (tempRoute1.pushURL != null) {
                                        continue;

                                    }
                                    tempDialogInstance.m_CurrentRoute = (byte) i;
                                    logger.debug(
                                            "sending cancel to clone routes index:" +
                                            i);
                                    MessageFactory.getInstance().
                                            createCANCELMessage(
                                                    clonedDialog,
                                                    this.packet, this.sdpBuffer);
                                    iTelSwitchApplication.sendSignalMessage(
                                            clonedDialog.terSenderSocket,
                                            this.
                                            packet,
                                            tempDialogInstance.
                                            acctSessionID,
                                            (short) 3);
                                    iTelSwitchApplication.sendSignalMessage(
                                            clonedDialog.terSenderSocket,
                                            this.
                                            packet,
                                            tempDialogInstance.
                                            acctSessionID,
                                            (short) 3);
                                    logger.debug(
                                            "cancel send to clone invite ip and port:" +
                                            tempRoute1.TerminatingIP + ":" +
                                            tempRoute1.TerminatingPort);
                                }

                                tempDialogInstance.m_CurrentRoute = savedCurrentRoute;
                            }
                        }
                    } else {
                        stopRtpTrasmission(tempDialogInstance,
                                mediaProxyMessageBuffer);

                        // Accounting is skipped for calling card calls and when there are no
                        // routes. The lease is refunded in every case.
                        if (!tempDialogInstance.callingCardCall &&
                            tempDialogInstance.m_Routes.size() > 0) {
                            tempDialogInstance.m_sendAccountingForFowardedLeg =
                                    true;
                            // Send accounting
                            int disConnectCause = 706;

                            sendAccounting(tempDialogInstance,
                                           2,
                                           disConnectCause,
                                           tempDialogInstance.
                                           m_accountingSetUp);

                            logger.debug("Accounting Request from Cancel for " +
                                       tempDialogInstance.m_TerCallID);

                        }

                        // Revert back the lease amount
                        revertBackLeaseAmount(tempDialogInstance);

                        // a response was received from the terminator: send CANCEL to it
                        if (tempDialogInstance.m_CurState.compareTo(
                                Dialog.ProxyState.TRYING_RECEIVED) >= 0) {

                            // step back over routes that have a push URL
                            if (tempDialogInstance.m_Routes.size() > 0) {
								// The index moves back while the route has a push URL, stopping at
								// 0. If route 0 also has a push URL, no CANCEL is sent and
								// cancelSent stays -1.
								while(tempDialogInstance.m_CurrentRoute>0 && tempDialogInstance.m_Routes.get(tempDialogInstance.m_CurrentRoute).pushURL!=null) {
									tempDialogInstance.m_CurrentRoute--;

								}
                            	int cancelSent = -1;
								RouteInfoDTO	currentRouteInfo = tempDialogInstance.m_Routes.get(tempDialogInstance.m_CurrentRoute);
			                            if(currentRouteInfo.pushURL==null) {
                                    			  sendCANCEL(tempDialogInstance, this.packet);
						    	cancelSent = tempDialogInstance.m_CurrentRoute;
			                            }
		            			// if dialed to register user send cancel to all inactive routes
                                if (tempDialogInstance.m_callToRegisterdUser) {
                                // The user part of the CANCEL's To header selects which routes get
                                // a CANCEL. A route matches when registeredUserRouteType is
                                // nonzero or when its dialedNumber equals this user part.
                                String dialedNumber = new String(m_SipDTO.m_data,
                                        m_SipDTO.m_HeaderTo.m_UserName,
                                        m_SipDTO.m_HeaderTo.m_UserNameLength);

                                if (tempDialogInstance.m_Forwards.size() == 0 && tempDialogInstance.m_Routes.size() > 1
                                    &&
                                    tempDialogInstance.m_Routes.
                                    get(tempDialogInstance.m_CurrentRoute).
                                    routeID <= 0) {
                                    logger.debug(
                                            " cancelling  clone invite ");
                                    int currentRoute = tempDialogInstance.
                                            m_CurrentRoute;
                                    // The route that already got its CANCEL is skipped, and so are
                                    // routes with a push URL. Each remaining match is sent a
                                    // CANCEL twice, and m_CurrentRoute is restored once the loop
                                    // ends.
                                    for (int i = 0; i < tempDialogInstance.m_Routes.size(); i++) {

                                        RouteInfoDTO tempRoute1 =
                                                tempDialogInstance.m_Routes.get(i);
							// the current route already got its CANCEL

                                        if (cancelSent!=-1 && cancelSent==i) {
                                            currentRoute = i;
                                        } else if ((tempDialogInstance.registeredUserRouteType
                                                != 0)
                                                || dialedNumber.equals(tempRoute1.
                                                dialedNumber)) {
				if(tempRoute1.pushURL==null){
                                        tempDialogInstance.m_CurrentRoute = (byte) i;

                                        MessageFactory.getInstance().
                                                createCANCELMessage(
                                                        tempDialogInstance,
                                                        this.packet,
                                                        this.sdpBuffer);
                                        iTelSwitchApplication.
                                                sendSignalMessage(
                                                        tempDialogInstance.
                                                        terSenderSocket,
                                                        this.packet,
                                                        tempDialogInstance.
                                                        acctSessionID,
                                                        (short) 3);
                                        iTelSwitchApplication.
                                                sendSignalMessage(
                                                        tempDialogInstance.
                                                        terSenderSocket,
                                                        this.packet,
                                                        tempDialogInstance.
                                                        acctSessionID,
                                                        (short) 3);
                                        logger.debug(
                                                "cancel send to clone invite ip and port:" +
                                                tempRoute1.TerminatingIP +
                                                ":" +
                                                tempRoute1.TerminatingPort);
					}
                                        }
                                    }

                                    tempDialogInstance.m_CurrentRoute =
                                            (byte) currentRoute;

                                }
                                }

                            }
                        } else {
                            tempDialogInstance.m_GateWayAborted = true;
                            tempDialogInstance.m_CurState = Dialog.ProxyState.
                                    CANCEL_RECEIVED;
                            tempDialogInstance.updateOrgClearingTimeState();
                            tempDialogInstance.updateTerClearingTimeState();
                        }
                    }

                }
            }

                // Every matched CANCEL is answered with 487 and then 200. Each reply has its own
                // try, so a failure in the first still lets the second go out.
                try {
                    MessageFactory.getInstance().createResponseToOrg(this.
                            m_SipDTO, tempDialogInstance,
                            487, this.packet, sdpBuffer,
                            DeclareHeaderValue.m_sdpAttributeSendRecv);
                    if (tempDialogInstance.m_SipDTO.messageReceiver != null) {

                        tempDialogInstance.m_SipDTO.messageReceiver.send(this.
                                packet.getData(), this.packet.getLength(),
                                tempDialogInstance.acctSessionID,
                                (short) 2);
                    } else {
                        iTelSwitchApplication.sendSignalMessage(tempDialogInstance.orgSenderSocket,
                                                            this.packet,
                                                            tempDialogInstance.
                                                            acctSessionID,
                                                            (short) 2);
                    }
                } catch (Exception ex) {
                    logger.fatal("Exception for session id:"+ tempDialogInstance.acctSessionID, ex);

                }

                try {
                    MessageFactory.getInstance().createResponseToOrg(this.
                            m_SipDTO, tempDialogInstance,
                            200, this.packet, sdpBuffer,
                            DeclareHeaderValue.m_sdpAttributeSendRecv);
                    if (tempDialogInstance.m_SipDTO.messageReceiver != null) {

                        tempDialogInstance.m_SipDTO.messageReceiver.send(this.packet.getData(), this.packet.getLength(), tempDialogInstance.acctSessionID, (short) 2);
                    } else {
                    iTelSwitchApplication.sendSignalMessage(tempDialogInstance.orgSenderSocket,
                                this.packet,
                                tempDialogInstance.acctSessionID,
                                (short) 2);
                    }
                } catch (Exception ex) {
                    logger.fatal("Exception for session id:"+ tempDialogInstance.acctSessionID, ex);
                }

        } else {
            long currentTime = System.currentTimeMillis();
            // An unmatched CANCEL may have arrived before its INVITE. The first copy is only
            // remembered with its arrival time. A repeat finds the key and gets 481 on the socket
            // it came in on.
            ByteArray lastStateKey = getStateKey(this.m_SipDTO, true);
            Long lastStateKeyReceivedTime = QueueManager.unorderedMessageKeys.
                    get(lastStateKey);
            // remember an unmatched CANCEL the first time, answer 481 when it comes again
            if (lastStateKeyReceivedTime == null) {
                logger.debug(
                        "Could not match the Cancel message with any call..");
                QueueManager.unorderedMessageKeys.put(lastStateKey,
                        currentTime);
            } else {
                MessageFactory.getInstance().createReponseMessage(
                        this.m_SipDTO, 481,
                        this.packet, null);
                iTelSwitchApplication.sendSignalMessage(m_SipDTO.receiverSocket,
                        this.packet, null,
                        (short) 2);

            }

        }
    }


    /**
     * holdFromOrg picks the leg: true means the re-INVITE came from the org side and its media is
     * stored in the Ter* fields, false the reverse. Errors are logged and swallowed, so the caller
     * never sees a failure.
     */
    private void processHoldUnhold(Dialog p_Dialog, SIPDTO p_SipDTO, boolean holdFromOrg, short sendDirection) {
        logger.debug("at process hold/unhold message" + new String(p_SipDTO.m_data));
        try {
            boolean keepAlive = false;
            boolean changeSeq = false;
            boolean zeroMedia = false;
            byte[] sendReceive = null;
            byte[] videoPort = null;
            byte[] audioPort = null;
            int audioMediaPort = -1;
            int orgVideoPort = -1;
            // Local copy so the no-SDP path can null it without touching the shared sdpBuffer
            // field; a null buffer makes the responses and INVITEs go out with no SDP body.
            byte[] p_sdpBuffer = sdpBuffer;
            byte[] conIP = null;
            boolean mediaChanged = false;

            p_Dialog.m_GateUpdated = holdFromOrg;

            Dialog referrdDialog = p_Dialog;

            // Proxy mode decides whether media addresses go to the media server or are written
            // straight into the dialog for the other leg.
            boolean proxyMedia = p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute).isProxy;
            logger.debug("current ter media IP:" + new String(p_Dialog.m_TerMediaProxyIP) + " and org media Ip:" + new String(p_Dialog.m_OrgMediaProxyIP));
            // The size check reads m_SipDTO while the rest of this branch reads p_SipDTO; both are
            // assumed to hold the same message.
            if (m_SipDTO.m_SdpMessage.m_headerSdpConnectionList.size() > 0) {
                // The last connection line wins when the SDP holds several.
                SdpConnection sdpCon = p_SipDTO.m_SdpMessage.m_headerSdpConnectionList.get(p_SipDTO.m_SdpMessage.m_headerSdpConnectionList.size() - 1);
                conIP = new byte[sdpCon.m_AddressLength];
                System.arraycopy(p_SipDTO.m_data, sdpCon.m_Address, conIP, 0, sdpCon.m_AddressLength);
                logger.debug("con ip:" + new String(conIP));
                sendReceive = DeclareHeaderValue.m_sdpAttributeSendRecv;

                // An all-zero connection address or a sendonly attribute both count as hold; the
                // flag is forced true so later builders see one hold signal.
                zeroMedia = Arrays.equals(conIP, MessageUtil.allZeroIP);
                if (zeroMedia || p_SipDTO.m_SdpMedia.m_SdpMediaAttribute.m_headerSdpMediaAttributeSendOnly) {
                    zeroMedia = true;
                    p_SipDTO.m_SdpMedia.m_SdpMediaAttribute.m_headerSdpMediaAttributeSendOnly = true;
                    sendReceive = DeclareHeaderValue.m_sdpAttributeRecvOnly;

                    // The CSeq is bumped only on the first hold, so a repeated hold re-INVITE does
                    // not advance it twice.
                    if (!p_Dialog.callOnHold) {
                        changeSeq = true;
                        p_Dialog.callOnHold = true;
                    }
                } else {
                    // Not on hold and not a hold request, so this is either a media change or a
                    // keep-alive re-INVITE.
                    if (!p_Dialog.callOnHold) { // this is just media change
                        //this message changes the media or send keep alive messgae
                        logger.debug("Media change or keep alive");
                        for (int i = 0; i < p_SipDTO.m_SdpMessage.m_headerSdpMediaList.size(); i++) {
                            SdpMedia sdpMedia = p_SipDTO.m_SdpMessage.m_headerSdpMediaList.get(i);
                            byte[] mediaType = MessageUtil.copy(p_SipDTO.m_data, sdpMedia.m_mediaType, sdpMedia.m_mediaTypeLength);
                            if (Arrays.equals(mediaType, DeclareHeaderValue.m_sdpMediaAudio)) {
                                audioPort = MessageUtil.copy(p_SipDTO.m_data, sdpMedia.m_mediaPort, sdpMedia.m_mediaPortLength);
                                audioMediaPort = (int) MessageUtil.byteToLong(audioPort);
                            } else {
                                if (Arrays.equals(mediaType, DeclareHeaderValue.m_sdpMediaVideo)) {
                                    logger.debug("found media type video");
                                    videoPort = MessageUtil.copy(p_SipDTO.m_data, sdpMedia.m_mediaPort, sdpMedia.m_mediaPortLength);
                                    orgVideoPort = (int) MessageUtil.byteToLong(videoPort);
                                    // A video stream counts as a media change only while either
                                    // leg still lacks a video port; once both are set, video
                                    // m-lines repeat as keep-alive.
                                    if (p_Dialog.m_OrgVideoPort == null || p_Dialog.m_TerVideoPort == null) {
                                        mediaChanged = true;
                                    }
                                }
                            }
                        }
                        boolean videoEnabled = false;

                        if (holdFromOrg) {
                            // An org client ID of -1 means no client record, so video stays
                            // disabled.
                            if (p_Dialog.m_orgClientID != -1 && mediaChanged) {
                                videoEnabled = ClientRepository.getInstance().getClient(p_Dialog.m_orgClientID).isVideoEnabled();
                            }
                            if (!proxyMedia && audioPort != null) {
                                p_Dialog.m_TerMediaProxyPort = audioPort;
                                p_Dialog.m_TerMediaProxyIP = conIP;
                            }
                        } else { //request from ter side
                            // For a ter-side request the video right comes from the account of the
                            // dialed PIN, and only on calls to registered users.
                            if (p_Dialog.m_callToRegisterdUser && mediaChanged) {
                                PinDTO pinDTO = PinRepository.getInstance().getPinByPinNO(p_Dialog.m_orgDialedNumber);
                                if (pinDTO != null) {
                                    videoEnabled = ClientRepository.getInstance().getClient(pinDTO.pinAccountID).isVideoEnabled();
                                }
                            }
                            if (!proxyMedia && audioPort != null) {
                                p_Dialog.m_OrgMediaProxyPort = audioPort;
                                p_Dialog.m_OrgMediaProxyIP = conIP;
                            }
                        }

                        if (videoEnabled) {
                            logger.debug("got request for video call");
                            if (orgVideoPort > 0) {
                                if (p_Dialog.m_TerVideoPort == null || p_Dialog.m_OrgVideoPort == null) {
                                    logger.debug("Request for starting creating video  call");
                                }

                                // Without a media proxy the far party must get this side's video
                                // port and address directly, so they are copied into the opposite
                                // leg.
                                if (!proxyMedia) { //include video ip or port into call object
                                    logger.debug("now setting audio and video port in call ");

                                    if (holdFromOrg) {
                                        p_Dialog.m_TerVideoPort = videoPort;
                                        p_Dialog.m_TerMediaProxyIP = conIP;
                                    } else {
                                        p_Dialog.m_OrgVideoPort = videoPort;
                                        p_Dialog.m_OrgMediaProxyIP = conIP;
                                    }
                                }
                            }

                        }

                        if (holdFromOrg) {
                            p_Dialog.m_SipDTO = p_SipDTO;

                        }

                        if (mediaChanged) { // send message to client with sdp
                            try {
                                logger.debug("sending response 100 trying for  media change");
                                MessageFactory.getInstance().createHoldResponse(p_SipDTO, p_Dialog, 100, holdFromOrg, packet, p_sdpBuffer, sendReceive);
                                iTelSwitchApplication.sendSignalMessage(p_SipDTO.receiverSocket, packet, p_Dialog.acctSessionID, sendDirection);
                            } catch (Exception ie) {

                            }

                            // In proxy mode the media server gets the new ports and codecs in a
                            // type 201 message and answers for itself, so the method returns here
                            // and skips the replies and hold message below.
                            if (proxyMedia) {
                                //send response to media now
                                logger.debug("sending to media of request type:201");
                                MediaUtils.prepareMessage(mediaProxyMessageBuffer, 201);
                                if (holdFromOrg) {
                                    MediaUtils.addAttribute(23, orgVideoPort, mediaProxyMessageBuffer);
                                    MediaUtils.addAttribute(4, conIP, 0, conIP.length, mediaProxyMessageBuffer);
                                } else {
                                    MediaUtils.addAttribute(22, orgVideoPort, mediaProxyMessageBuffer);
                                    MediaUtils.addAttribute(6, conIP, 0, conIP.length, mediaProxyMessageBuffer);
                                }

                                // This loop reads m_SipDTO, not p_SipDTO, for the SDP media list
                                // and payload offsets.
                                for (int i = 0; i < m_SipDTO.m_SdpMessage.m_headerSdpMediaList.size(); i++) {
                                    SdpMedia sdpMedia = m_SipDTO.m_SdpMessage.m_headerSdpMediaList.get(i);
                                    byte[] mediaType = MessageUtil.copy(m_SipDTO.m_data, sdpMedia.m_mediaType, sdpMedia.m_mediaTypeLength);
                                    if (Arrays.equals(mediaType, DeclareHeaderValue.m_sdpMediaAudio)) {//send audio codecs
                                        if (holdFromOrg) { //send Ter audio port to media
                                            MediaUtils.addAttribute(5, audioMediaPort, mediaProxyMessageBuffer);
                                        } else {
                                            MediaUtils.addAttribute(7, audioMediaPort, mediaProxyMessageBuffer);
                                        }
                                        for (int j = 0; j < sdpMedia.m_payloadList.size(); j++) {
                                            int[] couple = sdpMedia.m_payloadList.get(j);
                                            // now put data in  attribute
                                            MediaUtils.addAttribute(25, m_SipDTO.m_data, couple[0], couple[1], mediaProxyMessageBuffer);
                                        }
                                    } else if (Arrays.equals(mediaType, DeclareHeaderValue.m_sdpMediaVideo) && p_Dialog.m_orgRTPThreadType == 1
                                            && ClientRepository.getInstance().getClient(p_Dialog.m_orgClientID).isVideoEnabled()) {
                                        //send video codecs
                                        if (holdFromOrg) {
                                            MediaUtils.addAttribute(23, orgVideoPort, mediaProxyMessageBuffer);
                                        } else {
                                            MediaUtils.addAttribute(22, orgVideoPort, mediaProxyMessageBuffer);
                                        }

                                        for (int j = 0; j < sdpMedia.m_payloadList.size(); j++) {
                                            int[] couple = sdpMedia.m_payloadList.get(j);

                                            // Each video payload overwrites itelInfo, so the
                                            // stored codec ends up being the last one listed.
                                            // p_Dialog.m_SipDTO must be non-null here.
                                            String videoCodec = new String(m_SipDTO.m_data, couple[0], couple[1]);
                                            p_Dialog.m_SipDTO.itelInfo = videoCodec;
                                            logger.debug("setting video codec:" + p_Dialog.m_SipDTO.itelInfo);

                                            MediaUtils.addAttribute(26, m_SipDTO.m_data, couple[0], couple[1], mediaProxyMessageBuffer);
                                        }
                                    } else if (Arrays.equals(mediaType, DeclareHeaderValue.m_sdpMediaMessage) && p_Dialog.m_orgRTPThreadType == 31) {
                                        // For message media on RTP thread type 31, its port goes
                                        // out in the audio port attribute.
                                        audioMediaPort = (int) MessageUtil.byteToLong(m_SipDTO.m_data, sdpMedia.m_mediaPort, sdpMedia.m_mediaPortLength);
                                        if (holdFromOrg) {
                                            MediaUtils.addAttribute(5, audioMediaPort, mediaProxyMessageBuffer);
                                        } else {
                                            MediaUtils.addAttribute(7, audioMediaPort, mediaProxyMessageBuffer);
                                        }

                                    }

                                }
                                // The table key attribute is added last because its return value
                                // is the finished message length.
                                int mediaMessageLength = MediaUtils.addAttribute(8, p_Dialog.orgTableKey.arr, p_Dialog.orgTableKey.offset, p_Dialog.orgTableKey.length, mediaProxyMessageBuffer);
                                logger.debug("Sending request to create video thread to  Media:" + p_Dialog.mediaAddress);
                                MediaMsgProcessor.getInstance().send(mediaProxyMessageBuffer, mediaMessageLength, p_Dialog.mediaAddress, p_Dialog.mediaProxyPort);
                                return;
                            }

                            if (holdFromOrg) { // invite on Org leg but no proxy media
                                // Without a proxy the switch sends its own INVITE on this leg, so
                                // its CSeq is advanced first.
                                p_Dialog.m_OrgCSeqNo = MessageUtil.nextByte(p_Dialog.m_OrgCSeqNo);
                                try {
                                    logger.debug("sending trying for reinvite of non proxy call ");
                                    MessageFactory.getInstance().createHoldResponse(p_SipDTO, p_Dialog, 100, holdFromOrg, packet, p_sdpBuffer, sendReceive);
                                    iTelSwitchApplication.sendSignalMessage(p_SipDTO.receiverSocket, packet, p_Dialog.acctSessionID, sendDirection);
                                } catch (Exception ie) {

                                }
                            } else {
                                p_Dialog.m_TerCSeq = MessageUtil.nextByte(p_Dialog.m_TerCSeq);
                            }

                        }

                        // A re-INVITE that changes no media is a keep-alive: it is answered
                        // locally and nothing goes to the other leg or the media server.
                        keepAlive = !mediaChanged;

                    } else {
                        // Unhold of a held call: the CSeq moves and the flag is cleared below.
                        changeSeq = true;
                    }

                    p_Dialog.callOnHold = false;
                }
            } else {//no sdp message came with invite
                logger.debug("got Keep Alive Message without SDP");
                keepAlive = true;
                changeSeq = true;
                p_sdpBuffer = null;
                //no sdp received so no ip not sendReceive will be replaced
            }

            // Each leg keeps its own CSeq counter, so only the sending side's counter is advanced.
            if (changeSeq) {
                logger.debug("changing sequence");
                if (holdFromOrg) {
                    p_Dialog.m_OrgCSeqNo = MessageUtil.nextByte(p_Dialog.m_OrgCSeqNo);
                    // On the org side the dialog keeps this request so later replies can be built
                    // from it.
                    p_Dialog.m_SipDTO = p_SipDTO;

                } else {
                    p_Dialog.m_TerCSeq = MessageUtil.nextByte(p_Dialog.m_TerCSeq);
                }
            }
            logger.debug("keep alive:" + keepAlive + " proxy media:" + proxyMedia + " and media changed:" + mediaChanged);
            // A 100 is sent on every path that reaches here. When media changed it follows the 100
            // already sent above.
            try {

                logger.debug("sending response 100 trying for keep alive/hold message as media has not changed");
                MessageFactory.getInstance().createHoldResponse(p_SipDTO, p_Dialog, 100, holdFromOrg, packet, p_sdpBuffer, sendReceive);
                iTelSwitchApplication.sendSignalMessage(p_SipDTO.receiverSocket, packet, p_Dialog.acctSessionID, sendDirection);
            } catch (Exception ie) {

            }

            // A 200 goes out at once only when media is unchanged; after a media change the final
            // answer has to wait for the other leg.
            if (!mediaChanged) {
                try {

                    logger.debug("sending response 200 trying for keep alive/hold message as media has not changed");
                    MessageFactory.getInstance().createHoldResponse(p_SipDTO, p_Dialog, 200, holdFromOrg, packet, p_sdpBuffer, sendReceive);
                    iTelSwitchApplication.sendSignalMessage(p_SipDTO.receiverSocket, packet, p_Dialog.acctSessionID, sendDirection);
                } catch (Exception ie) {

                }
            }

            // Without a proxy the change must reach the far party through a new INVITE on the
            // other leg.
            if (!keepAlive && !proxyMedia) {

                if (holdFromOrg) {
                    logger.debug("sending invite to ter....as seems media changed");
                    // The ter media IP is swapped to the new address only while the INVITE is
                    // built, then put back.
                    byte[] orgMediaProxyIP = p_Dialog.m_TerMediaProxyIP;
                    if (conIP != null) {
                        p_Dialog.m_TerMediaProxyIP = conIP;
                    }
                    Dialog referredDialog = p_Dialog;
                    // For a transferred call the media fields are copied onto the dialog found in
                    // the ter table, falling back to this dialog when none is found.
                    if (p_Dialog.transferType > 0 && p_Dialog.m_referedCallID != null) {
                        referrdDialog = QueueManager.m_TerTable.get(p_Dialog.m_referedCallID);
                        if (referrdDialog == null) {
                            referrdDialog = p_Dialog;
                        }
                        referrdDialog.m_TerMediaProxyIP = p_Dialog.m_TerMediaProxyIP;
                        referrdDialog.m_OrgMediaProxyPort = p_Dialog.m_OrgMediaProxyPort;
                        referrdDialog.m_OrgVideoPort = p_Dialog.m_OrgVideoPort;
                        referrdDialog.m_TerMediaProxyPort = p_Dialog.m_TerMediaProxyPort;
                        referredDialog.m_TerVideoPort = p_Dialog.m_TerVideoPort;
                    }

                    // With zeroMedia the outgoing INVITE carries sendonly, which passes the hold
                    // on to the far party.
                    MessageFactory.getInstance().createInviteMessage(referredDialog, packet, p_sdpBuffer, null, zeroMedia, zeroMedia ? DeclareHeaderValue.m_sdpAttributeSendOnly : DeclareHeaderValue.m_sdpAttributeSendRecv);
                    iTelSwitchApplication.sendSignalMessage(p_Dialog.terSenderSocket, packet, p_Dialog.acctSessionID, (short) 3);
                    p_Dialog.m_TerMediaProxyIP = orgMediaProxyIP;
                    // A new branch is picked after sending, so the next request on the ter leg
                    // gets a new transaction.
                    p_Dialog.m_TerBranch = MessageUtil.pickBranch();
                } else {
                    logger.debug("sending invite to org for media changed");

                    logger.debug("got org video port:" + orgVideoPort);

                    if (p_Dialog.m_OrgVideoPort != null) {
                        logger.debug("org video port in str :" + new String(p_Dialog.m_OrgVideoPort));
                    }

                    MessageFactory.getInstance().createORG_Request(DeclareHeaderValue.m_methodInvite, p_Dialog, packet, p_sdpBuffer, false, p_SipDTO);
                    iTelSwitchApplication.sendSignalMessage(p_Dialog.orgSenderSocket, packet, p_Dialog.acctSessionID, (short) 2);
                }
            }

            // Any hold, unhold or media change tells the media server the current hold state. 119
            // carries 1 for on hold and 0 for not, and 120 carries 0 for the org side and 1 for
            // the ter side.
            if (!keepAlive) {
                //send message to media for hold/unhold
                MediaUtils.prepareMessage(mediaProxyMessageBuffer, 118);
                MediaUtils.addAttribute(119, p_Dialog.callOnHold ? 1 : 0, mediaProxyMessageBuffer);
                MediaUtils.addAttribute(120, holdFromOrg ? 0 : 1, mediaProxyMessageBuffer);
                MediaUtils.addAttribute(152, p_Dialog.m_ivrLanguage, mediaProxyMessageBuffer);

                int mediaMessageLength = MediaUtils.addAttribute(8, p_Dialog.orgTableKey.arr, p_Dialog.orgTableKey.offset, p_Dialog.orgTableKey.length, mediaProxyMessageBuffer);
                logger.debug("Sending hold /unhold message to Media:" + p_Dialog.mediaAddress);
                MediaMsgProcessor.getInstance().send(mediaProxyMessageBuffer, mediaMessageLength, p_Dialog.mediaAddress, p_Dialog.mediaProxyPort);
            }
        } catch (Exception ee) {
            logger.fatal("Exception at handling  hold/unhold message", ee);
        }
    }

    /**
     * Runs only while the dialog is between INVITE_RECEIVED and INVITE_OK_RECEIVED: no answer yet
     * on the current route.
     */
    @Override
    public void processRingingTimeOut(Dialog m_Dialog, DatagramPacket packet, byte[] mediaProxyMessageBuffer, byte[] sdpBuffer, ArrayList<String> mediaFilePlayList) {
        // all early state operation can be done here

        if (m_Dialog.m_CurState.compareTo(Dialog.ProxyState.INVITE_OK_RECEIVED) < 0 && m_Dialog.m_CurState.compareTo(Dialog.ProxyState.INVITE_RECEIVED) >= 0) {

            // we need to cancel other branch
            Dialog p_Dialog = m_Dialog.clone();
            // The clone stands for the timed-out branch: it is marked failed and billed with 480,
            // and the original dialog goes on with a new ter Call-ID.
            p_Dialog.m_CurState = Dialog.ProxyState.CALL_FAILED;
            p_Dialog.updateTerClearingTimeState();
            p_Dialog.m_sendAccountingForFowardedLeg = true;

            sendAccounting(p_Dialog, 2, 480, false);

            // The original dialog gets a new Call-ID, so both dialogs sit in the ter table under
            // different keys; the clone keeps the old one.
            p_Dialog.m_TerToTag = null; // and change the dialog table key
            m_Dialog.m_TerCallID = new ByteArray(MessageUtil.pickCallID());

            QueueManager.m_TerTable.put(p_Dialog.m_TerCallID, p_Dialog);
            QueueManager.m_TerTable.put(m_Dialog.m_TerCallID, m_Dialog);

            RouteInfoDTO routeInfo = m_Dialog.m_Routes.get(m_Dialog.m_CurrentRoute);

            logger.debug("current route ter ip:" + routeInfo.TerminatingIP + " and port:" + routeInfo.TerminatingPort + " push url:" + routeInfo.pushURL);

            int cancelSent = -1;

            String toUser = routeInfo.dialedNumber;

            // Routes with a push URL belong to registered users reached by push, so no CANCEL goes
            // to them.
            if (routeInfo.pushURL == null || routeInfo.pushURL.isEmpty()) { //not sending push notification i.e. not registered user
                sendCANCEL(p_Dialog, packet);
                cancelSent = p_Dialog.m_CurrentRoute;
            }

            boolean tryNextRoute = true;

            //cancel the other cloned invite if available,
            //if call is not forwarded than send cancel to all route as another branch available by cloned invite
            if (p_Dialog.m_callToRegisterdUser && p_Dialog.m_Forwards.size() == 0 && p_Dialog.m_Routes.size() > 1 && p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute).routeID <= 0) {
                logger.debug(" cancelling  clone invite ");
                byte currentRoute = p_Dialog.m_CurrentRoute;
                for (int i = 0; i < p_Dialog.m_Routes.size(); i++) {
                    RouteInfoDTO infoDTO = p_Dialog.m_Routes.get(i);
                    // The route already cancelled is skipped, and its index is saved to restore
                    // m_CurrentRoute after the loop.
                    if (cancelSent != -1 && cancelSent == i) {
                        currentRoute = (byte) i;
                        continue;
                    }

                    // route type 0 only cancels routes with the same dialed number as sent by org
                    if ((p_Dialog.registeredUserRouteType != 0 || toUser.equals(infoDTO.dialedNumber))
                            && infoDTO.pushURL == null) {//do not send cancel if push notification sent
                        p_Dialog.m_CurrentRoute = (byte) i;
                        MessageFactory.getInstance().createCANCELMessage(p_Dialog, packet, sdpBuffer);
                        // The CANCEL is sent twice in a row on every route it is sent to.
                        iTelSwitchApplication.sendSignalMessage(p_Dialog.terSenderSocket, packet, p_Dialog.acctSessionID, (short) 3);
                        iTelSwitchApplication.sendSignalMessage(p_Dialog.terSenderSocket, packet, p_Dialog.acctSessionID, (short) 3);
                        logger.debug("cancel send to clone invite ip and port:" + infoDTO.TerminatingIP + ":" + infoDTO.TerminatingPort);
                    }
                }
                p_Dialog.m_CurrentRoute = currentRoute;
            }

            // On the last route the org side gets 480 unless voice mail takes the call.
            if (m_Dialog.m_CurrentRoute == (m_Dialog.m_Routes.size() - 1)) {
                logger.debug("sending error message to org as ringing timeout ");

                if (m_Dialog.m_callToRegisterdUser) {
                    logger.debug("call to another pin....checking voice mail for code:480");
                    boolean sendVoiceMail = needToSendVoiceMail(m_Dialog, 480);
                    if (sendVoiceMail) {//voice mail handles the call, no error response
                        return;
                    }
                }

                sendErrorMessage(m_Dialog, 480, packet);
                return;
            }

            if (!tryNextRoute) {
                logger.debug("ignoring next forward routes");
                return;
            }

            RouteInfoDTO routeInfoDTO = m_Dialog.m_Routes.get(m_Dialog.m_CurrentRoute);
            // Call counters move from the old route to the new one before the next INVITE, keeping
            // per-route call counts right.
            routeInfoDTO.decreaseCall(m_Dialog.acctSessionID);

            m_Dialog.m_CurrentRoute++;

            routeInfoDTO = m_Dialog.m_Routes.get(m_Dialog.m_CurrentRoute);
            long currentRouteID = routeInfoDTO.routeID;
            increaseRouteWiseCall(m_Dialog, currentRouteID);
            sendInviteToNextRoute(m_Dialog, packet, sdpBuffer);
        }
    }

	/**
	 * Sends a CANCEL to every clone route of a call to a registered user, skipping the route that
	 * answered and any routes reached by push URL. It does nothing when forwards exist or there is
	 * at most one route.
	 */
	private void sendCancelToCloneDevice(Dialog dialog, DatagramPacket packet,
			byte[] sdpBuffer, String toUser, String imeiNumber) {

		if (!dialog.m_callToRegisterdUser || dialog.m_Forwards.size() != 0)
			return;
		if (dialog.m_Routes.size() <= 1)
			return;
		logger.debug(" cancelling  clone invite ");

		// The route that answered is found by IMEI when the response carries one, otherwise by
		// dialed number, IP and port. The loop aims m_CurrentRoute at each route to cancel, so the
		// answering index is restored after the loop.
		byte currentRoute = dialog.m_CurrentRoute;
		for (int i = 0; i < dialog.m_Routes.size(); i++) {

			RouteInfoDTO routeInfo = dialog.m_Routes.get(i);

			if (routeInfo.routeID <= 0) {

				if (m_SipDTO.m_imeiNumber != null) {
					if (routeInfo.imei != null)
						if (m_SipDTO.m_imeiNumber.equals(routeInfo.imei)) {
							// The index is stored in a byte, so route lists with more than 127
							// entries would wrap to a negative index.
							currentRoute = (byte) i;
							continue;
						}
				} else {
					if (toUser.equals(routeInfo.dialedNumber)
							&& routeInfo.TerminatingPort == m_SipDTO.m_PortNo
							&& routeInfo.TerminatingIP.equals(m_SipDTO.m_IpAddress
									.getHostAddress())) {
						currentRoute = (byte) i;
						continue;
					}
				}

				// When registeredUserRouteType is 0, only routes with the same dialed number as
				// the answering route are cancelled. A match later in the list moves currentRoute,
				// so earlier routes are compared against the route current at that point.
				if (dialog.registeredUserRouteType == 0
						&& !dialog.m_Routes.get(currentRoute).dialedNumber
								.equals(routeInfo.dialedNumber))
					continue;

				// routes reached through a push URL get no CANCEL
				if (routeInfo.pushURL != null)
					continue;

				dialog.m_CurrentRoute = (byte) i;

				MessageFactory.getInstance().createCANCELMessage(
						dialog, packet, sdpBuffer);
				iTelSwitchApplication.sendSignalMessage(
						dialog.terSenderSocket, packet, dialog.acctSessionID,
						(short) 3);
				// The same CANCEL packet is sent twice in a row, so the clone device receives it
				// twice.
				iTelSwitchApplication.sendSignalMessage(
						dialog.terSenderSocket, packet, dialog.acctSessionID,
						(short) 3);
				logger.debug(new StringBuilder(
						"cancel send to clone invite ip and port:").append(
						routeInfo.TerminatingIP).append(":").append(
						routeInfo.TerminatingPort).toString());
				
			}

		}

		dialog.m_CurrentRoute = currentRoute;

	}


	@Override
	public void sendReInvite(Dialog p_Dialog, DatagramPacket p_packet,
			byte[] p_sdpBuffer, byte[] mediaProxyBuffer) {
		// peerToPeer holds the inverse of the dialog's current mode. The re-INVITE switches the
		// call to the other mode.
		boolean peerToPeer = !p_Dialog.peerToPeer;
		logger.debug(new StringBuilder("peer to peer:").append(peerToPeer)
				.append(" at current state:").append(p_Dialog.m_CurState)
				.toString());
		try {
			// A re-INVITE is only sent between INVITE_OK_SENT, inclusive, and CANCEL_RECEIVED,
			// exclusive.
			if (p_Dialog.m_CurState
					.compareTo(Dialog.ProxyState.INVITE_OK_SENT) < 0
					|| p_Dialog.m_CurState
							.compareTo(Dialog.ProxyState.CANCEL_RECEIVED) >= 0)
				return;

			// The proxy ports and terminating IP are saved because the peer-to-peer branch
			// overwrites them to build the messages. They are restored after both INVITEs are
			// sent. m_OrgMediaProxyIP is not restored.
			byte[] orgMediaProxyPort = p_Dialog.m_OrgMediaProxyPort;
			byte[] terMediaProxyPort = p_Dialog.m_TerMediaProxyPort;
			byte[] mediaProxyIP = p_Dialog.m_TerMediaProxyIP;

			if (peerToPeer) {
				p_Dialog.m_OrgMediaProxyPort = p_Dialog.orginatingAudioPort;
				p_Dialog.m_TerMediaProxyPort = p_Dialog.orginatingAudioPort;
				p_Dialog.m_TerMediaProxyIP = p_Dialog.orginatingMediaIP;
				p_Dialog.m_OrgMediaProxyIP = p_Dialog.m_TerMediaProxyIP;
			}

			MessageFactory.getInstance().createInviteMessage(p_Dialog,
					p_packet, p_sdpBuffer, null, false,
					DeclareHeaderValue.m_sdpAttributeSendRecv);
			iTelSwitchApplication.sendSignalMessage(p_Dialog.terSenderSocket,
					p_packet, p_Dialog.acctSessionID, (short) 3);

			// The originating leg is given callOriginatingMediaProxyIP before its request is
			// built, instead of the originating media IP set above.
			if (peerToPeer) {
				p_Dialog.m_OrgMediaProxyIP = p_Dialog.callOriginatingMediaProxyIP;
			}

			MessageFactory.getInstance().createORG_Request(
					DeclareHeaderValue.m_methodInvite, p_Dialog, p_packet,
					p_sdpBuffer, false, p_Dialog.m_SipDTO);

			iTelSwitchApplication.sendSignalMessage(p_Dialog.orgSenderSocket,
					p_packet, p_Dialog.acctSessionID, (short) 2);

			p_Dialog.peerToPeer = peerToPeer;

			p_Dialog.m_OrgMediaProxyPort = orgMediaProxyPort;
			p_Dialog.m_TerMediaProxyPort = terMediaProxyPort;
			p_Dialog.m_TerMediaProxyIP = mediaProxyIP;

			// The media proxy is told 207 when switching to peer-to-peer and 208 when switching
			// back, keyed by orgTableKey.
			int messageType = 207;
			if (!peerToPeer)
				messageType = 208;

			MediaUtils.prepareMessage(mediaProxyBuffer, messageType);

			int mediaMessageLength = MediaUtils.addAttribute(
					8,
					p_Dialog.orgTableKey.arr, p_Dialog.orgTableKey.offset,
					p_Dialog.orgTableKey.length, mediaProxyBuffer);

			MediaMsgProcessor.getInstance().send(mediaProxyBuffer,
					mediaMessageLength, p_Dialog.mediaAddress,
					p_Dialog.mediaProxyPort);
		} catch (Exception ee) {
			logger.fatal("Exception at sending reinvite message:", ee);
		}
	}

	@Override
	public void sendRequestToMediaToStartRecording(int duration,
			Dialog p_Dialog, byte[] p_mediaProxyMessageBuffer,
			boolean sendBye) {

		MediaUtils.prepareMessage(p_mediaProxyMessageBuffer,
				160);

		logger.debug(new StringBuilder("dialog language is:").append(
				p_Dialog.m_ivrLanguage).toString());
		byte[] language = IVRLanguageRepository.getInstance()
				.getLanguageSuffixByID(p_Dialog.m_ivrLanguage);
		MediaUtils.addAttribute(152, language,
				0, language.length, p_mediaProxyMessageBuffer);

		MediaUtils.addAttribute(162, duration,
				p_mediaProxyMessageBuffer);

		MediaUtils.addAttribute(153,
				"file-before-recording-voice-mail",
				p_mediaProxyMessageBuffer);

		if (sendBye) {
			MediaUtils.addAttribute(121,
					1,
					p_mediaProxyMessageBuffer);
		}

		// Builds the voicemail file name as vm@user_dialed_setupTime, for example
		// vm@alice_+123_<time> becomes vm@alice__123_<time> after the replace below.
		String recordedFileName = new StringBuilder("vm@").append(
				p_Dialog.m_UserName).append('_').append(
				p_Dialog.m_orgDialedNumber).append('_').append(
				iTelSwitchApplication.df.format(p_Dialog.m_setupTime))
				.toString();

		/*
		 * + is replaced in the file name
		 */
		recordedFileName = recordedFileName.replace('+', '_');
		logger.debug(new StringBuilder("record media file name:").append(
				recordedFileName).toString());
		// The length passed is the character count, which matches the byte count only for
		// single-byte characters.
		MediaUtils.addAttribute(163,
				recordedFileName.getBytes(), 0, recordedFileName.length(),
				p_mediaProxyMessageBuffer);

		int mediaMessageLength = MediaUtils.addAttribute(
				8,
				p_Dialog.orgTableKey.arr, p_Dialog.orgTableKey.offset,
				p_Dialog.orgTableKey.length, p_mediaProxyMessageBuffer);

		MediaMsgProcessor.getInstance()
				.send(p_mediaProxyMessageBuffer, mediaMessageLength,
						p_Dialog.mediaAddress, p_Dialog.mediaProxyPort);

	}


	
	/**
	 * Reports whether a response on the current route came from a device other than the route's
	 * IMEI. It is false when the route has no IMEI, or when the route ID is positive.
	 */
	boolean responseFromCloneDevice(Dialog dialog, SIPDTO sipDTO) {

		boolean fromClone = false;
		if (!dialog.m_callToRegisterdUser || dialog.m_Forwards.size() != 0)
			return fromClone;

		if (dialog.m_Routes.size()<=0)
			return fromClone;
		if (dialog.m_Routes.get(dialog.m_CurrentRoute).routeID <= 0) {
			logger.debug(" got response from   clone invite ");
			RouteInfoDTO ri = dialog.m_Routes.get(dialog.m_CurrentRoute);
			if (ri.imei != null && !ri.imei.equals(sipDTO.m_imeiNumber))
				fromClone = true;
			else
				fromClone = false;
		}
		return fromClone;
	}

	private void sendByeToConferenceParticipients(Dialog dialog, DatagramPacket packet2) {

		ArrayList<ByteArray> participientList = dialog.conferenceParticipantsID;
		if (participientList != null && (participientList.size() > 0)) {

			logger.debug(new StringBuilder("found participients size:")
					.append(participientList.size()).toString());

			for (int i = 0; i < participientList.size(); i++) {
				ByteArray terCallID = participientList.get(i);

				// Every participant ID is expected to be in m_TerTable, because userDialog is
				// dereferenced without a null check.
				Dialog userDialog = QueueManager.m_TerTable.get(terCallID);
				logger.debug(new StringBuilder("user dialog in conf:")
						.append(userDialog.inConference)
						.append(" and as host:").append(
								userDialog.inConferenceAsHost).toString());
				if (userDialog.inConference
						&& !userDialog.inConferenceAsHost) {
					// Each non-host participant is billed, removed from active calls, and has its
					// timer heap entry updated before the BYE is sent on the leg it joined from.
					sendAccounting(userDialog, 2,
							700, true);
					QueueManager.m_ActiveCall.remove(userDialog.orgTableKey);
					userDialog.m_ForcedEndTime = -1;
					TimerManager.heapOperation(userDialog,
							2);
					if (userDialog.inConferenceFromSrc) {
						logger
								.debug("sending bye to org for conference host bye");
						sendBYEtoORG(userDialog, packet2);
					} else {
						logger
								.debug("sending bye to ter for conference host bye");
						sendBYEtoTER(userDialog, packet2);
					}

					logger
							.debug(new StringBuilder().append("sending message:")
									.append(new String(packet2.getData()))
									.toString());
				}
			}
		}
	}

}//end of SIPProcessorImpl class
