package messageprocessor;
import billing.RouteInfoDTO;

import conf.VideoCallMsg;

import core.ConfigurationConstants;
import core.iTelSwitchApplication;

import factory.MessageFactory;

import java.net.DatagramPacket;
import java.util.Vector;

import org.apache.log4j.Logger;

import queuemanager.QueueManager;

import sipmessageparser.DeclareHeaderValue;
import sipmessageparser.SIPDTO;

import state.Dialog;
import state.Dialog.ProxyState;
import timers.TimerManager;

import util.ByteArray;
import util.MessageUtil;
import util.logger.EventLoggerDTO;

/**
 * Handles SIP messages for a call dialog. Fields hold the parsed message, the outgoing packet and
 * scratch buffers for SDP and media proxy messages, so one instance handles one message at a time.
 */
public class SIPProcessorImpl extends SIPProcessor {
	private static Logger logger = Logger.getLogger(SIPProcessorImpl.class);
	public SIPDTO m_SipDTO;
	private DatagramPacket packet;
	private byte sdpBuffer[];
	private byte[] mediaProxyMessageBuffer;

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

							if (callDetails.conferenceParticipantsID.size() > 0) {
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

}
