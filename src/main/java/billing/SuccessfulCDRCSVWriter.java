/*
 * Turns finished-call accounting requests into CDR rows. A file writer appends them as lines to
 * temporary CSV files that are later renamed for loading; a direct writer inserts them straight
 * into tables split by month bucket. The singleton writer runs as its own thread, draining
 * QueueManager.m_CDRSQLQueue and passing each request to createLine. createLine formats the main
 * line, prices the call through BillGenerator or the request's rate list, and adds reseller lines
 * and, for DID calls, a call-cost row. File names, write counters, the current bucket and the
 * pending balance maps are instance fields that these methods read and change without locking.
 * Files rotate through renameTmpFile on a bucket change, on size, after idle time and at shutdown,
 * and accumulated balances go out in batches through flushBalances.
 */
package billing;

import client.ClientDTO;
import client.ClientRepository;

import clientpackage.PackageDTO;
import clientpackage.PackageRepository;

import com.zenratix.accounting.AccountingRequestDTO;
import com.zenratix.accounting.RateAndLeaseDetailsDTO;
import com.zenratix.utils.CDRTableUtil;
import com.zenratix.utils.IPConvert;
import com.zenratix.utils.RadiusConfiguration;

import core.ConfigurationConstants;

import databasemanager.DatabaseManager;
import databasemanager.DatabaseManagerReseller;
import databasemanager.DatabaseManagerSuccessful;

import did.DIDRateRepository;
import did.DidRateDTO;

import fnf.FNFRepository;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import pin.PinDTO;
import pin.PinRepository;

import queuemanager.QueueManager;

public class SuccessfulCDRCSVWriter extends Thread{
	static Logger logger = Logger.getLogger(SuccessfulCDRCSVWriter.class);
	/**
	 * Thirty days in milliseconds (2,592,000,000); the 24L keeps the product in long arithmetic,
	 * since it exceeds the int range. Dividing a disconnect time by it gives the bucket number
	 * used as the table and file suffix, e.g. a disconnect at 5,200,000,000 ms falls in bucket 2.
	 */
	public static final long MILLIS_IN_MONTH = 24L * 60 * 60 * 1000 * 30;
	/**
	 * Reused by getDayInYYYY_MM_DD_HH_MM_SS, which sets it to the requested time before reading
	 * fields; it uses the JVM's default time zone.
	 */
	Calendar cal = Calendar.getInstance();
	/**
	 * Characters appended to the current main CSV file since the last rotation; createLine rotates
	 * once this passes successfulCSVFileBufferSize, and renameTmpFile resets it.
	 */
	private int m_totalWrite = 0;
	/**
	 * Same count for the reseller file, reset only when a reseller file is renamed.
	 */
	private int m_totalWritereseller = 0;
	  File watchDir;
	  /**
	   * Base names for both the tables and the CSV files; the month bucket and, for files, the
	   * .tmp_ suffix are appended to them.
	   */
	  public static final String successfulCDRTableName = "vbSuccessfulCDR";
	  public static final String ResellerCDRTableName = "vbResellerCDR";
	  String tableNamePartsSeparator = "_";
	  static SuccessfulCDRCSVWriter instance = null;
	  /**
	   * Month bucket of the last request handled; it stays 0 until the first one, which is how
	   * createLine tells that there is no file yet to rename.
	   */
	  long previousExtension = 0;
	  /**
	   * Time of construction or of the last rotation; run closes out a file that has been open
	   * longer than successfulCSVSqlFileFlashTimeInMillis when the queue is idle.
	   */
	  public long fileCreationTime = 0;
	  /**
	   * Path of the main .tmp_ file being appended to; null until createLine names the first one.
	   */
	  String fileName = null;
	  /**
	   * Path of the open reseller .tmp_ file, or null when none is open; renameTmpFile clears it
	   * so the next reseller line starts a new file.
	   */
	  String fileNameReseller = null;
	  
	  /**
	   * Per originating or reseller account, the total still to subtract from cbBalance;
	   * updateClientBalanceMap fills it and flushBalances empties it.
	   */
	  HashMap<Long, Double> updateClientBalanceMap = null;
	  /**
	   * Per terminating account, the total still to add to cbBalance; updateTerClientBalanceMap
	   * fills it.
	   */
	  HashMap<Long, Double> updateTerClientBalanceMap = null;
	  
	  /**
	   * Timestamp suffix of the current main file name; a reseller file opened later takes the
	   * same suffix.
	   */
	  String currentFileNameExtension = null;
	  
	    /**
	     * Checks without locking and falls back to the synchronized createInstance, which checks
	     * again, so concurrent first calls still end up with a single writer.
	     */
	    public static SuccessfulCDRCSVWriter getInstance(){
			if (instance == null){
				createInstance();
			}
			return instance;
		}
	    /**
	     * Builds the queue-draining writer (not direct), whose constructor starts its thread.
	     */
	    public static synchronized SuccessfulCDRCSVWriter createInstance(){
			if (instance == null){
				instance = new SuccessfulCDRCSVWriter(false);
			}
			return instance;
		}
	    
		/**
		 * A direct writer is not started: it is SuccessfulStopAccountingThread's, whose lines go
		 * straight into their tables and whose balance totals that thread flushes.
		 */
		SuccessfulCDRCSVWriter(boolean direct)
	    {
	      super("SuccessfulCDRCSVWriter");
	      this.direct = direct;
	      m_totalWrite = 0;
	      fileCreationTime = System.currentTimeMillis();
	      updateClientBalanceMap = new HashMap<Long, Double>();
	      updateTerClientBalanceMap = new HashMap<Long, Double>();
	      if (!direct){
	    	  start();
	      }
	    }
		/**
		 * Fixed at construction: true sends lines to insertLine and skips every file step and the
		 * DID cost row.
		 */
		final boolean direct;
		/**
		 * Static, so clearing it stops the loop of every writer thread; run sets it on entry and
		 * shutDown clears it.
		 */
		public static boolean running = false;
	    public void run()
	    {
	    	running = true;
	        while (running)
	        {
	            try {
	            	// Only the size read here is drained in each pass, so requests that arrive
	            	// meanwhile wait for the next pass.
	            	int size = QueueManager.m_CDRSQLQueue.size();
	            	if (size > 0){
	            		logger.debug("successful CDR SQL queue size: " + size + " at " + (new Date()).toString());
	            		for (int i = 0; i < size; i++){
			            	AccountingRequestDTO accReq = QueueManager.m_CDRSQLQueue.take();
			                createLine(accReq);
	            		}
	            	}
	            	else{
	            		// Idle branch: after a 200 ms pause, a file holding data is closed out
	            		// once it is older than the flush interval, so lines do not wait in a
	            		// .tmp_ file through a quiet period.
	            		sleep(200);
	            		long currentTime = System.currentTimeMillis();
	            		if ((currentTime - fileCreationTime) > ConfigurationConstants.successfulCSVSqlFileFlashTimeInMillis && m_totalWrite > 0){
	            			// flush file
	            			
	            			if (ConfigurationConstants.delaySuccessfulCDRWriting){
	            				// This thread accumulates balances only in the delayed mode, so
	            				// only then is there anything to write, and it is written before
	            				// the file is renamed.
	            				flushBalances();
	            			}
	        				
	            			logger.debug("creating new  successful cdr file");
	        				renameTmpFile();
	        				currentFileNameExtension = getDayInYYYY_MM_DD_HH_MM_SS(currentTime);
	        				// The new name keeps the last request's month bucket; the file itself
	        				// appears only when writeLine next appends to it.
	        				fileName = ConfigurationConstants.successfulCdrCSVFolder + "/" + successfulCDRTableName + tableNamePartsSeparator + previousExtension + ".tmp_" + currentFileNameExtension;

	            		}
	            	}
					
				} catch (Exception ee) {
					// Any failure, an interrupt during take or sleep included, is logged and the
					// loop goes on while running is set.
					logger.debug("QueueManager Error",ee);
				}
			}
	        
	        // Renames whatever file is still open once shutDown has cleared running.
	        renameTmpFile();
	    }
	    
	/**
	 * Builds and writes one CDR line for a request. Except for terminating PIN calls, it also
	 * prices the call, charges balances in the modes that do so, and adds reseller lines and the
	 * DID cost row. Fields are joined with fieldSeparatorInCSV in the fixed column order that the
	 * loader and insertLine expect. Any exception after the bucket is recorded is logged, and the
	 * rest of that request is dropped.
	 */
	public void createLine(AccountingRequestDTO accReq) throws Exception{
		// Requests with no called number (null, empty or the string "-1") produce no CDR at all.
		if (accReq.Called_Station_Id_In == null || accReq.Called_Station_Id_In.equals("-1") || accReq.Called_Station_Id_In.length() == 0){
				logger.debug("Found call without Called_Station_Id:" + accReq.Called_Station_Id_In);
				return;
		}

		logger.debug("Called_Station_Id_In:" + accReq.Called_Station_Id_In);
		logger.debug("Called_Station_Id_Out:" + accReq.Called_Station_Id_Out);
		
		StringBuffer line = new StringBuffer();
		// The bucket comes from the disconnect time, so a call is filed by when it ended, not by
		// when its request arrived.
		long extension = accReq.h323_disconnect_time / MILLIS_IN_MONTH;
		long currentTimeMillis = System.currentTimeMillis();
		
		// A direct writer never names files but still tracks the bucket. For the first request
		// previousExtension is still 0, so a file is only named and nothing is renamed.
		if (!direct && previousExtension != extension){
			// we have to create new file
			if (previousExtension > 0){
				// a previous file exists, rename it
				renameTmpFile();
			}

			currentFileNameExtension = getDayInYYYY_MM_DD_HH_MM_SS(currentTimeMillis);
			
			fileName = ConfigurationConstants.successfulCdrCSVFolder + "/" + successfulCDRTableName + "_" + extension + ".tmp_" + currentFileNameExtension;
		}

		// Updated in both modes so that the next request is compared with this one.
		previousExtension = extension;

		boolean checkFNFRate = false;
		try{
			long orgClientAccountID = accReq.orgClientAccountID;
			long terClientAccountID = accReq.terClientAccountID;
			
			String incomingCallingID = accReq.incomingPrefix;
			String outgoingCallingID = accReq.terPrefix;
			outgoingCallingID = accReq.terPrefix;

			String calledStationIDOut = accReq.Called_Station_Id_Out;
			String calledStationIDIn = accReq.Called_Station_Id_In;
			if (outgoingCallingID != null){
				// The outgoing prefix is cut by its length without checking that the number starts
				// with it: terPrefix "99" turns "99123" into "123".
				calledStationIDOut = calledStationIDOut.substring(outgoingCallingID.length());
			}
			logger.debug("ter client ID after:" + terClientAccountID);
			
			ClientDTO originatingClientDTO = ClientRepository.getInstance().getClient(orgClientAccountID);
			// The incoming prefix is removed only when it matches: prefix "55" turns "55123" into
			// "123" but leaves "77123" as it is.
			if (incomingCallingID != null && calledStationIDIn.startsWith(incomingCallingID)){
				calledStationIDIn = calledStationIDIn.substring(incomingCallingID.length());					
			}
			
			// From here on, empty strings keep the literal text null out of the CSV columns and
			// the bill lookups.
			if (incomingCallingID == null)
				incomingCallingID = "";
			
			if (outgoingCallingID == null)
				outgoingCallingID = "";
	
			
			// The local copy is taken before a missing ID (-1) is replaced, so in that case it
			// still holds -1. The new sequence ID goes into the request and into the first column.
			long stopAccountingRequestID = accReq.accountingRequestID;
			if (stopAccountingRequestID == -1){
				accReq.accountingRequestID = DatabaseManager.getInstance().getNextSequenceId("vbStop_Accounting_Request");
			}
			

			// The first sixteen columns are the same in both pricing branches; IP addresses are
			// written in their long form through IPConvert.
			line.append(accReq.accountingRequestID + ConfigurationConstants.fieldSeparatorInCSV);
			line.append(IPConvert.stringToLong(accReq.h323_remote_address) + ConfigurationConstants.fieldSeparatorInCSV);
			line.append(IPConvert.stringToLong(accReq.nas_IP_Address) + ConfigurationConstants.fieldSeparatorInCSV);
			line.append(IPConvert.stringToLong(accReq.terminating_IP_Address) + ConfigurationConstants.fieldSeparatorInCSV);
			line.append(accReq.User_Name + ConfigurationConstants.fieldSeparatorInCSV);
			line.append(accReq.Calling_Station_Id + ConfigurationConstants.fieldSeparatorInCSV);
			line.append(orgClientAccountID + ConfigurationConstants.fieldSeparatorInCSV);
			line.append(terClientAccountID + ConfigurationConstants.fieldSeparatorInCSV);
			line.append(incomingCallingID + ConfigurationConstants.fieldSeparatorInCSV);
			line.append(outgoingCallingID + ConfigurationConstants.fieldSeparatorInCSV);
			line.append(calledStationIDIn + ConfigurationConstants.fieldSeparatorInCSV);
			line.append(accReq.Access_Number + ConfigurationConstants.fieldSeparatorInCSV);
			line.append(accReq.h323_setup_time + ConfigurationConstants.fieldSeparatorInCSV);
			line.append(accReq.h323_connect_time + ConfigurationConstants.fieldSeparatorInCSV);
			line.append(accReq.h323_disconnect_time + ConfigurationConstants.fieldSeparatorInCSV);
			line.append(accReq.Acct_Session_Time + ConfigurationConstants.fieldSeparatorInCSV);
			
			// correct the floor ceil
			
			int floorCallDuration = 1;
			int durationForCeilCalculation = 0;
			
			try{
				// A failed lookup or an unparsable value leaves the defaults: floor (1) and a
				// threshold of 0.
				String floorCallDurationStr = RadiusConfiguration.getInstance().getConfigurationValue(14+12);
				if (floorCallDurationStr != null){
					floorCallDuration = Integer.parseInt(floorCallDurationStr);
				}
				if (floorCallDuration == 0){ // 'use ceil for call duration calculation'
					String durationForCeilCalculationStr = RadiusConfiguration.getInstance().getConfigurationValue(36);
					if (durationForCeilCalculationStr != null){
						durationForCeilCalculation = Integer.parseInt(durationForCeilCalculationStr);
					}
				}
			}
			catch(Exception ex){
				logger.debug("Exception at getting Floor/Ceil selection and call duration for ceil calculation", ex);
			}

			int durationAdjustForCeilFloor = 0;
			
			// With ceil chosen, adding 999 minus the threshold before the integer division rounds
			// up any remainder above the threshold. For a 10,200 ms call, floor gives 10, and ceil
			// with threshold 0 gives (10,200 + 999) / 1000 = 11. With threshold 300 the 699 added
			// gives 10, while a 10,301 ms call gives 11.
			if (floorCallDuration == 0){ // 'use ceil for call duration calculation'
				durationAdjustForCeilFloor = (999 - durationForCeilCalculation);
			}
			
			int duration = (int) ((accReq.h323_disconnect_time - accReq.h323_connect_time + durationAdjustForCeilFloor) / 1000);
			
			int updateTerClientBalance = 0;
			try{
				// Terminating balances are credited only when this value parses to 1; a missing or
				// unparsable value leaves 0 and turns the credit off.
				updateTerClientBalance = Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(16 + (3*12)));
			}
			catch(Exception ex){
				// ignore
			}

			String emptyValue = "";
			
			PinDTO terPinDTO = PinRepository.getInstance().getPinByAccountID(terClientAccountID);
			// Calls that end at a PIN account with callType 1 or 2 are not rated. Both code and
			// rate columns stay empty, the amounts are 0.0 beside the raw duration, and no
			// balance, reseller or DID work follows.
			if (terPinDTO != null && (accReq.callType == 1 || accReq.callType == 2)){
				
				logger.debug("Found terminating PIN client with account ID:" + terClientAccountID);
			
				line.append(emptyValue + ConfigurationConstants.fieldSeparatorInCSV);
				line.append(emptyValue + ConfigurationConstants.fieldSeparatorInCSV);
				line.append(duration + ConfigurationConstants.fieldSeparatorInCSV);
				line.append(0.0 + ConfigurationConstants.fieldSeparatorInCSV);
				line.append(emptyValue + ConfigurationConstants.fieldSeparatorInCSV);
				line.append(emptyValue + ConfigurationConstants.fieldSeparatorInCSV);
				line.append(duration + ConfigurationConstants.fieldSeparatorInCSV);
				line.append(0.0 + ConfigurationConstants.fieldSeparatorInCSV);
				line.append(accReq.Src_Codec + ConfigurationConstants.fieldSeparatorInCSV);
				line.append(accReq.Dst_Codec + ConfigurationConstants.fieldSeparatorInCSV);
				
				int disconnectCause = 0;
				if (accReq.h323_disconnect_cause != null && accReq.h323_disconnect_cause.length() != 0){
					try{
						// The cause is read as hexadecimal, so "10" becomes 16; an unparsable
						// value leaves 0.
						disconnectCause = Integer.parseInt(accReq.h323_disconnect_cause, 16);
					}
					catch(NumberFormatException ex){
					}
				}
				
				line.append(disconnectCause + ConfigurationConstants.fieldSeparatorInCSV);
				line.append(accReq.Acct_Delay_Time + ConfigurationConstants.fieldSeparatorInCSV);
				line.append(accReq.uniqueCheckingStr + ConfigurationConstants.fieldSeparatorInCSV);
				line.append(accReq.Acct_Session_Id + ConfigurationConstants.fieldSeparatorInCSV);
				line.append(accReq.orgPort + ConfigurationConstants.fieldSeparatorInCSV);
				line.append(accReq.terminatingPort + ConfigurationConstants.fieldSeparatorInCSV);
				line.append(accReq.clientPackageID + ConfigurationConstants.fieldSeparatorInCSV);
				
				line.append(accReq.callType + ConfigurationConstants.fieldSeparatorInCSV);
				line.append(accReq.overheadDuration + ConfigurationConstants.fieldSeparatorInCSV);
				line.append(accReq.overheadBillingAmount + ConfigurationConstants.fieldSeparatorInCSV);
				line.append(accReq.overheadChargeDesc + ConfigurationConstants.fieldSeparatorInCSV);
				line.append(accReq.orginalSrcIP + ConfigurationConstants.fieldSeparatorInCSV);
				line.append(accReq.orgSrcPort + ConfigurationConstants.fieldSeparatorInCSV);
				line.append(accReq.orgMediaIP + ConfigurationConstants.fieldSeparatorInCSV);
				line.append(accReq.terMediaIP + ConfigurationConstants.fieldSeparatorInCSV);
				
				// The flag gets its own leading separator after the one that already ends the
				// media IP field. An empty column therefore comes before the 0 or 1, and the line
				// has no trailing separator.
				if (accReq.isProxyCall){
					line.append(ConfigurationConstants.fieldSeparatorInCSV + "1");
				}
				else{
					line.append(ConfigurationConstants.fieldSeparatorInCSV + "0");
				}
				
				line.append(ConfigurationConstants.lineSeparatorInCSV);
				writeLine(line.toString(), extension);

			}
			else{
				BillGenerator bg = new BillGenerator();
				
				String orgDestCode = null;
				long orgRateID = -1;
				double orgBill = 0;
				boolean orgbillMissing = true;
				int billedduration = 0;
				BillDTO billdto;
				
				// With a precomputed rate list, the first entry supplies the originating rating
				// and the overhead charge. The overhead values are copied into the request so that
				// the later columns carry them.
				if (accReq.rateAndLeaseDTOList != null && accReq.rateAndLeaseDTOList.size() > 0){
					RateAndLeaseDetailsDTO dto = accReq.rateAndLeaseDTOList.get(0);
					
					String terNumberToCheckRate = calledStationIDOut;
					
					orgDestCode = dto.m_DestCode;
					orgRateID = dto.m_rateID;
					orgBill = dto.m_AggregateBilledAmount;
					billedduration = dto.m_billedDuration;
					accReq.overheadBillingAmount = dto.overheadChargeAmount;
					accReq.overheadDuration = dto.overheadDuration;
					accReq.overheadChargeDesc = dto.overheadChargeDesc;
					orgbillMissing = false;
					
					// When present, a terminating destination code replaces the dialled number in
					// the terminating rate lookup.
					if (accReq.terDestCode != null && accReq.terDestCode.length() > 0){
						terNumberToCheckRate = accReq.terDestCode;
						logger.debug("ter number to check rate:" + terNumberToCheckRate);
					}
					
					
					// The terminating side is rated only for routed calls (routeID above 0);
					// otherwise it is marked missing.
					if (accReq.routeID > 0){
						billdto = bg.getTerminatingBillInformation(terClientAccountID, outgoingCallingID, terNumberToCheckRate, accReq.h323_connect_time, accReq.h323_disconnect_time, accReq.nas_IP_Address, accReq.terRateID);
					}
					else{
						billdto = new BillDTO();
						billdto.SetTerminatingMissing(true);
					}
				}
				else{
					logger.debug("Old Style Accounting for session id for delayed writing:" + accReq.Acct_Session_Id) ;
					// genrate for both terminating side and originating side
					// and reseller
					
					checkFNFRate = FNFRepository.getInstance().isFNFNumberForClient(orgClientAccountID, accReq.Called_Station_Id_In);

				
					billdto = bg.getBillInformation(orgClientAccountID, terClientAccountID, incomingCallingID, outgoingCallingID, accReq.Called_Station_Id_In, calledStationIDOut, accReq.accessNumberSellingRateId, accReq.nas_IP_Address, accReq.h323_connect_time, accReq.h323_disconnect_time, checkFNFRate);

				}
				
				// These calls pass the locals, which keep their starting values (null, -1, 0, 0,
				// missing) on the path without a rate list.
				billdto.setOrgDestinationCode(orgDestCode);
				billdto.setOrgRateID(orgRateID);
				billdto.setOriginatingBill(billedduration, orgBill);
				billdto.SetOriginatingMissing(orgbillMissing);
				
				line.append(billdto.getOrgDestinationCode() + ConfigurationConstants.fieldSeparatorInCSV);
				// A missing side is written as an empty rate, the raw duration and an empty
				// amount, which keeps the column count fixed.
				if (billdto.isOriginatingMissing()){
					line.append(emptyValue + ConfigurationConstants.fieldSeparatorInCSV);
					line.append(duration + ConfigurationConstants.fieldSeparatorInCSV);
					line.append(emptyValue + ConfigurationConstants.fieldSeparatorInCSV);
				}
				else{
					line.append((billdto.getOrgRateID() + "") + ConfigurationConstants.fieldSeparatorInCSV);
					line.append((billdto.getOriginatingBillDuration() + "") + ConfigurationConstants.fieldSeparatorInCSV);
					double billedAmount = billdto.getOriginatingBillAmount();
					// Calls on packages of type 2 or 3 are written with amount 0.0, but the
					// balance charge below still uses the bill's amount.
					if (accReq.clientPackageID > 0){
						PackageDTO packageDTO = PackageRepository.getInstance().getPackageDTOByID(accReq.clientPackageID);
						if (packageDTO != null && (packageDTO.packageType == 2 || packageDTO.packageType == 3)){
							billedAmount = 0.0;
						}
					}
					line.append(billedAmount + ConfigurationConstants.fieldSeparatorInCSV);
				}
				
				line.append(billdto.getTerDestinationCode() + ConfigurationConstants.fieldSeparatorInCSV);
				if (billdto.isTerminatingMissing()){
					line.append(emptyValue + ConfigurationConstants.fieldSeparatorInCSV);
					line.append(duration + ConfigurationConstants.fieldSeparatorInCSV);
					line.append(emptyValue + ConfigurationConstants.fieldSeparatorInCSV);
				}
				else{
					line.append((billdto.getTerRateID() + "") + ConfigurationConstants.fieldSeparatorInCSV);
					line.append((billdto.getTerminatingBillDuration() + "") + ConfigurationConstants.fieldSeparatorInCSV);
					line.append((billdto.getTerminatingBillAmount() + "") + ConfigurationConstants.fieldSeparatorInCSV);
				}
				
				line.append(accReq.Src_Codec + ConfigurationConstants.fieldSeparatorInCSV);
				line.append(accReq.Dst_Codec + ConfigurationConstants.fieldSeparatorInCSV);
				
				int disconnectCause = 0;
				if (accReq.h323_disconnect_cause != null && accReq.h323_disconnect_cause.length() != 0){
					try{
						// Same hexadecimal parsing as in the PIN branch.
						disconnectCause = Integer.parseInt(accReq.h323_disconnect_cause, 16);
					}
					catch(NumberFormatException ex){
					}
				}
				line.append(disconnectCause + ConfigurationConstants.fieldSeparatorInCSV);
				line.append(accReq.Acct_Delay_Time + ConfigurationConstants.fieldSeparatorInCSV);
				line.append(accReq.uniqueCheckingStr + ConfigurationConstants.fieldSeparatorInCSV);
				line.append(accReq.Acct_Session_Id + ConfigurationConstants.fieldSeparatorInCSV);
				line.append(accReq.orgPort + ConfigurationConstants.fieldSeparatorInCSV);
				line.append(accReq.terminatingPort + ConfigurationConstants.fieldSeparatorInCSV);
				line.append(accReq.clientPackageID + ConfigurationConstants.fieldSeparatorInCSV);
				
				line.append(accReq.callType + ConfigurationConstants.fieldSeparatorInCSV);
				
				line.append(accReq.overheadDuration + ConfigurationConstants.fieldSeparatorInCSV);
				line.append(accReq.overheadBillingAmount + ConfigurationConstants.fieldSeparatorInCSV);
				line.append(accReq.overheadChargeDesc + ConfigurationConstants.fieldSeparatorInCSV);
				line.append(accReq.orginalSrcIP + ConfigurationConstants.fieldSeparatorInCSV);
				line.append(accReq.orgSrcPort + ConfigurationConstants.fieldSeparatorInCSV);
				line.append(accReq.orgMediaIP + ConfigurationConstants.fieldSeparatorInCSV);
				line.append(accReq.terMediaIP + ConfigurationConstants.fieldSeparatorInCSV);
				
				if (accReq.isProxyCall){
					line.append(ConfigurationConstants.fieldSeparatorInCSV + "1");
				}
				else{
					line.append(ConfigurationConstants.fieldSeparatorInCSV + "0");
				}
				
				line.append(ConfigurationConstants.lineSeparatorInCSV);
				writeLine(line.toString(), extension);
				
					       
				// balances are charged where the CDR reaches the database: on the delayed path
				// (CSV and loader) by this thread, else by the direct writer
				if (direct || ConfigurationConstants.delaySuccessfulCDRWriting){
	
					// Only positive originating amounts are charged: to the package history when
					// the request has a package, otherwise to the client's accumulated total.
					if (!billdto.isOriginatingMissing() && billdto.getOriginatingBillAmount() > 0.0){
						if (accReq.clientPackageID != -1) {
							logger.debug("updating package balance");
							PackageDTO packageDTO= PackageRepository.getInstance().getPackageDTOByID(accReq.clientPackageID);
							// The package is looked up again for its type; the history row to
							// update comes from the request's clientPackageHistoryID.
							updateClientPackageBalance(originatingClientDTO, billdto.getOriginatingBillAmount(), accReq.clientPackageHistoryID, billdto.getOriginatingBillDuration(), packageDTO.packageType);
						} else {
							updateClientBalanceMap(originatingClientDTO, billdto.getOriginatingBillAmount());
						}
					}
					
					// When this setting is on, the terminating account is credited, not debited.
					if (updateTerClientBalance == 1){
						if (terClientAccountID != -1 && billdto.getTerminatingBillAmount() > 0.0){
							updateTerClientBalanceMap(terClientAccountID, billdto.getTerminatingBillAmount());
						}
					}
				}
				
				
	
				// Reseller lines need the originating client's account and parent IDs, so none are
				// made when the client is unknown.
				if (originatingClientDTO != null){
					createLinesForResellerCDR(accReq,extension, orgClientAccountID, incomingCallingID, outgoingCallingID, originatingClientDTO, accReq.accountingRequestID);
					
					// the DID cost is inserted by this thread in both modes, never by the direct writer
					if (!direct && (accReq.accessNumberBuyingRateId != -1 || accReq.accessNumberSellingRateId != -1)){
						// Uses its own pooled connection, which is returned in the finally block
						// even when the insert fails.
						Connection con = DatabaseManager.getInstance().getConnection();
						Statement stmt = con.createStatement();
						try{
							insertAccessNumberBill(stopAccountingRequestID, accReq.Access_Number, duration, accReq.h323_disconnect_time, accReq.accessNumberBuyingRateId, accReq.accessNumberSellingRateId, stmt);
						}
						catch(Exception ee){
							logger.fatal("Exception at insertAccessNumberBill", ee);
						}
						finally{
							if (stmt != null){
								try{stmt.close();}catch(Exception ex){}
							}
							if (con != null){
								try{DatabaseManager.getInstance().freeConnection(con);}catch(Exception ex){}
							}
						}
					}
				}
			}
		
			// Sizes count characters, not bytes. Either file passing the limit rotates both, since
			// renameTmpFile handles the main and the reseller file together.
			if (m_totalWrite > ConfigurationConstants.successfulCSVFileBufferSize || m_totalWritereseller > ConfigurationConstants.successfulCSVFileBufferSize){
				// create new file
				renameTmpFile();
				currentFileNameExtension = getDayInYYYY_MM_DD_HH_MM_SS(currentTimeMillis);
				// Same name as at a bucket change, with the suffix taken from this request's start
				// time.
				fileName = ConfigurationConstants.successfulCdrCSVFolder + "/" + successfulCDRTableName + "_" + extension + ".tmp_" + currentFileNameExtension;
	
			}
		}
		catch(Exception e){
			logger.fatal("Exception at writing successful cdr csv", e);
		}
	}
	/**
	 * Appends to the current main file, opening and closing it for each line so the data is on
	 * disk before any rename; FileWriter creates the file on the first line. Direct writers insert
	 * into the bucket's table instead and count nothing.
	 */
	private void writeLine(String line, long extension) throws Exception{
		if (direct){
			insertLine(successfulCDRTableName, extension, line);
			return;
		}
		FileWriter fileWriter = new FileWriter(fileName, true);
		fileWriter.write(line);
		fileWriter.flush();
		fileWriter.close();
		m_totalWrite += line.length();
	}

	/**
	 * Unlike writeLine, the caller owns the writer and closes it after all reseller lines of a
	 * call. In direct mode the writer is ignored and may be null.
	 */
	private void writeResellerLine(FileWriter fileWriter, String line, long extension) throws Exception{
		if (direct){
			insertLine(ResellerCDRTableName, extension, line);
			return;
		}
		fileWriter.write(line);
		m_totalWritereseller += line.length();
	}

	/**
	 * Direct writing: the fields of a CSV line go into <baseTable>_<extension> in column order,
	 * converted and with duplicates skipped as the loader's "load data ... ignore" does. A missing
	 * table is made like its base, as the loader does.
	 */
	private void insertLine(String baseTable, long extension, String line) throws Exception{
		// Drops the trailing line separator, then splits with limit -1 so that trailing empty
		// fields stay as columns: with "," as the separator, "5,,x," gives four fields.
		String[] fields = line.substring(0, line.length() - ConfigurationConstants.lineSeparatorInCSV.length()).split(Pattern.quote(ConfigurationConstants.fieldSeparatorInCSV), -1);
		// Reseller rows go through the reseller database manager and all others through the
		// successful one.
		DatabaseManager manager = baseTable.equals(ResellerCDRTableName) ? DatabaseManagerReseller.getInstance() : DatabaseManagerSuccessful.getInstance();
		insertRow(manager, "insert ignore", baseTable, extension + "", fields);
	}

	/**
	 * Runs "<insert> into <baseTable>_<extension> values(...)" with the values in column order;
	 * when it fails because the table is missing, makes the table like its base and runs it again.
	 */
	static void insertRow(DatabaseManager manager, String insert, String baseTable, String extension, Object[] values) throws Exception{
		Connection con = manager.getConnection();
		// One placeholder per value: three values give "?,?,?". values must not be empty, since
		// repeat rejects a negative count.
		try (Statement stmt = con.createStatement(); PreparedStatement ps = con.prepareStatement(insert + " into " + baseTable + "_" + extension + " values(?" + ",?".repeat(values.length - 1) + ")")){
			for (int i = 0; i < values.length; i++){
				// Values are bound as given, so the strings from insertLine reach the driver as
				// they are and conversion to column types is left to it and the database.
				ps.setObject(i + 1, values[i]);
			}
			try{
				ps.executeUpdate();
			}
			catch(SQLException e){
				// Any SQL error is treated as a possibly missing table. If the table can't be
				// made, the original error is thrown again; otherwise the insert runs once more.
				if (!CDRTableUtil.createTableIfDontExists(baseTable, extension, stmt)){
					throw e;
				}
				ps.executeUpdate();
			}
		}
		finally{
			// Always returned to the pool, after try-with-resources has closed both statements.
			manager.freeConnection(con);
		}
	}

	/**
	 * Writes the pending balance totals to vbClientBalance.
	 */
	void flushBalances(){
		// Each map is cleared once its flush method returns. Those methods log failures instead of
		// raising them, so the clear happens either way.
		if (updateClientBalanceMap.size() > 0){
			updateClientBalanceFromMap();
			updateClientBalanceMap.clear();
		}
		if (updateTerClientBalanceMap.size() > 0){
			updateTerClientBalanceFromMap();
			updateTerClientBalanceMap.clear();
		}
	}

	/**
	 * Closes out the current main file and any open reseller file by renaming .tmp to .csv. When
	 * writing is not delayed the files move into a sibling folder named after the parent plus
	 * debugAndCdrCSVProcessedFolderExtension; when it is delayed they stay in place. It resets
	 * both write counters and restarts the idle timer, and any failure, such as a null name before
	 * the first line, is only logged.
	 */
	private void renameTmpFile() {
		try{
			File originalFile = new File(fileName);
			File destinationFile = null;
			
			int indexOfDot = fileName.lastIndexOf(".tmp");
			String destinationFileName = fileName;
			if (indexOfDot > 0){
				// The part before the last ".tmp" is kept. ".csv" replaces those four characters,
				// so ".tmp_2024..." becomes ".csv_2024...", whatever dots the folder path holds.
				destinationFileName = fileName.substring(0, indexOfDot) + ".csv" + fileName.substring(indexOfDot + 4);
			}
			logger.debug("destination file name is:" + destinationFileName);
			
			if (ConfigurationConstants.delaySuccessfulCDRWriting == false){
				File parentDir = originalFile.getParentFile();
				logger.debug("parent directory String is:" + parentDir.toString());
	
				String destinationDirStr = parentDir.toString() + ConfigurationConstants.debugAndCdrCSVProcessedFolderExtension;
				logger.debug("destination directory String:" + destinationDirStr);
				File destinationDir = new File(destinationDirStr);
	
				if (!destinationDir.exists()){
					// mkdir makes only the last level; its parent is the folder that already holds
					// the file being renamed.
					destinationDir.mkdir();
				}
				
				File destinationFileWithDirectory = new File(destinationFileName);
				destinationFile = new File(destinationDir, destinationFileWithDirectory.getName());
			}
			else{
				// else just stay in folder
				destinationFile = new File(destinationFileName);
			}
			
			originalFile.renameTo(destinationFile);
			m_totalWrite = 0;
			logger.debug("originalFile: " + originalFile.getAbsolutePath() + " renamed: " + destinationFile.getAbsolutePath());

			if (fileNameReseller != null){
				
				originalFile = new File(fileNameReseller);
				destinationFile = null;
				
				indexOfDot = fileNameReseller.lastIndexOf(".tmp");
				destinationFileName = fileNameReseller;
				if (indexOfDot > 0){
					destinationFileName = fileNameReseller.substring(0, indexOfDot) + ".csv" + fileNameReseller.substring(indexOfDot + 4);
				}
				
				if (ConfigurationConstants.delaySuccessfulCDRWriting == false){
				
					File parentDir = originalFile.getParentFile();
					String destinationDirStr = parentDir.toString() + ConfigurationConstants.debugAndCdrCSVProcessedFolderExtension;
					File destinationDir = new File(destinationDirStr);
		
					if (!destinationDir.exists()){
						destinationDir.mkdir();
					}
					
					File destinationFileWithDirectory =new File(destinationFileName);
					destinationFile = new File(destinationDir, destinationFileWithDirectory.getName());
				}
				else{
					// else just stay in folder
					destinationFile = new File(destinationFileName);
				}
				
				
				originalFile.renameTo(destinationFile);
				m_totalWritereseller = 0;
				logger.debug("originalFile: " + originalFile.getAbsolutePath() + " renamed: " + destinationFile.getAbsolutePath());
	
				// Cleared so that the next reseller line builds a fresh name from the bucket and
				// suffix current at that time.
				fileNameReseller = null;
			}
			// Restarts the idle-flush clock checked by run.
			fileCreationTime = System.currentTimeMillis();
		}
		catch(Exception ee){
			logger.debug("Csv File copy error: ", ee);
		}
		
	}
	
	/**
	 * Prices a DID call on both its buying and selling rate and inserts one vbDIDCallCost row.
	 * Rate type 2 takes the cost as it is, while type 3 scales it by the duration in minutes: 90 s
	 * at 0.6 gives 90 * 0.6 / 60 = 0.9. An ID of -1, an unknown rate or any other type leaves 0.
	 * The statement serves only for its connection, and errors are logged, not raised.
	 */
	private void insertAccessNumberBill(long stopAccountingRequestID, String access_Number, int duration, long h323_disconnect_time, long buyingRateID, long sellingRateID, Statement stmt) {
		double buyingCost = 0;
		double sellingCost = 0;
		
		DidRateDTO didRateDTO = null;
		
		try{
			if (buyingRateID != -1){
				didRateDTO = DIDRateRepository.getInstance().getDIDRateByID(buyingRateID);
				if (didRateDTO != null){
					
					if (didRateDTO.rateType == 2){
						buyingCost = didRateDTO.cost;
					}
					else if (didRateDTO.rateType == 3){
						buyingCost = (duration * didRateDTO.cost / 60.0);
					}
				}
			}
	
			if (sellingRateID != -1){
				didRateDTO = DIDRateRepository.getInstance().getDIDRateByID(sellingRateID);
				if (didRateDTO != null){
					if (didRateDTO.rateType == 2){
						sellingCost = didRateDTO.cost;
					}
					else if (didRateDTO.rateType == 3){
						sellingCost = (duration * didRateDTO.cost / 60.0);
					}
				}
			}
			
			String sql = " insert into vbDIDCallCost(cdrID,dccDidNo,dccOrgRateID,dccOrgCost,dccTerRateID,dccTerCost,dccCallDuration,dccDisconnectTime) values(?,?,?,?,?,?,?,?)";
			
			// the access number comes from the request, so it is bound as a parameter
			PreparedStatement ps = stmt.getConnection().prepareStatement(sql);
			try{
				ps.setLong(1, stopAccountingRequestID);
				// String.valueOf turns a null access number into the text "null".
				ps.setString(2, String.valueOf(access_Number));
				ps.setLong(3, buyingRateID);
				ps.setDouble(4, buyingCost);
				ps.setLong(5, sellingRateID);
				ps.setDouble(6, sellingCost);
				ps.setInt(7, duration);
				ps.setLong(8, h323_disconnect_time);
				ps.execute();
			}
			finally{
				ps.close();
			}
		}
		catch(Exception e){
			logger.fatal("Exception at Inserting  DID call cost", e);
		}
	}
	
	/**
	 * Writes the reseller CDR lines for one call and, in the charging modes, adds each reseller's
	 * amount to the pending balance map. With a rate list, each entry that has a child account
	 * gives one line. Without one, the originating client's parent chain is walked upward and each
	 * parent is rated through BillGenerator. Returns true unless a parent line was attempted;
	 * failures are logged and end the method early.
	 */
	public boolean createLinesForResellerCDR(AccountingRequestDTO accReq, long extension, long orgClientAccountID, String incomingCallingID, String outgoingCallingID, ClientDTO originatingClientDTO, long stopAccountingRequestID){

		boolean cdrInserted = true;
		try{
			FileWriter fileWriter = null;
			ClientDTO orgClient = originatingClientDTO;
	
			// Accounts that already have a line; seeded with the originating account so that a
			// chain looping back to it stops.
			HashMap<Long, Long> accountIDMap = new HashMap<Long, Long>();
			Long orgClientAccoutIDObj = new Long(orgClientAccountID);
			
			accountIDMap.put(orgClientAccoutIDObj, orgClientAccoutIDObj);
			
			long childClientAccountID = orgClient.getAccountID();
			long parentClientAccountID = orgClient.getParentAccountNo();
			logger.debug("Parent Account ID:" + parentClientAccountID);
			
			// A reseller file is opened (never by a direct writer) only when the client has a parent
			// account or there is more than one rate entry. Any later write needs fileWriter to be non-null; a null writer
			// raises an exception that the catch below logs.
			if (!direct && (parentClientAccountID != -1 || (accReq.rateAndLeaseDTOList != null && accReq.rateAndLeaseDTOList.size() > 1))){
				if (fileNameReseller == null){
					// The reseller file takes the bucket of the call that opens it and the main
					// file's current suffix; later calls append to it until renameTmpFile clears
					// the name.
					fileNameReseller = ConfigurationConstants.successfulCdrCSVFolder + "/" + ResellerCDRTableName + "_" + extension + ".tmp_" + currentFileNameExtension;
				}
				fileWriter = new FileWriter(fileNameReseller, true);
			}
				
			if(accReq.rateAndLeaseDTOList != null){
				for(int i = 0; i < accReq.rateAndLeaseDTOList.size(); i++){
					RateAndLeaseDetailsDTO rateAndDetailsDTO = accReq.rateAndLeaseDTOList.get(i);
					// entries without a child account are skipped
					if(rateAndDetailsDTO.m_childAccountID != -1){
						String line = createResellerCDRLineForCSV(stopAccountingRequestID, accReq.h323_connect_time, accReq.h323_disconnect_time, extension, ResellerCDRTableName, rateAndDetailsDTO);
						writeResellerLine(fileWriter, line, extension);

						// update balance also
						if (direct || ConfigurationConstants.delaySuccessfulCDRWriting){
							// Charged to the entry's own account, looked up for each line.
							ClientDTO clientDTO = ClientRepository.getInstance().getClient(rateAndDetailsDTO.m_accountID);
							updateClientBalanceMap(clientDTO, rateAndDetailsDTO.m_AggregateBilledAmount);
						}

					}
				}
			}
			else{
				//Insert Reseller CDR

				while(parentClientAccountID != -1){				
					// Chain example: A's parent is B, B's parent is C, and C has none (-1). That
					// gives a line for B with child A, then one for C with child B. If C's parent
					// were A, A is already in accountIDMap and the loop breaks.
					Long parentClientAccountIDObj = new Long(parentClientAccountID);			
					if(accountIDMap.get(parentClientAccountIDObj) == null){
						accountIDMap.put(parentClientAccountIDObj, parentClientAccountIDObj);
						
						// Set false as soon as any parent line is attempted, whatever its outcome.
						cdrInserted = false;
						//make an entry here
						BillGenerator bg = new BillGenerator();
						
						String orgDestCode = null;
						int orgBilledDuration = 0;
						double orgBilledAmount = 0;
						long orgRateID = -1;
						// Parents are rated with no terminating account (-1) and on the called
						// numbers as received, prefixes included.
						BillDTO parentBilldto = bg.getBillInformation(parentClientAccountID, -1, incomingCallingID, outgoingCallingID, accReq.Called_Station_Id_In, accReq.Called_Station_Id_Out, accReq.accessNumberSellingRateId, accReq.nas_IP_Address, accReq.h323_connect_time, accReq.h323_disconnect_time);

						// the dto is created even when the originating bill is missing
						
						RateAndLeaseDetailsDTO rateAndDetailsDTO = new RateAndLeaseDetailsDTO();
						rateAndDetailsDTO.m_accountID = parentClientAccountID;
						rateAndDetailsDTO.m_childAccountID = childClientAccountID;
						
						// A missing parent bill still produces a line, with a null code, zero
						// duration and amount, and rate -1.
						if(!parentBilldto.isOriginatingMissing()){
							
							orgDestCode = parentBilldto.getOrgDestinationCode();
							orgBilledAmount = parentBilldto.getOriginatingBillAmount();
							orgBilledDuration = parentBilldto.getOriginatingBillDuration();
							orgRateID = parentBilldto.getOrgRateID();
						}
						rateAndDetailsDTO.m_DestCode = orgDestCode;
						rateAndDetailsDTO.m_billedDuration = orgBilledDuration;
						rateAndDetailsDTO.m_AggregateBilledAmount = orgBilledAmount;
						rateAndDetailsDTO.m_rateID = orgRateID;
						
						
						String line = createResellerCDRLineForCSV(stopAccountingRequestID, accReq.h323_connect_time, accReq.h323_disconnect_time, extension, ResellerCDRTableName, rateAndDetailsDTO);
						writeResellerLine(fileWriter, line, extension);
						
						ClientDTO parentClientDTO = ClientRepository.getInstance().getClient(parentClientAccountID);
						// An unknown parent client ends the walk after its line is written,
						// without charging it.
						if (parentClientDTO != null){
							childClientAccountID = parentClientAccountID;
							parentClientAccountID = parentClientDTO.getParentAccountNo();

							// update balance also
							if (direct || ConfigurationConstants.delaySuccessfulCDRWriting){
	    						updateClientBalanceMap(parentClientDTO, orgBilledAmount);
	    					}
						}
						else{
							parentClientAccountID = -1;
						}
						
					}
					else{
						//This parent Client ID is already in map and we already have a record for it
						//so there is no need to loop again as chain is repeating
						break;
					}
				}
			}

			// Flushed and closed once all lines of this call are written; an earlier exception
			// skips this step.
			if (fileWriter != null){
				fileWriter.flush();
				fileWriter.close();
			}
			
		}
		catch(Exception Ex){
			logger.fatal("Error while inserting Reseller CDR", Ex);
			
			logger.debug("Trying to insert in main db");
		}
		return cdrInserted;
		
	}

	/**
	 * Builds one reseller line of ten fields, the last with no separator after it. A reseller CDR
	 * ID of -1 is replaced by the next sequence value and kept in the entry, so writing the same
	 * entry again reuses that ID.
	 */
	private String createResellerCDRLineForCSV(long stopAccountingRequestID, long connectTime, long disconnectTime, long extension, String tableName, RateAndLeaseDetailsDTO rateAndDetailsDTO) throws Exception{
		
		StringBuffer lineBuffer = new StringBuffer();
		
		if (rateAndDetailsDTO.resellerCDRID == -1){
			rateAndDetailsDTO.resellerCDRID = DatabaseManager.getInstance().getNextSequenceId("vbResellerCDR");
		}

		// append all the columns in this line
		lineBuffer.append(rateAndDetailsDTO.resellerCDRID + ConfigurationConstants.fieldSeparatorInCSV);
		lineBuffer.append(stopAccountingRequestID + ConfigurationConstants.fieldSeparatorInCSV);
		lineBuffer.append(rateAndDetailsDTO.m_accountID + ConfigurationConstants.fieldSeparatorInCSV);
		lineBuffer.append(rateAndDetailsDTO.m_childAccountID + ConfigurationConstants.fieldSeparatorInCSV);
		lineBuffer.append(connectTime + ConfigurationConstants.fieldSeparatorInCSV);
		lineBuffer.append(disconnectTime + ConfigurationConstants.fieldSeparatorInCSV);
		
		lineBuffer.append(rateAndDetailsDTO.m_DestCode + ConfigurationConstants.fieldSeparatorInCSV);
		lineBuffer.append(rateAndDetailsDTO.m_billedDuration + ConfigurationConstants.fieldSeparatorInCSV);
		lineBuffer.append(rateAndDetailsDTO.m_AggregateBilledAmount + ConfigurationConstants.fieldSeparatorInCSV);
		lineBuffer.append(rateAndDetailsDTO.m_rateID);
		lineBuffer.append(ConfigurationConstants.lineSeparatorInCSV);
		
		return lineBuffer.toString();
	}
	
	/**
	 * Charges a package call. The client's in-memory package balance and lease amount drop by the
	 * full amount, then the package history row is reduced by amount or by seconds, never both.
	 * Type 1 keeps the amount and zeroes the seconds; any other type zeroes the amount, so type 2
	 * with 4.5 and 60 s only takes 60 from pkgUnusedSeconds. A zero amount returns before anything
	 * changes.
	 */
	public void updateClientPackageBalance(ClientDTO clientDTO, double billedAmount, long pacakgeHistoryID, int billedDuration, int packageType) throws Exception{

		if (billedAmount == 0.0){
			return;
		}
		clientDTO.packageBalance -= billedAmount;
		if (AuthProcessor.leaseAmountByAccountID != null){
			LeaseDTO leaseDTO = AuthProcessor.leaseAmountByAccountID.get(clientDTO.getAccountID());
			if(leaseDTO != null){
				leaseDTO.decreaseLeaseAmount(billedAmount);
			}
		}
		
		
		// change both unused balance - billed amoutn and package balannce also
		
		if (packageType == 1){
			billedDuration = 0;
		}
		else{
			billedAmount = 0;
		}
		
		long currentTimeMillis = System.currentTimeMillis();

		Connection con = null;
		Statement stmt = null;
		try {
			con = DatabaseManager.getInstance().getConnection();
			stmt = con.createStatement();
			
			// update pkgHistoryID
			String updateQuery1 = " update vbPackageHistory set pkgUnusedBalance = pkgUnusedBalance - " + billedAmount + ", pkgUnusedSeconds=pkgUnusedSeconds-" + billedDuration + ", pkgLastModificationTime =" + currentTimeMillis + " where pkgHistoryID = " + pacakgeHistoryID;
			
			stmt.executeUpdate(updateQuery1);

			// Stamps the vbPackageHistory entry in vbSequencer with the same time as the history
			// update.
			updateQuery1 = "update vbSequencer set table_LastModificationTime=" + currentTimeMillis + " where table_name='vbPackageHistory'";
			
			stmt.executeUpdate(updateQuery1);
			
			

		} catch (Exception e) {
			logger.fatal("", e);
		}
		finally{
			if (stmt != null){
				try {stmt.close();} catch (Exception ex){};
			}
			if (con != null){
				try {DatabaseManager.getInstance().freeConnection(con);} catch (Exception ex){};
			}
		}
	}
	
	/**
	 * Immediate variant on a statement the caller owns: it subtracts from cbPackageBalance at
	 * once. It adjusts leaseTrackingMap instead of AuthProcessor's lease table, and only for an
	 * account that already has an entry there.
	 */
	public void updateClientPackageBalance(ClientDTO clientDTO, double billedAmount, Statement stmt, Hashtable<Long, Double> leaseTrackingMap){
		if (billedAmount == 0.0){
			return;
		}
		
		try{
			clientDTO.packageBalance -= billedAmount;
			if (leaseTrackingMap != null){
				Double leaseBalance = leaseTrackingMap.get(clientDTO.getAccountID());
				if(leaseBalance != null){
					leaseBalance = leaseBalance - billedAmount;
					leaseTrackingMap.put(clientDTO.getAccountID(), leaseBalance);
				}
			}

			long currentTimeMillis = System.currentTimeMillis();
			
			String updateQuery1 = " update vbClientBalance set cbPackageBalance = cbPackageBalance - " + billedAmount + ", cbLastModificationTime =" + currentTimeMillis + " where cbAccountID = " + clientDTO.getAccountID();
			stmt.executeUpdate(updateQuery1);

			updateQuery1 = "update vbSequencer set table_LastModificationTime=" + currentTimeMillis + " where table_name='vbClientBalance'";
			
			stmt.executeUpdate(updateQuery1);

		}
		catch(Exception e){
			logger.fatal("Exception at updating client package balance:", e);
		}
	}
	
	/**
	 * Deferred debit: the in-memory balance, total limit and any lease entry drop at once, while
	 * the database amount is summed per account until flushBalances. Charging account 7 with 1.5
	 * and then 2.0 leaves 3.5 for it in the map. A zero amount is skipped and adds no entry.
	 */
	public void updateClientBalanceMap(ClientDTO clientDTO, double billedAmount) throws Exception{
		
		if (billedAmount == 0.0){
			return;
		}
		
		clientDTO.setBalance(clientDTO.getBalance()-billedAmount);
		clientDTO.setTotalLimit(clientDTO.getTotalLimit()-billedAmount);
		if (AuthProcessor.leaseAmountByAccountID != null){
			LeaseDTO leaseDTO = AuthProcessor.leaseAmountByAccountID.get(clientDTO.getAccountID());
			if(leaseDTO != null){
				leaseDTO.decreaseLeaseAmount(billedAmount);
			}
		}
		
		double billTotal = 0.0;
    	if (updateClientBalanceMap.containsKey(clientDTO.getAccountID())){
    		billTotal = updateClientBalanceMap.get(clientDTO.getAccountID());
		}
    	
    	billTotal += billedAmount;
    	
    	updateClientBalanceMap.put(clientDTO.getAccountID(), billTotal);
	}
	
	/**
	 * Sends one batched subtraction per account in updateClientBalanceMap, all with the same
	 * timestamp, then stamps vbClientBalance in vbSequencer. The map is left for flushBalances to
	 * clear, and errors are only logged.
	 */
	public void updateClientBalanceFromMap(){
		
		long currentTimeMillis = System.currentTimeMillis();
		Connection con = null;
		PreparedStatement ps = null;
		Statement stmt = null;
		
		logger.debug("updateClientBalanceFromMap-> size:" + updateClientBalanceMap.size());
		
		try {
			con = DatabaseManager.getInstance().getConnection();
			String updateQuery1 = " update vbClientBalance set cbBalance = cbBalance - ?, cbLastModificationTime =? where cbAccountID = ?";
			ps = con.prepareStatement(updateQuery1);
			
			Iterator iterator = updateClientBalanceMap.entrySet().iterator();
			while(iterator.hasNext()){
				Map.Entry<Long, Double> entry = (Map.Entry<Long, Double>) iterator.next();
				long clientAccountID = entry.getKey();
				double billedAmount = entry.getValue();
				
				ps.setDouble(1, billedAmount);
				ps.setLong(2, currentTimeMillis);
				ps.setLong(3, clientAccountID);
				ps.addBatch();
			}
			
			ps.executeBatch();
			ps.clearBatch();


			stmt = con.createStatement();
			updateQuery1 = "update vbSequencer set table_LastModificationTime=" + currentTimeMillis + " where table_name='vbClientBalance'";
			stmt.executeUpdate(updateQuery1);
		} catch (Exception e) {
			logger.fatal("", e);
		}
		finally{
			if (stmt != null){
				try {stmt.close();} catch (Exception ex){};
			}
			if (ps != null){
				try {ps.close();} catch (Exception ex){};
			}
			if (con != null){
				try {DatabaseManager.getInstance().freeConnection(con);} catch (Exception ex){};
			}
		}
	}

	/**
	 * Immediate counterpart of updateClientBalanceMap on a statement the caller owns. It adjusts
	 * the client object and leaseTrackingMap, subtracts from cbBalance and stamps vbSequencer.
	 * Zero amounts change nothing, and errors are logged, not raised.
	 */
	public void updateClientBalance(ClientDTO clientDTO, double billedAmount, Statement stmt, Hashtable<Long, Double> leaseTrackingMap){
		if (billedAmount == 0.0){
			return;
		}
		
		try{
			clientDTO.setBalance(clientDTO.getBalance()-billedAmount);
			clientDTO.setTotalLimit(clientDTO.getTotalLimit()-billedAmount);
			if (leaseTrackingMap != null){
				Double leaseBalance = leaseTrackingMap.get(clientDTO.getAccountID());
				if(leaseBalance != null){
					leaseBalance = leaseBalance - billedAmount;
					leaseTrackingMap.put(clientDTO.getAccountID(), leaseBalance);
				}
			}

			long currentTimeMillis = System.currentTimeMillis();
			
			String updateQuery1 = " update vbClientBalance set cbBalance = cbBalance - " + billedAmount + ", cbLastModificationTime =" + currentTimeMillis + " where cbAccountID = " + clientDTO.getAccountID();
			stmt.executeUpdate(updateQuery1);

			updateQuery1 = "update vbSequencer set table_LastModificationTime=" + currentTimeMillis + " where table_name='vbClientBalance'";
			
			stmt.executeUpdate(updateQuery1);

		}
		catch(Exception e){
			logger.fatal("Exception at updating client balance:", e);
		}
	}
	
	/**
	 * Sums credits per terminating account: 0.8 and then 1.2 for one account leave 2.0. Unlike the
	 * originating map, zero amounts are added too, and no in-memory client object changes.
	 */
	public void updateTerClientBalanceMap(long terClientID, double billedAmount){
		double billTotal = 0.0;
    	if (updateTerClientBalanceMap.containsKey(terClientID)){
    		billTotal = updateTerClientBalanceMap.get(terClientID);
		}
    	
    	billTotal += billedAmount;
    	
    	updateTerClientBalanceMap.put(terClientID, billTotal);
	}
	
	/**
	 * Same batch as updateClientBalanceFromMap with the sign reversed: each total is added to
	 * cbBalance.
	 */
	public void updateTerClientBalanceFromMap(){
		long currentTimeMillis = System.currentTimeMillis();
		Connection con = null;
		PreparedStatement ps = null;
		Statement stmt = null;
		
		logger.debug("updateTerClientBalanceFromMap-> size:" + updateTerClientBalanceMap.size());
		
		try {
			con = DatabaseManager.getInstance().getConnection();
			String updateQuery1 = " update vbClientBalance set cbBalance = cbBalance + ?, cbLastModificationTime =? where cbAccountID = ?";
			ps = con.prepareStatement(updateQuery1);
			
			Iterator iterator = updateTerClientBalanceMap.entrySet().iterator();
			while(iterator.hasNext()){
				Map.Entry<Long, Double> entry = (Map.Entry<Long, Double>) iterator.next();
				long clientAccountID = entry.getKey();
				double billedAmount = entry.getValue();
				
				ps.setDouble(1, billedAmount);
				ps.setLong(2, currentTimeMillis);
				ps.setLong(3, clientAccountID);
				ps.addBatch();
			}
			
			ps.executeBatch();
			ps.clearBatch();


			stmt = con.createStatement();
			updateQuery1 = "update vbSequencer set table_LastModificationTime=" + currentTimeMillis + " where table_name='vbClientBalance'";
			stmt.executeUpdate(updateQuery1);
		} catch (Exception e) {
			logger.fatal("", e);
		}
		finally{
			if (stmt != null){
				try {stmt.close();} catch (Exception ex){};
			}
			if (ps != null){
				try {ps.close();} catch (Exception ex){};
			}
			if (con != null){
				try {DatabaseManager.getInstance().freeConnection(con);} catch (Exception ex){};
			}
		}
	}

	/**
	 * Immediate credit to a terminating account on a statement the caller owns, with no zero check
	 * and no in-memory change; errors are logged.
	 */
	public void updateTerClientBalance(long terClientID, double billedAmount, Statement stmt){
		try{
			long currentTimeMillis = System.currentTimeMillis();
			
			String updateQuery1 = " update vbClientBalance set cbBalance = cbBalance + " + billedAmount + ", cbLastModificationTime =" + currentTimeMillis + " where cbAccountID = " + terClientID;
			stmt.executeUpdate(updateQuery1);

			updateQuery1 = "update vbSequencer set table_LastModificationTime=" + currentTimeMillis + " where table_name='vbClientBalance'";
			
			stmt.executeUpdate(updateQuery1);

		}
		catch(Exception e){
			logger.fatal("Exception at updating ter client balance:", e);
		}
	}

	/**
	 * Builds the file-name suffix as year_month_day_hour_minute_second_millis without zero
	 * padding. The month is shifted by one because Calendar months start at 0, so 09:03:07.045 on
	 * day 5 of the first month gives "<year>_1_5_9_3_7_45".
	 */
	public String getDayInYYYY_MM_DD_HH_MM_SS(long timeInMillis) {
		String ret = "";
		
		cal.setTimeInMillis(timeInMillis);
		ret += cal.get(Calendar.YEAR);
		ret += "_";
		ret += cal.get(Calendar.MONTH) + 1;
		ret += "_";
		ret += cal.get((Calendar.DATE));
		
		ret += "_";
		ret += cal.get(Calendar.HOUR_OF_DAY);
		ret += "_";
		ret += cal.get(Calendar.MINUTE);
		ret += "_";
		ret += cal.get(Calendar.SECOND);
		ret += "_";
		ret += cal.get(Calendar.MILLISECOND);
				
		return ret;
	}
	
	/**
	 * Waits in 200 ms steps until the queue is empty or the thread has stopped. If the current
	 * file holds data, it renames it and, in the delayed mode, writes the pending balances. It
	 * then clears running, so run leaves its loop and calls renameTmpFile once more.
	 */
	public void shutDown(){
		while (running && QueueManager.m_CDRSQLQueue.size() > 0){
			try{
				sleep(200);
			}
			catch(Exception e){
			}
		}
		
		logger.debug("now shutting down cdr writer..");
		
		if (m_totalWrite > 0){
			// flush file
			renameTmpFile();
			if (ConfigurationConstants.delaySuccessfulCDRWriting){
				flushBalances();
            }
		}
		running = false;
	}
	
}
