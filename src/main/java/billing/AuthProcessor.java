/*
 * Defines the billing and authorization contract for calls, together with a process-wide instance
 * of it. The concrete class is never referenced directly: getInstance loads
 * billing.AuthProcessorImpl by name on first use, caches it in m_AuthAndRounting, and returns null
 * if loading failed. Implementations supply authorization, lease time, lease amount, billed amount
 * and challenge handling for a Dialog. Numeric disconnect causes, reason texts, call accounting
 * types and a rate table keyed by originating key are kept as statics shared by every user of the
 * class.
 */
package billing;

import com.zenratix.accounting.RateAndLeaseDetailsDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Classloader;
import org.apache.log4j.Logger;

import state.Dialog;

import util.ByteArray;

/**
 * @description Abstract class to be extended by the client. All the method may
 *              not be required for to be implemented
 */
public abstract class AuthProcessor extends Thread {
	static Logger logger = Logger.getLogger(AuthProcessor.class);

	public abstract void checkAuthorization(Dialog d);

	public abstract int getLeaseTimeForCall(Dialog dialog);

	public abstract void calculateLeaseAmount(Dialog dialog, boolean checkChallenge);

	public abstract void calculateBilledAmount(Dialog dialog, long deviation);

	/**
	 * Holds the loaded implementation. It is null until createInstance succeeds and stays null
	 * after a load failure, so each later getInstance call attempts the load again.
	 */
	public static AuthProcessor m_AuthAndRounting = null;
	/**
	 * Lease amounts by account ID; declared null here and usable only once something assigns a
	 * map.
	 */
	public static ConcurrentHashMap<Long, LeaseDTO> leaseAmountByAccountID = null;

	/*
	 * Return true if proper challenge is sent otherwise send false
	 */

	public abstract boolean sendChallenge(Dialog dialog);

	/**
	 * The unsynchronized null check comes first, and createInstance rechecks under the class lock
	 * so only one implementation is created; callers must handle a null result.
	 */
	public static AuthProcessor getInstance() {
		try {
			if (m_AuthAndRounting == null) {
				createInstance();
			}
			return m_AuthAndRounting;
		} catch (Exception e) {
			logger.fatal("Exception at getting class references");
			return null;
		}
	}
	
	public abstract void shutdown();

	/**
	 * Loads and instantiates billing.AuthProcessorImpl; a failure is logged and the instance
	 * stays null.
	 */
	private static synchronized void createInstance() {
		if (m_AuthAndRounting == null) {
			// a class that cannot be loaded or created is logged and the instance stays null
			while (true) {
				try {
					ClassLoader loader = new Classloader();
					Class AuthorizationProcessorClass = loader.loadClass("billing.AuthProcessorImpl");
					m_AuthAndRounting = (AuthProcessor) AuthorizationProcessorClass.newInstance();
					return;
				} catch (Exception e) {
					logger.fatal("Could not create billing.AuthProcessorImpl", e);
					return;
				}
			}
		}
	}

	/**
	 * Numeric causes run from 801 to 818. The reason texts below share name suffixes with some
	 * causes, but not every cause has a text, and the file transfer and IP not allowed texts have
	 * no numeric cause.
	 */
	public static final int DISCONNECT_CAUSE_CLIENT_NOT_FOUND = 801;
	public static final int DISCONNECT_CAUSE_BALANCE_ZERO_OR_NEGATIVE = 802;
	public static final int DISCONNECT_CAUSE_RATE_NOT_FOUND = 803;
	public static final int DISCONNECT_CAUSE_INSUFFICIENT_BALANCE = 804;
	public static final int DISCONNECT_CAUSE_EXCEPTION = 805;
	public static final int DISCONNECT_CAUSE_ACCOUNT_BLOCKED = 806;
	public static final int DISCONNECT_CAUSE_PIN_BUSY = 807;
	public static final int DISCONNECT_CAUSE_LICENSE_EXCEEDED = 808;

	public static final int DISCONNECT_CAUSE_CALL_LIMIT_EXCEEDED = 809;
	public static final int DISCONNECT_CAUSE_UNAUTHORIZED_NASIP = 810;

	public static final int DISCONNECT_CAUSE_RESELLER_BALANCE_ZERO_OR_NEGATIVE = 811;
	public static final int DISCONNECT_CAUSE_RESELLER_NO_RATE = 812;
	public static final int DISCONNECT_CAUSE_RESELLER_CALL_LIMIT_EXCCEDED = 813;
	public static final int DISCONNECT_CAUSE_RESELLER_INSUFFICIENT_BALANCE = 814;
	public static final int DISCONNECT_CAUSE_RESELLER_ACCOUNT_BLOCKED = 815;
	public static final int DISCONNECT_CAUSE_NO_ROUTE_FOUND = 816;
	public static final int DISCONNECT_CAUSE_MEDIA_PROCESSING_TIMEOUT = 817;
	public static final int DISCONNECT_CAUSE_PIN_EXPIRED = 818;

	public static final String DISCONNECT_REASON_CLIENT_NOT_FOUND = "Originating client not found";
	public static final String DISCONNECT_REASON_BALANCE_ZERO_OR_NEGATIVE = "Client  balance is Zero or Negative";
	public static final String DISCONNECT_REASON_RATE_NOT_FOUND = "Client Does Not Have Rate For";
	public static final String DISCONNECT_REASON_INSUFFICIENT_BALANCE = "Client Does not have sufficient balance to make call";
	public static final String DISCONNECT_REASON_EXCEPTION = "Exception";
	public static final String DISCONNECT_REASON_ACCOUNT_BLOCKED = "Account Blocked";
	public static final String DISCONNECT_REASON_PIN_BUSY = "Pin Busy";
	public static final String DISCONNECT_REASON_LICENSE_EXCEEDED = "License Excceded";
	public static final String DISCONNECT_REASON_CALL_LIMIT_EXCEEDED = "Call Limit Exceeded";
	public static final String DISCONNECT_REASON_UNAUTHORIZED_NAS_IP = "Calling To UnAuthorized NAS IP";
	public static final String DISCONNECT_REASON_PIN_EXPIRED = "Pin Expired";
	public static final String DISCONNECT_REASON_FILE_TRANSFER_NOT_SUPPORTED = "Recipient does not support file transfer";
	public static final String DISCONNECT_REASON_IP_NOT_ALLOWED = "Org IP not Allowed";

	/**
	 * Accounting types are consecutive, from 0 for a paid call to 4 for a calling card call.
	 */
	public static final int CALL_ACCT_TYPE_PAID = 0;
	public static final int CALL_ACCT_TYPE_FREE_AUDIO_CALL = 1;
	public static final int CALL_ACCT_TYPE_FREE_VIDEO_CALL = 2;
	public static final int CALL_ACCT_TYPE_CALLBACK_CALL = 3;
	public static final int CALL_ACCT_TYPE_CALLING_CARD_CALL = 4;

	/**
	 * Created eagerly at class load, unlike leaseAmountByAccountID, and shared by every caller;
	 * each originating key maps to a list of rate and lease entries.
	 */
	public static HashMap<ByteArray, ArrayList<RateAndLeaseDetailsDTO>> rateInfoByOriginatingKey = new HashMap<ByteArray, ArrayList<RateAndLeaseDetailsDTO>>();

}
