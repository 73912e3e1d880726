/*
 * Sends stop records into the different queues and checks where each ends up: the month's
 * successful, failed or auth-failed CDR table, the client's balance, or a flat CDR file. Each test
 * sets the configuration flags its path needs and starts the writer or thread that drains its
 * queue, with any files under a JUnit temporary directory. Session IDs carry System.nanoTime, so
 * rows from earlier runs are never matched.
 */
package billing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import client.ClientRepository;
import com.zenratix.accounting.AccountingRequestDTO;
import com.zenratix.accounting.RateAndLeaseDetailsDTO;
import core.ConfigurationConstants;
import databasemanager.DatabaseManager;
import queuemanager.QueueManager;
import testsupport.Db;
import watcher.DirectoryWatcherSuccessfulCDR;

/**
 * Stop records, queued as SIPProcessorImpl.sendAccounting queues them, reach their tables and
 * files. Accounts 2001-2002 are prepaid clients with a balance of 100.
 */
class StopAccountingTest
{
	@TempDir
	static Path dir;

	/**
	 * Number of whole MILLIS_IN_MONTH periods since the epoch, used as the suffix of the monthly
	 * CDR table names.
	 */
	static final long n = System.currentTimeMillis() / FailedCDRCSVWriter.MILLIS_IN_MONTH;

	@BeforeAll
	static void clients() throws Exception
	{
		for (long account = 2001; account <= 2002; account++) {
			Db.execute("replace into vbClient(clAccountID, clCustomerID, clCustomerType, clParentAccountID, clIsDeleted, clLastModificationTime) values(?, ?, 0, -1, 0, ?)", account, "c" + account, System.currentTimeMillis());
			Db.execute("replace into vbClientBalance(cbAccountID, cbBalance, cbPackageBalance, cbLastModificationTime) values(?, 100, 0, ?)", account, System.currentTimeMillis());
		}
		Db.touch("vbClient");
		// Only 2002 is waited for, as it is the last one written.
		assertTrue(Db.waitFor(() -> ClientRepository.getInstance().getClient(2002) != null && ClientRepository.getInstance().getClient(2002).getBalance() == 100));
	}

	/** A stop as sendAccounting makes it; a connected call of 60 s billed 1.25 when billed. */
	static AccountingRequestDTO stop(String session, long account, int cause, double billed) throws Exception
	{
		AccountingRequestDTO dto = new AccountingRequestDTO();
		long now = System.currentTimeMillis();
		// Status type 2 makes the record a stop.
		dto.Acct_Status_Type = 2;
		dto.Acct_Session_Id = session;
		dto.User_Name = "user" + account;
		dto.Calling_Station_Id = "880100" + account;
		dto.Called_Station_Id_In = dto.Called_Station_Id_Out = "8801710" + account;
		dto.h323_remote_address = dto.nas_IP_Address = dto.terminating_IP_Address = "127.0.0.1";
		dto.orgClientAccountID = account;
		// Setup 65 s ago, connect 60 s ago and disconnect now give 60 s of connected time.
		dto.h323_setup_time = now - 65000;
		dto.h323_connect_time = now - 60000;
		dto.h323_disconnect_time = now;
		// The cause travels as hex text, 486 as "1e6", and the tables and file show it again as
		// the decimal number.
		dto.h323_disconnect_cause = Integer.toHexString(cause);
		dto.uniqueCheckingStr = session + ";" + dto.h323_setup_time;
		// Only billed stops get a request ID from the vbStop_Accounting_Request sequence and one
		// rate entry; failed and auth-failed stops pass 0 and leave the list unset.
		if (billed > 0) {
			dto.accountingRequestID = DatabaseManager.getInstance().getNextSequenceId("vbStop_Accounting_Request");
			RateAndLeaseDetailsDTO rate = new RateAndLeaseDetailsDTO();
			rate.m_accountID = account;
			rate.m_rateID = 2001;
			rate.m_DestCode = "880";
			rate.m_billedDuration = 60;
			rate.m_AggregateBilledAmount = billed;
			dto.rateAndLeaseDTOList = new ArrayList<RateAndLeaseDetailsDTO>();
			dto.rateAndLeaseDTOList.add(rate);
		}
		return dto;
	}

	static void assertBilled(String session, long account) throws Exception
	{
		// Waits for the row to appear, then reads it again for each value.
		assertTrue(Db.waitFor(() -> Db.valueOrNull("select orgBilledAmount from vbSuccessfulCDR_" + n + " where acctSessionID = ?", session) != null), session);
		assertEquals(1.25, ((Number) Db.valueOrNull("select orgBilledAmount from vbSuccessfulCDR_" + n + " where acctSessionID = ?", session)).doubleValue());
		assertEquals(60, ((Number) Db.valueOrNull("select orgBilledDuration from vbSuccessfulCDR_" + n + " where acctSessionID = ?", session)).intValue());
		// Balance 100 less the billed 1.25.
		assertTrue(Db.waitFor(() -> ((Number) Db.valueOrNull("select cbBalance from vbClientBalance where cbAccountID = ?", account)).doubleValue() == 98.75));
	}

	@Test
	void connectedCallIsBilledThroughTheCSVFileAndTheLoader() throws Exception
	{
		ConfigurationConstants.delaySuccessfulCDRWriting = true;
		ConfigurationConstants.writeDelayedCDRToDB = true;
		// The record goes from m_CDRSQLQueue to a CSV file in the temporary folder and from there
		// into the table; a flush time of 0 keeps the test from waiting on the file.
		ConfigurationConstants.successfulCSVSqlFileFlashTimeInMillis = 0;
		ConfigurationConstants.successfulCdrCSVFolder = dir + "/successful";
		// The folder is created before the watcher starts on it.
		new File(ConfigurationConstants.successfulCdrCSVFolder).mkdir();
		DirectoryWatcherSuccessfulCDR.getInstance().start();
		SuccessfulCDRCSVWriter.getInstance();

		String session = "2001-" + System.nanoTime();
		QueueManager.m_CDRSQLQueue.offer(stop(session, 2001, 700, 1.25));
		assertBilled(session, 2001);
	}

	@Test
	void connectedCallIsBilledDirectly() throws Exception
	{
		ConfigurationConstants.delaySuccessfulCDRWriting = false;
		SuccessfulStopAccountingThread.getInstance().start();

		String session = "2002-" + System.nanoTime();
		QueueManager.m_successfulStopAccountingQueue.offer(stop(session, 2002, 701, 1.25));
		assertBilled(session, 2002);
	}

	@Test
	void failedCallIsWrittenToTheFailedCDRs() throws Exception
	{
		ConfigurationConstants.delayFailedCDRWriting = false;
		FailedCDRCSVWriter.getInstance().start();

		String session = "2003-" + System.nanoTime();
		// Billed 0, so there is no rate entry; the cause code 486 is what the test looks for in
		// vbFailedCDR.
		QueueManager.m_failedStopAccountingQueue.offer(stop(session, 2003, 486, 0));
		assertTrue(Db.waitFor(() -> Integer.valueOf(486).equals(Db.valueOrNull("select disconnectCauseCode from vbFailedCDR_" + n + " where acctSessionID = ?", session))));
	}

	@Test
	void stopWithCauseAbove800IsAnAuthFailedCDR() throws Exception
	{
		AuthorizationFailedStopAccountingThread.getInstance().start();

		String session = "2004-" + System.nanoTime();
		AccountingRequestDTO dto = stop(session, 2004, 802, 0);
		// The destination codes are set by hand because these stops carry no rate entry;
		// orgDestCode is the column the check reads.
		dto.orgDestCode = dto.terDestCode = "88017";
		dto.terminating_IP_Address = null;
		QueueManager.m_authFailedStopAccountingQueue.offer(dto);
		assertTrue(Db.waitFor(() -> "88017".equals(Db.valueOrNull("select orgDestCode from vbAuthFailedCDR_" + n + " where acctSessionID = ? and disconnectCauseCode = 802", session))));
	}

	@Test
	void stopIsLoggedInAFlatCDRFileMovedToTheBillFolder() throws Exception
	{
		ConfigurationConstants.logCDRInFile = true;
		// With rotation time 0 the file written under tempcdr reaches bill, where the wait expects
		// exactly one file.
		ConfigurationConstants.CDRFileRotationTimeInMillis = 0;
		ConfigurationConstants.TempCDRFilePath = dir + "/tempcdr";
		ConfigurationConstants.CDRFilePath = dir + "/bill";
		new File(ConfigurationConstants.TempCDRFilePath).mkdir();
		File bill = new File(ConfigurationConstants.CDRFilePath);
		bill.mkdir();
		CDRWriter.getInstance().start();

		String session = "2005-" + System.nanoTime();
		QueueManager.m_CDRQueue.offer(stop(session, 2005, 700, 1.25));
		assertTrue(Db.waitFor(() -> bill.list().length == 1));
		String line = Files.readString(bill.listFiles()[0].toPath());
		// The line starts with the session, user name, calling and called number, and ends with
		// the cause, duration and amount.
		assertTrue(line.startsWith(session + ",user2005,8801002005,88017102005,"), line);
		assertTrue(line.endsWith(",700,60,1.25\n"), line);
	}
}
