/*
 * Stores buddy relations, pending phone-number subscriptions, group chats and pending
 * notifications through pooled JDBC connections; each database method takes a connection from
 * DatabaseManager, runs its statements and frees the connection in a finally block. Buddy rows are
 * spread over vbBuddyList_0..9 by account ID modulo totalTable, and pending subscriptions over
 * vbPendingSubscriberList_0..99 by the last eight phone digits modulo totalSubscribeTable. Writes
 * to a buddy table also stamp that table's vbSequencer row with the same time. Group-chat changes
 * queue vbGroupChatPendingNotification rows, which getPendingGroupChatNotification later reads and
 * upateEventResponse flags. Failures inside the database work are logged rather than thrown, so
 * callers get an empty, null, false or -1 result instead.
 */
package util;

import client.ClientDTO;
import client.ClientRepository;

import core.ConfigurationConstants;

import databasemanager.DatabaseManager;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import pin.PinDTO;
import pin.PinRepository;

import presence.BuddyInfoDTO;
import presence.BuddyListRepository;
import presence.GroupChatDTO;

import registrar.BuddyAndSubscriptionUpdater;
import registrar.GroupChatUpdater;

public class BuddyUtil {

	private static Logger logger = Logger.getLogger(BuddyUtil.class);
	/**
	 * One day in milliseconds (1000*60*60*24 = 86,400,000, which fits in int arithmetic). It sets
	 * the minimum gap between the bulk purges of soft-deleted rows in removePendingSubscription
	 * and upateEventResponse.
	 */
	long MILLIS_IN_DAY=1000*60*60*24;
	
	/**
	 * Written as blActivityAction, together with CLIENT_MODULE as blActivityModuleID, into the
	 * vbBillingActivity row that dropClient records.
	 */
	public static String ACTION_DELETE = "Delete";
	public static int CLIENT_MODULE = 1;
	
	/**
	 * Static, so every instance shares it; getInstance hands out a new object on each call, and an
	 * instance field would reset every time. It starts at class-load time, so the first purge in
	 * upateEventResponse comes at least a day after the class loads.
	 */
	static long lastNotificationClearingTime=System.currentTimeMillis();

	/**
	 * Used only by createInstance. getInstance ignores it and returns a fresh object on each call,
	 * so state that must persist across calls lives in static fields or in the external
	 * repositories.
	 */
	static BuddyUtil buddyUtil = null;

	/**
	 * Written into gcdIsMemberActive for new group members. The member queries select only rows
	 * with gcdIsMemberActive=1, and removal sets the flag to 0.
	 */
	final static int memberActive = 1;
	/**
	 * Number of trailing phone digits used as the lookup suffix; the pending-subscription methods
	 * hardcode the same 8. At most eight digits means the parsed suffix is at most 99,999,999,
	 * which stays within int range for Integer.parseInt.
	 */
	final int MIN_PHONE_LENGTH = 8;
	/**
	 * Shard count for vbBuddyList_N. A row for account A is stored in table A % 10, so account
	 * 1234 uses vbBuddyList_4.
	 */
	int totalTable = 10;

	/**
	 * Shard count for vbPendingSubscriberList_N, chosen by phone suffix % 100.
	 */
	int totalSubscribeTable=100;

	protected BuddyUtil() {

	}

	public static BuddyUtil getInstance() {
		return new BuddyUtil();
	}

	/**
	 * Creates the shared instance lazily under the class lock, so concurrent first callers get the
	 * same object.
	 */
	protected static synchronized BuddyUtil createInstance() {
		if (buddyUtil == null) {
			buddyUtil = new BuddyUtil();
		}
		return buddyUtil;
	}

	/**
	 * Get subscriber list from DB for search pending list
	 */
	public ArrayList<PendingSubscriptionInfoDTO> getSubscriberListByUsername(
			String pinNo) {
		// Returns the subscribers who are waiting for pinNo to join. It reads the suffix shard and
		// keeps the non-deleted rows whose stored number and pinNo agree at the end. The result is
		// null if parsing fails before the list is created, for example when pinNo holds a
		// non-digit. It is a partly filled list if the query fails midway.
		ArrayList<PendingSubscriptionInfoDTO> pendingSubscriberID = null;

		Connection cn = null;

		Statement stmt = null;
		Statement updateStmt = null;
		try {
			cn = databasemanager.DatabaseManager.getInstance().getConnection();
			stmt = cn.createStatement();
			updateStmt = cn.createStatement();

			String searchPiNo=pinNo;

			// Example: pinNo "8801712345678" has length 13 > 8, so the search uses "12345678". A
			// shorter number is used whole.
			int pinLength = pinNo.length();
			if (pinLength > MIN_PHONE_LENGTH) {
				searchPiNo = pinNo.substring(pinLength - MIN_PHONE_LENGTH);

			}
			int suffix=Integer.parseInt(searchPiNo);
			pendingSubscriberID = new ArrayList<PendingSubscriptionInfoDTO>();

			// Continuing the example: suffix 12345678 % 100 = 78, so the query reads
			// vbPendingSubscriberList_78. A leading zero is lost in parsing, so "01234567" gives
			// 1234567 and table 67.
			int tableIndex=(suffix) %totalSubscribeTable;

			
			StringBuilder sql=
			new StringBuilder("select  slPinNO,slSubscriberID,slBuddyName,slID,slIsDeleted from vbPendingSubscriberList_")
			.append(tableIndex)
			.append(" where   slPhoneSuffix=")
			.append(suffix);
			
			ResultSet rs = stmt.executeQuery(sql.toString());

			while (rs.next()) {
				// Soft-deleted rows are skipped here rather than in SQL; removePendingSubscription
				// only flags rows, and its daily purge removes them later.
				boolean isDeleted=rs.getBoolean(5);
				if(isDeleted){
					continue;
				}
				String pinInDb = rs.getString(1);

				boolean isBuddy=false;

				long id=rs.getLong(4);
				// Rows sharing the 8-digit suffix may still be different numbers, so the shorter
				// string must be a tail of the longer. Stored "01712345678" matches pinNo
				// "8801712345678", and stored "8801712345678" matches pinNo "01712345678". Stored
				// "9912345678" matches neither.
				if ( pinInDb.length()<= pinLength) {
					if(pinNo.endsWith(pinInDb)){
						isBuddy=true;
					}
				} 
				else if(pinInDb.endsWith(pinNo)){
					isBuddy=true;
				}
				
				if(isBuddy){
					String name = rs.getString(3);

					// Trims the contact name and drops one leading and one trailing double quote,
					// so "\"Ann\"" becomes Ann. A null or all-blank name is kept as it is.
					if (name != null && name.trim().length() > 0) {
						name = name.trim();

						if (name.startsWith("\"")) {
							name = name.substring(1);
						}
						if (name.endsWith("\"")) {
							name = name.substring(0, name.length() - 1);
						}
					}
					
					PendingSubscriptionInfoDTO dto=new PendingSubscriptionInfoDTO();
					// subscriberID is the user who saved this number, and nameInSubscriberContact
					// is the name that user gave it. slID keeps the row key for later updates.
					dto.subscriberID=rs.getLong(2);
					dto.nameInSubscriberContact=name;
					dto.slID=id;
					
					pendingSubscriberID.add(dto);

					logger.debug("found pending subscriber phone number:" + pinInDb);
				}
				
			}
			rs.close();

		} catch (Exception ex) {
			logger.fatal("Exception at getting pending buddy", ex);
		} finally {

			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ignored) {

				}
			}
			if (updateStmt != null) {
				try {
					updateStmt.close();
				} catch (Exception ignored) {

				}
			}
			if (cn != null) {
				try {
					DatabaseManager.getInstance().freeConnection(cn);
				} catch (Exception ignored) {

				}
			}

		}
		return pendingSubscriberID;
	}

	/**
	 * Turns each pending subscription into a two-way buddy relation for subscriberID, the account
	 * that has just appeared. Each entry inserts a row in subscriberID's shard pointing at the
	 * waiting subscriber, and a row in the waiting subscriber's shard pointing back. Each row
	 * takes a fresh blID from the vbBuddyList sequence. An exception stops the loop, so rows
	 * inserted before it remain.
	 */
	public void addBuddyList(
			ArrayList<PendingSubscriptionInfoDTO> pendingSubscriberID,
			long subscriberID) {
		// get connection from DB
		Connection cn = null;

		try {
			cn = databasemanager.DatabaseManager.getInstance().getConnection();

			long currentTime = System.currentTimeMillis();

			// The subscriber's shard stays the same for the whole loop, so its vbSequencer stamp
			// is deferred: it runs every 100 entries and once after the loop, not per row.
			int tableindex = (int) (subscriberID % totalTable);
			String sql = " ";

			PreparedStatement ps = null;
			int count=0;
			for (int i = 0; i < pendingSubscriberID.size(); i++) {
				PendingSubscriptionInfoDTO dto=pendingSubscriberID.get(i);
				// first insert for subscriber to buddy
				sql = "insert into vbBuddyList_"
						+ tableindex
						+ "(blID,blSubscriberID,blBuddyID,blLastModificationTime,blBuddyName) "
						+ "values(?,?,?,?,?)  ";

				ps = cn.prepareStatement(sql);
				ps.setLong(1, DatabaseManager.getInstance().getNextSequenceId(
						"vbBuddyList")); // blID
				ps.setLong(2, subscriberID); // bl SubscriberID
				ps.setLong(3, dto.subscriberID); // blBuddyID
				ps.setLong(4, currentTime); // modificationTime
				// The new user's own row gets an empty name, since that user has no contact name
				// for the subscriber. The reverse row below carries the name the waiting
				// subscriber saved.
				ps.setString(5, "");

				ps.executeUpdate();
				ps.close();

				String name = dto.nameInSubscriberContact;
				if (name != null && name.trim().length() > 0) {
					name = name.trim();

					if (name.startsWith("\"")) {
						name = name.substring(1);
					}
					if (name.endsWith("\"")) {
						name = name.substring(0, name.length() - 1);
					}
				}

				// Now insert vice versa
				int buddyIndex = (int) (dto.subscriberID % totalTable);
				// The reverse row goes into the waiting subscriber's shard, for example ID 57 →
				// vbBuddyList_7. Its name is the cleaned contact name.
				sql = "insert into vbBuddyList_"
						+ buddyIndex
						+ "(blID,blSubscriberID,blBuddyID,blLastModificationTime,blBuddyName) "
						+ "values(?,?,?,?,?)  ";

				ps = cn.prepareStatement(sql);
				ps.setLong(1, DatabaseManager.getInstance().getNextSequenceId(
						"vbBuddyList")); // blID
				ps.setLong(2, dto.subscriberID); // bl SubscriberID
				ps.setLong(3, subscriberID); // blBuddyID
				ps.setLong(4, currentTime); // modificationTime
				ps.setString(5, name);

				ps.executeUpdate();
				ps.close();
				// The buddy's shard is stamped right away. When it equals the subscriber's shard,
				// the periodic or final stamp covers it instead.
				if(buddyIndex!=tableindex){
					// update vbSequencer
					sql = "update vbSequencer set table_LastModificationTime = ?"
							+ " where table_name ='vbBuddyList_" + buddyIndex
							+ "'";

					ps = cn.prepareStatement(sql);
					ps.setLong(1, currentTime);
					ps.executeUpdate();
					ps.close();
				}
				count++;
				// After every 100 entries the subscriber's shard is stamped and currentTime is
				// refreshed. Rows inserted after that get the newer time, and the final stamp is
				// never older than any row it covers.
				if (count >= 100) {
					sql = "update vbSequencer set table_LastModificationTime = ?"
							+ " where table_name ='vbBuddyList_" + tableindex
							+ "'";

					ps = cn.prepareStatement(sql);
					
					ps.setLong(1, currentTime);
					ps.executeUpdate();
					ps.close();
					count = 0;
					currentTime = System.currentTimeMillis();
				}
			}

			// update vbSequencer
			sql = "update vbSequencer set table_LastModificationTime = ?"
					+ " where table_name ='vbBuddyList_" + tableindex + "'";

			// Final stamp for the subscriber's shard. It also runs when the list is empty, with
			// the time taken at the start.
			ps = cn.prepareStatement(sql);
			ps.setLong(1, currentTime);
			ps.executeUpdate();
			ps.close();

		} catch (Exception ex) {
			logger.fatal("Exception at Inserting in to Buddy List:",
					ex);
		} finally {

			if (cn != null) {
				try {
					DatabaseManager.getInstance().freeConnection(cn);
				} catch (Exception ignored) {
				}
			}

		}
	}

	/**
	 * Add a buddy relation in both directions and put it in the online buddy list
	 */

	public void addBuddy(long subscriberID,long buddyID,String name) {
		// get connection from DB
		Connection cn = null;

		// Adds subscriberID → buddyID with the given contact name, registers it in
		// BuddyListRepository and stamps the shard. For a distinct buddy it also adds the reverse
		// row. Nothing changes if a non-deleted forward row already exists.
		try {
			cn = databasemanager.DatabaseManager.getInstance().getConnection();
			PreparedStatement ps = null;
			// check already added or not
			int tableindex = (int) (subscriberID % totalTable);
			String sql ="select * from vbBuddyList_"+tableindex+" where blSubscriberID=? and blBuddyID=? and blIsDeleted=0";
			ps=cn.prepareStatement(sql);
			ps.setLong(1, subscriberID);
			ps.setLong(2, buddyID);
			ResultSet rs=ps.executeQuery();
			boolean alreadyAdded=false;
			// Only non-deleted rows count, so a buddy removed earlier through removeBuddy is added
			// again as a new row rather than revived.
			if(rs.next()){
				logger.debug("buddy added already");
				alreadyAdded=true;
			}
			ps.close();
			rs.close();

			if(alreadyAdded){
				return;
			}

			// All rows and stamps here use the current time plus 30,000 ms, so their modification
			// time is 30 seconds ahead of the clock.
			long currentTime = System.currentTimeMillis();
			//30 Seconds extra time added
			currentTime=currentTime+1000*30;

			// first insert for subscriber to buddy
			sql = "insert into vbBuddyList_"
					+ tableindex
					+ "(blID,blSubscriberID,blBuddyID,blLastModificationTime,blBuddyName) "
					+ "values(?,?,?,?,?)  ";

			ps = cn.prepareStatement(sql);
			ps.setLong(1, DatabaseManager.getInstance().getNextSequenceId(
					"vbBuddyList")); // blID
			ps.setLong(2, subscriberID); // bl SubscriberID
			ps.setLong(3, buddyID); // blBuddyID
			ps.setLong(4, currentTime); // modificationTime
			ps.setString(5, name); // name in contact list

			ps.executeUpdate();
			ps.close();

			//add in online buddy list

			BuddyInfoDTO buddyDTO=new BuddyInfoDTO();
			buddyDTO.buddyID=buddyID;
			buddyDTO.subscriberID=subscriberID;
			buddyDTO.buddyNameInContact=name;

			// The in-memory list is updated after the forward insert succeeds and before the
			// sequencer stamp. If the stamp then fails, the row and the memory entry exist without
			// the new stamp.
			BuddyListRepository.getInstance().addToBuddyList(buddyDTO);
			
			// update vbSequencer
			sql = "update vbSequencer set table_LastModificationTime = ?"
					+ " where table_name ='vbBuddyList_" + tableindex + "'";

			ps = cn.prepareStatement(sql);
			ps.setLong(1, currentTime);
			ps.executeUpdate();
			ps.close();
			// now insert reverse
			try {
				// A user adding themselves gets only the forward row. The reverse row has no name
				// column, and its failures are swallowed by the inner catch, so the forward
				// relation stays in place either way.
				if(buddyID!=subscriberID){
					tableindex=(int) (buddyID % totalTable);
					sql = "insert into vbBuddyList_"
							+ tableindex
							+ "(blID,blSubscriberID,blBuddyID,blLastModificationTime) "
							+ "values(?,?,?,?)  ";

					ps = cn.prepareStatement(sql);
					ps.setLong(1, DatabaseManager.getInstance().getNextSequenceId(
							"vbBuddyList")); // blID
					ps.setLong(2,buddyID); // bl SubscriberID
					ps.setLong(3, subscriberID ); // blBuddyID
					ps.setLong(4,currentTime); // modificationTime

					ps.executeUpdate();
					ps.close();
					//add in online buddy list

					buddyDTO=new BuddyInfoDTO();
					buddyDTO.buddyID=buddyID;
					buddyDTO.subscriberID=subscriberID;
					buddyDTO.buddyNameInContact=name;
					
					BuddyListRepository.getInstance().addToBuddyList(buddyDTO);

					// update vbSequencer
					sql = "update vbSequencer set table_LastModificationTime = ?"
							+ " where table_name ='vbBuddyList_" + tableindex + "'";

					ps = cn.prepareStatement(sql);
					ps.setLong(1, currentTime);
					ps.executeUpdate();
					ps.close();

				}
			} catch (Exception ignored) {

			}

		} catch (Exception ex) {
			logger.fatal("Exception at Inserting in to Buddy List:",
					ex);
		} finally {

			if (cn != null) {
				try {
					DatabaseManager.getInstance().freeConnection(cn);
				} catch (Exception ignored) {
				}
			}

		}
	}

	/**
	 * Update buddy status
	 */

	public void updateBuddyStatus(long subscriberID, long buddyID, byte status) {
		// get connection from DB
		Connection cn = null;

		// Sets the subscriber's status for the buddy and a matching status on the buddy's reverse
		// row. Each direction runs as its own batch: the row update plus its shard's sequencer
		// stamp.
		Statement stmt = null;
		try {
			cn = databasemanager.DatabaseManager.getInstance().getConnection();
			stmt = cn.createStatement();

			long currentTime = System.currentTimeMillis();

			int tableIndex =(int) (subscriberID % totalTable);

			String sql = "update  vbBuddyList_"+ tableIndex + " set blBuddyStatus="
					+ status
					+ ", blLastModificationTime=" + currentTime
					+ " where blSubscriberID=" + subscriberID
					+ " and blBuddyID=" + buddyID;

			// The first batch holds the update and the stamp for the subscriber's shard. It runs
			// before the reverse batch is built, so a failure on the reverse side leaves the
			// forward change applied.
			stmt.addBatch(sql);

			sql = "update vbSequencer set table_LastModificationTime = "
					+ currentTime + " where table_name ='vbBuddyList_"
					+ tableIndex + "'";
			stmt.addBatch(sql);
			stmt.executeBatch();

			//update buddy to subscriber relation as well
			byte buddyToSubscriberStatus=status;
			// The reverse row copies status 1 as it is; any other value becomes 2. Example: status
			// 3 writes 3 on the subscriber's row and 2 on the buddy's row.
			if(status!=1){
				buddyToSubscriberStatus=2;
			}

			tableIndex =(int) (buddyID % totalTable);

			sql = "update  vbBuddyList_"+ tableIndex + " set blBuddyStatus="
					+ buddyToSubscriberStatus
					+ ", blLastModificationTime=" + currentTime
					+ " where blSubscriberID=" + buddyID
					+ " and blBuddyID=" + subscriberID;

			stmt.addBatch(sql);

			sql = "update vbSequencer set table_LastModificationTime = "
					+ currentTime + " where table_name ='vbBuddyList_"
					+ tableIndex + "'";
			stmt.addBatch(sql);
			stmt.executeBatch();

			stmt.close();

		} catch (Exception ex) {
			logger.fatal("Exception at Updating buddy status ",
					ex);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ignored) {
				}
			}


			if (cn != null) {
				try {
					DatabaseManager.getInstance().freeConnection(cn);
				} catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * Update buddy name 
	 */
	public void updateBuddyName(long subscriberID, long buddyID, String buddyName) {
		// get connection from DB
		Connection cn = null;

		// Changes only the name the subscriber sees for the buddy. Nothing is written to the
		// buddy's reverse row, and only the subscriber's shard is stamped.
		try {
			cn = databasemanager.DatabaseManager.getInstance().getConnection();

			int tableIndex =(int) (subscriberID % totalTable);
			long currentTime = System.currentTimeMillis();

			String sql = "update  vbBuddyList_"+ tableIndex + " set blBuddyName=? ,blLastModificationTime=?"
					+ " where blSubscriberID=" + subscriberID
					+ " and blBuddyID=" + buddyID;

			PreparedStatement ps=cn.prepareStatement(sql);
			ps.setString(1, buddyName);
			ps.setLong(2, currentTime);
			ps.executeUpdate();
			ps.close();

			sql = "update vbSequencer set table_LastModificationTime = "
					+ currentTime + " where table_name ='vbBuddyList_"
					+ tableIndex + "'";

			ps=cn.prepareStatement(sql);
			ps.executeUpdate();
			ps.close();

		} catch (Exception ex) {
			logger.fatal("Exception at Updating buddy status ",
					ex);
		} finally {
			if (cn != null) {
				try {
					DatabaseManager.getInstance().freeConnection(cn);
				} catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * Soft-deletes buddy rows by setting blIsDeleted=1. buddyID -1 flags every row the subscriber
	 * owns. A positive buddyID flags that one row and the buddy's reverse row, stamping each
	 * shard. Other values flag only the matching forward row.
	 */
	public void removeBuddy(long subscriberID, long buddyID) {
		// get connection from DB
		Connection cn = null;
		PreparedStatement ps = null;
		try {
			cn = databasemanager.DatabaseManager.getInstance().getConnection();

			long currentTime = System.currentTimeMillis();

			int tableIndex = (int) (subscriberID % totalTable);

			String sql = "update  vbBuddyList_"
					+ tableIndex
					+ " set blIsDeleted=1, blLastModificationTime=? where blSubscriberID=?";

			// The tab before "and" is ordinary SQL whitespace. The third parameter is bound only
			// when the clause is present, so the statement and the bindings stay in step.
			if (buddyID != -1) {
				sql += "\tand blBuddyID=?";
			}

			ps = cn.prepareStatement(sql);
			ps.setLong(1, currentTime);
			ps.setLong(2, subscriberID);

			if (buddyID != -1) {
				ps.setLong(3, buddyID);
			}

			ps.executeUpdate();
			ps.close();

			sql = "update vbSequencer set table_LastModificationTime = ?"
					+ " where table_name =?";

			ps = cn.prepareStatement(sql);

			ps.setLong(1, currentTime);
			ps.setString(2, "vbBuddyList_" + tableIndex);
			ps.executeUpdate();
			ps.close();
			// For -1 the reverse rows stay untouched, because the condition requires a positive
			// ID. A buddyID of 0 takes neither branch, so only the forward update runs.
			if (buddyID > 0) {

				tableIndex = (int) (buddyID % totalTable);
				int i=1;

				sql = "update  vbBuddyList_"
						+ tableIndex
						+ " set blIsDeleted=1, blLastModificationTime=? where blSubscriberID=?";

				sql += "\tand blBuddyID=?";

				ps=cn.prepareStatement(sql);

				// Parameters are bound in placeholder order: time, then owner (the buddy), then
				// target (the subscriber), which selects the reverse row.
				ps.setLong(i++, currentTime);
				ps.setLong(i++, buddyID);
				ps.setLong(i++, subscriberID);

				ps.executeUpdate();
				ps.close();

				sql = "update vbSequencer set table_LastModificationTime = ?"
						+ " where table_name =?";
				ps=cn.prepareStatement(sql);

				ps.setLong(1, currentTime);
				ps.setString(2, "vbBuddyList_" + tableIndex);
				ps.executeUpdate();
				ps.close();

			}

		} catch (Exception ex) {
			logger.fatal("Exception at Updating buddy status ",
					ex);
		} finally {

			if (cn != null) {
				try {
					DatabaseManager.getInstance().freeConnection(cn);
				} catch (Exception ignored) {
				}
			}

		}
	}

	/**
	 * block/unblock  buddy list
	 * @param srcClientID
	 * @param buddyIDList
	 * @param status
	 */
	public boolean blockUnblockBuddyList(long srcClientID,ArrayList<Long> buddyIDList, int status) {
		// Writes the same status to each listed buddy row of srcClientID, and stamps the shard, in
		// one batch. Returns true once the batch runs and false on any exception. An empty list
		// still stamps the shard and returns true.
		Connection cn = null;
		Statement stmt = null;

		try {
			cn = DatabaseManager.getInstance().getConnection();
			stmt = cn.createStatement();

			long currentTime = System.currentTimeMillis();
			int tableIndex=(int)(srcClientID%totalTable);
			for(int i=0;i<buddyIDList.size();i++){
				String sql = "update vbBuddyList_"+tableIndex+" set "
						+ " blBuddyStatus="+status
						+ ", blLastModificationTime="+currentTime
						+" where blSubscriberID ="+srcClientID+" and blBuddyID="+buddyIDList.get(i);
				stmt.addBatch(sql);
			}

			String sql = "update vbSequencer set table_LastModificationTime="+currentTime
					+ " where table_name='vbBuddyList_" + tableIndex + "'";

			stmt.addBatch(sql);

			stmt.executeBatch();
			stmt.clearBatch();

			return true;
		} catch (Exception ex) {
			logger.fatal("Exception at block/unblock buddy list.", ex);
		} finally {

			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ignored) {

				}
			}

			if (cn != null) {
				try {
					DatabaseManager.getInstance().freeConnection(cn);
				} catch (Exception ignored) {

				}
			}
		}
		return false;
	}

	
	/**
	 * 
	 * @param subscriberToUser : who subscribe to user
	 * @param subscriberID : pending subscriber id
	 * @param buddyName :buddy name in subscriber contact
	 */

	public void addToPendingSubscriptionNew(String subscriberToUser, long subscriberID, String buddyName){

		// Records that subscriberID has saved the phone number subscriberToUser under buddyName.
		// Unlike addToPendingSubscription, it does not load the subscriber's existing rows when no
		// cache entry exists, so the duplicate check sees only entries added since then. Numbers
		// that reduce to nothing, contain other characters or exceed 20 digits are ignored.
		Connection cn=null;
		ResultSet rs=null;
		try{
			String number = getNumberWithoutSpecialCharacter(subscriberToUser);

			if (number == null || number.length() == 0 || number.length() > 20) {
				return;
			}
			cn = DatabaseManager.getInstance().getConnection();

			PreparedStatement ps = null;

			// The cache maps subscriber ID to a PendingSubscriberDTO, whose contactNumber map
			// groups entries by 8-digit suffix. A missing entry is created and published before
			// any row is written.
			PendingSubscriberDTO dto=BuddyAndSubscriptionUpdater.pendingSubscriberDTOBySubscriberID.get(subscriberID);

			boolean hasExistingInfo=true;
			if(dto==null){
				hasExistingInfo=false;
				dto=new PendingSubscriberDTO();
				BuddyAndSubscriptionUpdater.pendingSubscriberDTOBySubscriberID.put(subscriberID, dto);
			}
			
			String suffixNumber=number;
			if(number.length()>8){
				suffixNumber=number.substring(number.length()-8);
			}
			// A non-digit suffix cannot occur, because getNumberWithoutSpecialCharacter keeps only
			// digits. At most eight digits always parse to an int.
			int suffix=Integer.parseInt(suffixNumber);

			String name=buddyName;

			if(name!=null && name.trim().length()>0){
				name=name.trim();

				if(name.startsWith("\"")){
					name=name.substring(1);
				}
				if(name.endsWith("\"")){
					name=name.substring(0,name.length()-1);
				}
			}
			int tableIndex=suffix%totalSubscribeTable;
			
			logger.debug("table index  :"+tableIndex+" new name:"+name);
			// A duplicate means the same subscriber and the exact same cleaned number. Numbers
			// that share a suffix but differ elsewhere fall through to a new insert.
			ArrayList<PendingSubscriptionInfoDTO> list=dto.contactNumber.get(suffix);
			if(list!=null && list.size()>0){
				for(int i=0;i<list.size();i++){
					PendingSubscriptionInfoDTO pendingSubDTO=list.get(i);
					if(pendingSubDTO.contactNumber.equals(number)){
						//change name if different
						try {
							
						
							// An existing entry only has its stored name updated in the table and
							// cache, when the name differs. Errors in that update are swallowed,
							// and the method returns without inserting.
							if (pendingSubDTO.nameInSubscriberContact == null
									|| !pendingSubDTO.nameInSubscriberContact.equals(name)) {
								StringBuilder sql = new StringBuilder("update vbPendingSubscriberList_")
								.append(tableIndex)
								.append(" set slBuddyName=? where slID=")
								.append(pendingSubDTO.slID);

								logger.debug(sql);

								ps = cn.prepareStatement(sql.toString());
								ps.setString(1, name);
								ps.executeUpdate();
								ps.close();
								pendingSubDTO.nameInSubscriberContact = name;

							}

						} catch (Exception e) {
							
						} finally {
							if (ps != null) {
								try {
									ps.close();
								} catch (Exception e) {

								}
							}
						}
						logger.debug("Already Added in the List for phone number:"
								+ number + " subscriber Id:" + subscriberID);
						
						return;
					}
				}
			}
		

			// The new row goes into the shard picked by the suffix. slPhoneSuffix stores the
			// parsed suffix, which getSubscriberListByUsername and removePendingSubscription use
			// to find it.
			String sql =
			"insert into vbPendingSubscriberList_"
			+ tableIndex
			+ "(slID,slPinNO,slSubscriberID,slBuddyName,slPhoneSuffix) values(?,?,?,?,?)";

			ps = cn.prepareStatement(sql);

			long slID = DatabaseManager.getInstance().getNextSequenceId("vbPendingSubscriberList");
			ps.setLong(1, slID);
			ps.setString(2, number);
			ps.setLong(3, subscriberID);
			ps.setString(4, name);
			ps.setInt(5, suffix);

			ps.executeUpdate();
			ps.close();

			// The cache is updated only after the insert succeeds. A failed insert leaves the
			// cache without the entry, so a later call tries again.
			if(list==null){
				list=new ArrayList<PendingSubscriptionInfoDTO>();
				dto.contactNumber.put(suffix, list);
			}
			PendingSubscriptionInfoDTO pendingSubDTO=new PendingSubscriptionInfoDTO();
			pendingSubDTO.slID=slID;
			pendingSubDTO.contactNumber=number;
			pendingSubDTO.nameInSubscriberContact=name;

			list.add(pendingSubDTO);

			long currentTimeMillis = System.currentTimeMillis();
			dto.lastUpdateTime=currentTimeMillis;

		}catch (Exception ex) {
			logger.fatal(
					"Exception at Inserting into pending subscription list:",
					ex);
		} finally {
			if (cn != null) {
				try {
					DatabaseManager.getInstance().freeConnection(cn);
				} catch (Exception ignored) {

				}
			}
		}
	}
	/**
	 * Add an entry to the Pending subscription table
	 */

	public void addToPendingSubscription(String subscriberToUser, long subscriberID, String buddyName){

		// Same as addToPendingSubscriptionNew, except that the first time a subscriber is seen,
		// all of their non-deleted rows are loaded from every shard. This seeds the cache before
		// the duplicate check.
		Connection cn=null;
		ResultSet rs=null;
		try{
			String number = getNumberWithoutSpecialCharacter(subscriberToUser);

			if (number == null || number.length() == 0 || number.length() > 20) {
				return;
			}
			cn = DatabaseManager.getInstance().getConnection();

			PreparedStatement ps = null;

			PendingSubscriberDTO dto=BuddyAndSubscriptionUpdater.pendingSubscriberDTOBySubscriberID.get(subscriberID);

			boolean hasExistingInfo=true;
			if(dto==null){
				hasExistingInfo=false;
				dto=new PendingSubscriberDTO();
				BuddyAndSubscriptionUpdater.pendingSubscriberDTOBySubscriberID.put(subscriberID, dto);
			}
			if(!hasExistingInfo){
				//load all data in memory for this user
				for(int i=0;i<totalSubscribeTable;i++){

					StringBuilder checkSQL = new StringBuilder("select slID,slPinNO,slPhoneSuffix,slBuddyName,slIsDeleted")
					.append(" from vbPendingSubscriberList_").append(i)
					.append(" where   slSubscriberID=? ");
					ps = cn.prepareStatement(checkSQL.toString());
					ps.setLong(1, subscriberID);

					rs=ps.executeQuery();

					while(rs.next()){
						boolean isDeleted=rs.getBoolean(5);
						if(isDeleted){
							continue;
						}

						String pinNumber=rs.getString(2);
						int suffixOfNumber=rs.getInt(3);

						// Entries are grouped by the stored slPhoneSuffix, the same key the insert
						// path uses, so loaded and newly added entries end up in one list.
						ArrayList<PendingSubscriptionInfoDTO> list=dto.contactNumber.get(suffixOfNumber);
						if(list==null){
							list=new ArrayList<PendingSubscriptionInfoDTO>();
							dto.contactNumber.put(suffixOfNumber, list);
						}

						PendingSubscriptionInfoDTO pendingSubDTO=new PendingSubscriptionInfoDTO();
						pendingSubDTO.slID=rs.getLong(1);
						pendingSubDTO.contactNumber=pinNumber;
						pendingSubDTO.nameInSubscriberContact=rs.getString(4);

						list.add(pendingSubDTO);
					}
					rs.close();
					ps.close();
				}
			}
			String suffixNumber=number;
			if(number.length()>8){
				suffixNumber=number.substring(number.length()-8);
			}
			// Parsing is wrapped here, so a failure leaves suffix at -1 instead of leaving the
			// method. With at most eight digits after cleaning, the parse succeeds.
			int suffix=-1;
			try{
				suffix=Integer.parseInt(suffixNumber);
			}catch(Exception e){
				
			}

			String name=buddyName;

			if(name!=null && name.trim().length()>0){
				name=name.trim();

				if(name.startsWith("\"")){
					name=name.substring(1);
				}
				if(name.endsWith("\"")){
					name=name.substring(0,name.length()-1);
				}
			}
			int tableIndex=suffix%totalSubscribeTable;
			
			logger.debug("table index  :"+tableIndex+" new name:"+name);
			ArrayList<PendingSubscriptionInfoDTO> list=dto.contactNumber.get(suffix);
			if(list!=null && list.size()>0){
				for(int i=0;i<list.size();i++){
					PendingSubscriptionInfoDTO pendingSubDTO=list.get(i);
					if(pendingSubDTO.contactNumber.equals(number)){
						//change name if different
						try {
							
						
							if (pendingSubDTO.nameInSubscriberContact == null
									|| !pendingSubDTO.nameInSubscriberContact.equals(name)) {
								StringBuilder sql = new StringBuilder("update vbPendingSubscriberList_")
								.append(tableIndex)
								.append(" set slBuddyName=? where slID=")
								.append(pendingSubDTO.slID);

								logger.debug(sql);

								ps = cn.prepareStatement(sql.toString());
								ps.setString(1, name);
								ps.executeUpdate();
								ps.close();
								pendingSubDTO.nameInSubscriberContact = name;

							}

						} catch (Exception e) {
							
						} finally {
							if (ps != null) {
								try {
									ps.close();
								} catch (Exception e) {

								}
							}
						}
						logger.debug("Already Added in the List for phone number:"
								+ number + " subscriber Id:" + subscriberID);
						
						return;
					}
				}
			}
		

			String sql =
			"insert into vbPendingSubscriberList_"
			+ tableIndex
			+ "(slID,slPinNO,slSubscriberID,slBuddyName,slPhoneSuffix) values(?,?,?,?,?)";

			ps = cn.prepareStatement(sql);

			long slID = DatabaseManager.getInstance().getNextSequenceId("vbPendingSubscriberList");
			ps.setLong(1, slID);
			ps.setString(2, number);
			ps.setLong(3, subscriberID);
			ps.setString(4, name);
			ps.setInt(5, suffix);

			ps.executeUpdate();
			ps.close();

			if(list==null){
				list=new ArrayList<PendingSubscriptionInfoDTO>();
				dto.contactNumber.put(suffix, list);
			}
			PendingSubscriptionInfoDTO pendingSubDTO=new PendingSubscriptionInfoDTO();
			pendingSubDTO.slID=slID;
			pendingSubDTO.contactNumber=number;
			pendingSubDTO.nameInSubscriberContact=name;

			list.add(pendingSubDTO);

			long currentTimeMillis = System.currentTimeMillis();
			dto.lastUpdateTime=currentTimeMillis;

		}catch (Exception ex) {
			logger.fatal(
					"Exception at Inserting into pending subscription list:",
					ex);
		} finally {
			if (cn != null) {
				try {
					DatabaseManager.getInstance().freeConnection(cn);
				} catch (Exception ignored) {

				}
			}
		}
	}

	/**
	 * Strips leading '+', '-', ' ', '(' and ')' and inner spaces from a phone number.
	 * @return the digits only, or null if any other character is found
	 */
	private String getNumberWithoutSpecialCharacter(
			String subscriberToUser) {
		// Two passes: the first skips a prefix made of '+', '-', ' ', '(' and ')'. The second
		// keeps digits and drops spaces, and any other character returns null. "+ 8801712 345678"
		// → "8801712345678"; "+1 (555) 123" → null, because '(' appears after a digit; "+--" → "".
		StringBuffer buffer = new StringBuffer();
		int i=0;
		for(i=0; i<subscriberToUser.length(); i++){
			char c = subscriberToUser.charAt(i);
			if (c == '+' || c=='-' || c==' ' || c=='(' || c==')'){
				continue;
			}else{
				break;
			}
		}
		for(; i<subscriberToUser.length(); i++){
			char c = subscriberToUser.charAt(i);
			if(c >= '0' && c <= '9'){
				buffer.append(c);
			}else if(c==' '){
				continue;
			}else{
				return null;
			}
		}
		return buffer.toString();	
	}

	/**
	 * 
	 * @param pinNO pending subscription phone number
	 * @param subscriberID -1 if needed to be removed from every table
	 */
	public void removePendingSubscription(String pinNO,
			long subscriberID) {
		// get connection from DB
		Connection cn = null;

		// Soft-deletes pending entries for the number pinNO in its suffix shard. A specific
		// subscriberID limits this to that subscriber; -1 flags every row with that suffix. The
		// matching cache entry is removed afterwards.
		Statement stmt = null;
		try {
			cn = DatabaseManager.getInstance().getConnection();
			stmt=cn.createStatement();

			long currentTime = System.currentTimeMillis();
			String sql=null;
		
			String suffixNumber=pinNO;
			if(pinNO.length()>8){
				suffixNumber=pinNO.substring(pinNO.length()-8);
			}
			int suffix=Integer.parseInt(suffixNumber);
			
			int tableIndex =suffix % totalSubscribeTable;
		
			// Both forms match on slPhoneSuffix alone, so any different number with the same last
			// eight digits in that shard is flagged as well.
			if(subscriberID!=-1){
				sql="update   vbPendingSubscriberList_"+tableIndex+" set slIsDeleted=1  where    slPhoneSuffix ="+suffix+
				"   and  slSubscriberID="+subscriberID;
				
			}
			else{
				sql="update   vbPendingSubscriberList_"+tableIndex+" set slIsDeleted=1  where   slPhoneSuffix ="+suffix;
				
		
			}
			
			stmt.addBatch(sql);

			// At most once a day, tracked in BuddyAndSubscriptionUpdater.lastClearingTime, flagged
			// rows are purged from all 100 shards. The purge statements follow the soft delete in
			// the same batch, so the rows just flagged are purged too.
			if(BuddyAndSubscriptionUpdater.lastClearingTime<=currentTime-MILLIS_IN_DAY){
				//clear deleted pending subscription table
				logger.debug("deleting deleted pending subscripton");
				
					for(int i=0;i<totalSubscribeTable;i++){
						sql="delete from vbPendingSubscriberList_"+i+" where slIsDeleted=1";
						
						stmt.addBatch(sql);
					}
					BuddyAndSubscriptionUpdater.lastClearingTime=currentTime;
			}
			
			stmt.executeBatch();
			stmt.clearBatch();
			stmt.close();
			
			//remove data from memory
			if(subscriberID!=-1){
				// Only the cache of the named subscriber is pruned; with -1 the cache is left as
				// is. pinNO is compared exactly as passed, without the cleaning that
				// addToPendingSubscription applies.
				PendingSubscriberDTO dto=BuddyAndSubscriptionUpdater.pendingSubscriberDTOBySubscriberID.get(subscriberID);
				if(dto!=null){
					ArrayList<PendingSubscriptionInfoDTO> list=dto.contactNumber.get(suffix);
					
					if(list!=null && list.size()>0){
						for(int i=0;i<list.size();i++){
							if(list.get(i).contactNumber.equals(pinNO)){
								// Removes only the first matching entry, then stops, so the index
								// shift after list.remove cannot skip an element.
								list.remove(i);
								break;
							}
						}
						
					}
					
				}
			}
			

		} catch (Exception ex) {
			logger.fatal(
					"Exception at Removing buddy from pending subscription list:",
					ex);
		} finally {

			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ignored) {

				}
			}
			if (cn != null) {
				try {
					DatabaseManager.getInstance().freeConnection(cn);
				} catch (Exception ignored) {

				}
			}

		}
	}

	/**
	 * Writes a new group row, one membership row per listed member and, for groupType below 3, an
	 * action-type-0 notification for every member but the creator. Each member PIN is resolved to
	 * an account through PinRepository.
	 */
	public void createGroupChat(GroupChatDTO dto) {
		// get connection from DB
		Connection cn = null;
		try {
			String sql = "";

			cn = DatabaseManager.getInstance().getConnection();

			PinDTO pinDTOofSender = PinRepository.getInstance().getPinByPinNO(
					dto.fromUser);

			long groupCreatorID = pinDTOofSender.pinAccountID;

			sql = "insert into vbGroupChat(gcID,gcTopic,gcCreator,gcGroupType,gcPrivateKey,gcPublicKey,gcRandomSeed) values(?,?,?,?,?,?,?) ";
			PreparedStatement ps = cn.prepareStatement(sql);

			ps.setLong(1, dto.groupID);
			ps.setString(2, new String(dto.groupChatTopicName));
			ps.setString(3, dto.fromUser);
			ps.setInt(4, dto.groupType);

			String privateKey="";
			String publicKey="";
			String randomSeed="";

			// Keys are saved as the decimal text of the BigIntegers only when e2e is 1; otherwise
			// empty strings. getGroupChatDetails treats any non-empty column as end-to-end and
			// parses it back.
			if(dto.e2e==1){
				privateKey=dto.privateKey.toString();
				publicKey=dto.publicKey.toString();
				randomSeed=dto.randomSeed.toString();
			}

			ps.setString(5, privateKey);
			ps.setString(6, publicKey);
			ps.setString(7, randomSeed);

			ps.execute();
			ps.close();

			sql="insert into vbGroupChatDetails(gcdID,gcdGroupId,gcdMemberId,gcdIsMemberActive,gcdIsAdmin) values(?,?,?,?,?)  ";
			ps=cn.prepareStatement(sql);

			String memebers="";
			boolean addcoma=false;
			for(int i=0;i<dto.memberList.size();i++){

				String memberPin=dto.memberList.get(i);

				PinDTO pinDTO=PinRepository.getInstance().getPinByPinNO(memberPin);
				long memberID=pinDTO.pinAccountID;

				int admin=0;

				// A member is an admin if they are the creator or appear in adminList, so the
				// creator never needs to be listed there.
				if(memberID==groupCreatorID){
					admin=1;
				}
				if(dto.adminList!=null && dto.adminList.contains(memberPin)){
					admin=1;
				}
				ps.setLong(1,DatabaseManager.getInstance().getNextSequenceId("vbGroupChatDetails"));
				ps.setLong(2,dto.groupID);
				ps.setLong(3, memberID);
				ps.setInt(4, memberActive);
				ps.setInt(5, admin);

				ps.addBatch();

				if(addcoma){
					memebers+=",";
				}
				// Builds the comma-joined PIN list, for example ["a","b","c"] → "a,b,c". Every
				// notification row stores it, and the reader splits it on commas.
				memebers+=memberPin;
				addcoma=true;
			}
			ps.executeBatch();
			ps.clearBatch();
			ps.close();

			// now insert data for pending notification
			if(dto.groupType<3){
				// The creator is skipped by account ID, so a PIN listed twice for the creator
				// still produces no notification for them.
				sql = "insert into vbGroupChatPendingNotification(gcpnID,gcpnGroupID,gcpnMemberID,gcpnTimestamp,gcpnActionType,gcpnMembers,gcpnActionPerformedBy,gcpnIsDeleted)"
						+ "values(?,?,?,?,?,?,?,?)";

				ps = cn.prepareStatement(sql);

				PinDTO pinDTO;
				for (int i = 0; i < dto.memberList.size(); i++) {
					pinDTO = PinRepository.getInstance().getPinByPinNO(
							dto.memberList.get(i));
					long memberID = pinDTO.pinAccountID;
					if (memberID != groupCreatorID) {
						ps.setLong(1, DatabaseManager.getInstance()
								.getNextSequenceId(
										"vbGroupChatPendingNotification"));
						ps.setLong(2, dto.groupID);
						ps.setLong(3, memberID);
						ps.setLong(4, dto.timeStamp);
						ps.setInt(5, 0);
						ps.setString(6, memebers);
						ps.setString(7, dto.fromUser);
						ps.setInt(8, 0);

						ps.addBatch();
					}
				}
				ps.executeBatch();
				ps.close();
			}
		} catch (Exception ex) {
			logger.fatal("Caution: Exception at Inserting data to Group chat List to create groupchat:",ex);
		} finally {
			if (cn != null) {
				try {
					DatabaseManager.getInstance().freeConnection(cn);
				} catch (Exception ignored) {

				}
			}
		}
	}

	/**
	 * Adds the listed PINs as active members and queues notifications. The passed list is changed
	 * in place: PINs that are already active members are removed from it. If none remain, the
	 * method returns before writing.
	 */
	public void addMembertoGroup(ArrayList<String> membersPinList, String senderPin,
			long groupID, long timestamp) {
		// get connection from DB
		Connection cn = null;
		try {
			String sql = "";

			String currentMembersPinsStr = "";
			String newMembersPinsStr ="";
			ArrayList<Long> oldMemberAccountIDList = new ArrayList<Long>();
			boolean addComma = false;
			cn = DatabaseManager.getInstance().getConnection();
			PinDTO senderpinDTO = PinRepository.getInstance().getPinByPinNO(senderPin);
			long senderAccountID = senderpinDTO.pinAccountID;

			sql = "select gcdMemberID from vbGroupChatDetails where gcdIsMemberActive=1 and gcdGroupId="+groupID;

			Statement stmt = cn.createStatement();

			ResultSet rs = stmt.executeQuery(sql);
			
			int groupType=-1;


			while (rs.next()) {
				Long id = rs.getLong(1);
				
				PinDTO pinDTO=PinRepository.getInstance().getPinByAccountID(id);
				// Each existing member is resolved by account ID to a PIN and compared against the
				// request. Every existing ID is also collected for the notifications to old
				// members below.
				if(membersPinList.contains(pinDTO.pinNO)){
					membersPinList.remove(pinDTO.pinNO);
				}
				
				oldMemberAccountIDList.add(id);
				String oldmemberPin = pinDTO.pinNO;
				if (addComma) {
					currentMembersPinsStr += ",";
				}

				currentMembersPinsStr += oldmemberPin;
				addComma = true;
			}
			rs.close();

			if(membersPinList.size()==0){
				return;
			}
			//now add new members to membership table
			
			
			boolean addCommaMemberPin = false;
					
			if (membersPinList.size() > 0) {
				for (int i = 0; i < membersPinList.size(); i++) {
					String newmemberPin = membersPinList.get(i);

					sql = "insert into vbGroupChatDetails(gcdID,gcdGroupId,gcdMemberId,gcdIsMemberActive) values(?,?,?,?)  ";

					PreparedStatement ps = cn.prepareStatement(sql);
					ps.setLong(1, DatabaseManager.getInstance().getNextSequenceId("vbGroupChatDetails"));
					ps.setLong(2, groupID);
					
					
					PinDTO pinDTO=PinRepository.getInstance().getPinByPinNO(newmemberPin);
					
					ps.setLong(3, pinDTO.pinAccountID);
					ps.setInt(4, memberActive);
					ps.executeUpdate();
					ps.close();

					// currentMembersPinsStr grows from the old members to the full new membership,
					// because the new members need the complete list. newMembersPinsStr holds only
					// the additions, because old members only need those.
					if (addComma) {
						currentMembersPinsStr += ",";
					}
					if(addCommaMemberPin){
						newMembersPinsStr+=",";
					}
					newMembersPinsStr+=newmemberPin;
					currentMembersPinsStr += newmemberPin;
					addComma = true;
					addCommaMemberPin=true;
				}
			}

			GroupChatDTO groupDTO = GroupChatUpdater.getInstance().getGroupChatDTO(groupID);
			// The group type comes from GroupChatUpdater's copy, not from vbGroupChat. For types 3
			// and up the membership rows are written but no notifications are queued.
			if (groupDTO.groupType < 3) {

				PinDTO pinDTO;

				for (int i = 0; i < membersPinList.size(); i++) {
					pinDTO = PinRepository.getInstance().getPinByPinNO(
							membersPinList.get(i));
					long newMemberID = pinDTO.pinAccountID;
					sql = "insert into vbGroupChatPendingNotification(gcpnID,gcpnGroupID,gcpnMemberID,gcpnTimestamp,gcpnActionType,gcpnMembers,gcpnActionPerformedBy,gcpnIsDeleted)"
							+ "values(?,?,?,?,?,?,?,?)";

					PreparedStatement ps = cn.prepareStatement(sql);

					ps.setLong(1, DatabaseManager.getInstance().getNextSequenceId("vbGroupChatPendingNotification"));
					ps.setLong(2, groupID);
					ps.setLong(3, newMemberID);
					ps.setLong(4, timestamp);
					ps.setInt(5, 0);
					ps.setString(6, currentMembersPinsStr);
					ps.setString(7, senderPin);
					ps.setInt(8, 0);

					ps.executeUpdate();
					ps.close();
				}

				// Old members other than the sender get action type 2 with just the new PINs. New
				// members got action type 0 above with the full list.
				for (int i = 0; i < oldMemberAccountIDList.size(); i++) {
					long memberID = oldMemberAccountIDList.get(i);

					if (senderAccountID == memberID) {
						continue;
					}
					long gcpnID = DatabaseManager.getInstance()
							.getNextSequenceId( "vbGroupChatPendingNotification");

					sql = "insert into vbGroupChatPendingNotification(gcpnID,gcpnGroupID,gcpnMemberID,gcpnTimestamp,gcpnActionType,gcpnMembers,gcpnActionPerformedBy,gcpnIsDeleted)"
							+ "values(?,?,?,?,?,?,?,?)";

					PreparedStatement ps = cn.prepareStatement(sql);
					ps.setLong(1, gcpnID);
					ps.setLong(2, groupID);
					ps.setLong(3, memberID);
					ps.setLong(4, timestamp);
					ps.setInt(5, 2);
					ps.setString(6, newMembersPinsStr);
					ps.setString(7, senderPin);
					ps.setInt(8, 0);

					ps.executeUpdate();
					ps.close();

				}

			}

		} catch (Exception ex) {
			logger.fatal("Exception at adding member from group:", ex);
		} finally {

			if (cn != null) {
				try {
					DatabaseManager.getInstance().freeConnection(cn);
				} catch (Exception ignored) {

				}
			}
		}
	}

	/**
	 * Deactivates the listed members and clears their admin flag. For groupType below 3 it then
	 * notifies every member who was active before the change, except the sender, with action type
	 * 3 and the removed PINs.
	 */
	public void removeMemberFromGroup(ArrayList<String> memberPinList,
			String senderPin, long groupID, long timestamp) {
		// get connection from DB
		Connection cn = null;
		Statement stmt = null;

		try {
			cn = DatabaseManager.getInstance().getConnection();
			PinDTO senderpinDTO = PinRepository.getInstance().getPinByPinNO(
					senderPin);
			long senderAccountID = senderpinDTO.pinAccountID;

			String sql = "";

			ArrayList<Long> currentMemberAccountIDList = new ArrayList<Long>();

			sql = "SELECT gcdMemberID  from vbGroupChatDetails where gcdIsMemberActive=1 and  gcdGroupID="+groupID;

			stmt = cn.createStatement();
			
			ResultSet rs = stmt.executeQuery(sql);

			// The member list is read before the deactivation batch, so the removed members
			// themselves are also notified of their removal.
			while (rs.next()) {
				Long id = rs.getLong(1);

				currentMemberAccountIDList.add(id);
			}

			rs.close();

			
			// update old member in group with new info for remove
			String members = "";
			boolean addSemicolon = false;
			
			for (int i = 0; i < memberPinList.size(); i++) {
				PinDTO memberPinDTO = PinRepository.getInstance().getPinByPinNO(memberPinList.get(i));
				long memberAccountID = memberPinDTO.pinAccountID;

				// Members stay in vbGroupChatDetails with gcdIsMemberActive=0 rather than being
				// deleted, so every query that filters on the active flag stops returning them.
				sql = "UPDATE vbGroupChatDetails gcd SET gcd.gcdIsMemberActive=0,gcdIsAdmin=0  where gcd.gcdMemberID="
						+ memberAccountID
						+ " AND gcd.gcdGroupID="
						+ groupID;

				if (addSemicolon) {
					members += ",";
				}
				addSemicolon = true;
				members += memberPinList.get(i);

				stmt.addBatch(sql);
			}
			stmt.executeBatch();
			stmt.clearBatch();
			stmt.close();
			
			GroupChatDTO groupDTO = GroupChatUpdater.getInstance().getGroupChatDTO(groupID);
			
			if (groupDTO.groupType < 3) {
				for (int i = 0; i < currentMemberAccountIDList.size(); i++) {
					long memberID = currentMemberAccountIDList.get(i);

					if (senderAccountID == memberID) {
						continue;
					}

					sql = "insert into vbGroupChatPendingNotification(gcpnID,gcpnGroupID,gcpnMemberID,gcpnTimestamp,gcpnActionType,gcpnMembers,gcpnActionPerformedBy,gcpnIsDeleted)"
							+ "values(?,?,?,?,?,?,?,?)";

					PreparedStatement ps = cn.prepareStatement(sql);
					ps.setLong(1, DatabaseManager.getInstance()
							.getNextSequenceId(
									"vbGroupChatPendingNotification"));
					ps.setLong(2, groupID);
					ps.setLong(3, memberID);
					ps.setLong(4, timestamp);
					ps.setInt(5, 3);
					ps.setString(6, members);
					ps.setString(7, senderPin);
					ps.setInt(8, 0);
					ps.executeUpdate();
					ps.close();
				}
			}

		} catch (Exception ex) {
			logger.fatal("Exception at removing member from group:",
					ex);
		} finally {

			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ignored) {

				}
			}
			if (cn != null) {
				try {
					DatabaseManager.getInstance().freeConnection(cn);
				} catch (Exception ignored) {

				}
			}
		}
	}

	/**
	 * Grants admin to the listed PINs and notifies the other active members with action type 10.
	 * The passed list is changed in place: PINs that are already admins are removed from it. If
	 * none remain, the method returns early.
	 */
	public void addAdminToGroup(ArrayList<String> adminPinList, String senderPin,
			long groupID, long timestamp) {
		// get connection from DB
		Connection cn = null;
		try {
			String sql = "";

			String newAdminPinsStr = "";
			ArrayList<Long> memberList = new ArrayList<Long>();
			boolean addComma = false;
			cn = DatabaseManager.getInstance().getConnection();
			PinDTO senderpinDTO = PinRepository.getInstance().getPinByPinNO(senderPin);
			long senderAccountID = senderpinDTO.pinAccountID;

			sql = "select gcdMemberID,gcdIsAdmin from vbGroupChatDetails where  gcdIsMemberActive=1 and gcdGroupId="+groupID;

			Statement stmt = cn.createStatement();

			ResultSet rs = stmt.executeQuery(sql);

			while (rs.next()) {
				Long id = rs.getLong(1);
				
				PinDTO pinDTO=PinRepository.getInstance().getPinByAccountID(id);
				int isAdmin=rs.getInt(2);
				if(isAdmin==1 && adminPinList.contains(pinDTO.pinNO)){
					adminPinList.remove(pinDTO.pinNO);
				}

				memberList.add(id);
			}
			rs.close();

			if(adminPinList.size()==0){
				return;
			}

			PinDTO pinDTO;

			boolean addCommaMemberPin = false;

			// The update matches only active members of this group, so a PIN that is not an active
			// member is counted in the notification text but its row is not changed.
			sql = "update  vbGroupChatDetails set gcdIsAdmin=1  where  gcdIsMemberActive=1 and gcdGroupId="
					+ groupID + " and gcdMemberId =? ";			


			PreparedStatement ps = cn.prepareStatement(sql);
			for (int i = 0; i < adminPinList.size(); i++) {
				String newmemberPin = adminPinList.get(i);

				pinDTO = PinRepository.getInstance().getPinByPinNO(newmemberPin);
				String oldAdminPin = pinDTO.pinNO;

				if (addComma) {
					newAdminPinsStr += ",";
				}
				newAdminPinsStr += oldAdminPin;
				addComma = true;

				ps.setLong(1, pinDTO.pinAccountID);

				ps.addBatch();
			}
			ps.executeBatch();
			ps.clearBatch();
			ps.close();

			logger.debug("member list size is:" + memberList.size());
			// Unlike the member methods, this loop has no groupType check, so notifications are
			// queued for every group type.
			for (int i = 0; i < memberList.size(); i++) {
				long memberID = memberList.get(i);
				if (senderAccountID == memberID) {
					continue;
				}

				logger.debug("inserting to db as pending notification for member id:" + memberID
						);
				sql = "insert into vbGroupChatPendingNotification(gcpnID,gcpnGroupID,gcpnMemberID,gcpnTimestamp,gcpnActionType,gcpnMembers,gcpnActionPerformedBy,gcpnIsDeleted)"
						+ "values(?,?,?,?,?,?,?,?)";

				ps = cn.prepareStatement(sql);

				long gcpnID = DatabaseManager.getInstance().getNextSequenceId("vbGroupChatPendingNotification");
				ps.setLong(1, gcpnID);
				ps.setLong(2, groupID);
				ps.setLong(3, memberID);
				ps.setLong(4, timestamp);
				ps.setInt(5, 10);
				ps.setString(6, newAdminPinsStr);
				ps.setString(7, senderPin);
				ps.setInt(8, 0);

				ps.executeUpdate();
				ps.close();
			}
		} catch (Exception ex) {
			logger.fatal("Exception at adding member from group:", ex);
		} finally {

			if (cn != null) {
				try {
					DatabaseManager.getInstance().freeConnection(cn);
				} catch (Exception ignored) {

				}
			}
		}
	}

	/**
	 * Clears the admin flag for the listed PINs and notifies every active member but the sender
	 * with action type 11. As in addAdminToGroup, there is no groupType check.
	 */
	public void removeAdminFromGroup(ArrayList<String> adminPinList,
			String senderPin, long groupID, long timestamp) {
		// get connection from DB
		Connection cn = null;
		Statement stmt = null;

		try {
			cn = DatabaseManager.getInstance().getConnection();

			PinDTO senderpinDTO = PinRepository.getInstance().getPinByPinNO(
					senderPin);
			long senderAccountID = senderpinDTO.pinAccountID;

			String sql = "";

			ArrayList<Long> currentMemberAccountIDList = new ArrayList<Long>();

			sql = "SELECT gcdMemberID,gcdIsAdmin  from vbGroupChatDetails where gcdIsMemberActive=1 and  gcdGroupID="+groupID;

			stmt = cn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);

			while (rs.next()) {
				Long id = rs.getLong(1);
				currentMemberAccountIDList.add(id);
			}

			rs.close();

			

			String members = "";
			boolean addSemicolon = false;

			for (int i = 0; i < adminPinList.size(); i++) {
				PinDTO memberPinDTO = PinRepository.getInstance().getPinByPinNO(
						adminPinList.get(i));
				long memberAccountID = memberPinDTO.pinAccountID;

				// The gcdIsAdmin=1 filter makes the update a no-op for members who are not admins.
				// Their PINs still appear in the notification text.
				sql = "UPDATE vbGroupChatDetails gcd SET gcd.gcdIsAdmin=0 where gcd.gcdMemberID="
						+ memberAccountID
						+ " AND gcd.gcdGroupID="
						+ groupID
						+ "  and  gcdIsAdmin=1  ";
				
				logger.debug(sql);

				if (addSemicolon) {
					members += ",";
				}
				addSemicolon = true;
				members += adminPinList.get(i);

				stmt.addBatch(sql);
			}
			stmt.executeBatch();
			stmt.clearBatch();
			stmt.close();

			for (int i = 0; i < currentMemberAccountIDList.size(); i++) {
				long memberID = currentMemberAccountIDList.get(i);

				if (senderAccountID == memberID) {
					continue;
				}

				sql = "insert into vbGroupChatPendingNotification(gcpnID,gcpnGroupID,gcpnMemberID,gcpnTimestamp,gcpnActionType,gcpnMembers,gcpnActionPerformedBy,gcpnIsDeleted)"
						+ "values(?,?,?,?,?,?,?,?)";

				PreparedStatement ps = cn.prepareStatement(sql);
				ps.setLong(1, DatabaseManager.getInstance()
						.getNextSequenceId(
								"vbGroupChatPendingNotification"));
				ps.setLong(2, groupID);
				ps.setLong(3, memberID);
				ps.setLong(4, timestamp);
				ps.setInt(5, 11);
				ps.setString(6, members);
				ps.setString(7, senderPin);
				ps.setInt(8, 0);
				ps.executeUpdate();
				ps.close();
			}

		} catch (Exception ex) {
			logger.fatal("Exception at removing member from group:",
					ex);
		} finally {

			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ignored) {

				}
			}
			if (cn != null) {
				try {
					DatabaseManager.getInstance().freeConnection(cn);
				} catch (Exception ignored) {

				}
			}
		}
	}

	/**
	 * Saves the new topic and, for groupType below 3, queues action type 5 for each active member
	 * but the sender. The topic text goes in the gcpnMembers column, which
	 * getPendingGroupChatNotification reads as raw bytes for that action type.
	 */
	public void updateGroupTopic(long groupID, String newTopicName,
			String senderPin, long timestamp) {
		// get connection from DB
		Connection cn = null;
		PreparedStatement ps = null;
		try {
			cn = DatabaseManager.getInstance().getConnection();

			String sql = "update vbGroupChat set gcTopic=? where gcID=?";

			ps = cn.prepareStatement(sql);

			ps.setString(1, newTopicName);
			ps.setLong(2, groupID);

			ps.executeUpdate();
			ps.close();

			ArrayList<Long> currentMemberAccountIDList = new ArrayList<Long>();

			sql = "SELECT gcdMemberID from vbGroupChatDetails where gcdIsMemberActive=1 and  gcdGroupID=?";

			ps = cn.prepareStatement(sql);
			ps.setLong(1, groupID);

			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				Long id = rs.getLong(1);

				currentMemberAccountIDList.add(id);
			}

			rs.close();
			ps.close();

			PinDTO senderpinDTO = PinRepository.getInstance().getPinByPinNO(senderPin);
			long senderAccountID = senderpinDTO.pinAccountID;

			GroupChatDTO groupDTO = GroupChatUpdater.getInstance().getGroupChatDTO(groupID);
			
			if (groupDTO.groupType < 3) {

				sql = "insert into vbGroupChatPendingNotification(gcpnID,gcpnGroupID,gcpnMemberID,gcpnTimestamp,gcpnActionType,gcpnMembers,gcpnActionPerformedBy,gcpnIsDeleted)"
						+ "values(?,?,?,?,?,?,?,?)";

				ps = cn.prepareStatement(sql);

				for (int i = 0; i < currentMemberAccountIDList.size(); i++) {
					long memberID = currentMemberAccountIDList.get(i);

					if (senderAccountID == memberID) {
						continue;
					}

					ps.setLong(1, DatabaseManager.getInstance()
							.getNextSequenceId(
									"vbGroupChatPendingNotification"));
					ps.setLong(2, groupID);
					ps.setLong(3, memberID);
					ps.setLong(4, timestamp);
					ps.setInt(5, 5);
					ps.setString(6, newTopicName);
					ps.setString(7, senderPin);
					ps.setInt(8, 0);
					ps.addBatch();
				}

				ps.executeBatch();
				ps.clearBatch();
				ps.close();
			}
		} catch (Exception ex) {
			logger.fatal("Exception at updating group topic: ", ex);
		} finally {

			if (cn != null) {
				try {
					DatabaseManager.getInstance().freeConnection(cn);
				} catch (Exception ignored) {

				}
			}
		}
	}

	/**
	 * Get Exisitng Group Chat Details if exists
	 * 
	 * @param groupID
	 * @return
	 */

	public GroupChatDTO getGroupChatDetails(long groupID) {
		// Loads the group header and its active members. Returns null when no vbGroupChat row
		// matches or the lookup fails. The creator is always first in adminList, and gcPrivateKey,
		// gcPublicKey and gcRandomSeed turn into BigIntegers with e2e set to 1 when present.
		Connection cn = null;
		GroupChatDTO dto=null;
		try {
			cn = DatabaseManager.getInstance().getConnection();


			String sql = " select gcTopic,gcCreator,gcGroupType,gcPrivateKey,gcPublicKey,gcRandomSeed from vbGroupChat where  gcID=?";

			PreparedStatement ps = cn.prepareStatement(sql);
			ps.setLong(1,groupID);
			ResultSet rs =ps.executeQuery();

			if(rs.next()){
				dto=new GroupChatDTO();
				dto.groupID=groupID;				
				dto.memberList=new ArrayList<String>();
				dto.adminList=new ArrayList<String>();
				dto.groupChatTopicName=rs.getBytes(1);
				dto.fromUser=rs.getString(2);
				// The creator is added as admin from gcCreator, whether or not their membership
				// row has gcdIsAdmin set. The contains check below keeps them from being listed
				// twice.
				dto.adminList.add(dto.fromUser);

				dto.groupType=rs.getInt(3);

				String privateKey=rs.getString(4);
				String publicKey=rs.getString(5);
				String randomSeed=rs.getString(6);

				// Any one non-empty key column sets e2e to 1. This mirrors createGroupChat, which
				// writes all three or none.
				if(privateKey!=null && privateKey.length()>0){
					dto.e2e=1;
					dto.privateKey=new BigInteger(privateKey);
				}
				if(publicKey!=null && publicKey.length()>0){
					dto.e2e=1;
					dto.publicKey=new BigInteger(publicKey);
				}
				if(randomSeed!=null && randomSeed.length()>0){
					dto.e2e=1;
					dto.randomSeed=new BigInteger(randomSeed);
				}
			}
			rs.close();
			ps.close();

			sql="select gcdMemberId,gcdIsAdmin from vbGroupChatDetails where  gcdIsMemberActive=1 and  gcdGroupId=?";

			ps =cn.prepareStatement(sql);
			ps.setLong(1, groupID);

			rs=ps.executeQuery();

			while(rs.next()){
				// Members whose account no longer resolves to a PIN are left out of both lists.
				PinDTO pinDTO=PinRepository.getInstance().getPinByAccountID(rs.getLong(1));
				if(pinDTO==null){
					continue;
				}
				dto.memberList.add(pinDTO.pinNO);

				int isAdmin=rs.getInt(2);
				if(isAdmin==1){
					if(!dto.adminList.contains(pinDTO.pinNO)){
						dto.adminList.add(pinDTO.pinNO);
					}
				}
			}
			rs.close();
			ps.close();
		} catch (Exception ex) {
			logger.fatal("Exception at updating group topic: ", ex);
		} finally {
			if (cn != null) {
				try {
					DatabaseManager.getInstance().freeConnection(cn);
				} catch (Exception ignored) {

				}
			}
		}
		return dto;
	}

	/**
	 * Update Group Chat Pending Notification for group chat
	 * 
	 * @param groupID
	 */

	public void upateEventResponse(String fromUser,long groupID,long timeStamp){
		// Marks the notification identified by group, member and timestamp as handled, by setting
		// gcpnIsDeleted=1. An unknown fromUser PIN is logged and nothing is written. The timestamp
		// is part of the key, so it must equal the gcpnTimestamp stored when the notification was
		// queued.
		long memberID=-1;
		PinDTO pinDTO=PinRepository.getInstance().getPinByPinNO(fromUser);
		if(pinDTO==null){

			logger.debug("PIN DTO is null for  pin:" + fromUser);
			return;
		}

		memberID=pinDTO.pinAccountID;
		Connection cn=null;
		try{
			String sql="";
			cn=DatabaseManager.getInstance().getConnection();

			//try deleting first
			if(System.currentTimeMillis()-lastNotificationClearingTime>MILLIS_IN_DAY){
				// At most once a day, per the static lastNotificationClearingTime, this physically
				// deletes rows flagged earlier. The purge runs before this call's flagging, so the
				// row flagged now survives until the next purge.
				sql="delete from vbGroupChatPendingNotification where gcpnIsDeleted=1";

				PreparedStatement ps=cn.prepareStatement(sql);
				ps.executeUpdate();
				ps.close();
				lastNotificationClearingTime=System.currentTimeMillis();
			}
			
			sql="update vbGroupChatPendingNotification set gcpnIsDeleted=1 where gcpnGroupID=? and gcpnMemberID=? and gcpnTimestamp=?";

			PreparedStatement ps=cn.prepareStatement(sql);
			ps.setLong(1,groupID);
			ps.setLong(2,memberID);
			ps.setLong(3,timeStamp);

			ps.executeUpdate();
			ps.close();
		}catch(Exception ex){
			logger.fatal("Exception at updating pending notification response: ", ex);
		}finally {

			if (cn != null) {
				try {
					DatabaseManager.getInstance().freeConnection(cn);
				} catch (Exception ignored) {

				}
			}
		}

	}
	public ArrayList<GroupChatDTO> getPendingGroupChatNotification(String memberPin
			) {	
		// Returns the member's unhandled group notifications ordered by timestamp. The list is
		// empty if the member has none or the query fails.
		ArrayList<GroupChatDTO> gropuChatDTOlist = new ArrayList<GroupChatDTO>();
		Connection cn = null;
		PreparedStatement ps = null;
		String sql = "";
		ResultSet rs=null;
		try {
			cn = DatabaseManager.getInstance().getConnection();
			
			PinDTO memberPinDTO=PinRepository.getInstance().getPinByPinNO(memberPin);
			long memberAccountID=memberPinDTO.pinAccountID;
			
			sql = "select gcpnGroupID,gcpnTimestamp, gcpnActionType, gcpnMembers,gcpnActionPerformedBy from vbGroupChatPendingNotification where gcpnMemberID=? and gcpnIsDeleted=0 order by gcpnTimestamp";

			ps = cn.prepareStatement(sql);
			ps.setLong(1,memberAccountID);
			rs=ps.executeQuery();
			
			while(rs.next()){
				GroupChatDTO gcDTO=new GroupChatDTO();
				gcDTO.groupID=rs.getLong(1);
				gcDTO.timeStamp=rs.getLong(2);
				gcDTO.actionType=rs.getByte(3);
				gcDTO.fromUser=rs.getString(5);
				// Action type 5 stores the new topic in the members column, so it is read as bytes
				// into groupChatTopicName. Every other type holds a comma-separated PIN list,
				// which is split into memberList.
				if(gcDTO.actionType!=5){
					String members=rs.getString(4);
					StringTokenizer strTok=new StringTokenizer(members,",");
					gcDTO.memberList=new ArrayList<String>();
					while(strTok.hasMoreTokens()){
						gcDTO.memberList.add(strTok.nextToken());
					}
				}
				else{
					gcDTO.groupChatTopicName=rs.getBytes(4);
				}
				gropuChatDTOlist.add(gcDTO);
			}
			rs.close();
			
			ps.close();

			
		} catch (Exception e) {
			logger.fatal("Exception!", e);
		} finally {
			
			if (cn != null) {
				try {
					DatabaseManager.getInstance().freeConnection(cn);
				} catch (Exception e) {
					logger.fatal("Exception!", e);
				}
			}
			
		}
		return gropuChatDTOlist;
	}
	
	/**
	 * Add a pending notification for a buddy with the current time
	 * @param user
	 * @param eventType
	 */
	 public void addPendingNotification(String user,long toBuddyId,int eventType) {
		 // Stamps the notification with the current time; the overload below takes an explicit
		 // event time.
		 addPendingNotification(user, toBuddyId, eventType, System.currentTimeMillis() );
	 }
	 
	/**
	 * Inserts one unhandled vbPendingNotification row: user is the acting customer ID, toBuddyId
	 * the account to be told. pnStatus is not set here; getPendingNotificationList reads only rows
	 * with pnStatus 0.
	 */
	public void addPendingNotification(String user,long toBuddyId,int eventType, long timeStamp){
		
		Connection cn=null;
		PreparedStatement ps=null;
		String sql="";
		try{
			cn=DatabaseManager.getInstance().getConnection();
			sql="insert into vbPendingNotification(pnId,pnCustomerID,pnBuddyID,pnNotificationType,pnEventTime) values(?,?,?,?,?)";
			
			ps=cn.prepareStatement(sql);
		
			ps.setLong(1,DatabaseManager.getInstance().getNextSequenceId("vbPendingNotification"));
			ps.setString(2, user);
			ps.setLong(3, toBuddyId);
			ps.setInt(4, eventType);
			ps.setLong(5, timeStamp);
			ps.executeUpdate();
			ps.close();
			
		}catch(Exception e){
			logger.fatal("Exception!",e);
		}finally
		{
			
			if(cn!=null)
			{
				try
				{
					DatabaseManager.getInstance().freeConnection(cn);
				}
				catch(Exception e)
				{
					logger.fatal("Exception!",e);
				}
			}
		}
	}
	
	/**
	 * Returns every row still at pnStatus 0 addressed to accountID, with the acting customer ID in
	 * actionPerformedByUser. The list is empty on failure.
	 */
	public ArrayList<PendingNotificationDTO> getPendingNotificationList(long accountID){
		Connection cn=null;
		PreparedStatement ps=null;
		String sql="";
		ArrayList<PendingNotificationDTO> list=new ArrayList<PendingNotificationDTO>();
		try{
			cn=DatabaseManager.getInstance().getConnection();
			sql="select pnId,pnCustomerID,pnBuddyID,pnNotificationType,pnEventTime,pnStatus" +
					" from vbPendingNotification where pnStatus=0 and  pnBuddyID=" +accountID;
			
			logger.debug(sql);
			
			ps=cn.prepareStatement(sql);
			ResultSet rs=ps.executeQuery();
				
			while(rs.next()){
				PendingNotificationDTO dto=new PendingNotificationDTO();
				dto.id=rs.getLong(1);
				dto.actionPerformedByUser=rs.getString(2);
				dto.buddyID=rs.getLong(3);
				dto.eventType=rs.getInt(4);
				dto.eventTime=rs.getLong(5);
				dto.status=rs.getInt(6);
				
				list.add(dto);
			}
			rs.close();
			
			ps.close();	
		}catch(Exception e){
			logger.fatal("Exception!",e);
		}finally
		{
			
			if(cn!=null)
			{
				try
				{
					DatabaseManager.getInstance().freeConnection(cn);
				}
				catch(Exception e)
				{
					logger.fatal("Exception!",e);
				}
			}
		}
		return list;
	}
	
	/**
	 * Marks as handled, with pnStatus 1, every row matching this buddy, acting customer and event
	 * type. Repeated events of the same type are therefore cleared together.
	 */
	public void updatePendingEventStatus(String fromClient,long buddyID,int eventType){
		Connection cn=null;
		PreparedStatement ps=null;
		String sql="";
		try{
			cn=DatabaseManager.getInstance().getConnection();
			sql=" update vbPendingNotification set pnStatus=1 where " +
					"pnBuddyID="+buddyID
					+" and pnCustomerID=?"
					+" and pnNotificationType="+eventType;
				
			logger.debug(sql);
			
			ps=cn.prepareStatement(sql);
			ps.setString(1, fromClient);
			ps.executeUpdate();	
			
			ps.close();
		}catch(Exception e){
			logger.fatal("Exception at updating pending event status!",e);
		}finally
		{
			
			if(cn!=null)
			{
				try
				{
					DatabaseManager.getInstance().freeConnection(cn);
				}
				catch(Exception e)
				{
					logger.fatal("Exception!",e);
				}
			}
		}
	}
	
	/**
	 *  Delete client korai Delete ar sathe Buddy er Presence Update dewa hobe 
	 * 
	 */
	public long dropClient(long id) {

		// Deletes a client account and its related data in one transaction, then notifies the
		// client's buddies and logs a billing record. Returns the deletion time on success, or -1
		// when id is not positive or any step fails.
		long deleteTimeStamp=-1;
		
		if (id<=0) {
			
			logger.debug("account id less then 0");
			return deleteTimeStamp;
		}
		
		long currentTime=System.currentTimeMillis();
		
		int tableIndex = (int) (id % totalTable);		
		
		// The formatted time is appended with '_' to the PIN, customer ID and caller ID code of
		// the deleted rows. This changes those values, so a new account can reuse the original
		// ones.
		DateFormat df = new SimpleDateFormat("dd-MM-YYYY:HH:mm:ss");
		String currentDate=df.format(currentTime);
		
		// Every IN list below holds only this one account ID, for example "in ( 42 )".
		StringBuilder chilList = new StringBuilder("");
		chilList.append(id);

		boolean add = false;
		
		ClientDTO clientDTO=ClientRepository.getInstance().getClient(id);
		
			String vbCustomerIDChangeSql = "";
			String vbClientDropSql = new StringBuilder("update vbClient set clIsDeleted = 1, clLastModificationTime = ")
			.append(currentTime).append(" where clAccountID in ( ").toString();
			String vbClientDetailsDropSql = new StringBuilder("update vbClientDetails set cdIsDeleted = 1, cdLastModificationTime = ")
			.append(currentTime).append(" where cdClientAccountID in ( ").toString();

			String vbCallingIDDropSql = "";
			vbCallingIDDropSql = new StringBuilder("update vbCallingID set ciIsDeleted = 1, ciLastModificationTime = ")
			.append(currentTime).append(" where ( ciIsDeleted=0 and ciAccountID in ( ").toString();

			String vbCallerIDDropSql = "";

			String vbPinDropSql = "";
			vbPinDropSql = new StringBuilder("update vbPin set pinNO= CONCAT(pinNO,'_")
			.append(currentDate)
			.append("'), pinIsDeleted = 1, pinLastModificationTime = ")
			.append(currentTime).append(" where pinAccountID in ( ").toString();

			//user to customer id change
			vbCustomerIDChangeSql=
				new StringBuilder("update vbClient set clCustomerID= CONCAT(clCustomerID,'_")
				.append(currentDate)
				.append("'),clIsDeleted = 1, clLastModificationTime = ").append(currentTime)
				.append(" where clCustomerType=1 and clAccountID in ( ").toString();

			vbCallerIDDropSql = new StringBuilder("update vbCallerID set ciCallerIDCode= CONCAT(ciCallerIDCode,'_")
			.append(currentDate)
			.append("'),  ciIsDeleted = 1, ciLastModificationTime = ").append(currentTime)
			.append(" where ( ciIsDeleted=0 and ciAccountID in ( ").toString();

			String vbGatewayDropSql = new StringBuilder("update vbGtway set gtIsDeleted = 1, gtLastModificationTime = ")
			.append(currentTime).append(" where ( gtIsDeleted =0 and gtAccountID in ( ").toString();

			String vbGatewayPINPermissionDropSql = "delete from vbGatewayPINPermission where accountID in ( ";
			String vbRatePlanPermissionDropSql = "delete from vbRatePlanClientPermission where rpAccountID in ( ";

			String vbCallShopDetailDropSql = "Update vbCallShopDetails set  csdIsDeleted =1 where csdClientID  in ( ";


			String vbClientMultiRatePlanSql= new StringBuilder("Update vbClientMultiRatePlan set cmrpIsDeleted =1 ,cmrpLastModificationTime=")
			.append(currentTime).append(" where ( cmrpIsDeleted=0 and cmrpAccountID in ( ").toString();

			String vbDIDClientDropSql = new StringBuilder("update vbDIDOutgoingClient set ogcIsDeleted = 1, ogcLastModificationTime = ")
			.append(currentTime).append("  where ogcAccountID in ( ").toString();

			
			String vbRouteDropSql = new StringBuilder("update vbRoute set rtIsDeleted = 1 , rtLastModificationTime = ")
			.append(currentTime).toString();
			
			String groupchatDelete=
					new StringBuilder("UPDATE vbGroupChatDetails gcd SET gcd.gcdIsMemberActive=0,gcdIsAdmin=0  where gcd.gcdIsMemberActive=1 and  gcd.gcdMemberID=")
					.append(id).toString();
			
			String ownBuddyDelete=new StringBuilder("update  vbBuddyList_"
					+ tableIndex
					+ " set blIsDeleted=1, blLastModificationTime=").append(currentTime)
					.append(" where blSubscriberID=").append(id).toString();
			
			// chilList always holds the ID, so add is always true and the route statement is
			// always batched with its WHERE clause.
			if (chilList.toString().trim().length() > 0) {

				add = true;
				vbRouteDropSql += new StringBuilder(" where rtclAccountID in ( ")
				.append(chilList).append(" )").toString();
			}

			logger.debug("vbPinDropSql=========" + vbPinDropSql);

			Connection connection = null;
			Statement stmt = null;
			try {
				//get all buddy for this client Id
				HashMap<Long,BuddyInfoDTO> buddyMap=BuddyListRepository.getInstance().getBuddyListBySubscriberID(id);
				
				connection = DatabaseManager.getInstance().getConnection();
	
				// Auto-commit is off so the batch and the per-shard loop below commit or roll back
				// as a unit.
				connection.setAutoCommit(false);
	
				stmt = connection.createStatement();
				if (add) {
					stmt.addBatch(vbRouteDropSql);
				}

				// Each prefix ends in "in ( " or "( ... in ( ", so one or two closing parentheses
				// are appended to match. The vbClient customer ID rename applies only to rows with
				// clCustomerType=1.
				stmt.addBatch(vbClientDropSql + chilList.toString() + ")");
				//user to customer id change
				stmt.addBatch(vbCustomerIDChangeSql + chilList.toString() + ")");
				
				stmt.addBatch(vbClientDetailsDropSql + chilList.toString() + ")");
				stmt.addBatch(vbCallingIDDropSql + chilList.toString() + "))");
	
				stmt.addBatch(vbCallerIDDropSql + chilList.toString() + "))");
				stmt.addBatch(vbPinDropSql + chilList.toString() + ")");
	
				stmt.addBatch(vbGatewayPINPermissionDropSql + chilList.toString()+ ")");
				stmt.addBatch(vbRatePlanPermissionDropSql + chilList.toString()+ ")");
				stmt.addBatch(vbGatewayDropSql + chilList.toString() + "))");
				stmt.addBatch(vbCallShopDetailDropSql + chilList.toString() + ")");
	
				stmt.addBatch(vbDIDClientDropSql + chilList.toString() + ")");
				stmt.addBatch(vbClientMultiRatePlanSql + chilList.toString() + "))");
				
				stmt.addBatch(groupchatDelete);
				
				stmt.addBatch(ownBuddyDelete);
				
				String sql = "";
	
				sql = "update vbSequencer set table_LastModificationTime = "
						+ currentTime
						+ " where table_name in "
						+ "('vbClient','vbClientDetails','vbGtway', 'vbPin','vbCallingID','vbCallerID','vbCallShopDetails','vbDIDOutgoingClient','vbRoute','vbBuddyList_"+tableIndex+"')";
	
				stmt.addBatch(sql);
				
				// Marks DID numbers as unassigned once no non-deleted vbDIDOutgoingClient row uses
				// them. This runs after the client's own DID rows were soft-deleted earlier in the
				// same batch.
				sql="update vbDIDOutgoing set ogIsAssigned = 0, ogLastModificationTime = "+currentTime
				+" where ogIsDeleted = 0 and ogID not in (select ogcDIDID from vbDIDOutgoingClient where ogcIsDeleted = 0 group by ogcDIDID)";				
				stmt.addBatch(sql);
				
				stmt.executeBatch();
				stmt.clearBatch();

				//remove this client from every buddy list table
				for(int i=0;i<totalTable;i++){
					// The account's buddy rows sit in one shard, but rows naming it as buddy can
					// be in any shard, so all ten are updated. Only shards where rows changed get
					// a sequencer stamp.
					String buddyDelete= "update  vbBuddyList_"
						+ i
						+ " set blIsDeleted=1, blLastModificationTime=" + currentTime
						+ " where blBuddyID=" + id;
				
						int updated=stmt.executeUpdate(buddyDelete);
				
						if(updated>0){
							sql = "update vbSequencer set table_LastModificationTime = "
									+ currentTime + " where table_name='vbBuddyList_"
									+ i + "'";
							stmt.executeUpdate(sql);		
				
						}
				
				}
				
				// Commits the deletion. The notification and billing inserts after it run in a new
				// transaction on the same connection, committed when the finally block turns
				// auto-commit back on, or rolled back if one of them throws first.
				connection.commit();

				logger.debug("now inserting in pending notifcation table to update buddy");
				
				// Each former buddy gets one notification of type 48 carrying this client's
				// customer ID, batched under one prepared statement.
				if (buddyMap != null) {
					Iterator<Long> it = buddyMap.keySet().iterator();
					long buddyId;

					sql = "insert into vbPendingNotification(pnId,pnCustomerID,pnBuddyID,pnNotificationType,pnEventTime) values(?,?,?,?,?)";

					PreparedStatement ps = connection.prepareStatement(sql);

					while (it.hasNext()) {
						buddyId = it.next();
						ps.setLong(1, DatabaseManager.getInstance().getNextSequenceId("vbPendingNotification"));
						ps.setString(2, clientDTO.getCustomerID());
						ps.setLong(3, buddyId);
						ps.setInt(4, 48);
						ps.setLong(5, currentTime);

						ps.addBatch();

					}
					ps.executeBatch();
					ps.close();
				}
				logger.debug("after inserting to pending list");

				sql = "insert into vbBillingActivity(blActivityID,blActivityAction,blActivityModuleID,blActivityModuleKeyValue,blActivityUser,blActivityDate,blActivityDesc,blLoginIP) values(?,?,?,?,?,?,?,?) ";
				PreparedStatement ps = connection.prepareStatement(sql);

				ps.setLong(1, DatabaseManager.getInstance().getNextSequenceId(
						"vbBillingActivity")); // blActivityID

				ps.setString(2, ACTION_DELETE);// blActivityAction
				ps.setInt(3, CLIENT_MODULE);
				ps.setString(4, "");// blActivityModuleKeyValue
				ps.setString(5, clientDTO.getCustomerID());// blActivityUser
				ps.setLong(6, currentTime);// blActivityDate
				ps.setString(7, "deleted itself from app");// blActivityDesc
				ps.setString(8,ConfigurationConstants.orgBindIPStr);

				ps.executeUpdate();
				ps.close();

				logger.debug("inserted to  billing activity");
				deleteTimeStamp=currentTime;
				
			} catch (Exception ee) {
				logger.fatal("Exception at  deleting user account:", ee);
				// need to roll back transaction
				try {
					// Rolls back only work not yet committed. After commit() this covers just the
					// notification and billing inserts, and -1 is returned.
					connection.rollback();
				} catch (Exception e) {
					logger.fatal(e.toString());
				}
			} finally {
				try {
					if (connection != null) {
						// Restores auto-commit before the connection goes back to the pool, so
						// later users of the connection do not inherit manual transaction mode.
						connection.setAutoCommit(true);
					}
				} catch (Exception ex) {
					logger.fatal("Exception while commiting connection ", ex);
				}
		
				try {
					if (stmt != null) {
						stmt.close();
					}
				} catch (Throwable t) {
					logger.debug("Error while closing statement", t);
				}

				try {
					if (connection != null) {
						DatabaseManager.getInstance().freeConnection(connection);
					}
				} catch (Throwable t) {
					logger.fatal("Error while freeing connection", t);
				}
			}
		return deleteTimeStamp;
	}
	
	/**
	 * Update Pending event status
	 * 
	 * @param pendingEventID
	 */
	
	public void updatePendingEventStatus(long pendingEventID){
		// Marks one pending notification, chosen by its pnId, as handled with pnStatus 1. The
		// other overload matches by buddy, customer and event type instead.
		Connection cn=null;
		PreparedStatement ps=null;
		String sql="";
		try{
			cn=DatabaseManager.getInstance().getConnection();
			sql=" update vbPendingNotification set pnStatus=1 where " +
					"pnId="+pendingEventID;
				
			logger.debug(sql);
			
			ps=cn.prepareStatement(sql);
			ps.executeUpdate();	
			
			ps.close();
		}catch(Exception e){
			logger.fatal("Exception at updating pending event status!",e);
		}finally
		{
			
			if(cn!=null)
			{
				try
				{
					DatabaseManager.getInstance().freeConnection(cn);
				}
				catch(Exception e)
				{
					logger.fatal("Exception!",e);
				}
			}
		}
	}
	
	/**
	 * Shows how a suffix maps to a shard: "02" parses to 2, and 2 % 100 prints table index 2.
	 */
	public static void main(String[] args) {
		int suffix = Integer.parseInt("02");
		int tableIndex = suffix % 100;
		System.out.println(new StringBuilder(" table index:").append(tableIndex)
				.toString());
	}

}
