package messageprocessor;
import billing.AuthProcessor;
import billing.AuthProcessorImpl;
import billing.RouteInfoDTO;

import client.CallerIDRepository;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.utils.RadiusConfigurationConstants;

import core.ConfigurationConstants;
import core.iTelSwitchApplication;

import did.DIDOutgoingClientDTO;
import did.DIDOutgoingDTO;
import did.OutgoingDIDClientRepository;
import did.OutgoingDIDRepository;

import factory.MessageFactory;

import ivr.IVRLanguageRepository;

import java.net.DatagramPacket;
import java.util.Vector;

import media.MediaMsgProcessor;

import org.apache.log4j.Logger;

import queuemanager.QueueManager;

import security.BlackAndWhiteListIpRepository;
import security.BlackListRequestDTO;
import security.BlackListedCallTracker;

import sipmessageparser.DeclareHeaderValue;
import sipmessageparser.SIPDTO;

import state.Dialog;

import timers.DTMFTimerThread;
import timers.TimerConstants;

import util.ByteArray;
import util.MediaUtils;
import util.MessageUtil;

public class SIPProcessorImpl extends SIPProcessor {

	private static Logger logger = Logger.getLogger(SIPProcessorImpl.class);
	public SIPDTO m_SipDTO;
	private DatagramPacket packet;
	private byte[] sdpBuffer;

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
}
