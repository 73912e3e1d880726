/*
 * Runs one thread that drains m_authFailedStopAccountingQueue and writes each record as a row
 * through SuccessfulCDRCSVWriter.insertRow, on DatabaseManagerFailed. Each row's ID is the next
 * value of the vbStop_Accounting_Request sequence. getInstance only creates the thread, so it must
 * be started separately. shutdown sets a flag, and the loop still empties the queue before it
 * ends.
 */
package billing;

import com.zenratix.accounting.AccountingRequestDTO;
import com.zenratix.utils.IPConvert;

import databasemanager.DatabaseManager;
import databasemanager.DatabaseManagerFailed;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import queuemanager.QueueManager;

/**
 * Writes the stops of calls that authorisation refused (cause 801-818, queued on
 * m_authFailedStopAccountingQueue) into vbAuthFailedCDR_<n>, n = disconnect time / 30 days, a
 * table made like vbAuthFailedCDR, which has the columns of vbFailedCDR. Both destination codes
 * hold the number that authorisation checked.
 */
public class AuthorizationFailedStopAccountingThread extends Thread {
	static Logger logger = Logger.getLogger(AuthorizationFailedStopAccountingThread.class);
	static AuthorizationFailedStopAccountingThread instance = null;
	static final String TABLE_NAME = "vbAuthFailedCDR";
	/**
	 * Set by shutdown and checked on every pass of the loop.
	 */
	boolean stop = false;

	private AuthorizationFailedStopAccountingThread() {
		super("AuthorizationFailedStopAccountingThread");
	}

	public static AuthorizationFailedStopAccountingThread getInstance() {
		if (instance == null) {
			createInstance();
		}
		return instance;
	}

	private static synchronized void createInstance() {
		if (instance == null) {
			instance = new AuthorizationFailedStopAccountingThread();
		}
	}

	@Override
	public void run() {
		// The loop ends only once stop is set and the queue is empty, so queued stops are still
		// written after shutdown.
		while (!stop || QueueManager.m_authFailedStopAccountingQueue.size() > 0) {
			try {
				// The 200 ms timeout lets the loop check stop again even when no record arrives.
				AccountingRequestDTO accReq = QueueManager.m_authFailedStopAccountingQueue.poll(200, TimeUnit.MILLISECONDS);
				if (accReq != null) {
					insertCDR(accReq);
				}
			} catch (Exception e) {
				// The failed record is logged and dropped, and the loop goes on to the next one.
				logger.fatal("Exception at inserting auth failed cdr", e);
			}
		}
	}

	private void insertCDR(AccountingRequestDTO accReq) throws Exception {
		// Integer division picks the table suffix, so every stop in the same window lands in one
		// table. For example, with MILLIS_IN_MONTH at 1000, a disconnect time of 2500 gives "2".
		String extension = (accReq.h323_disconnect_time / FailedCDRCSVWriter.MILLIS_IN_MONTH) + "";
		// The values must follow the table's column order. The disconnect cause is read as hex, so
		// "1f" gives 31; a cause that is not hex throws, and the record is dropped.
		Object[] values = { DatabaseManager.getInstance().getNextSequenceId("vbStop_Accounting_Request"), ip(accReq.h323_remote_address), ip(accReq.nas_IP_Address),
				ip(accReq.terminating_IP_Address), accReq.User_Name, accReq.Calling_Station_Id, accReq.orgClientAccountID, accReq.terClientAccountID,
				accReq.incomingPrefix, accReq.terPrefix, accReq.Called_Station_Id_In, accReq.Access_Number, accReq.h323_setup_time,
				accReq.h323_disconnect_time, accReq.orgDestCode, accReq.terDestCode, accReq.Src_Codec, accReq.Dst_Codec,
				Integer.parseInt(accReq.h323_disconnect_cause, 16), accReq.uniqueCheckingStr, accReq.Acct_Session_Id, accReq.orgPort,
				accReq.terminatingPort, accReq.callType, accReq.orginalSrcIP, accReq.orgSrcPort, accReq.orgMediaIP, accReq.terMediaIP, accReq.isProxyCall };
		SuccessfulCDRCSVWriter.insertRow(DatabaseManagerFailed.getInstance(), "insert", TABLE_NAME, extension, values);
	}

	// a call refused before routing has no terminating address
	private static long ip(String address) {
		// A null address, as on a call refused before routing, is stored as 0.
		return address == null ? 0 : IPConvert.stringToLong(address);
	}

	public void shutdown() {
		stop = true;
	}
}
