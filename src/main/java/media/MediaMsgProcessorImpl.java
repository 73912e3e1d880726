/*
 * Decodes binary notifications from the media server and acts on the call they name. Each message
 * is a two-byte type and a two-byte length, followed by attributes that each carry a two-byte
 * type, a two-byte length and a value. Most message types look up the Dialog in
 * QueueManager.m_OrgTable by call id, check its ProxyState and the sender's address, and then copy
 * relay IPs and ports into the dialog. They then call SIPProcessor to send an INVITE, re-INVITE,
 * BYE or error, or they hand DTMF digits to DTMFProcessor and DTMFTimerThread. Voicemail notices
 * go to VoiceMailDAO and QoS reports are queued on QosTracker. The packet and byte buffers are
 * created once per instance and reused by every call into it.
 */
package media;

import billing.RouteInfoDTO;

import core.iTelSwitchApplication;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;

import messageprocessor.DTMFProcessor;
import messageprocessor.SIPProcessor;

import pin.PinDTO;
import pin.PinRepository;

import queuemanager.QueueManager;

import state.Dialog;

import timers.DTMFTimerThread;
import timers.TimerConstants;

import util.ByteArray;
import util.MediaUtils;
import util.MessageUtil;

import voicemail.VoiceMailDAO;

/**
 * Owns four scratch objects that every received message shares: a working DatagramPacket, an SDP
 * buffer, a media-proxy message buffer and a file name list. Each is handed to SIPProcessor or
 * DTMFProcessor instead of being allocated per message.
 */
public class MediaMsgProcessorImpl extends MediaMsgProcessor {
	/**
	 * A 4096-byte packet passed to each SIPProcessor send call as the packet to build and send
	 * with.
	 */
	private DatagramPacket packet;
	/**
	 * A 3000-byte buffer lent to sendInvite, sendOnCallVideoInvite, sendReInvite and DTMF
	 * processing to build SDP into.
	 */
	public byte[] sdpBuffer;
	/**
	 * A 2048-byte buffer lent to sendBYEtoBothEnd, sendReInvite and DTMF processing.
	 */
	private byte[] mediaProxyMessageBuffer;
	/**
	 * Passed to DTMFProcessor with every completed digit string, so its contents carry over
	 * between calls.
	 */
	ArrayList<String> fileNameList;

	public MediaMsgProcessorImpl() {
		// Reads the code source once at construction. Any failure inside is caught and logged
		// there, so construction still completes.
		getCheckSum();
		packet = new DatagramPacket(new byte[4096], 4096);
		sdpBuffer = new byte[3000];
		mediaProxyMessageBuffer = new byte[2048];
		fileNameList = new ArrayList<String>();
	}

	/**
	 * The loops below stop at the length argument rather than at the Length field in the header.
	 * For example, an attribute whose type decodes to 8 and whose length decodes to 5 is followed
	 * by five call-id bytes, so offset advances by 2 + 2 + 5 = 9 to the next attribute.
	 */
	@Override
	public void processReceivedPacketFromMediaServer(byte[] data, int length,
			InetAddress mediaPortSenderIP, int senderPort) {
		int offset = 0;
		int MessageType = MediaUtils.twoByteToInt(data, offset);
		offset = offset + 2;
		int Length = MediaUtils.twoByteToInt(data, offset);
		offset = offset + 2;
		// A Length of 4 or less means the header carries no attributes, so nothing is decoded.
		if (Length <= 4) {
			return;
		}
		// An attribute length that runs past the end of data makes arraycopy or new String throw.
		// The outer catch logs the exception and abandons that message.
		try {

			// Every exit inside this switch ends the method, because only the catch follows it, so
			// break and return behave the same here. Types not listed are ignored.
			switch (MessageType) {

			// Relay ports allocated for a new call: after the checks below, they are stored in the
			// dialog and an INVITE is sent to the terminating side.
			case 4: {
				byte[] callid = null;
				int orgAudioPort = 0;
				int terAudioPort = 0;
				int orgVideoPort = 0;
				int terVideoPort = 0;
				String orgMediaIP = null;
				String terMediaIP = null;
				InetAddress orgMediaPortSenderIP = null;
				String mediaServerIP = null;
				// Unrecognised attribute types fall through the inner switch and are skipped by
				// their length.
				while (offset < length) {

					// Set Attribute number
					int attributeType = MediaUtils.twoByteToInt(data, offset);
					offset = offset + 2;
					int attributeLength = MediaUtils.twoByteToInt(data, offset);
					offset = offset + 2;

					switch (attributeType) {
					case 4:
						// Attribute 4 carries the originating IP as text, while attribute 18
						// carries four raw bytes. If both appear, the one that comes later wins.
						orgMediaIP = new String(data, offset, attributeLength);
						logger.debug("org Media Ip:" + orgMediaIP);
						break;

					case 18:
						orgMediaIP = ((data[offset] & 0xFF) + "."
								+ (data[offset + 1] & 0xFF) + "."
								+ (data[offset + 2] & 0xFF) + "." + (data[offset + 3] & 0xFF));
						logger.debug("found org media IP from media server:"
								+ orgMediaIP);
						break;

					case 19:
						terMediaIP = ((data[offset] & 0xFF) + "."
								+ (data[offset + 1] & 0xFF) + "."
								+ (data[offset + 2] & 0xFF) + "." + (data[offset + 3] & 0xFF));
						logger.debug("found ter media IP from media server:"
								+ terMediaIP);
						break;

					case 8:
						callid = MessageUtil.copy(data, offset, attributeLength);
						break;

					case 10:
						terAudioPort = MediaUtils.twoByteToInt(data, offset);
						logger.debug("got ter rtp port:" + terAudioPort
								+ " from Media server");
						break;

					case 9:
						orgAudioPort = MediaUtils.twoByteToInt(data, offset);
						logger.debug("got ORG rtp port:" + orgAudioPort
								+ " from Media server");
						break;

					case 6:
						terMediaIP = new String(data, offset, attributeLength);
						logger.debug("ter Media Ip:" + terMediaIP);
						break;

					case 20:
						orgVideoPort = MediaUtils.twoByteToInt(data, offset);
						logger.debug("got Org Video  port:" + orgVideoPort
								+ " from Media server");
						break;

					case 21:
						terVideoPort = MediaUtils.twoByteToInt(data, offset);
						logger.debug("got ter video port:" + terVideoPort
								+ " from Media server");
						break;

					// Attribute 200 replaces the mediaPortSenderIP argument for the address check
					// and the release message below. If the name cannot be resolved, the exception
					// is swallowed and the packet's own sender address is kept.
					case 200:
						mediaServerIP = new String(data, offset, attributeLength);
						logger.debug("Got media port sender IP:"
								+ mediaServerIP);
						try {
							orgMediaPortSenderIP = InetAddress
									.getByName(mediaServerIP);
							mediaPortSenderIP = orgMediaPortSenderIP;
						} catch (Exception e) {
						}
						break;

					}
					// Advances past the value whether or not the type was recognised, which keeps
					// the loop aligned on attribute boundaries.
					offset = offset + attributeLength;

				}
				logger.debug(" Received RTP Port for CallID  :"
						+ new String(callid));
				if (callid == null) {
					return;
				}
				ByteArray orgKey = new ByteArray(callid);
				// The call-id bytes are wrapped in ByteArray so they can serve as the key in the
				// originating-call table.
				Dialog dialog = QueueManager.m_OrgTable.get(orgKey);
				// Relies on the declaration order of ProxyState: the dialog must have reached at
				// least INVITE_RECEIVED before ports are accepted.
				if (dialog == null
						|| dialog.m_CurState.compareTo(Dialog.ProxyState.INVITE_RECEIVED) < 0) {
					logger.debug("Did not get Org Transaction Information for call ID:"
							+ new String(callid));
					return;
				}
				logger.debug("Media Port recived Time:"
						+ (System.currentTimeMillis() - dialog.mediaPortReceivedTime));

				// A port of 65500 or more is treated as a failed allocation. The terminating entry
				// is dropped, the dialog is marked CALL_FAILED and a 503 is sent.
				if (orgAudioPort >= 65500 || terAudioPort >= 65500) {
					QueueManager.m_TerTable.remove(dialog.m_TerCallID);
					dialog.m_CurState = Dialog.ProxyState.CALL_FAILED;

					SIPProcessor.getInstance().sendErrorMessage(dialog,
							503, packet);
					return;
				}

				logger.debug("dialog media address is:" + dialog.mediaAddress);
				// If the reply came from a media server other than the dialog's own, or the call
				// has reached CANCEL_RECEIVED or later, the sender is told to release the ports
				// with message type 3. The buffer is 4 header bytes plus 4 attribute-header bytes
				// plus the id, so a 20-byte call id gives 28 bytes.
				if (!(dialog.mediaAddress.equals(mediaPortSenderIP) && dialog.m_CurState
						.compareTo(Dialog.ProxyState.CANCEL_RECEIVED) < 0)) {
					byte[] stopRTPThread = new byte[8 + callid.length];
					MediaUtils.prepareMessage(stopRTPThread, 3);
					MediaUtils.addAttribute(8, callid, 0, callid.length, stopRTPThread);
					MediaMsgProcessor.getInstance().send(stopRTPThread,
							stopRTPThread.length, mediaPortSenderIP, senderPort);
					return;
				}
				// The state only moves forward. A dialog already past MEDIA_RECEIVED keeps its
				// state, and the clearing-time updates run only on the first move into
				// MEDIA_RECEIVED.
				if (dialog.m_CurState.compareTo(Dialog.ProxyState.MEDIA_RECEIVED) < 0) {
					dialog.m_CurState = Dialog.ProxyState.MEDIA_RECEIVED;
					dialog.updateOrgClearingTimeState();
					dialog.updateTerClearingTimeState();
				}
				
				// An originating port is always required. A terminating port is required only when
				// CallType is 0x00, so other call types can go on with terAudioPort at 0.
				if (orgAudioPort == 0 || (terAudioPort == 0 && dialog.CallType == 0x00)) {
					return;
				}

				// Now send income invite to current gateway
				dialog.callOriginatingMediaProxyAudioPort = MessageUtil.intToByteString(orgAudioPort);
				dialog.callTerminatingMediaProxyAudioPort = MessageUtil.intToByteString(terAudioPort);
				// The relay IPs are overwritten only when this message carried them. Otherwise the
				// values already in the dialog are sent.
				if (orgMediaIP != null) {
					dialog.callOriginatingMediaProxyIP = orgMediaIP.getBytes();
				}
				if (terMediaIP != null) {
					dialog.callTerminatingMediaProxyIP = terMediaIP.getBytes();
				}

				// Mirrors the originating relay address into the m_Org fields that the INVITE is
				// built from.
				dialog.m_OrgMediaProxyIP = dialog.callOriginatingMediaProxyIP;
				dialog.m_OrgMediaProxyPort = dialog.callOriginatingMediaProxyAudioPort;
				dialog.tryNextMedia = false;

				// Keeps the video ports the dialog had before this message, so the branch below
				// can tell whether video is being added now.
				byte[] oldTerVideoPort = dialog.callTerminatingMediaProxyVideoPort;
				byte[] oldOrgVideoPort = dialog.callOriginatingMediaProxyVideoPort;

				// Video is recorded only when both ends got a port. A single video port is
				// ignored.
				if (orgVideoPort != 0 && terVideoPort != 0) {
					dialog.callOriginatingMediaProxyVideoPort = MessageUtil.intToByteString(orgVideoPort);
					dialog.callTerminatingMediaProxyVideoPort = MessageUtil.intToByteString(terVideoPort);

					dialog.m_OrgVideoPort = dialog.callOriginatingMediaProxyVideoPort;
					dialog.m_TerVideoPort = dialog.callTerminatingMediaProxyVideoPort;
				}

				
				// A call that is already answered and had no video ports before this message gets
				// an on-call video INVITE. In every other case a fresh INVITE is sent.
				if(dialog.m_CurState.compareTo(Dialog.ProxyState.INVITE_OK_RECEIVED) >= 0 && oldOrgVideoPort == null && oldTerVideoPort == null){
					logger.debug("sending invite for on call audio video switching");
					SIPProcessor.getInstance().sendOnCallVideoInvite(dialog, packet, sdpBuffer);
				}else {
					SIPProcessor.getInstance().sendInvite(dialog, packet, sdpBuffer);
				}

			}
				break;
				
			// File-transfer ports: the same attribute ids 8, 9 and 10 as type 4, with the same
			// validation, but the release message is type 33.
			case 34: {
				byte[] callid = null;
				int orgFileTransferPort = 0;
				int terFileTransferPort = 0;
				while (offset < length) {
					// Set Attribute number
					int attributeType = MediaUtils.twoByteToInt(data, offset);
					offset = offset + 2;
					int attributeLength = MediaUtils.twoByteToInt(data, offset);
					offset = offset + 2;

					switch (attributeType) {

					case 8:
						callid = MessageUtil
								.copy(data, offset, attributeLength);
						break;

					case 10:
						terFileTransferPort = MediaUtils.twoByteToInt(data,
								offset);
						logger.debug("got ter file transfer  port:"
								+ terFileTransferPort + " from Media server");
						break;

					case 9:
						orgFileTransferPort = MediaUtils.twoByteToInt(data,
								offset);
						logger.debug("got ORG file transfer port:"
								+ orgFileTransferPort + " from Media server");
						break;
					}
					offset = offset + attributeLength;

				}
				logger.debug(" Received File Transfer Port for CallID  :"
						+ new String(callid));
				if (callid == null) {
					break;
				}
				ByteArray orgKey = new ByteArray(callid);
					Dialog dialog = QueueManager.m_OrgTable.get(orgKey);
					if (dialog == null
							|| dialog.m_CurState.compareTo(Dialog.ProxyState.INVITE_RECEIVED) < 0) {
						logger.debug("Did not get Org Transaction Information for call ID for File transfer:"
								+ new String(callid));
						break;
					}
					logger.debug("File Transfer  Port recived Time:"
							+ (System.currentTimeMillis() - dialog.mediaPortReceivedTime));

					if (orgFileTransferPort >= 65500 || terFileTransferPort >= 65500) {
						QueueManager.m_TerTable.remove(dialog.m_TerCallID);
						dialog.m_CurState = Dialog.ProxyState.CALL_FAILED;
						SIPProcessor.getInstance().sendErrorMessage(dialog, 503, packet);
						break;
					}

					logger.debug("dialog media address is:" + dialog.mediaAddress);
					if (!(dialog.mediaAddress.equals(mediaPortSenderIP) && dialog.m_CurState.compareTo(Dialog.ProxyState.CANCEL_RECEIVED) < 0)) {
						byte[] stopRTPThread = new byte[8 + callid.length];
						MediaUtils.prepareMessage(stopRTPThread, 33);
						MediaUtils.addAttribute(8, callid, 0, callid.length, stopRTPThread);
						MediaMsgProcessor.getInstance().send(stopRTPThread,
								stopRTPThread.length, mediaPortSenderIP,
								senderPort);
						return;
					}
					// Sets MEDIA_RECEIVED directly, without the forward-only check used for type
					// 4.
					dialog.m_CurState = Dialog.ProxyState.MEDIA_RECEIVED;
					dialog.updateOrgClearingTimeState();
					dialog.updateTerClearingTimeState();
					
					if (orgFileTransferPort == 0 || (terFileTransferPort == 0 && dialog.CallType == 0x00)){
						break;
					}
					
					// Now send income invite to current gateway						
					dialog.m_OrgMediaProxyPort = MessageUtil.intToByteString(orgFileTransferPort);						
					dialog.m_TerMediaProxyPort = MessageUtil.intToByteString(terFileTransferPort);

					dialog.tryNextMedia = false;

					SIPProcessor.getInstance().sendInvite(dialog, packet,
							sdpBuffer);

			}
				break;
			case 49: {
				// attributes are read and skipped, nothing is done with them
				while (offset < length) {
					int attributeType = MediaUtils.twoByteToInt(data, offset);
					offset = offset + 2;
					int attributeLength = MediaUtils.twoByteToInt(data, offset);
					offset = offset + 2;
					offset = offset + attributeLength;
				}
				return;
			}

			case 3: {
				// attribute type is skipped, the single attribute holds the call id
				offset = offset + 2;
				int attributeLength = MediaUtils.twoByteToInt(data, offset);
				offset = offset + 2;
				// Copies exactly attributeLength bytes. A length longer than the remaining data
				// throws and is caught by the outer handler.
				byte[] callID = new byte[attributeLength];
				System.arraycopy(data, offset, callID, 0, attributeLength);
				if(callID != null){
					ByteArray orgKey = new ByteArray(callID);
					Dialog dialog = QueueManager.m_OrgTable.get(orgKey);
					if (dialog != null) {							
						// The call leaves the active-call table under the same key before the BYE
						// with code 702 goes to both ends.
						QueueManager.m_ActiveCall.remove(orgKey);
						SIPProcessor.getInstance().sendBYEtoBothEnd(dialog, 702, packet, mediaProxyMessageBuffer);
					}
				}
				
			
				logger.debug("Got request From Media server to Terminate the call due to lack of Media for CALL ID:"
						+ new String(callID));
			}

				break;
				
			// One DTMF digit from the media server, collected into the dialog's digit buffer until
			// the terminating digit arrives.
			case 28: {
				int orgDTMF = -1;
				byte[] callid = null;
				while (offset < length) {
					// Set Attribute number
					int attributeType = MediaUtils.twoByteToInt(data, offset);
					offset = offset + 2;
					int attributeLength = MediaUtils.twoByteToInt(data, offset);
					offset = offset + 2;

					switch (attributeType) {
					case 8:
						callid = new byte[attributeLength];
						System.arraycopy(data, offset, callid, 0, attributeLength);	
						break;

					// Digits from either side land in the same variable, so if both attributes
					// appear, the later one wins. orgDTMF stays -1 when no digit attribute was
					// present.
					case 29:
						orgDTMF = MediaUtils.twoByteToInt(data, offset);
						logger.debug("got org DTMF:" + orgDTMF);
						break;

					case 30:						
						orgDTMF = MediaUtils.twoByteToInt(data, offset);
						logger.debug("got Ter DTMF:" + orgDTMF);
						break;
					}
					offset = offset + attributeLength;

				}
				ByteArray orgKey = new ByteArray(callid);
				Dialog dialog = QueueManager.m_OrgTable.get(orgKey);
				if (dialog == null) {
					return;
				}
				
				// Digits are collected only for calling-card, multiplex and callback calls, or for
				// CallType 2, 4 or 8. Any other dialog ignores them.
				if(dialog.callingCardCall 
						|| dialog.multiplex 
						|| dialog.callBackCall
						|| dialog.CallType == 2
						|| dialog.CallType == 4
						|| dialog.CallType == 8){

					// Digit 11 submits what has been collected. For example, 1, 2, 3 and then 11
					// hand "123" to DTMFProcessor and clear the buffer, while an 11 with nothing
					// collected is appended like any other digit.
					if( orgDTMF == 11
							&& dialog.dtmfArray.length > 0 ){								
							
						 // The timeout flag is cleared before processing, so the timer does not
						 // also act on this digit string.
						 dialog.checkDTMFtimeOut = false;
							
						 DTMFProcessor.getInstance().processReceivedDTMF(dialog, packet, mediaProxyMessageBuffer, sdpBuffer, fileNameList);
								
						 dialog.dtmfArray.reset();
					}else{
						dialog.dtmfArray.append(orgDTMF);
						dialog.checkDTMFtimeOut = true;
						long currentTime = System.currentTimeMillis();	
						// Each digit pushes the deadline to now plus DTMF_TIME_OUT and registers
						// the dialog with the timer thread again.
						dialog.dtmfTimeOut = currentTime + TimerConstants.DTMF_TIME_OUT;
						
						DTMFTimerThread.getInstance().addToDtmfTimeOutList(dialog);
					}
				}else{					
					return;
				}								
				break;
		    }    
			// Recording of a voicemail has started. The message is stored against the called
			// account in VoiceMailDAO.
			case 160://for voice mail
			{
				logger.debug("got notification of start voice mail");
				byte[] voicemailCallID = null;
				String recordingManagerIP = null;
				while (offset < length) {
					// Set Attribute number
					int attributeType = MediaUtils.twoByteToInt(data, offset);
					offset = offset + 2;
					int attributeLength = MediaUtils.twoByteToInt(data, offset);
					offset = offset + 2;
					switch (attributeType) {
					case 8:
						voicemailCallID = new byte[attributeLength];
						System.arraycopy(data, offset, voicemailCallID, 0, attributeLength);
						break;

					case 810:						
						recordingManagerIP = new String(data, offset, attributeLength);
						logger.debug("recording manager ip:" + recordingManagerIP);						
						break;										
				    }
				    offset += attributeLength;				    
				}
				// Without a call id there is no dialog to look up, so nothing is stored.
				if(voicemailCallID == null){
					return ;
				}
				logger.debug("call id:" + new String(voicemailCallID));	
				ByteArray voicemailOrgKey = new ByteArray(voicemailCallID);
				Dialog voicemailDialog = QueueManager.m_OrgTable.get(voicemailOrgKey);
				if (voicemailDialog == null ) {
					return;
				}else{
					logger.debug("found dialog");
				}	

				// a user out of reach has no route: the mailbox is the dialled number's
				RouteInfoDTO routeInfoDTO  = voicemailDialog.m_Routes.isEmpty() ? null : voicemailDialog.m_Routes.get(voicemailDialog.m_CurrentRoute);
				// The dialled number from the dialog is the default, replaced by the current
				// route's number when a route exists.
				String dialedNumber = voicemailDialog.m_orgDialedNumber;
				long toClientID = -1;
				if(routeInfoDTO != null){
					dialedNumber = routeInfoDTO.dialedNumber;
					toClientID   = routeInfoDTO.terminatingClientAccountID;
					logger.debug("setting client id:" + routeInfoDTO.terminatingClientAccountID);
				}
				
				// Falls back to looking up a PIN by the dialled number when the route gave no
				// positive client id. toClientID stays -1 if no PIN is found.
				if(toClientID <=0 && dialedNumber != null && !dialedNumber.isEmpty()){
					logger.debug("checking ter client id from dialed number:" + dialedNumber + " as from route client id:" + toClientID);
					PinDTO terPinDTO = PinRepository.getInstance().getPinByPinNO(dialedNumber);
					if(terPinDTO != null){
						toClientID = terPinDTO.pinAccountID;
					}
					logger.debug("from dialed number ter client id is:" + toClientID);
				}
				
											   				
				// the name the recording was asked for (SIPProcessorImpl.sendRequestToMediaToStartRecording)
				String	recordedFileName = new StringBuilder("vm@")
				                                   		   .append(voicemailDialog.m_UserName)
				                                   		   .append('_')				                       
				                                   		   .append(voicemailDialog.m_orgDialedNumber)
				                                   		   .append('_')
				                                   		   .append(iTelSwitchApplication.df.format(voicemailDialog.m_setupTime))
				                                   		   .toString();
								
				// Every '+' in the name becomes '_'. For example, user "u1" dialling "+100" gives
				// "vm@u1__100_" followed by the formatted setup time.
				recordedFileName = recordedFileName.replace('+', '_');
				
				logger.debug("Storing voice mail info for call id:" + voicemailDialog.orgTableKey 
						   + " ter client id:" + toClientID + " file name:" + recordedFileName);
				
				VoiceMailDAO mailDAO = new VoiceMailDAO();
				// The default is the sender's host name, which may need a reverse lookup. A
				// non-empty originating media IP on the dialog takes precedence.
				String mediaIP = mediaPortSenderIP.getHostName();
				if(voicemailDialog.orginatingMediaIP != null && voicemailDialog.orginatingMediaIP.length>0 ){
					mediaIP = new String(voicemailDialog.orginatingMediaIP);
				}
							
				// Stored under the caller id as sender and the resolved account as recipient,
				// together with the file name and the media host.
				mailDAO.storeVoicemail(voicemailDialog.m_callerID,toClientID, recordedFileName, mediaIP);						  
							
				break;
				
			}
			// Video ports added to a call that is already running. The call-id, state and sender
			// checks are the same as for type 4.
			case 204: {
				byte[] callid = null;
				int orgVideoPort = 0;
				int terVideoPort = 0;
				InetAddress orgMediaPortSenderIP = null;
				String mediaServerIP = null;
				while (offset < length) {

					// Set Attribute number
					int attributeType = MediaUtils.twoByteToInt(data, offset);
					offset = offset + 2;
					int attributeLength = MediaUtils.twoByteToInt(data, offset);
					offset = offset + 2;

					switch (attributeType) {

					case 8:
						callid = MessageUtil.copy(data, offset, attributeLength);
						break;
						
						
					case 20:
						orgVideoPort = MediaUtils.twoByteToInt(data, offset);
						logger.debug("got Org Video  port:" + orgVideoPort
								+ " from Media server");
						break;

					case 21:
						terVideoPort = MediaUtils.twoByteToInt(data, offset);
						logger.debug("got ter video port:" + terVideoPort
								+ " from Media server");
						break;

					case 200:
						mediaServerIP = new String(data, offset, attributeLength);
						logger.debug("Got media port sender IP:"
								+ mediaServerIP);
						try {
							orgMediaPortSenderIP = InetAddress
									.getByName(mediaServerIP);
							mediaPortSenderIP = orgMediaPortSenderIP;
						} catch (Exception e) {
						}
						break;

					}
					offset = offset + attributeLength;

				}
				logger.debug(" Received RTP Port for CallID  :"
						+ new String(callid));
				if (callid == null) {
					return;
				}
				ByteArray orgKey = new ByteArray(callid);
				Dialog dialog = QueueManager.m_OrgTable.get(orgKey);
				if (dialog == null
						|| dialog.m_CurState.compareTo(Dialog.ProxyState.INVITE_RECEIVED) < 0) {
					logger.debug("Did not get Org dialog Information for call ID:"
							+ new String(callid));
					return;
				}
				logger.debug("Video Port received Time:"
						+ (System.currentTimeMillis() - dialog.mediaPortReceivedTime));
				
				logger.debug("dialog media address is:" + dialog.mediaAddress);
				
				
				if (!(dialog.mediaAddress.equals(mediaPortSenderIP) 
						&& dialog.m_CurState.compareTo(Dialog.ProxyState.CANCEL_RECEIVED) < 0)) {
					byte[] stopRTPThread = new byte[8 + callid.length];
					MediaUtils.prepareMessage(stopRTPThread, 3);
					MediaUtils.addAttribute(8, callid, 0, callid.length, stopRTPThread);
					MediaMsgProcessor.getInstance().send(stopRTPThread,
							stopRTPThread.length, mediaPortSenderIP, senderPort);
					return;
				}

				if (dialog.m_CurState.compareTo(Dialog.ProxyState.MEDIA_RECEIVED) < 0) {
					dialog.m_CurState = Dialog.ProxyState.MEDIA_RECEIVED;
					dialog.updateOrgClearingTimeState();
					dialog.updateTerClearingTimeState();
				}
				
				// Only CallType 0x00 dialogs that got both video ports go on. This path has no
				// 65500 port check.
				if (orgVideoPort == 0 || terVideoPort == 0 || dialog.CallType != 0x00) {
					return;
				}

				// Now send updated invite to current gateway
				dialog.m_OrgVideoPort = MessageUtil.intToByteString(orgVideoPort);
				dialog.m_TerVideoPort = MessageUtil.intToByteString(terVideoPort);
				
				dialog.tryNextMedia = false;

				// Unlike type 4, this always sends the on-call video INVITE rather than choosing
				// between INVITE types.
				SIPProcessor.getInstance().sendOnCallVideoInvite(dialog, packet, sdpBuffer);
				return;
			}

			// Relay addresses for switching an answered call to peer-to-peer. Its attribute ids
			// differ from type 4: 5 and 7 carry the audio ports, and 23 and 22 carry the
			// originating and terminating video ports.
			case 206: {
				byte[] callid = null;
				int orgAudioPort = 0;
				int terAudioPort = 0;
				int orgVideoPort = 0;
				int terVideoPort = 0;
				String orgMediaIP = null;
				String terMediaIP = null;
				InetAddress orgMediaPortSenderIP = null;
				String mediaServerIP = null;
				while (offset < length) {
					// Set Attribute number
					int attributeType = MediaUtils.twoByteToInt(data, offset);
					offset = offset + 2;
					int attributeLength = MediaUtils.twoByteToInt(data, offset);
					offset = offset + 2;

					switch (attributeType) {
					case 4:
						orgMediaIP = new String(data, offset, attributeLength);
						logger.debug("org Media Ip:" + orgMediaIP);
						break;
					case 5:
						orgAudioPort = MediaUtils.twoByteToInt(data, offset);
						logger.debug("got ORG rtp port:" + orgAudioPort
								+ " from Media server");
						break;
					case 6:
						terMediaIP = new String(data, offset, attributeLength);
						logger.debug("ter Media Ip:" + terMediaIP);
						break;
					case 7:
						terAudioPort = MediaUtils.twoByteToInt(data, offset);
						logger.debug("got ter rtp port:" + terAudioPort
								+ " from Media server");
						break;
					case 8:
						callid = MessageUtil.copy(data, offset, attributeLength);
						break;
					case 22:
						terVideoPort = MediaUtils.twoByteToInt(data, offset);
						logger.debug("got ter video port:" + terVideoPort
								+ " from Media server");
						break;
					case 23:
						orgVideoPort = MediaUtils.twoByteToInt(data, offset);
						logger.debug("got Org Video  port:" + orgVideoPort
								+ " from Media server");
						break;
					case 200:
						mediaServerIP = new String(data, offset, attributeLength);
						logger.debug("Got media port sender IP:"
								+ mediaServerIP);
						try {
							orgMediaPortSenderIP = InetAddress
									.getByName(mediaServerIP);
							mediaPortSenderIP = orgMediaPortSenderIP;
						} catch (Exception e) {
						}
						break;
					}
					offset = offset + attributeLength;
						
				}
				logger.debug(" Received src and ter rtp ip and port  for CallID  :"
						+ new String(callid));
				
				if(callid == null){
					return;
				}
				
				ByteArray orgKey = new ByteArray(callid);
				Dialog dialog = QueueManager.m_OrgTable.get(orgKey);
				
				// Requires at least INVITE_OK_RECEIVED, a later state than the other message types
				// demand.
				if (dialog == null
						|| dialog.m_CurState.compareTo(Dialog.ProxyState.INVITE_OK_RECEIVED) < 0) {
					logger.debug("Did not get Org Transaction Information for call ID:"
							+ new String(callid));
					return;
				}
				
				// Unlike type 4, bad ports here are ignored instead of failing the call.
				if (orgAudioPort >= 65500 || terAudioPort >= 65500) {
					logger.debug("got wrong port info ignoring ");
					return;
				}
				
				logger.debug("dialog media address is:" + dialog.mediaAddress);
				// A sender or state mismatch is dropped without sending a release message.
				if (!(dialog.mediaAddress.equals(mediaPortSenderIP)
						&& dialog.m_CurState.compareTo(Dialog.ProxyState.CANCEL_RECEIVED) < 0)) {
					logger.debug("ignoring   port info at state:" + dialog.m_CurState);
					return;
				}
				
				// When no terminating IP was sent, the originating IP is used for both ends.
				if(terMediaIP == null){
					terMediaIP = orgMediaIP;
				}
				
				if (orgAudioPort == 0 || terAudioPort == 0 || orgMediaIP == null || terMediaIP == null) {
					return;
				}
				
				dialog.callOriginatingMediaProxyAudioPort = MessageUtil.intToByteString(orgAudioPort);
				dialog.callTerminatingMediaProxyAudioPort = MessageUtil.intToByteString(terAudioPort);
				dialog.callOriginatingMediaProxyIP = orgMediaIP.getBytes();
				dialog.callTerminatingMediaProxyIP = terMediaIP.getBytes();
				
				if (orgVideoPort != 0 && terVideoPort != 0) {
					dialog.callOriginatingMediaProxyVideoPort = MessageUtil.intToByteString(orgVideoPort);
					dialog.callTerminatingMediaProxyVideoPort = MessageUtil.intToByteString(terVideoPort);
				}
				
				// The dialog is marked peer-to-peer before the re-INVITE that carries the new
				// addresses is sent.
				dialog.peerToPeer = true;
				logger.debug("sending invite Reinvite for making it peer to peer");
				SIPProcessor.getInstance().sendReInvite(dialog, packet, sdpBuffer, mediaProxyMessageBuffer);
		   	 }
				break;
			// Quality report for one call: text and two-byte values are gathered into a QoSDTO and
			// queued for QosTracker.
			case 888:{
				String callIDStr = null;
				QoSDTO qoSDTO = new QoSDTO();
				String value = "";
				while (offset < length) {
					// Set Attribute number
					int attributeType = MediaUtils.twoByteToInt(data, offset);
					offset = offset + 2;
					int attributeLength = MediaUtils.twoByteToInt(data, offset);
					offset = offset + 2;
					
					// Reset for every attribute, so one attribute's text never carries into the
					// next.
					value = "";
					
					switch (attributeType) {
					
					case 8:
						callIDStr =  new String(data, offset , attributeLength);
						// A call id already present in qosMap marks a repeated report, and the
						// whole message is dropped. Otherwise the new DTO is put in the map at
						// once and filled in as later attributes are read.
						QoSDTO oldDTO = QosTracker.qosMap.get(callIDStr);
						if(oldDTO != null){
							logger.debug("got retransmitted message ignoring it for call id:" + callIDStr);
							return;
						}
						qoSDTO.callID = callIDStr;
						QosTracker.qosMap.put(callIDStr, qoSDTO);
						break;
						
					case 801:
									
						value = new String(data, offset , attributeLength); 
						try{
							// Text values go through parseDouble or parseLong. A value that does
							// not parse leaves the field at its default and is silently skipped.
							qoSDTO.orgMOS = Double.parseDouble(value);
							logger.debug("orgMOS:" + value);
						}catch(Exception e){
						}
						break;
					case 802:
						value = new String(data, offset , attributeLength); 
						try{
							qoSDTO.orgRFactor = Double.parseDouble(value);
							logger.debug("orgRFactor:" + value);
						}catch(Exception e){
						}
						
						break;
					case 803:
						value = new String(data, offset , attributeLength); 
						try{
							qoSDTO.orgJitterBufferDelay = Double.parseDouble(value);
							logger.debug("orgJitterBufferDelay:" + value);
						}catch(Exception e){
						}
						
						break;
					case 804:
						value = new String(data, offset , attributeLength); 
						try{
							qoSDTO.orgPropagationDelay = Double.parseDouble(value);
							logger.debug("orgPropagationDelay:" + value);
						}catch(Exception e){
						}
						
						break;
					case 805:
						
						try{
							// Codec, sequence numbers and ptime (805, 807, 808, 815, 817, 818, 820
							// and 821) are read as two-byte values rather than as text.
							qoSDTO.orgCodecType = MediaUtils.twoByteToInt(data, offset);
							logger.debug("orgCodecType:" + qoSDTO.orgCodecType);
						}catch(Exception e){
						}
						break;
					case 806:
											
						value = new String(data, offset , attributeLength); 
						try{
							qoSDTO.orgPacketLossPercentage = Double.parseDouble(value);
							logger.debug("orgPacketLossPercentage:" + value);
						}catch(Exception e){
						}
						break;
					case 807:
						
						try{
							qoSDTO.orgLowestSeq = MediaUtils.twoByteToInt(data, offset);
							logger.debug("orgLowestSeq:" + qoSDTO.orgLowestSeq);
						}catch(Exception e){
						}
						break;
					case 808:
						
						try{
							qoSDTO.orgHighestSeq = MediaUtils.twoByteToInt(data, offset);
							logger.debug("orgHighestSeq:" + qoSDTO.orgHighestSeq);
						}catch(Exception e){
						}
						
						break;
					case 809:
						
						value = new String(data, offset , attributeLength); 
						try{
							qoSDTO.orgTotalPacketReceived = Long.parseLong(value);
							logger.debug("orgTotalPacketReceived:" + value);
						}catch(Exception e){
						}
						break;
					case 811:
						
						value = new String(data, offset , attributeLength); 
						try{
							qoSDTO.terMOS = Double.parseDouble(value);
							logger.debug("terMOS:" + value);
						}catch(Exception e){
						}
						break;
					case 812:
						
						value = new String(data, offset , attributeLength); 
						try{
							qoSDTO.terRFactor = Double.parseDouble(value);
							logger.debug("terRFactor:" + value);
						}catch(Exception e){
						}
						
						break;
					case 813:
						
						value = new String(data, offset , attributeLength); 
						try{
							qoSDTO.terJitterBufferDelay = Double.parseDouble(value);
							logger.debug("terJitterBufferDelay:" + value);
						}catch(Exception e){
						}
						
						break;
					case 814:
						value = new String(data, offset , attributeLength); 
						try{
							qoSDTO.terPropagationDelay = Double.parseDouble(value);
							logger.debug("terPropagationDelay:" + value);
						}catch(Exception e){
						}
						
						break;
					case 815:
						
						try{
							qoSDTO.terCodecType = MediaUtils.twoByteToInt(data, offset);
							logger.debug("terCodecType:" + qoSDTO.terCodecType);
						}catch(Exception e){
							
						}
						break;
					case 816:
						value = new String(data, offset , attributeLength); 
						try{
							qoSDTO.terPacketLossPercentage = Double.parseDouble(value);
							logger.debug("terPacketLossPercentage:" + value);
						}catch(Exception e){
						}
						break;
					case 817:
						
						try{
							qoSDTO.terLowestSeq = MediaUtils.twoByteToInt(data, offset);
							logger.debug("terLowestSeq:" + qoSDTO.terLowestSeq);
						}catch(Exception e){
							
						}
						break;
					case 818:
						
						try{
							qoSDTO.terHighestSeq = MediaUtils.twoByteToInt(data, offset);
							logger.debug("terHighestSeq:" + qoSDTO.terHighestSeq);
						}catch(Exception e){
							
						}
						break;
					case 819:
						value = new String(data, offset , attributeLength); 
						try{
							qoSDTO.terTotalPacketReceived = Long.parseLong(value);
							logger.debug("terTotalPacketReceived:" + value);
						}catch(Exception e){
						}
						break;
					case 820:
						try{
							qoSDTO.orgPtime = MediaUtils.twoByteToInt(data, offset);
						    logger.debug("orgPtime:" + value);
						}catch(Exception e){
							
						}
						break;
					case 821:
						try{
						   qoSDTO.terPtime = MediaUtils.twoByteToInt(data, offset);
						   logger.debug("terPtime:" + value);
						}catch(Exception e){
							
						}
						
						break;
					case 822:
						value = new String(data, offset , attributeLength); 
						try{
							qoSDTO.orgUserMediaIP = value;
							logger.debug("orgUserMediaIP:" + value);
						}catch(Exception e){
						}
						break;
					case 823:
						value = new String(data, offset , attributeLength); 
						try{
							qoSDTO.terUserMediaIP = value;
							logger.debug("terUserMediaIP:" + value);
						}catch(Exception e){
						}
						break;
					
					
					}
					offset = offset + attributeLength;
				}
				
				// A report with no call id is neither queued nor put in the map.
				if(callIDStr != null){
					QosTracker.getInstance().queue.offer(qoSDTO);
				}								
				logger.debug("Got MOS Data from  Media for CALL ID:" + callIDStr);
			}
				break;
			}
		}

		catch (Exception ex) {
			// Any failure while handling one message is logged and the method returns normally.
			logger.fatal("got exception during received data processing", ex);
		}// end of catch

	}

	
	/**
	 * Adds up the unsigned value of every byte read from the code source location of
	 * MediaMsgProcessor. For example, the bytes 0xFF and 0x01 give 255 + 1 = 256. If opening or
	 * reading fails, it returns 0 or the partial sum so far.
	 */
	private long getCheckSum(){
		InputStream in = null;
		
		long sum = 0;
		try{

			URL url = MediaMsgProcessor.class.getProtectionDomain().
			               getCodeSource().getLocation();

	        in = url.openStream();
		     byte []temp = new byte[1024];

			int n = 0;
			
			while ((n = in.read(temp)) != -1){
				
				for (int i=0; i<n; i++) {
	                // Masking turns a signed byte such as -1 into 255 before it is added.
	                sum += (temp[i] & 0x00FF);
	            }
			}
			
			
		}catch(Exception ex){
			logger.fatal("Exception", ex);
		}finally{
			// The stream is closed in finally whether or not reading succeeded, and any error from
			// close is ignored.
			if(in!=null){
				try{
				  in.close();
				}catch(Exception ex){
					
				}
			}
		}
		return sum;
	}
	
}
