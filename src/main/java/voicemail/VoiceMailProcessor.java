/*
 * Runs a caller's voicemail menu one DTMF event at a time. It looks up the next IVR state by
 * service, current state and key, then acts on that state's action type. Action 1001 queues
 * prompt, number or message files in the shared fileList. Action 1002 runs a mailbox DAO operation
 * and feeds its 1/0 result back as the next key. The loop repeats until a play action (1006, 1008,
 * 1011 or an unknown type) sends the queued files to the media side through DTMFProcessor and
 * returns. Between calls the Dialog holds the state: ivrCurrentState, dtmfArray, packageID as the
 * selected message, and terminatingSenderPortInt as 1 for unread browsing or 2 for saved browsing.
 */
package voicemail;

import java.util.ArrayList;
import java.util.Arrays;

import messageprocessor.DTMFProcessor;

import org.apache.log4j.Logger;

import state.Dialog;

import util.IVRStateDTO;
import util.IVRStateRepository;
import util.NumberPlay;

public class VoiceMailProcessor {
	private static Logger logger = Logger.getLogger(VoiceMailProcessor.class);

	/**
	 * Lazily created single instance, set only through createInstance.
	 */
	static VoiceMailProcessor voicemailProcessor = null;

	/**
	 * Files to play for the current request. It is one instance field shared by every dialog, so
	 * processVoiceMail is synchronized and clears it at the start of each call.
	 */
	ArrayList<String> fileList = new ArrayList<String>();

	/**
	 * The cheap null check skips locking once the instance exists; createInstance re-checks under
	 * the class lock before constructing.
	 */
	public static VoiceMailProcessor getInstance() {
		if (voicemailProcessor == null) {
			createInstance();
		}
		return voicemailProcessor;
	}

	private static synchronized void createInstance() {
		if (voicemailProcessor == null) {
			voicemailProcessor = new VoiceMailProcessor();
		}
	}

	/**
	 * Each loop pass handles one transition. The key is either the caller's digits or "1"/"0" from
	 * a previous function. After the next state is found, the pass either queues files, or runs a
	 * function and loops, or sends the queued files and returns.
	 */
	public synchronized void processVoiceMail(Dialog dialog, byte[] p_mediaProxyMessageBuffer) {
		// variables....
		// externalOutput -1: no output needed, wait for DTMF input
		int actionType = 0, functionName = 0, externalOutput = -1;
		int curState = 0;
		String playFile = "", keyPress = "";
		long currentVoicemailID = 0;
		boolean disconnectTheCall = false;

		// previous value - need to reset
		fileList.clear();
		logger.info("VoiceMailProcessor is called from Switch. DTMF length: " + dialog.dtmfArray.toString().length());
		// check the account is active or not
		VoiceMailDAO user = new VoiceMailDAO();
		// An inactive account hears only the wrong-number prompt and is disconnected (last
		// argument true) before any state lookup.
		boolean isActive = user.checkAccountStatus(dialog.m_orgClientID);
		if (isActive == false) {
			logger.info("Your voicemail account is not active. Please contact your administrator and try again later.");
			fileList.add("you-dialed-wrong-number-pls-check-and-redial");
			DTMFProcessor.getInstance().sendRequestToMediaToPlayFile(fileList, dialog, p_mediaProxyMessageBuffer,
					true);
			return;
		}

		// default to service 1 when no service is set
		if (dialog.serviceID <= 0) {
			dialog.serviceID = 1;
		}

		// States 1000, 1001 and 1002 break out of the switch and loop again from the new current
		// state. Play actions, failed lookups and exceptions return.
		while (true) {

			// A 1002 function result becomes the next key. For example, a correct PIN sets
			// externalOutput to 1, so the following lookup uses key "1" from the new state.
			if (externalOutput != -1) { // for
				// external
				// output

				keyPress = externalOutput + "";
			} else {
				// Empty input or "11" counts as a wrong key: the error prompt and the previous
				// menu are replayed, and the state is not advanced.
				if (dialog.dtmfArray.toString().length() == 0 || "11".equals(dialog.dtmfArray.toString())) {
					playMediaForWrongDTMF(dialog, p_mediaProxyMessageBuffer);
					return;
				} else {
					keyPress = dialog.dtmfArray.toString();
				}
			}
			logger.info("While loop - keyPress length: " + keyPress.length());
			curState = dialog.ivrCurrentState;

			// "10" is looked up as "*". Otherwise, a "#" transition from this state flagged
			// imHasDTMFStream makes the whole digit string stream input. The key becomes "#" and
			// the digits are copied into m_TerToUserName for later functions such as 5005, 5007
			// and 5008.
			if ("10".equals(keyPress)) {
				keyPress = "*";
			} else {
				try {
					// check if DTMF stream is needed. if #, send DTMF array
					IVRStateDTO nextStateForInputStream = IVRStateRepository.getInstance().getIVRNextState(
							dialog.serviceID, curState, "#");
					if (nextStateForInputStream != null && nextStateForInputStream.imHasDTMFStream == 1) {
						keyPress = "#";
						dialog.m_TerToUserName = dialog.dtmfArray.toString().getBytes();
					}
					// check end
				} catch (Exception e) {
					// A failure here is only logged. The normal lookup below still runs with the
					// key unchanged.
					logger.fatal("processVoiceMail exception! in DTMF Stream checking.", e);
				}
			}
			try {
				// get the IVRState. can throw null pointer exception
				logger.info("Getting next state: " + dialog.serviceID + "::" + curState + "::" + keyPress);
				IVRStateDTO nextState = IVRStateRepository.getInstance().getIVRNextState(dialog.serviceID, curState,
						keyPress);

				if (nextState != null) {
					logger.info("IVRState: " + nextState.toString());
					actionType = nextState.actionType;
					functionName = nextState.exucuteFunctionName;
					// Records the transition taken, so playMediaForWrongDTMF can replay this
					// state's prompt after a bad key.
					dialog.previousStateKey = dialog.serviceID + "|" + curState + "|" + keyPress;
				} else {
					// No transition exists for this key from the current state, so the error
					// prompt is played and the dialog state is kept.
					playMediaForWrongDTMF(dialog, p_mediaProxyMessageBuffer);
					return;
				}
				// Switch by action/function type
				switch (actionType) {

				// Only advances the dialog to the next state, at the bottom of the loop.
				case 1000:
					break;

				case 1001: // invoke function

					VoiceMailDAO mailboxDAO = new VoiceMailDAO();

					// Files added here are only queued in fileList. They are played together with
					// the prompt of a later 1006, 1008 or 1011 state, which the same key
					// (externalOutput is kept) leads on to.
					int count;
					if (functionName == 0) { // plain instructional file
						playFile = (nextState.fileToPlay);
						fileList.add(playFile);
					} else if (functionName == 5001) { // unread message count
						count = mailboxDAO.getUnreadMessageCount(dialog.m_orgClientID);
						logger.info("GetUnreadMsgCount: " + count);
						NumberPlay.convertNumberToFileNames(count, dialog.m_ivrLanguage, fileList);
					} else if (functionName == 5002) { // saved message count
						count = mailboxDAO.getSavedMsgCount(dialog.m_orgClientID);
						logger.info("GetSavedMsgCount: " + count);
						NumberPlay.convertNumberToFileNames(count, dialog.m_ivrLanguage, fileList);
					} else if (functionName == 5003) { // saved message
						// message content - play it
						logger.debug("saved message called...");
						// Continues from packageID only when the last browsed message was a saved
						// one (flag 2). Otherwise 0 is passed. Example: after unread message 42
						// (flag 1), id 0 is used, not 42.
						boolean isLast = (dialog.terminatingSenderPortInt == 2) & (dialog.packageID > 0);
						if (isLast) {
							currentVoicemailID = dialog.packageID;
						} else
							currentVoicemailID = 0;
						// The sender envelope is queued before the message file. A null result
						// leaves flag 2 with packageID 0.
						VmMailboxDTO mail = mailboxDAO.getSavedMsg(dialog.m_orgClientID, currentVoicemailID);
						getMailEnvelope(dialog, fileList, mail);
						if (mail != null) {
							playFile = mail.getViFileName();
							fileList.add(playFile);

							dialog.terminatingSenderPortInt = 2; // to determine
							// it is last
							dialog.packageID = mail.getViID();
						} else {
							dialog.terminatingSenderPortInt = 2; // to determine
							// it is last
							dialog.packageID = 0;
						}
					} else if (functionName == 5004) { // unread message
						// message content - play it
						boolean isLast = (dialog.terminatingSenderPortInt == 1) & (dialog.packageID > 0);
						if (isLast) {
							currentVoicemailID = dialog.packageID;
						} else
							currentVoicemailID = 0;
						VmMailboxDTO mail = mailboxDAO.getUnreadMsg(dialog.m_orgClientID, currentVoicemailID);
						getMailEnvelope(dialog, fileList, mail);
						if (mail != null) {
							playFile = mail.getViFileName();
							fileList.add(playFile);
							// A message is marked read as soon as it is queued, before it is
							// heard.
							mailboxDAO.makeReadByVoicemailID(mail.getViID());

							dialog.terminatingSenderPortInt = 1; // to determine
							// it is last
							dialog.packageID = mail.getViID();
						} else {
							dialog.terminatingSenderPortInt = 1; // to determine
							// it is last
							dialog.packageID = 0;
						}
						logger.info("GetNextUnreadMsg: " + "terminatingSenderPortInt & dialog.packageID: "
								+ dialog.terminatingSenderPortInt + ":" + dialog.packageID);
					} else if (functionName == 5005) { // play entered digits
						// Each stored character is played as a separate number, e.g. "407" queues
						// the files for 4, 0 and 7. A non-digit character makes Integer.parseInt
						// throw, and the outer catch answers that with the wrong-key prompt.
						String inputStr = new String(dialog.m_TerToUserName);
						logger.info("inputStr length: " + inputStr.length());
						for (int i = 0; i < inputStr.length(); i++) {
							NumberPlay.convertNumberToFileNames(
									Integer.parseInt(Character.toString(inputStr.charAt(i))), dialog.m_ivrLanguage,
									fileList);
						}
					}
					break; // end of invoke function
				// Plays the queued files plus this state's prompt without disconnecting. It then
				// advances the state and returns to wait for the caller's next DTMF.
				case 1006: // play file menu
					logger.info("Play instruction files. Input DTMF.");
					playFile = (nextState.fileToPlay);
					fileList.add(playFile);
					printFileList("Action_Inputs", fileList);

					DTMFProcessor.getInstance().sendRequestToMediaToPlayFile(fileList, dialog, p_mediaProxyMessageBuffer,
							disconnectTheCall);
					externalOutput = -1;
					resetDialogObj(dialog, nextState);
					return;
				case 1002: // invoke internal function
					VoiceMailDAO userDAO = new VoiceMailDAO();
					boolean ret;
					int msgCount;
					// Each function here sets externalOutput to 1 or 0. The next pass uses that
					// value as the key from the new state.
					if (5007 == functionName) { // check PIN
						// PIN entered as DTMF stream
						String inputStr = new String(dialog.m_TerToUserName);
						ret = userDAO.checkPin(dialog.m_orgClientID, inputStr);
						logger.info("Function_CheckPIN is called:" + ret);
						externalOutput = ret ? 1 : 0;
						// Zeroes the collected PIN digits after use so they do not stay in the
						// dialog buffer.
						Arrays.fill(dialog.m_TerToUserName, (byte) 0);
					} else if (5008 == functionName) { // change PIN
						// PIN entered as DTMF stream
						String inputStr = new String(dialog.m_TerToUserName);
						ret = userDAO.changePIN(dialog.m_orgClientID, inputStr);
						logger.info("Function_ChangePIN is called:" + ret);
						externalOutput = ret ? 1 : 0;
						Arrays.fill(dialog.m_TerToUserName, (byte) 0);
					}

					else if (5014 == functionName) { // deactivate account
						ret = userDAO.deactivateAccount(dialog.m_orgClientID);
						externalOutput = ret ? 1 : 0;
					}

					else if (5015 == functionName) { // auto delete
						ret = userDAO.autoDeleteMsg(dialog.m_orgClientID);
						externalOutput = ret ? 1 : 0;
					}

					else if (5016 == functionName) { // cancel auto delete
						ret = userDAO.cancelAutoDelete(dialog.m_orgClientID);
						externalOutput = ret ? 1 : 0;
					}

					else if (5001 == functionName) { // unread message count

						msgCount = userDAO.getUnreadMessageCount(dialog.m_orgClientID);
						// The count is used only for branching: 1 when there are messages, 0 when
						// there are none.
						externalOutput = msgCount > 0 ? 1 : 0;
					}

					else if (5009 == functionName) { // next unread message
						// Resumes from the current unread message only if unread browsing was
						// active. Otherwise id 0 is passed.
						boolean isLast = (dialog.terminatingSenderPortInt == 1) & (dialog.packageID > 0);
						if (isLast) {
							currentVoicemailID = dialog.packageID;
						} else
							currentVoicemailID = 0;
						logger.info("GetNextUnreadMsg: " + "terminatingSenderPortInt & dialog.packageID: "
								+ dialog.terminatingSenderPortInt + ":" + dialog.packageID);
						VmMailboxDTO playMail = userDAO.getNextUnreadMsg(dialog.m_orgClientID, currentVoicemailID);
						if (playMail != null) {

							dialog.terminatingSenderPortInt = 1; // to determine
							// it is last
							dialog.packageID = playMail.getViID();
							externalOutput = 1;

						} else {
							dialog.terminatingSenderPortInt = 1; // to determine
							// it is last
							dialog.packageID = 0;
							externalOutput = 0;
						}
						logger.info("dialog.terminatingSenderPortInt & dialog.packageID: "
								+ dialog.terminatingSenderPortInt + ":" + dialog.packageID);
					}

					else if (5010 == functionName) { // previous unread message
						boolean isLast = (dialog.terminatingSenderPortInt == 1) & (dialog.packageID > 0);
						if (isLast) {
							currentVoicemailID = dialog.packageID;
						} else
							currentVoicemailID = 0;
						VmMailboxDTO playMail = userDAO.getPrevUnreadMsg(dialog.m_orgClientID, currentVoicemailID);
						if (playMail != null) {
							dialog.terminatingSenderPortInt = 1; // to determine it is last
							dialog.packageID = playMail.getViID();
							externalOutput = 1;
						} else {
							dialog.terminatingSenderPortInt = 1; // to determine
							// it is last
							dialog.packageID = 0;
							externalOutput = 0;
						}
						logger.info("dialog.terminatingSenderPortInt & dialog.packageID: "
								+ dialog.terminatingSenderPortInt + ":" + dialog.packageID);
					}

					else if (5002 == functionName) { // saved message count

						msgCount = userDAO.getSavedMsgCount(dialog.m_orgClientID);
						externalOutput = msgCount > 0 ? 1 : 0;
					}

					else if (5011 == functionName) { // delete message
						// Deletes the selected message (id 0 when none is selected). It then moves
						// packageID to the next message in the list being browsed so playback can
						// continue. If the flag is neither 1 nor 2, packageID keeps the deleted
						// id.
						currentVoicemailID = dialog.packageID > 0 ? dialog.packageID : 0;
						boolean isDeleted = userDAO.deleteVoicemail(dialog.m_orgClientID, currentVoicemailID);
						externalOutput = isDeleted ? 1 : 0;

						VmMailboxDTO playMail;
						if (dialog.terminatingSenderPortInt == 2) {
							// walk to next saved msg
							playMail = userDAO.getNextSavedMsg(dialog.m_orgClientID, currentVoicemailID);
							if (playMail != null)
								dialog.packageID = playMail.getViID();
							else
								dialog.packageID = 0;
							dialog.terminatingSenderPortInt = 2;
						} else if (dialog.terminatingSenderPortInt == 1) {
							// walk to next unread msg
							playMail = userDAO.getNextUnreadMsg(dialog.m_orgClientID, currentVoicemailID);
							if (playMail != null)
								dialog.packageID = playMail.getViID();
							else
								dialog.packageID = 0;
							dialog.terminatingSenderPortInt = 1;
						}
					}

					else if (5012 == functionName) { // next saved message
						logger.debug("dialog.m_orgClientID & packageID: " + dialog.m_orgClientID + " & "
								+ dialog.packageID);
						// Same resume rule as the unread case, but for saved messages (flag 2).
						boolean isLast = (dialog.terminatingSenderPortInt == 2) & (dialog.packageID > 0);
						if (isLast) {
							currentVoicemailID = dialog.packageID;
						} else
							currentVoicemailID = 0;
						logger.info("Function_GetNextSavedMsg: " + "terminatingSenderPortInt & dialog.packageID: "
								+ dialog.terminatingSenderPortInt + ":" + dialog.packageID);
						VmMailboxDTO playMail = userDAO.getNextSavedMsg(dialog.m_orgClientID, currentVoicemailID);
						if (playMail != null) {
							dialog.terminatingSenderPortInt = 2; // to determine
							// it is last
							dialog.packageID = playMail.getViID();
							externalOutput = 1;
						} else {
							dialog.terminatingSenderPortInt = 2; // to determine
							// it is last
							dialog.packageID = 0;
							externalOutput = 0;
						}
						logger.info("Function_GetNextSavedMsg: " + "dialog.terminatingSenderPortInt & dialog.packageID: "
								+ dialog.terminatingSenderPortInt + ":" + dialog.packageID);
					}

					else if (5013 == functionName) { // previous saved message
						boolean isLast = (dialog.terminatingSenderPortInt == 2) & (dialog.packageID > 0);
						if (isLast) {
							currentVoicemailID = dialog.packageID;
						} else
							currentVoicemailID = 0;
						logger.info("Function_GetPrevSavedMsg: " + "terminatingSenderPortInt & dialog.packageID: "
								+ dialog.terminatingSenderPortInt + ":" + dialog.packageID);
						VmMailboxDTO playMail = userDAO.getPrevSavedMsg(dialog.m_orgClientID, currentVoicemailID);
						if (playMail != null) {
							dialog.terminatingSenderPortInt = 2; // to determine
							// it is last
							dialog.packageID = playMail.getViID();
							externalOutput = 1;
						} else {
							dialog.terminatingSenderPortInt = 2; // to determine
							// it is last
							dialog.packageID = 0;
							externalOutput = 0;
						}
						logger.info("Function_GetPrevSavedMsg: " + "dialog.terminatingSenderPortInt & dialog.packageID: "
								+ dialog.terminatingSenderPortInt + ":" + dialog.packageID);
					}

					else if (5017 == functionName) { // end feature
						// Clears the message selection and answers 1, so the flow continues with
						// key "1".
						currentVoicemailID = 0;
						dialog.packageID = 0;
						externalOutput = 1;
					}
					break;

				// Like 1006, but the next input is expected as a digit stream handled through the
				// "#" transition.
				case 1008: // play file, input DTMF stream
					logger.info("Playing instruction files. Input DTMF Stream.");
					playFile = (nextState.fileToPlay);
					fileList.add(playFile);
					printFileList("Action_Inputstream", fileList);

					DTMFProcessor.getInstance().sendRequestToMediaToPlayFile(fileList, dialog, p_mediaProxyMessageBuffer,
							disconnectTheCall);
					externalOutput = -1;
					resetDialogObj(dialog, nextState);
					// Clears earlier stream digits so the next input starts from an empty buffer.
					Arrays.fill(dialog.m_TerToUserName, (byte) 0);
					return;

				// Only files queued by earlier 1001 states are played, because this state's own
				// fileToPlay is not added. The call is then disconnected.
				case 1011: // play files and disconnect
					externalOutput = -1;
					printFileList("Action_Inputs", fileList);

					DTMFProcessor.getInstance().sendRequestToMediaToPlayFile(fileList, dialog, p_mediaProxyMessageBuffer,
							true);
					resetDialogObj(dialog, nextState);
					return;

				// Any other action type plays whatever is already queued and disconnects the call.
				default:
					externalOutput = -1;
					logger.info("No flow found. Exiting now ...");
					DTMFProcessor.getInstance().sendRequestToMediaToPlayFile(fileList, dialog, p_mediaProxyMessageBuffer,
							true);
					resetDialogObj(dialog, nextState);
					return;
				}
				// Moves to the next state and clears the collected digits, so the next pass looks
				// up from there using externalOutput as the key.
				resetDialogObj(dialog, nextState);

				// Per-pass values are reset here. externalOutput and fileList are not reset, so a
				// function result and queued files carry into the next pass.
				actionType = 0;
				functionName = 0;
				playFile = "";
				curState = 0;
				currentVoicemailID = 0;
			} catch (Exception e) {
				// The exception is logged and the wrong-key prompt is replayed without changing
				// state.
				logger.fatal("processVoiceMail exception!", e);
				playMediaForWrongDTMF(dialog, p_mediaProxyMessageBuffer);
				return;
			}
		}
	}

	/**
	 * Logs the label and then each queued file name on its own line.
	 */
	private void printFileList(String funcName, ArrayList<String> fileList) {
		logger.info(funcName + ".File list: ");
		for (int i = 0; i < fileList.size(); i++) {
			logger.info(fileList.get(i));
		}
	}

	/**
	 * Called after each handled transition. It sets the state the next event starts from and drops
	 * the digits already used.
	 */
	private void resetDialogObj(Dialog dialog, IVRStateDTO nextState) {
		dialog.ivrCurrentState = nextState.nextState;
		dialog.dtmfArray.reset();
	}

	/**
	 * Replaces the queue with the wrong-number prompt followed by the prompt of the state in
	 * previousStateKey. The call stays connected and the dialog state is not changed, so the
	 * caller retries at the same menu. If this lookup or the send fails, the error is only logged.
	 */
	private void playMediaForWrongDTMF(Dialog dialog, byte[] p_mediaProxyMessageBuffer) {
		boolean disconnectTheCall = false;
		logger.info("IVRState not found. Wrong DTMF ...");
		fileList.clear();
		fileList.add("you-dialed-wrong-number-pls-check-and-redial");
		try {
			IVRStateDTO nextState = IVRStateRepository.getInstance().getIVRNextState(dialog.previousStateKey);
			if (nextState != null) {
				if ((nextState.fileToPlay != null) && !nextState.fileToPlay.isEmpty())
					fileList.add(nextState.fileToPlay);
			}
			DTMFProcessor.getInstance().sendRequestToMediaToPlayFile(fileList, dialog, p_mediaProxyMessageBuffer,
					disconnectTheCall);
		} catch (Exception ex) {
			logger.fatal("Previous state file not found.", ex);
		}
	}

	/**
	 * Queues the "now playing voicemail from" file followed by one file per character of the
	 * mail's sender. Letters are lowercased, so "Ab1-2" queues a, b, 1 and then stops at "-".
	 */
	private void getMailEnvelope(Dialog dialog, ArrayList<String> fileList, VmMailboxDTO mail) {
		// With no mail, not even the "now playing" file is queued.
		if (mail == null)
			return;
		try {
			char ch;
			int i=0;
			logger.debug("Playing Senders number: ");
			String sender;
			fileList.add("now_playing_voicemail_from"); 
			sender = String.valueOf(mail.getViSender());
			logger.debug("Sender found: "+sender);
			if(sender==null)
				return;
			// one file per letter/digit, stop at the first other character
			while(i<sender.length()) {
				ch = sender.charAt(i++);
				//convert to lowercase
				if (ch >= 'A' && ch <= 'Z') {
		            // Adds the 32-code gap between the cases, e.g. 'B' (66) becomes 'b' (98).
		            ch += 'a' - 'A';
		           }
				// Each letter or digit is queued as a file named by that single character.
				if ((ch >= 'a' && ch <= 'z') || (ch >='0' && ch <= '9')) {
						fileList.add(ch+"");
				} else
					break;
			}
		} catch (Exception ex) {
			// On failure, the files queued up to this point stay in the list and are still played.
			logger.fatal("Error while playing envelope ...");
		}
	}
}
