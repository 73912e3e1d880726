package messageprocessor;
import billing.RouteInfoDTO;
import callroute.StopFailOverCodesRepository;

import core.ConfigurationConstants;
import core.iTelSwitchApplication;

import factory.MessageFactory;
import factory.ProxyAuthorizationHeader;
import factory.Responses;

import java.net.DatagramPacket;

import org.apache.log4j.Logger;

import queuemanager.QueueManager;

import sipmessageparser.DeclareHeaderValue;
import sipmessageparser.SIPDTO;

import state.Dialog;
import timers.TimerManager;

import util.ByteArray;
import util.MessageUtil;
import util.logger.EventLoggerDTO;

public class SIPProcessorImpl extends SIPProcessor {

	private static Logger logger = Logger.getLogger(SIPProcessorImpl.class);

	public SIPDTO m_SipDTO;

	private DatagramPacket packet;
	private byte[] sdpBuffer;
	private byte[] mediaProxyMessageBuffer;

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
}
