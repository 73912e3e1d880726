package messageprocessor;
import billing.RouteInfoDTO;

import client.CallerIDRepository;
import com.zenratix.utils.RadiusConfiguration;

import core.ConfigurationConstants;
import core.iTelSwitchApplication;

import factory.MessageFactory;

import java.net.DatagramPacket;
import java.util.Arrays;

import org.apache.log4j.Logger;

import queuemanager.QueueManager;

import sipmessageparser.DeclareHeaderValue;
import sipmessageparser.SIPDTO;
import sipmessageparser.SdpMedia;
import sipmessageparser.Via;

import state.Dialog;
import timers.TimeOutElement;
import timers.TimerManager;

import util.ByteArray;
import util.MessageUtil;
import util.logger.EventLoggerDTO;

/**
 * Turns parsed SIP messages into dialog state changes, replies and queue entries. The message
 * handlers share m_SipDTO, packet, sdpBuffer and mediaProxyMessageBuffer, so each handler rebuilds
 * the packet before every send and they cannot run at the same time on one instance.
 */
public class SIPProcessorImpl extends SIPProcessor {
    private static Logger logger = Logger.getLogger(
            messageprocessor.SIPProcessorImpl.class);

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
    private byte mediaProxyMessageBuffer[];

    /**
     * This counts the INVITEs handled since the last sweep of the org, ter and unordered message
     * maps. It resets to zero after each sweep.
     */
    private int callSinceLastCleaning;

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

}
