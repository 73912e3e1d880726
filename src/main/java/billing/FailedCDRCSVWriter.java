/*
 * Drains failed stop-accounting requests from QueueManager.m_failedStopAccountingQueue on a
 * background thread and records each one, either as a delimited line appended to a temporary file
 * or as a row inserted into a month-suffixed vbFailedCDR table, choosing per item by
 * ConfigurationConstants.delayFailedCDRWriting. Both paths fill in missing originating and
 * terminating account IDs, strip the longest matching calling-ID prefix from the called numbers,
 * get destination codes from BillGenerator, and pick the month suffix by dividing the disconnect
 * time by a 30-day period. In file mode, createLine, rotateFile, renameTmpFile and shutDown share
 * fileName, previousExtension, m_totalWrite and fileCreationTime. A .tmp file becomes .csv when
 * the month suffix changes, the written size passes csvFileBufferSize, the flush time passes while
 * the queue is idle, or shutDown runs. Construction first renames leftover .tmp files in the CSV
 * folder.
 */
package billing;

import client.CallingIDRepository;
import client.ClientDTO;
import client.ClientRepository;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.accounting.AccountingRequestDTO;
import com.zenratix.accounting.RateAndLeaseDetailsDTO;
import com.zenratix.utils.CDRTableUtil;
import com.zenratix.utils.IPConvert;
import com.zenratix.utils.RadiusConfiguration;

import core.ConfigurationConstants;

import databasemanager.DatabaseManager;
import databasemanager.DatabaseManagerFailed;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import pin.PinRepository;

import queuemanager.QueueManager;

import watcher.DirectoryWatcherNIO;

/**
 * The thread's run loop does nothing until the thread is started, so getInstance alone doesn't
 * begin draining the queue.
 */
public class FailedCDRCSVWriter extends Thread{
	
	/**
	 * getInstance checks this without a lock, and createInstance checks it again under the class
	 * lock, so only one writer is built even if several threads race.
	 */
	static FailedCDRCSVWriter instance;
	static Logger logger = Logger.getLogger(FailedCDRCSVWriter.class);
	/**
	 * Characters written to the current .tmp file since its last rename. It drives size rollover,
	 * and rotateFile and shutDown rename the file only when it is above 0.
	 */
	private int m_totalWrite;
	public static String failedCDRTableName = "vbFailedCDR";
	/**
	 * Month suffix of the current .tmp file. It starts at 0, so the first call to createLine opens
	 * a file without trying to rename a previous one.
	 */
	long previousExtension = 0;
	/**
	 * The int product 30*24*60*60 is 2,592,000 and fits in an int; the 1000L makes the last
	 * multiplication long, giving 2,592,000,000 without int overflow.
	 */
	public static final long MILLIS_IN_MONTH = 30 * 24 * 60 * 60 * 1000L;
	/**
	 * Start time of the current file, reset by renameTmpFile; rotateFile compares it with
	 * csvSqlFileFlashTimeInMillis.
	 */
	public long fileCreationTime=0;
	/**
	 * Path of the .tmp file being appended to, shaped folder/vbFailedCDR_<month>.tmp_<millis>;
	 * null until createLine first sets it.
	 */
	String fileName=null;
	File watchDir;

	public static FailedCDRCSVWriter getInstance() {
		if (instance == null) {
			createInstance();
		}
		return instance;
	}

	public static synchronized FailedCDRCSVWriter createInstance() {
		if (instance == null) {
			instance = new FailedCDRCSVWriter();
		}
		return instance;
	}

	/**
	 * renameOldTempFiles runs here, so files left by an earlier run are renamed (and loaded into
	 * the database when that option is on) before the thread starts.
	 */
	public FailedCDRCSVWriter() {
		m_totalWrite = 0;
		this.fileCreationTime=System.currentTimeMillis(); 
		watchDir = new File(ConfigurationConstants.debugAndCdrCSVFolder);
		renameOldTempFiles();
	}
	boolean running=true;
	
	/**
	 * For each leftover .tmp file this builds the matching .csv name and renames the file to it.
	 * When writeDelayedFailedCDRToDB is set, that .csv path is passed to dumpFromFileToDB. A
	 * failure is logged and the remaining files are still processed.
	 */
	private void renameOldTempFiles() {
		logger.debug("renaming old files");
		// listFiles returns null when the folder is missing or can't be read, and the method then
		// does nothing.
		File[] allFiles = this.watchDir.listFiles();
		if (allFiles == null) {
			return;
		}
		String parentDir = watchDir.getAbsolutePath();
		for (int i = 0; i < allFiles.length; i++) {
			String fileName = allFiles[i].getName();
			
			// Matches ".tmp" anywhere in the name, so rotated names such as vbFailedCDR_2.tmp_1700
			// are picked up.
			if(fileName.contains(".tmp")==false) {
				continue;
			}
			fileName=fileName.replace(".tmp", ".csv");
			logger.debug("new file name:" + fileName);
			File destinationFile = new File(parentDir, fileName);
			logger.debug("dest file path:" + destinationFile.getAbsolutePath());

			try {
				// renameTo's boolean result is ignored, so dumpFromFileToDB is called with the
				// .csv path even if the rename did not happen.
				allFiles[i].renameTo(destinationFile);
				if(ConfigurationConstants.writeDelayedFailedCDRToDB) {
					DirectoryWatcherNIO.getInstance().dumpFromFileToDB(destinationFile.getAbsolutePath());
				}
			} catch (Exception e) {
				logger.fatal("Moving file with renameTo: " + e.getMessage(), e);
			}
		}
	}
	
	public void run() {
		this.running=true;
		while (running) {
			try {
				// The size is read once per pass and exactly that many items are taken, so take
				// does not block here, and items that arrive mid-batch wait for the next pass.
				int size = QueueManager.m_failedStopAccountingQueue.size();
				if (size > 0) {
					for (int i = 0; i < size; i++) {
						Object obj = QueueManager.m_failedStopAccountingQueue.take();
						AccountingRequestDTO accReq = (AccountingRequestDTO) obj;
						// The flag is read for every item, so changing it at runtime switches
						// between file and table output for later items.
						if(ConfigurationConstants.delayFailedCDRWriting) {
							createLine(accReq);
						}else {
							insertFailedCDR(accReq);
						}
						
						

					}
				} else {
					// Age-based rotation is checked only when the queue is empty; a steady stream
					// of items relies on month or size rollover in createLine instead.
					this.rotateFile();
					Thread.sleep(200);
				}

			} catch (Exception ee) {
				// Any exception, including one thrown out of insertFailedCDR, is logged and the
				// loop goes on; the item has already been taken from the queue and is not
				// requeued.
				logger.debug("QueueManager Error", ee);
			}
		}
	}
	
	/**
	 * Synchronized so shutDown or another caller can't interleave with itself here. Example: flush
	 * time 60,000 ms, file started at 1,000,000 and now 1,070,000, so 70,000 > 60,000 and with
	 * m_totalWrite > 0 the file is renamed. The next file keeps previousExtension and takes the
	 * current time.
	 */
	public synchronized void rotateFile() {
		long currentTimeMillis=System.currentTimeMillis();
		if(ConfigurationConstants.delayFailedCDRWriting &&  currentTimeMillis-fileCreationTime>ConfigurationConstants.csvSqlFileFlashTimeInMillis && m_totalWrite>0) {
			renameTmpFile();
			fileName = new StringBuilder(ConfigurationConstants.debugAndCdrCSVFolder).append("/").append(failedCDRTableName).append("_").append(previousExtension).append(".tmp_").append(currentTimeMillis).toString();
		}
		
		
	}
	
	private void createLine(AccountingRequestDTO accReq){
		// Example: a disconnect time of 5,200,000,000 ms divided by 2,592,000,000 gives month
		// suffix 2.
		long extension = accReq.h323_disconnect_time / MILLIS_IN_MONTH;
		long currentTimeMillis=System.currentTimeMillis();
		
		try {
			// When the month suffix changes, the old file is closed out by rename and a new name
			// is built; the current-time part keeps it distinct from earlier files of the same
			// month.
			if (previousExtension != extension) {
				if (previousExtension > 0) {
					renameTmpFile();
				}
				
				fileName = new StringBuilder(ConfigurationConstants.debugAndCdrCSVFolder).append("/").append(failedCDRTableName).append("_").append(extension).append(".tmp_").append(currentTimeMillis).toString();

			}

			previousExtension = extension;
		
			long orgClientAccountID = accReq.orgClientAccountID;
			long terClientAccountID = accReq.terClientAccountID;
			String incomingCallingID = null;
			String outgoingCallingID = null;
			String calledStationIDIn = accReq.Called_Station_Id_In;
			String calledStationIDOut = accReq.Called_Station_Id_Out;
			
			// -1 marks an unknown terminating account, which is then resolved from IP, port,
			// called number and route. Among that account's calling IDs the longest one that
			// prefixes the called number wins: with "00" and "0044", the number "00441234" gives
			// "0044".
			if (terClientAccountID == -1) {
				terClientAccountID = AccountingAuthenticationUtil.getTerminatingClientAccountID(accReq.terminating_IP_Address, accReq.terminatingPort, accReq.Called_Station_Id_Out, accReq.forwardedCallByRoute);
				if (terClientAccountID != -1) {
					ArrayList allCallingIDList = CallingIDRepository.getInstance().getTerBothCallingIDList(terClientAccountID);
					if (allCallingIDList != null) {
						for (int i = 0; i < allCallingIDList.size(); i++) {
							String temp = (String) allCallingIDList.get(i);
							if (calledStationIDOut.startsWith(temp)) {
								if (outgoingCallingID == null || outgoingCallingID.length() < temp.length()) {
									outgoingCallingID = temp;
								}
							}
						}
					}
				}
			}else {
				// With a known terminating account, the request's terPrefix is used as the
				// outgoing calling ID and no list search is done.
				outgoingCallingID=accReq.terPrefix;
			}

			if (outgoingCallingID != null) {
				// Removes the prefix by length from the original outgoing number. With "0044" and
				// "00441234" the result is "1234", which is only used for rating.
				calledStationIDOut = accReq.Called_Station_Id_Out.substring(outgoingCallingID.length());
				
			}

			// An unknown originating account (-1) is resolved from user name, called number,
			// calling number, remote address and port.
			if (orgClientAccountID == -1) {
				orgClientAccountID = AccountingAuthenticationUtil.getOriginatingClientAccountID(accReq.User_Name, calledStationIDIn, accReq.Calling_Station_Id, accReq.h323_remote_address, accReq.orgPort);
			}

			if (orgClientAccountID != -1) {
				ArrayList allCallingIDList = CallingIDRepository.getInstance().getOrgBothCallingIDList(orgClientAccountID);
				if (allCallingIDList != null) {
					for (int i = 0; i < allCallingIDList.size(); i++) {
						String temp = (String) allCallingIDList.get(i);
						// Same longest-prefix rule as the terminating side, applied to the
						// incoming called number, which is then stripped and written to the file.
						if (calledStationIDIn.startsWith(temp)) {
							if (incomingCallingID == null || incomingCallingID.length() < temp.length()) {
								incomingCallingID = temp;
							}
						}
					}
					if (incomingCallingID != null) {
						calledStationIDIn = calledStationIDIn.substring(incomingCallingID.length());
						
					}

				}
			}
		
			
			
			// The record ID comes from the main DatabaseManager sequence, not from the failed-CDR
			// connection pool.
			long stopAccountingRequestID = DatabaseManager.getInstance().getNextSequenceId("vbStop_Accounting_Request");
			int disconnectCause = 0;
			if (accReq.h323_disconnect_cause != null && accReq.h323_disconnect_cause.length() != 0) {
				try {
					// The cause is hexadecimal, so "1f" becomes 31. An unparsable value leaves 0.
					disconnectCause = Integer.parseInt(accReq.h323_disconnect_cause, 16);
				} catch (NumberFormatException e) {
				}
			}
			ClientDTO clientDTO = ClientRepository.getInstance().getClient(terClientAccountID);
			String orgDestCode=null;
			String terDestCode=null;
			// && binds tighter than ||, so destination codes are looked up only when the
			// terminating client is unknown or the call type is neither 1 nor 2. Otherwise both
			// codes stay null and are written as the text "null".
			if (clientDTO==null || accReq.callType!=1 && accReq.callType!=2){
				BillGenerator bg = new BillGenerator();
				String terNumberToCheckRate = calledStationIDOut;
				// A non-empty terDestCode replaces the stripped outgoing number as the number used
				// for rating.
				if(accReq.terDestCode!=null && accReq.terDestCode.length()>0) {
					terNumberToCheckRate=accReq.terDestCode;
					logger.debug("ter number to check rate:"+terNumberToCheckRate);
				}
				BillDTO billdto = bg.getBillInformation(orgClientAccountID, terClientAccountID, incomingCallingID, outgoingCallingID, calledStationIDIn, terNumberToCheckRate, accReq.accessNumberSellingRateId, accReq.nas_IP_Address,accReq.h323_connect_time,accReq.h323_disconnect_time,false);
				orgDestCode = billdto.getOrgDestinationCode();
				terDestCode=billdto.getTerDestinationCode();

			}
			
			// Empty strings here keep the file from getting the text "null" that StringBuilder
			// writes for a null String.
			if(incomingCallingID==null) {
				incomingCallingID="";
			}
			if(outgoingCallingID==null) {
				outgoingCallingID="";
			}
			// The 28 fields, plus the proxy flag appended next, follow the same order as the 29
			// columns of the insert in insertFailedCDR. Any other null field, such as User_Name,
			// is written as "null".
			String line= new StringBuilder().append(stopAccountingRequestID).append(ConfigurationConstants.fieldSeparatorInCSV).append(IPConvert.stringToLong(accReq.h323_remote_address)).append(ConfigurationConstants.fieldSeparatorInCSV).append(IPConvert.stringToLong(accReq.nas_IP_Address)).append(ConfigurationConstants.fieldSeparatorInCSV)
			.append(IPConvert.stringToLong(accReq.terminating_IP_Address)).append(ConfigurationConstants.fieldSeparatorInCSV).append(accReq.User_Name).append(ConfigurationConstants.fieldSeparatorInCSV).append(accReq.Calling_Station_Id).append(ConfigurationConstants.fieldSeparatorInCSV)
			.append(orgClientAccountID).append(ConfigurationConstants.fieldSeparatorInCSV).append(terClientAccountID).append(ConfigurationConstants.fieldSeparatorInCSV).append(incomingCallingID).append(ConfigurationConstants.fieldSeparatorInCSV)
			.append(outgoingCallingID).append(ConfigurationConstants.fieldSeparatorInCSV).append(calledStationIDIn).append(ConfigurationConstants.fieldSeparatorInCSV).append(accReq.Access_Number).append(ConfigurationConstants.fieldSeparatorInCSV)
			.append(accReq.h323_setup_time).append(ConfigurationConstants.fieldSeparatorInCSV).append(accReq.h323_disconnect_time).append(ConfigurationConstants.fieldSeparatorInCSV).append(orgDestCode).append(ConfigurationConstants.fieldSeparatorInCSV)
			.append(terDestCode).append(ConfigurationConstants.fieldSeparatorInCSV).append(accReq.Src_Codec).append(ConfigurationConstants.fieldSeparatorInCSV).append(accReq.Dst_Codec).append(ConfigurationConstants.fieldSeparatorInCSV)
			.append(disconnectCause).append(ConfigurationConstants.fieldSeparatorInCSV).append(accReq.uniqueCheckingStr).append(ConfigurationConstants.fieldSeparatorInCSV).append(accReq.Acct_Session_Id).append(ConfigurationConstants.fieldSeparatorInCSV)
			.append(accReq.orgPort).append(ConfigurationConstants.fieldSeparatorInCSV).append(accReq.terminatingPort).append(ConfigurationConstants.fieldSeparatorInCSV).append(accReq.callType).append(ConfigurationConstants.fieldSeparatorInCSV)
			.append(accReq.orginalSrcIP).append(ConfigurationConstants.fieldSeparatorInCSV).append(accReq.orgSrcPort).append(ConfigurationConstants.fieldSeparatorInCSV)
			.append(accReq.orgMediaIP).append(ConfigurationConstants.fieldSeparatorInCSV).append(accReq.terMediaIP).toString();
			// The proxy flag becomes 1 or 0 as the last field.
			if(accReq.isProxyCall) {
				line+=ConfigurationConstants.fieldSeparatorInCSV+"1";
			}else {
				line+=ConfigurationConstants.fieldSeparatorInCSV+"0";
			}
			line+=ConfigurationConstants.lineSeparatorInCSV;
			
			
			// The file is opened in append mode and closed for every line, so a new fileName is
			// created on its first write and nothing stays open between calls.
			FileWriter fileWriter = new FileWriter(fileName, true); 
			fileWriter.write(line); 
			fileWriter.close();
			// This counts characters, not bytes, so csvFileBufferSize is compared with a character
			// count.
			m_totalWrite += line.length();
			
			// Size rollover keeps the same month suffix and reuses the time read at the start of
			// this call for the next name.
			if(m_totalWrite>ConfigurationConstants.csvFileBufferSize) {
				this.renameTmpFile();
				fileName = new StringBuilder(ConfigurationConstants.debugAndCdrCSVFolder).append("/").append(failedCDRTableName).append("_").append(extension).append(".tmp_").append(currentTimeMillis).toString();
			}
		
		}catch(Exception ee) {
			// Failures in lookup, billing or writing are only logged; the record is dropped and
			// run carries on with the next item.
			logger.fatal("Exception at creating line",ee);
		}
		
	}
	
	
	/**
	 * Replaces the last ".tmp" with ".csv". For example, "vbFailedCDR_1.tmp_99" becomes
	 * "vbFailedCDR_1.csv_99". The result of renameTo is not checked, and
	 * m_totalWrite and the creation time are reset either way.
	 */
	private void renameTmpFile(){
		try {
			File originalFile = new File(fileName);
			File destinationFile=null;
			// If ".tmp" is absent, indexOfDot is -1 and the name is left unchanged, so the file is
			// renamed onto itself.
			int indexOfDot = fileName.lastIndexOf(".tmp");
			String destinationFileName=fileName;
			if(indexOfDot>0){
				// The +4 skips the four characters of ".tmp" and keeps the time suffix after it.
				destinationFileName=new StringBuilder().append(fileName.substring(0, indexOfDot)).append(".csv").append(fileName.substring(indexOfDot+4)).toString();
			}
			logger.debug("destination file name is:"+destinationFileName);
			destinationFile = new File(destinationFileName);
			originalFile.renameTo(destinationFile);		
			
			// Resetting to 0 stops rotateFile and shutDown from renaming again until another line
			// is written.
			m_totalWrite=0;
			logger.debug(new StringBuilder().append("originalFile: ").append(originalFile.getAbsolutePath()).append(" renamed: ").append(destinationFile.getAbsolutePath()).toString());
			this.fileCreationTime=System.currentTimeMillis();
		}catch(Exception ee) {
			logger.debug("Csv File copy error: ",ee);
		}
	}
	
	public void insertFailedCDR(AccountingRequestDTO accReq) throws Exception {
		// Requests whose Called_Station_Id_In is null, "-1" or empty are only logged and not
		// stored.
		if(accReq.Called_Station_Id_In==null || accReq.Called_Station_Id_In.equals("-1") || accReq.Called_Station_Id_In.length()==0){
			logger.debug("Found call without Called_Station_Id:"+accReq.Called_Station_Id_In);
			return ;//not inserting in failed table
			
		}
		logger.debug("Called_Station_Id_In:"+accReq.Called_Station_Id_In);
		logger.debug("Called_Station_Id_Out:"+accReq.Called_Station_Id_Out);
		Connection cn=null;
		Statement stmt = null;
		PreparedStatement ps = null;
		// Month suffix of the target table, e.g. disconnect time 5,200,000,000 gives
		// vbFailedCDR_2.
		String extension = (accReq.h323_disconnect_time / MILLIS_IN_MONTH) + "";
		
		
		// This duplicate lookup is prepared only in the outer catch, after an insert has failed.
		String failedUniqueChequeSql = new StringBuilder().append("select cdrID from vbFailedCDR_").append(extension).append(" where uniqueStr = ?").toString();
		String insertFailedSql = new StringBuilder().append("insert into vbFailedCDR_").append(extension)
		.append("(cdrID, orgIPAddress, nasIPAddress, terIPAddress, userName, callingStationID,")
		.append(" orgClientAccountID, terClientAccountID, incomingCallingID, outgoingCallingID, calledStationID, accessNumber, setupTime,")
		.append(" disconnectTime, orgDestCode, terDestCode, orgCodec, terCodec, disconnectCauseCode,")
		.append(" uniqueStr,acctSessionID,orgPort,terPort,callType,originalSrcIP,originalSrcPort,orgMediaIP,terMediaIP,isProxyCall)").append(" values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)").toString();
		
		try{
			// The connection comes from the DatabaseManagerFailed pool and is returned in finally.
			// stmt is needed for creating the table and checking it after a failed insert.
			cn = DatabaseManagerFailed.getInstance().getConnection();
			ps = cn.prepareStatement(insertFailedSql);
			stmt = cn.createStatement();
			long orgClientAccountID = accReq.orgClientAccountID;
			long terClientAccountID = accReq.terClientAccountID;
			String incomingCallingID = null;
			String outgoingCallingID = null;
			String calledStationIDIn = accReq.Called_Station_Id_In;
			String calledStationIDOut = accReq.Called_Station_Id_Out;
			if (terClientAccountID == -1) {
				terClientAccountID = AccountingAuthenticationUtil.getTerminatingClientAccountID(accReq.terminating_IP_Address, accReq.terminatingPort, accReq.Called_Station_Id_Out, accReq.forwardedCallByRoute);

				if (terClientAccountID != -1) {
					ArrayList allCallingIDList = CallingIDRepository.getInstance().getTerBothCallingIDList(terClientAccountID);
					if (allCallingIDList != null) {
						for (int i = 0; i < allCallingIDList.size(); i++) {
							String temp = (String) allCallingIDList.get(i);
							if (calledStationIDOut.startsWith(temp)) {
								if (outgoingCallingID == null || outgoingCallingID.length() < temp.length()) {
									outgoingCallingID = temp;
								}
							}
						}
					}
				}
			}else {
				outgoingCallingID=accReq.terPrefix;
			}

			if (outgoingCallingID != null) {
				// Unlike createLine, this strips the prefix from the local copy of the outgoing
				// number; both start from Called_Station_Id_Out.
				calledStationIDOut = calledStationIDOut.substring(outgoingCallingID.length());
			}

			if (orgClientAccountID == -1) {
				orgClientAccountID = AccountingAuthenticationUtil.getOriginatingClientAccountID(accReq.User_Name, calledStationIDIn, accReq.Calling_Station_Id, accReq.h323_remote_address, accReq.orgPort);
			}

			if (orgClientAccountID != -1) {
				ArrayList allCallingIDList = CallingIDRepository.getInstance().getOrgBothCallingIDList(orgClientAccountID);
				if (allCallingIDList != null) {
					for (int i = 0; i < allCallingIDList.size(); i++) {
						String temp = (String) allCallingIDList.get(i);
						if (calledStationIDIn.startsWith(temp)) {
							if (incomingCallingID == null || incomingCallingID.length() < temp.length()) {
								incomingCallingID = temp;
							}
						}
					}
					if (incomingCallingID != null) {
						calledStationIDIn = calledStationIDIn.substring(incomingCallingID.length());
					}
				}
			}
			
			
			long stopAccountingRequestID = DatabaseManager.getInstance().getNextSequenceId("vbStop_Accounting_Request");

			ps.setLong(1, stopAccountingRequestID);
			ps.setLong(2, IPConvert.stringToLong(accReq.h323_remote_address));
			ps.setLong(3, IPConvert.stringToLong(accReq.nas_IP_Address));
			ps.setLong(4, IPConvert.stringToLong(accReq.terminating_IP_Address));
			ps.setString(5, accReq.User_Name);
			ps.setString(6, accReq.Calling_Station_Id);
			ps.setLong(7, orgClientAccountID);
			ps.setLong(8, terClientAccountID);
			ps.setString(9, incomingCallingID);
			ps.setString(10, outgoingCallingID);
			ps.setString(11, calledStationIDIn);
			ps.setString(12, accReq.Access_Number);
			ps.setLong(13, accReq.h323_setup_time);
			ps.setLong(14, accReq.h323_disconnect_time);
			
			
			int freePintoPinCall = 0;
			try {
				// Configuration value 30 is parsed as an int; if it is missing or not numeric the
				// flag stays 0.
				freePintoPinCall = Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(30L));
			} catch (Exception ee) {

			}

			int disconnectCause = 0;
			if (accReq.h323_disconnect_cause != null && accReq.h323_disconnect_cause.length() != 0) {
				try {
					disconnectCause = Integer.parseInt(accReq.h323_disconnect_cause, 16);
				} catch (NumberFormatException e) {
				}
			}

			ClientDTO clientDTO = ClientRepository.getInstance().getClient(terClientAccountID);
			// Destination codes are stored as null only when the terminating client has customer
			// type 1, has a pin, and the configuration flag is 1; every other case goes through
			// BillGenerator.
			if (clientDTO != null && clientDTO.getCustomerTypeID() == 1 && PinRepository.getInstance().getPinByAccountID(terClientAccountID) != null && freePintoPinCall == 1) {
				ps.setString(15, null);
				ps.setString(16, null);
			} else {
				BillDTO billdto = null;
				BillGenerator bg = new BillGenerator();
				// When rate-and-lease details are present, the first entry supplies the
				// originating destination code, rate, billed duration and amount, and only the
				// terminating side is rated, using terRateID.
				if (accReq.rateAndLeaseDTOList != null && accReq.rateAndLeaseDTOList.size() > 0) {
					// terminating side rate
					RateAndLeaseDetailsDTO dto = accReq.rateAndLeaseDTOList.get(0);
					
					String terNumberToCheckRate = calledStationIDOut;
					if(accReq.terDestCode!=null && accReq.terDestCode.length()>0) {
						terNumberToCheckRate=accReq.terDestCode;
						logger.debug("ter number to check rate:"+terNumberToCheckRate);
					}

					billdto = bg.getTerminatingBillInformation(terClientAccountID, outgoingCallingID, terNumberToCheckRate, accReq.h323_connect_time, accReq.h323_disconnect_time, accReq.nas_IP_Address, accReq.terRateID);
					billdto.setOrgDestinationCode(dto.m_DestCode);
					billdto.setOrgRateID(dto.m_rateID);
					billdto.setOriginatingBill(dto.m_billedDuration, dto.m_AggregateBilledAmount);
					billdto.SetOriginatingMissing(false);
				} else {
					
					String terNumberToCheckRate = calledStationIDOut;
					if(accReq.terDestCode!=null && accReq.terDestCode.length()>0) {
						terNumberToCheckRate=accReq.terDestCode;
						logger.debug("ter number to check rate:"+terNumberToCheckRate);
					}

					// This branch rates with the unstripped Called_Station_Id_In, while the stored
					// calledStationID column gets the stripped number.
					billdto = bg.getBillInformation(orgClientAccountID, terClientAccountID, incomingCallingID, outgoingCallingID, accReq.Called_Station_Id_In, terNumberToCheckRate, accReq.accessNumberSellingRateId, accReq.nas_IP_Address,accReq.h323_connect_time,accReq.h323_disconnect_time,false);
					
				}

				ps.setString(15, billdto.getOrgDestinationCode());
				ps.setString(16, billdto.getTerDestinationCode());
			}
			
			ps.setString(17, accReq.Src_Codec);
			ps.setString(18, accReq.Dst_Codec);
			ps.setInt(19, disconnectCause);
			
			ps.setString(20, accReq.uniqueCheckingStr);
			
			ps.setString(21, accReq.Acct_Session_Id);
			ps.setInt(22, accReq.orgPort);
			ps.setInt(23, accReq.terminatingPort);
			ps.setInt(24, accReq.callType);
			
			ps.setLong(25, accReq.orginalSrcIP);
			ps.setInt(26, accReq.orgSrcPort);
			ps.setLong(27, accReq.orgMediaIP);
			ps.setLong(28, accReq.terMediaIP);
			ps.setBoolean(29, accReq.isProxyCall);
			
			try {
				// If the insert fails, the month table is created when absent and the insert is
				// retried once, followed by a "check table" on it. If no table was created, the
				// failure is logged as a duplicate unique string. A failed retry reaches the outer
				// catch.
				ps.executeUpdate();
			}catch(Exception e) {
				logger.fatal("Excepton at inserting failed cdr:",e);
				//table missing?
				boolean createdNewTable = CDRTableUtil.createTableIfDontExists("vbFailedCDR", extension, stmt);
				if(createdNewTable) {
					//write cdr once again
					logger.fatal("Error While Inserting Failed CDR", e);
					ps.executeUpdate();
					String failedCDRCheck = new StringBuilder().append("check table vbFailedCDR_").append(extension).toString();
					stmt.execute(failedCDRCheck);
				}else {
					logger.fatal("Duplicate Accouting Request for Failed unique Str:"+accReq.uniqueCheckingStr);
				}
			}
			

			
		}catch(Exception e){
			// In the outer catch, the unique string is looked up in the month table. If a row
			// exists, the failure is logged as a duplicate and the method returns. Exceptions
			// thrown in this block reach run's catch.
			PreparedStatement uniquePS = cn.prepareStatement(failedUniqueChequeSql);
			uniquePS.setString(1,accReq.uniqueCheckingStr);
			boolean found =false;
			ResultSet unique = uniquePS.executeQuery();
			if(unique.next()){
				found=true;
			}
			unique.close();
			uniquePS.close();
			if(found){
				logger.fatal("Got Duplicate Failed CDR Accounting Packet");
				return;
			}
			logger.fatal("Error while Inserting Failed CDR", e);
					
		} finally {
			// Cleanup runs on success, on the early duplicate return and on errors; close and free
			// failures are ignored so the connection is still returned to the pool.
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
				}
			}
			if (cn != null) {
				try {
					DatabaseManagerFailed.getInstance().freeConnection(cn);
				} catch (Throwable e) {
				}
			}

		}
		
		
	}
	
	/**
	 * Polls every 200 ms until the queue is empty, then clears running so the loop ends after its
	 * current pass, and renames a partly written file to .csv.
	 */
	public void shutDown() {
		while(QueueManager.m_failedStopAccountingQueue.size()>0) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				logger.fatal("Exception:", e);
			}
		}
		running=false;
		if(m_totalWrite>0) {
			renameTmpFile();
		}
		
	}
}
