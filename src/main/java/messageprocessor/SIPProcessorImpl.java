package messageprocessor;
import billing.AuthProcessor;

import com.zenratix.AccountingAuthenticationUtil;

import core.ConfigurationConstants;
import core.iTelSwitchApplication;

import factory.MessageFactory;

import java.net.DatagramPacket;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import galmeTix.IMEIDAO;

import queuemanager.QueueManager;

import sipmessageparser.SIPDTO;

import state.Dialog;
import timers.TimerManager;

import util.ByteArray;
import util.ByteArrayBuffer;
import util.MessageUtil;

/**
 * Processes the non register SIP messages taken from the queue.
 */
public class SIPProcessorImpl extends SIPProcessor{
	
	public static final String CALL_BACK_CALL_KEY_SEPARATOR = "callBack";
	private static Logger logger = Logger.getLogger(SIPProcessorImpl.class);
	
	public static DecimalFormat fmt = new DecimalFormat("0.00");
	
	boolean running;
	
	public SIPDTO m_SipDTO;
	
	private DatagramPacket packet;
	
	private byte sdpBuffer[];
	private byte[] mediaProxyMessageBuffer;
	
	protected IMEIDAO m_imeiDAO;
	
	private ByteArrayBuffer a1;
	
	private ByteArrayBuffer a2;
	
	private ByteArrayBuffer response;

	ArrayList<String> fileNameList  = new ArrayList<String>();
	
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
			
			// check wheather request is from terminating.
			ByteArray keyCallID = new ByteArray(m_SipDTO.m_data,
						m_SipDTO.m_HeaderCallId.m_StartIndex,m_SipDTO.m_HeaderCallId.m_Length);
			
			dialog = QueueManager.m_TerTable.get(keyCallID);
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
				dialog = getOriginatingDialog(m_SipDTO,true);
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
	

}
