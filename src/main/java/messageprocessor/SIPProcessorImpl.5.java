package messageprocessor;
import billing.RouteInfoDTO;

import core.ConfigurationConstants;
import core.iTelSwitchApplication;

import factory.MessageFactory;
import factory.Responses;

import java.net.DatagramPacket;

import org.apache.log4j.Logger;
import pin.PinRepository;

import presence.IMProcessor;

import queuemanager.QueueManager;

import sipmessageparser.DeclareHeaderValue;
import sipmessageparser.SIPDTO;
import sipmessageparser.Via;

import state.Dialog;
import timers.TimeOutElement;
import timers.TimerConstants;
import timers.TimerManager;

import util.ByteArray;
import util.MessageUtil;
import util.logger.EventLoggerDTO;

/**
 * Handles SIP final error responses, ACKs and provisional responses for proxied calls; dialogs are
 * looked up by Call-ID in the terminating table first and the originating table second.
 */
public class SIPProcessorImpl extends SIPProcessor {
    private static Logger logger = Logger.getLogger(SIPProcessorImpl.class);
    public SIPDTO m_SipDTO;
    private DatagramPacket packet;
    private byte[] sdpBuffer;
    private byte[] mediaProxyMessageBuffer;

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
                            System.currentTimeMillis() + TimerConstants.RINGING_TIMEOUT, 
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

                        if (!(dialog.m_playMinuteIVR || dialog.callingCardCall || dialog.callBackCall) && dialog.tryNextMedia && oldState.compareTo(Dialog.ProxyState.RINGING_SENT) < 0) {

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
}
