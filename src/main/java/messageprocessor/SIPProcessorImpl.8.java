package messageprocessor;
import billing.AuthProcessor;
import billing.LeaseDTO;
import billing.RouteInfoDTO;
import client.ClientRepository;
import com.zenratix.accounting.RateAndLeaseDetailsDTO;
import core.iTelSwitchApplication;

import databasemanager.DatabaseManager;

import factory.MessageFactory;

import java.net.DatagramPacket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.log4j.Logger;

import queuemanager.QueueManager;
import sipmessageparser.SIPDTO;

import state.Dialog;
import timers.TimeOutElement;
import timers.TimerManager;

import util.ByteArray;
import util.MessageUtil;

public class SIPProcessorImpl extends SIPProcessor{
	private static Logger logger = Logger.getLogger(SIPProcessorImpl.class);
	public SIPDTO m_SipDTO;
	private DatagramPacket packet;
	private byte[] sdpBuffer;
		
	
	static byte[] userAgentNimbuzz = "Nimbuzz".getBytes();
	
	
	

	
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

	
	

	}
