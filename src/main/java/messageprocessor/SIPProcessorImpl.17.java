package messageprocessor;
import billing.RouteInfoDTO;
import client.ClientRepository;
import core.iTelSwitchApplication;

import factory.MessageFactory;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Arrays;

import media.MediaMsgProcessor;

import org.apache.log4j.Logger;

import pin.PinDTO;
import pin.PinRepository;

import queuemanager.QueueManager;

import sipmessageparser.DeclareHeaderValue;
import sipmessageparser.SIPDTO;
import sipmessageparser.SdpConnection;
import sipmessageparser.SdpMedia;

import state.Dialog;

import util.ByteArray;
import util.MediaUtils;
import util.MessageUtil;

/**
 * Handles re-INVITEs carrying hold, unhold, media change or keep-alive, and ringing timeouts that
 * move a call to its next route or fail it.
 */
public class SIPProcessorImpl extends SIPProcessor {

    private static Logger logger = Logger.getLogger(SIPProcessorImpl.class);

    public SIPDTO m_SipDTO;

    private DatagramPacket packet;
    private byte[] sdpBuffer;
    private byte[] mediaProxyMessageBuffer;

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
}
