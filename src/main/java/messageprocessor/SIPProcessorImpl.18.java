package messageprocessor;
import billing.RouteInfoDTO;
import core.iTelSwitchApplication;

import factory.MessageFactory;

import ivr.IVRLanguageRepository;

import java.net.DatagramPacket;
import java.util.ArrayList;

import media.MediaMsgProcessor;

import org.apache.log4j.Logger;

import queuemanager.QueueManager;

import sipmessageparser.DeclareHeaderValue;
import sipmessageparser.SIPDTO;

import state.Dialog;
import timers.TimerManager;

import util.ByteArray;
import util.MediaUtils;

public class SIPProcessorImpl extends SIPProcessor {

	private static Logger logger = Logger.getLogger(SIPProcessorImpl.class);

	public SIPDTO m_SipDTO;

	private byte[] sdpBuffer;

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

}
