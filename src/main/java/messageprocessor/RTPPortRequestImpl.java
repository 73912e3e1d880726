package messageprocessor;

import core.iTelSwitchApplication;

import ivr.IVRLanguageRepository;

import java.util.ArrayList;
import java.util.Arrays;

import media.MediaMsgProcessor;

import org.apache.log4j.Logger;

import queuemanager.QueueManager;

import sipmessageparser.DeclareHeaderValue;
import sipmessageparser.SIPDTO;
import sipmessageparser.SdpConnection;
import sipmessageparser.SdpMedia;

import state.Dialog;
import timers.TimeOutElement;
import timers.TimerManager;

import util.MediaUtils;
import util.MessageUtil;

/**
 * Asks a media node for RTP ports for the dialogs in QueueManager.m_rtpPortRequest. The request's
 * message type is the dialog's m_orgRTPThreadType (1 audio/video, 31 file transfer, 101 IVR leg);
 * it carries the caller's media (4 IP, 5 audio port, 23 video port, 25/26 codecs), for a call the
 * switch answers itself the language (152) and prompt (153), and the call key (8) last. The node answers with 4 (34),
 * which MediaMsgProcessorImpl handles; without an answer in 400 ms the Timer asks the next node.
 */
public class RTPPortRequestImpl extends RTPPortRequest {

	private static Logger logger = Logger.getLogger(RTPPortRequestImpl.class);

	/** attribute carrying the vendor specific voice parameter of the caller */
	public static final int BS_VOICE_PARAM = 300;

	private boolean running;

	/**
	 * One buffer serves every request taken by run; tryNextMedia builds its request in the buffer
	 * its caller passes.
	 */
	private byte[] mediaProxyMessageBuffer = new byte[2048];

	@Override
	public void run() {
		running = true;
		while (running) {
			try {
				// take blocks until a dialog is queued; the interrupt from shutdown ends the wait
				// and the loop. Any other failure is logged and the next dialog is taken.
				sendPortRequest(QueueManager.m_rtpPortRequest.take(), mediaProxyMessageBuffer);
			} catch (InterruptedException e) {
				running = false;
			} catch (Exception e) {
				logger.fatal("Exception at sending rtp port request", e);
			}
		}
	}

	@Override
	public void shutdown() {
		running = false;
		interrupt();
	}

	@Override
	public void tryNextMedia(Dialog dialog, byte[] p_mediaProxyMessageBuffer, ArrayList<String> fileList) {
		// The index moves on before sendPortRequest reads it. Call this only while
		// dialog.tryNextMedia is true, because past the last node the media arrays are indexed out
		// of range.
		dialog.mediaIndex++;
		logger.debug("no rtp port from media node, trying media node " + dialog.mediaIndex + " for session id:" + dialog.acctSessionID);
		sendPortRequest(dialog, p_mediaProxyMessageBuffer);
	}

	@Override
	public void addBSSpecificVoiceParam(String bsVoiceParam, byte[] p_mediaProxyMessageBuffer) {
		MediaUtils.addAttribute(BS_VOICE_PARAM, bsVoiceParam, p_mediaProxyMessageBuffer);
	}

	/**
	 * Takes the caller's media from its SDP, sends the request to the dialog's media node
	 * (mediaNode entry mediaIndex) and arms the processing timeout in the dialog's current state.
	 */
	private void sendPortRequest(Dialog dialog, byte[] buffer) {
		dialog.mediaAddress = iTelSwitchApplication.mediaIPInet[dialog.mediaIndex];
		dialog.mediaProxyPort = iTelSwitchApplication.mediaPort[dialog.mediaIndex];
		// True only while another node follows. For example, with mediaLength 3, index 1 gives
		// true and index 2 gives false.
		dialog.tryNextMedia = dialog.mediaIndex + 1 < iTelSwitchApplication.mediaLength;

		SIPDTO sipDTO = dialog.m_SipDTO;
		// The message is reset first, and the attributes are then appended in the order written
		// here.
		MediaUtils.prepareMessage(buffer, dialog.m_orgRTPThreadType);
		if (sipDTO.m_SdpMessage.m_headerSdpConnectionList.size() > 0) {
			SdpConnection sdpConnection = sipDTO.m_SdpMessage.m_headerSdpConnectionList.get(0);
			dialog.orginatingMediaIP = MessageUtil.copy(sipDTO.m_data, sdpConnection.m_Address, sdpConnection.m_AddressLength);
			MediaUtils.addAttribute(4, dialog.orginatingMediaIP, 0, dialog.orginatingMediaIP.length, buffer);
		}
		for (int i = 0; i < sipDTO.m_SdpMessage.m_headerSdpMediaList.size(); i++) {
			SdpMedia sdpMedia = sipDTO.m_SdpMessage.m_headerSdpMediaList.get(i);
			byte[] mediaType = MessageUtil.copy(sipDTO.m_data, sdpMedia.m_mediaType, sdpMedia.m_mediaTypeLength);
			byte[] port = MessageUtil.copy(sipDTO.m_data, sdpMedia.m_mediaPort, sdpMedia.m_mediaPortLength);
			int codecAttribute;
			if (Arrays.equals(mediaType, DeclareHeaderValue.m_sdpMediaAudio)) {
				dialog.orginatingAudioPort = port;
				MediaUtils.addAttribute(5, (int) MessageUtil.byteToLong(port), buffer);
				codecAttribute = 25;
			} else if (Arrays.equals(mediaType, DeclareHeaderValue.m_sdpMediaVideo)) {
				dialog.orginatingVideoPort = port;
				MediaUtils.addAttribute(23, (int) MessageUtil.byteToLong(port), buffer);
				codecAttribute = 26;
			} else {
				// Media other than audio and video are left out, together with their codecs.
				continue;
			}
			for (int j = 0; j < sdpMedia.m_payloadList.size(); j++) {
				int[] couple = sdpMedia.m_payloadList.get(j);
				// couple holds the offset and length of one payload value in m_data.
				MediaUtils.addAttribute(codecAttribute, sipDTO.m_data, couple[0], couple[1], buffer);
			}
		}
		// an IVR error call hears its prompt
		if (dialog.CallType == SIPProcessor.CALLTYPE_IVR_PLAY_ERROR && dialog.m_playIvrFile != null) {
			byte[] language = IVRLanguageRepository.getInstance().getLanguageSuffixByID(dialog.m_ivrLanguage);
			if (language != null) {
				MediaUtils.addAttribute(152, language, 0, language.length, buffer);
			}
			MediaUtils.addAttribute(153, dialog.m_playIvrFile, buffer);
		}
		// The call key goes last, so the length returned here is the length of the whole message
		// sent.
		int length = MediaUtils.addAttribute(8, dialog.orgTableKey.arr, dialog.orgTableKey.offset, dialog.orgTableKey.length, buffer);

		// The timeout fires 400 ms after this time and carries the state the dialog is in now.
		dialog.mediaPortReceivedTime = System.currentTimeMillis();
		// armed before sending: the answer may move the dialog on before send returns
		TimerManager.getTimerQueue(400).offer(new TimeOutElement(dialog, null, dialog.m_CurState,
				TimeOutElement.TimeOutType.PROCESSING_TIMEOUT, dialog.mediaPortReceivedTime + 400, dialog.m_CurrentRoute, (short) 0, null));
		MediaMsgProcessor.getInstance().send(buffer, length, dialog.mediaAddress, dialog.mediaProxyPort);
		logger.debug("rtp port request sent to " + dialog.mediaAddress + ":" + dialog.mediaProxyPort + " for session id:" + dialog.acctSessionID);
	}
}
