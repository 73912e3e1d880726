package billing;

import com.zenratix.accounting.AccountingRequestDTO;

import core.ConfigurationConstants;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import queuemanager.QueueManager;

/**
 * Takes every stop record from QueueManager.m_CDRQueue. When logCDRInFile is on (configuration
 * 54) each becomes one line of a flat CDR file, cdr_<creation millis>.txt in TempCDRFilePath,
 * which is moved into CDRFilePath once it is older than CDRFileRotationTimeInMillis (configuration
 * 55) and at shutdown; otherwise the records are dropped. A line holds, comma-separated: session
 * ID, user name, calling number, called number in and out, access number, originating, NAS and
 * terminating IP, originating and terminating account, setup, connect and disconnect time (epoch
 * ms), disconnect cause (decimal), originating billed duration (s) and amount.
 */
public class CDRWriter extends Thread {
	static Logger logger = Logger.getLogger(CDRWriter.class);
	static CDRWriter instance = null;
	public static boolean running = false;
	boolean stop = false;
	String fileName = null;
	long fileCreationTime = 0;

	private CDRWriter() {
		super("CDRWriter");
	}

	public static CDRWriter getInstance() {
		if (instance == null) {
			createInstance();
		}
		return instance;
	}

	private static synchronized void createInstance() {
		if (instance == null) {
			instance = new CDRWriter();
		}
	}

	@Override
	public void run() {
		// Stays true until the last file has been moved, so shutdown code can wait on it.
		running = true;
		// After shutdown() the loop still drains the queue before leaving.
		while (!stop || QueueManager.m_CDRQueue.size() > 0) {
			try {
				AccountingRequestDTO accReq = QueueManager.m_CDRQueue.poll(200, TimeUnit.MILLISECONDS);
				// With logCDRInFile off, the record is still taken off the queue but discarded.
				if (accReq != null && ConfigurationConstants.logCDRInFile) {
					writeLine(accReq);
				}
				// Checked on every 200 ms pass, even when nothing was polled, so an idle file
				// still rotates on time.
				if (fileName != null && System.currentTimeMillis() - fileCreationTime > ConfigurationConstants.CDRFileRotationTimeInMillis) {
					rotateFile();
				}
			} catch (Exception e) {
				logger.fatal("Exception at writing cdr file", e);
			}
		}
		// Moves a partly filled file at shutdown, so no lines are left behind in TempCDRFilePath.
		if (fileName != null) {
			rotateFile();
		}
		running = false;
	}

	private void writeLine(AccountingRequestDTO accReq) throws Exception {
		// A new file is opened lazily on the first line after a rotation and is named by its
		// creation millis.
		if (fileName == null) {
			fileCreationTime = System.currentTimeMillis();
			fileName = ConfigurationConstants.TempCDRFilePath + "/cdr_" + fileCreationTime + ".txt";
		}
		int billedDuration = 0;
		double billedAmount = 0;
		// Only the first rate entry is written; with no entries, duration and amount are written
		// as 0.
		if (accReq.rateAndLeaseDTOList != null && accReq.rateAndLeaseDTOList.size() > 0) {
			billedDuration = accReq.rateAndLeaseDTOList.get(0).m_billedDuration;
			billedAmount = accReq.rateAndLeaseDTOList.get(0).m_AggregateBilledAmount;
		}
		int disconnectCause = 0;
		// A null or non-hex cause is written as 0 instead of losing the line.
		try {
			disconnectCause = Integer.parseInt(accReq.h323_disconnect_cause, 16);
		} catch (Exception e) {
		}
		String line = accReq.Acct_Session_Id + "," + accReq.User_Name + "," + accReq.Calling_Station_Id + "," + accReq.Called_Station_Id_In + ","
				+ accReq.Called_Station_Id_Out + "," + accReq.Access_Number + "," + accReq.h323_remote_address + "," + accReq.nas_IP_Address + ","
				+ accReq.terminating_IP_Address + "," + accReq.orgClientAccountID + "," + accReq.terClientAccountID + "," + accReq.h323_setup_time + ","
				+ accReq.h323_connect_time + "," + accReq.h323_disconnect_time + "," + disconnectCause + "," + billedDuration + "," + billedAmount + "\n";
		// Opened in append mode and closed for every line, so each line is written out before the
		// next poll.
		FileWriter fileWriter = new FileWriter(fileName, true);
		fileWriter.write(line);
		fileWriter.close();
	}

	private void rotateFile() {
		File file = new File(fileName);
		// A failed move is only logged. fileName is still cleared, so the next line starts a new
		// file and the old one stays in the temp directory.
		if (!file.renameTo(new File(ConfigurationConstants.CDRFilePath, file.getName()))) {
			logger.fatal("Could not move " + fileName + " to " + ConfigurationConstants.CDRFilePath);
		}
		fileName = null;
	}

	/**
	 * Lets the thread write what is still queued, move the open file and clear running.
	 */
	public void shutdown() {
		stop = true;
	}
}
