package messageprocessor;

import client.ClientDTO;
import client.ClientRepository;

import core.ConfigurationConstants;

import databasemanager.DatabaseManager;

import did.DIDOutgoingDTO;
import did.OutgoingDIDRepository;

import ivr.IVRCurrencyDTO;
import ivr.IVRCurrencyRepository;
import ivr.IVRLanguageRepository;

import java.net.DatagramPacket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import media.MediaMsgProcessor;

import org.apache.log4j.Logger;

import pin.PinDTO;
import pin.PinRepository;

import queuemanager.QueueManager;

import state.Dialog;

import timers.DTMFTimerThread;
import timers.TimerConstants;

import util.ByteArray;
import util.MediaUtils;
import util.MessageUtil;
import util.NumberPlay;

import voicemail.VoiceMailProcessor;

/**
 * The IVR menus of the calls the switch answers itself. Digits come from the media node (media
 * message 28) as decimal numbers appended to Dialog.dtmfArray: "10" is '*', "11" a '#' pressed
 * with nothing before it, so "##" reads "11" and "*1" reads "101". Each menu plays its prompt when
 * the call is answered (the DTMF timer fires at once) and again after a missing or wrong entry,
 * and ends the call after MAX_DTMF_RETRY of those.
 * <ul>
 * <li>IVR number (CallType 1): the balance;</li>
 * <li>recharge access number (2, PIN by DTMF) and recharge short code (7, PIN after the code):
 * the balance of the recharge card's account moves to the caller's;</li>
 * <li>callback registration (4): the number to call is kept in vbCallBackRequest, the call ends
 * and the switch calls the caller back, then the number;</li>
 * <li>call forward short code (5): the number after the code becomes the caller's forward target
 * (vbCallForward), or none when nothing follows;</li>
 * <li>package short code (6): the caller subscribes to the package whose ID follows the code;</li>
 * <li>voicemail (8): voicemail.VoiceMailProcessor;</li>
 * <li>calling card: the PIN (unless the caller is known), then the number, then authorisation;
 * after each call the menu of SIPProcessorImpl.multiSessionCallMessage: ## another number, *1
 * redial, *2 / *3 save / remove the caller ID, *4 / *5 assign / remove the number on the access
 * number (DID);</li>
 * <li>callback first leg: the number to call.</li>
 * </ul>
 */
public class DTMFProcessorImpl extends DTMFProcessor {

	private static Logger logger = Logger.getLogger(DTMFProcessorImpl.class);

	private static final String WRONG_NUMBER = "you-dialed-wrong-number-pls-check-and-redial";
	private static final String ENTER_NUMBER = "enter-the-number-you-wish-to-call";

	/**
	 * Used only inside synchronized methods, so no two calls fill it at once.
	 */
	private byte[] mediaProxyMessageBuffer = new byte[SIPProcessor.MESSAGE_BUFFER_SIZE];

	@Override
	public synchronized void processReceivedDTMF(Dialog dialog, DatagramPacket packet, byte[] mediaBuffer, byte[] sdpBuffer,
			ArrayList<String> fileList) {
		// Digits as decimal text; for example "*1" reads "101".
		String digits = dialog.dtmfArray.toString();
		logger.debug("dtmf:" + digits + " call type:" + dialog.CallType + " state:" + dialog.m_CurState + " for session id:" + dialog.acctSessionID);
		// The caller reuses the list; clearing it keeps earlier prompts from playing again.
		fileList.clear();
		// Digits before the answer or after teardown are dropped by the check below.
		boolean answered = dialog.m_CurState == Dialog.ProxyState.INVITE_OK_SENT || dialog.m_CurState == Dialog.ProxyState.INVITE_ACK_RECEIVED;
		if (dialog.callBackCall && dialog.callBackCallFirstLeg && !dialog.callingCardCall) {
			// the callee of a callback answered; only until the second leg is under way
			Dialog secondLeg = QueueManager.m_TerTable.get(dialog.m_referedCallID);
			// The first leg must have sent its ACK and the second must still wait in
			// INVITE_RECEIVED; any other state drops the digits.
			if (dialog.m_CurState != Dialog.ProxyState.INVITE_ACK_SENT || secondLeg == null
					|| secondLeg.m_CurState != Dialog.ProxyState.INVITE_RECEIVED) {
				return;
			}
			if (digits.length() == 0) {
				retry(dialog, digits, packet, mediaBuffer, fileList, ENTER_NUMBER);
			} else {
				// The digits become the number the second leg calls; authorisation routes it.
				secondLeg.m_orgDialedNumber = digits;
				QueueManager.m_authorizationQueue.offer(secondLeg);
			}
			return;
		}
		if (!answered) {
			return;
		}
		if (dialog.CallType == SIPProcessor.CALLTYPE_VOICE_MAIL) {
			// Before voicemail has a state, an empty entry asks for the password again.
			if (dialog.previousStateKey == null && digits.length() == 0) {
				retry(dialog, digits, packet, mediaBuffer, fileList, "enter-your-voicemail-password");
			} else if (digits.length() > 0 || countTry(dialog, packet, mediaBuffer)) {
				VoiceMailProcessor.getInstance().processVoiceMail(dialog, mediaBuffer);
			}
		} else if (dialog.CallType == SIPProcessor.CALLTYPE_IVR_BALANCE_ENQUERY) {
			ClientDTO client = ClientRepository.getInstance().getClient(dialog.m_orgClientID);
			if (client != null) {
				addBalance(dialog, client, client.getBalance(), fileList);
			} else {
				fileList.add(WRONG_NUMBER);
			}
			// Only one try: the balance or the wrong-number prompt plays and the call ends.
			sendRequestToMediaToPlayFile(fileList, dialog, mediaBuffer, true);
		} else if (dialog.CallType == SIPProcessor.CALLTYPE_RECHARGE_BY_SHORT_CODE) {
			// The PIN is what follows the code; for example code "555" and dialed "5551234" give
			// "1234".
			if (!recharge(dialog, dialog.m_orgDialedNumber.substring(ConfigurationConstants.rechargeShortCode.length()), fileList)) {
				fileList.add(WRONG_NUMBER);
			}
			sendRequestToMediaToPlayFile(fileList, dialog, mediaBuffer, true);
		} else if (dialog.CallType == SIPProcessor.CALLTYPE_IVR_RECHARGE_ACCOUNT) {
			if (digits.length() > 0 && recharge(dialog, digits, fileList)) {
				sendRequestToMediaToPlayFile(fileList, dialog, mediaBuffer, true);
			} else {
				retry(dialog, digits, packet, mediaBuffer, fileList, "enter-the-recharge-pin-number");
			}
		} else if (dialog.CallType == SIPProcessor.CALLTYPE_CALLBACK_REGISTRATION) {
			// No table is named, so vbSequencer is not marked for this write.
			if (digits.length() > 0 && write(null, "replace into vbCallBackRequest(cbrSrcClientID, cbrDialNumber, cbrRequestTime) values(?,?,?)",
					dialog.m_orgClientID, digits, System.currentTimeMillis())) {
				callBack(dialog);
				fileList.add("you-will-be-called-back-shortly");
				sendRequestToMediaToPlayFile(fileList, dialog, mediaBuffer, true);
			} else {
				retry(dialog, digits, packet, mediaBuffer, fileList, ENTER_NUMBER);
			}
		} else if (dialog.CallType == SIPProcessor.CALLTYPE_CALL_FORWARD) {
			// the number after the code is the caller's new forward target; none clears it
			String number = dialog.m_orgDialedNumber.substring(ConfigurationConstants.callForwardedShortCode.length());
			// An unknown caller (-1) or a failed write plays the wrong-number prompt and stores
			// nothing.
			fileList.add(dialog.m_orgClientID == -1 || !write("vbCallForward", "replace into vbCallForward(cfAccountID, cfForwardedNumber, cfLastModificationTime) values(?,?,?)",
					dialog.m_orgClientID, number.length() > 0 ? number : null, System.currentTimeMillis()) ? WRONG_NUMBER
							: number.length() > 0 ? "call-forwarding-activated" : "call-forwarding-deactivated");
			sendRequestToMediaToPlayFile(fileList, dialog, mediaBuffer, true);
		} else if (dialog.CallType == SIPProcessor.CALLTYPE_PACKAGE_SUBSCRIPTION_CALL) {
			// A suffix that is not a number fails inside subscribe and plays the wrong-number
			// prompt.
			fileList.add(subscribe(dialog, dialog.m_orgDialedNumber.substring(ConfigurationConstants.packageDialingShortCode.length()))
					? "your-package-has-been-activated" : WRONG_NUMBER);
			sendRequestToMediaToPlayFile(fileList, dialog, mediaBuffer, true);
		} else if (dialog.callingCardCall || dialog.multiplex) {
			processCallingCardMenu(dialog, digits, packet, mediaBuffer, fileList);
		}
	}

	/**
	 * The PIN while the caller is unknown, then the number to call; after a call (authResult -1,
	 * set by multiSessionCallMessage) the keys of its menu.
	 */
	private void processCallingCardMenu(Dialog dialog, String digits, DatagramPacket packet, byte[] mediaBuffer, ArrayList<String> fileList) {
		if (dialog.authResult == -1) {
			String done = null;
			// "##": the next digits are a new number, with the tries counted afresh.
			if (digits.equals("11")) {
				dialog.authResult = 0;
				dialog.m_dtmfTryCount = 0;
				fileList.add(ENTER_NUMBER);
				sendRequestToMediaToPlayFile(fileList, dialog, mediaBuffer, false);
				return;
			} else if (digits.equals("101")) {
				// "*1": the last number again.
				authorize(dialog);
				return;
			} else if (digits.equals("102") && write("vbCallerID", "insert into vbCallerID(ciID, ciCallerIDCode, ciAccountID, ciLastModificationTime) values(?,?,?,?)",
					nextID("vbCallerID"), dialog.m_callerID, dialog.m_orgClientID, System.currentTimeMillis())) {
				done = "callerID-saved";
			} else if (digits.equals("103") && write("vbCallerID", "update vbCallerID set ciIsDeleted=1, ciLastModificationTime=? where ciCallerIDCode=? and ciAccountID=?",
					System.currentTimeMillis(), dialog.m_callerID, dialog.m_orgClientID)) {
				done = "callerID-removed";
			} else if ((digits.equals("104") || digits.equals("105")) && assignNumberToDID(dialog, digits.equals("104"))) {
				// "*4" stores the last number called; "*5" clears it.
				done = digits.equals("104") ? "number-added-to-DID" : "number-removed-from-DID";
			}
			if (done == null) {
				// Any other key, or a write that changed nothing, ends both legs.
				SIPProcessor.getInstance().sendBYEtoBothEnd(dialog, SIPProcessor.DISCONNECT_CAUSE_HANG_UP_FROM_ACTIVE_CALL, packet, mediaBuffer);
			} else {
				fileList.add(done);
				sendRequestToMediaToPlayFile(fileList, dialog, mediaBuffer, true);
			}
		} else if (dialog.m_orgClientID == -1) {
			// -1 is an unknown caller, so the digits are a PIN whose account must exist as a
			// client.
			PinDTO pin = digits.length() == 0 ? null : PinRepository.getInstance().getPinByPinNO(digits);
			if (pin == null || ClientRepository.getInstance().getClient(pin.pinAccountID) == null) {
				retry(dialog, digits, packet, mediaBuffer, fileList, "enter-your-pin-number");
			} else {
				// From here the call is charged to the PIN's account.
				dialog.m_orgClientID = pin.pinAccountID;
				dialog.m_dtmfTryCount = 0;
				fileList.add(ENTER_NUMBER);
				sendRequestToMediaToPlayFile(fileList, dialog, mediaBuffer, false);
			}
		} else if (digits.length() == 0) {
			retry(dialog, digits, packet, mediaBuffer, fileList, ENTER_NUMBER);
		} else {
			dialog.m_orgDialedNumber = digits;
			authorize(dialog);
		}
	}

	/**
	 * A new call of the calling card, to the target its routes give and accounted apart from the
	 * calls before it.
	 */
	private void authorize(Dialog dialog) {
		// authResult 0 leaves the after-call menu; the request URI and routes are cleared so
		// routing starts anew.
		dialog.authResult = 0;
		dialog.m_terRequestURI = null;
		dialog.m_RoutesHeader = null;
		dialog.resetAccounting();
		QueueManager.m_authorizationQueue.offer(dialog);
	}

	/**
	 * Puts an authorised calling-card call through on its routes; otherwise the caller hears why
	 * and may enter another number.
	 */
	@Override
	public synchronized void handleCallingCardCallAuthorizationAndRoutingResult(Dialog dialog, byte[] sdpBuffer, ArrayList<String> fileList,
			DatagramPacket packet, byte[] mediaBuffer) {
		// Needs both authorisation and at least one route; the tries start again for the next
		// entry.
		if (dialog.authResult == 1 && dialog.m_Routes.size() > 0) {
			dialog.m_dtmfTryCount = 0;
			dialog.inviteTimeout = System.currentTimeMillis() + ConfigurationConstants.ringWaitTimeInMillis;
			SIPProcessor.getInstance().sendInviteToNextRoute(dialog, packet, sdpBuffer);
			return;
		}
		logger.debug("calling card call not authorised:" + dialog.authFailedReason + " for session id:" + dialog.acctSessionID);
		// Back to number entry, so the next digits are a number, not a menu key.
		dialog.authResult = 0;
		fileList.clear();
		// The number tried is passed so the wrong-number prompt plays before the prompt.
		retry(dialog, dialog.m_orgDialedNumber, packet, mediaBuffer, fileList, ENTER_NUMBER);
	}

	/**
	 * Ends the leg to the called party: its media, its accounting and a BYE.
	 */
	@Override
	public synchronized void sendByeToTerLeg(Dialog dialog, DatagramPacket packet) {
		SIPProcessor processor = SIPProcessor.getInstance();
		processor.stopRtpTrasmission(dialog, mediaProxyMessageBuffer);
		processor.sendAccounting(dialog, SIPProcessor.ACCOUNTING_STOP, SIPProcessor.DISCONNECT_CAUSE_BYE_FROM_ORIGINATOR, true);
		processor.sendBYEtoTER(dialog, packet);
	}

	/**
	 * Media message 15: the prompts in the caller's language, then, when the call is to end after
	 * them, 121 (the media node ends the call). A prompt that waits for digits arms the DTMF
	 * timeout.
	 */
	@Override
	public void sendRequestToMediaToPlayFile(ArrayList<String> fileList, Dialog dialog, byte[] mediaBuffer, boolean disconnect) {
		MediaUtils.prepareMessage(mediaBuffer, 15);
		byte[] language = IVRLanguageRepository.getInstance().getLanguageSuffixByID(dialog.m_ivrLanguage);
		// Without a suffix the attribute is left out.
		if (language != null) {
			MediaUtils.addAttribute(152, language, 0, language.length, mediaBuffer);
		}
		for (String file : fileList) {
			MediaUtils.addAttribute(153, file, mediaBuffer);
		}
		if (disconnect) {
			MediaUtils.addAttribute(121, 1, mediaBuffer);
		}
		// Added last because the length it returns is what is sent; an attribute added after it
		// would be lost.
		int length = MediaUtils.addAttribute(8, dialog.orgTableKey.arr, dialog.orgTableKey.offset, dialog.orgTableKey.length, mediaBuffer);
		MediaMsgProcessor.getInstance().send(mediaBuffer, length, dialog.mediaAddress, dialog.mediaProxyPort);
		if (!disconnect) {
			// The deadline counts from the send, so it covers the prompt's playing as well as the
			// entry.
			dialog.dtmfTimeOut = System.currentTimeMillis() + 7 * TimerConstants.DTMF_TIME_OUT;
			dialog.checkDTMFtimeOut = true;
			DTMFTimerThread.getInstance().addToDtmfTimeOutList(dialog);
		}
	}

	/**
	 * Counts a missing or wrong entry; past MAX_DTMF_RETRY the call ends and false is returned.
	 */
	private boolean countTry(Dialog dialog, DatagramPacket packet, byte[] mediaBuffer) {
		// The prompt at answer uses a try too: with MAX_DTMF_RETRY 3 the prompt plays at most
		// three times and the fourth miss ends the call.
		if (++dialog.m_dtmfTryCount <= MAX_DTMF_RETRY) {
			return true;
		}
		SIPProcessor.getInstance().sendBYEtoBothEnd(dialog, SIPProcessor.DISCONNECT_CAUSE_HANG_UP_FROM_ACTIVE_CALL, packet, mediaBuffer);
		return false;
	}

	/**
	 * Plays the prompt again, after the wrong-number prompt when digits were entered, unless the
	 * tries are used up.
	 */
	private void retry(Dialog dialog, String digits, DatagramPacket packet, byte[] mediaBuffer, ArrayList<String> fileList, String prompt) {
		if (countTry(dialog, packet, mediaBuffer)) {
			// A timeout replays only the prompt.
			if (digits.length() > 0) {
				fileList.add(WRONG_NUMBER);
			}
			fileList.add(prompt);
			sendRequestToMediaToPlayFile(fileList, dialog, mediaBuffer, false);
		}
	}

	/**
	 * "your-balance-is", the whole units and the client's currency, then the cents when
	 * fractional money is announced.
	 */
	private void addBalance(Dialog dialog, ClientDTO client, double balance, ArrayList<String> fileList) {
		fileList.add("your-balance-is");
		// Rounded to cents before splitting; for example -3.25 gives -325: "minus", 3 units,
		// currency, then 25.
		long cents = Math.round(balance * 100);
		if (cents < 0) {
			fileList.add("minus");
			cents = -cents;
		}
		IVRCurrencyDTO currency = IVRCurrencyRepository.getInstance().getCurrencyDTOByID(client.getIVRCurrency());
		NumberPlay.convertNumberToFileNames((int) (cents / 100), dialog.m_ivrLanguage, fileList);
		if (currency != null) {
			fileList.add(currency.paperCurrencyName);
		}
		// No cents part when they are zero; 12.00 plays only 12 and the currency.
		if (ConfigurationConstants.announceFractionalMoney && cents % 100 > 0) {
			NumberPlay.convertNumberToFileNames((int) (cents % 100), dialog.m_ivrLanguage, fileList);
			if (currency != null) {
				fileList.add(currency.coincurrencyName);
			}
		}
	}

	/**
	 * Moves the whole balance of the recharge card's account (the account of the PIN) to the
	 * caller's, in one transaction, and lists the prompts of the new balance.
	 */
	private boolean recharge(Dialog dialog, String pinNo, ArrayList<String> fileList) {
		PinDTO card = PinRepository.getInstance().getPinByPinNO(pinNo);
		ClientDTO client = ClientRepository.getInstance().getClient(dialog.m_orgClientID);
		// Fails for an unknown PIN, an unknown caller, or a card whose account is the caller's
		// own.
		if (card == null || client == null || card.pinAccountID == dialog.m_orgClientID) {
			return false;
		}
		Connection cn = null;
		try {
			cn = DatabaseManager.getInstance().getConnection();
			// Everything up to commit is undone by endTransaction if a step fails.
			cn.setAutoCommit(false);
			double amount = 0;
			// The lock holds the card's row until commit or rollback, so a second recharge with
			// the same PIN waits and then reads 0.
			try (PreparedStatement select = cn.prepareStatement("select cbBalance from vbClientBalance where cbAccountID=? for update")) {
				select.setLong(1, card.pinAccountID);
				ResultSet rs = select.executeQuery();
				// No row leaves amount 0, and the recharge fails.
				if (rs.next()) {
					amount = rs.getDouble(1);
				}
			}
			long now = System.currentTimeMillis();
			// Each statement must change a row, or nothing is committed; the caller's balance row
			// must exist.
			if (amount > 0 && update(cn, "update vbClientBalance set cbBalance=0, cbLastModificationTime=? where cbAccountID=?", now, card.pinAccountID)
					&& update(cn, "update vbClientBalance set cbBalance=cbBalance+?, cbLastModificationTime=? where cbAccountID=?", amount, now, dialog.m_orgClientID)
					&& update(cn, "update vbSequencer set table_LastModificationTime=? where table_name='vbClientBalance'", now)) {
				cn.commit();
				logger.debug("recharged " + amount + " from pin " + pinNo + " to account " + dialog.m_orgClientID);
				fileList.add("your-account-has-been-recharged");
				// Announced from the cached balance plus the amount, not reread from the table.
				addBalance(dialog, client, client.getBalance() + amount, fileList);
				return true;
			}
		} catch (Exception e) {
			logger.fatal("Exception at recharging account " + dialog.m_orgClientID, e);
		} finally {
			endTransaction(cn);
		}
		return false;
	}

	/**
	 * Pays the package's price from the caller's balance and adds it to the caller's packages
	 * (vbPackageHistory) with its money or seconds, valid for its days, in one transaction.
	 */
	private boolean subscribe(Dialog dialog, String digits) {
		Connection cn = null;
		try {
			// An empty or non-numeric suffix throws here, before any connection is taken.
			long packageID = Long.parseLong(digits);
			cn = DatabaseManager.getInstance().getConnection();
			cn.setAutoCommit(false);
			long now = System.currentTimeMillis();
			// Changes a row only when the package exists, is not deleted and the balance covers
			// its price; otherwise nothing else runs.
			if (update(cn, "update vbClientBalance, vbPackage set cbBalance=cbBalance-pkPrice, cbLastModificationTime=? where cbAccountID=? and pkID=? and pkIsDeleted=0 and cbBalance>=pkPrice",
					now, dialog.m_orgClientID, packageID)
					&& update(cn, "insert into vbPackageHistory(pkgHistoryID, pkgAccountID, pkgPackageID, pkgUnusedBalance, pkgUnusedSeconds, pkgExpiryTime, pkgLastModificationTime)"
							+ " select ?, ?, pkID, if(pkType=1, pkContent, 0), if(pkType=1, 0, pkContent), ?+pkValidityDays*86400000, ? from vbPackage where pkID=?",
							nextID("vbPackageHistory"), dialog.m_orgClientID, now, now, packageID)
					&& update(cn, "update vbSequencer set table_LastModificationTime=? where table_name in ('vbClientBalance', 'vbPackageHistory')", now)) {
				cn.commit();
				return true;
			}
		} catch (Exception e) {
			logger.fatal("Exception at subscribing account " + dialog.m_orgClientID + " to package " + digits, e);
		} finally {
			endTransaction(cn);
		}
		return false;
	}

	/**
	 * Ends the transaction of recharge or subscribe: what was not committed is rolled back, then
	 * the connection goes back to the pool in auto-commit.
	 */
	private static void endTransaction(Connection cn) {
		if (cn != null) {
			try {
				// After a commit the rollback finds nothing to undo; errors are ignored so the
				// connection is still freed.
				cn.rollback();
				cn.setAutoCommit(true);
			} catch (Exception e) {
			}
		}
		DatabaseManager.getInstance().freeConnection(cn);
	}

	/**
	 * The call is ended and called back: a new first leg to the caller's number goes through
	 * authorisation like the first leg of a callback call (prepareInvite); when it is answered,
	 * the number of the request is called.
	 */
	private void callBack(Dialog dialog) {
		Dialog callBack = dialog.clone();
		// The clone becomes a new incoming first leg of a callback that calls the caller's own
		// number.
		callBack.CallType = SIPProcessor.CALLTYPE_DEFAULT;
		callBack.m_orgRTPThreadType = 1;
		callBack.callBackCall = true;
		callBack.callBackCallFirstLeg = true;
		callBack.m_orgDialedNumber = dialog.m_callerID;
		callBack.m_CurState = Dialog.ProxyState.INVITE_RECEIVED;
		// A fresh array, so the digits of the request are not carried over.
		callBack.dtmfArray = new ByteArray();
		// A key of its own, so the clone does not replace the original call in m_OrgTable.
		callBack.orgTableKey = new ByteArray().append(dialog.orgTableKey).append("callBack".getBytes());
		// New branch, tag, CSeq and Call-ID: the clone is a new outgoing dialog.
		callBack.m_TerBranch = MessageUtil.pickBranch();
		callBack.m_TerFromTag = MessageUtil.pickTag();
		callBack.m_TerCSeq = MessageUtil.pickCSeqNo();
		callBack.m_TerCallID = new ByteArray(MessageUtil.pickCallID());
		// Registered in both tables before it is queued, so replies and results find it.
		QueueManager.m_OrgTable.put(callBack.orgTableKey, callBack);
		QueueManager.m_TerTable.put(callBack.m_TerCallID, callBack);
		QueueManager.m_authorizationQueue.offer(callBack);
	}

	/**
	 * Assigns the number called to the caller's entry of the access number, or removes it.
	 */
	private boolean assignNumberToDID(Dialog dialog, boolean assign) {
		// The DID is the access number the caller dialed in on; only the caller's row on it
		// changes.
		DIDOutgoingDTO did = OutgoingDIDRepository.getInstance().getDIDOutgoingDTOByDidNo(dialog.accessNumber);
		return did != null && write("vbDIDOutgoingClient", "update vbDIDOutgoingClient set ogcAssignedNumber=?, ogcLastModificationTime=? where ogcDIDID=? and ogcAccountID=?",
				assign ? dialog.m_orgDialedNumber : null, System.currentTimeMillis(), did.didID, dialog.m_orgClientID);
	}

	private long nextID(String table) {
		try {
			// -1 when no id can be taken.
			return DatabaseManager.getInstance().getNextSequenceId(table);
		} catch (Exception e) {
			logger.fatal("Exception at getting the next id of " + table, e);
			return -1;
		}
	}

	/** Runs one statement; when a row was written and a table is named, marks it changed. */
	private boolean write(String table, String sql, Object... params) {
		Connection cn = null;
		try {
			cn = DatabaseManager.getInstance().getConnection();
			// True only when the statement and, if a table is named, its vbSequencer mark each
			// change a row.
			return update(cn, sql, params) && (table == null
					|| update(cn, "update vbSequencer set table_LastModificationTime=? where table_name=?", System.currentTimeMillis(), table));
		} catch (Exception e) {
			logger.fatal("Exception at " + sql, e);
			return false;
		} finally {
			DatabaseManager.getInstance().freeConnection(cn);
		}
	}

	private static boolean update(Connection cn, String sql, Object... params) throws Exception {
		try (PreparedStatement ps = cn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			return ps.executeUpdate() > 0;
		}
	}
}
