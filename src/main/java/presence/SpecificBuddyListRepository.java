/*
 * Keeps an in-memory cache of each subscriber's buddy list, read from a database table whose name
 * is given at construction. It also maintains a status index in BuddyListRepository keyed
 * "subscriberID;buddyID". getBuddyListBySubscriberID fills a subscriber's entry on first use
 * through loadSingleUserBuddy, and stores a shared empty sentinel map when the subscriber has no
 * rows. reload and reloadfull apply full or incremental table scans to the cache, and
 * addToBuddyList inserts a DTO directly. All methods that change the cache are synchronized on the
 * instance, and the constructor registers the repository with RepositoryManager.
 */
package presence;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class SpecificBuddyListRepository implements Repository {
	static SpecificBuddyListRepository instance = null;
	String tablename = "";
	static Logger logger = Logger
			.getLogger(SpecificBuddyListRepository.class);

	/**
	 * Shared empty sentinel stored for subscribers whose lookup found no rows. Every path that
	 * adds a buddy first swaps it for a fresh map, because this one instance is shared by all such
	 * subscribers and a put into it would appear in every one of their lists.
	 */
	HashMap<Long, BuddyInfoDTO> dummyMap = null; // this is to overcome not found
												// situation;

	public static ConcurrentHashMap<Long, HashMap<Long, BuddyInfoDTO>> buddyMapBySubscriberID;

	public SpecificBuddyListRepository(String p_tableName) {
		tablename = p_tableName;
		logger.debug("starting for table  name:" + tablename);
		// The map is static, so constructing another instance replaces the cache seen through
		// every instance.
		buddyMapBySubscriberID = new ConcurrentHashMap<Long, HashMap<Long, BuddyInfoDTO>>();
		dummyMap = new HashMap<Long, BuddyInfoDTO>();
		RepositoryManager.getInstance().addRepository(this, false);
	}

	/**
	 * Scans all rows, or only rows changed since RepositoryManager.lastModifyTime when reloadAll
	 * is false, and applies each row to the cache. Unlike reload, it also creates entries for
	 * subscribers not yet cached. An exception is only logged, so rows applied before it stay in
	 * the cache.
	 */
	public synchronized void  reloadfull(boolean reloadAll) {
		long currentTime = System.currentTimeMillis();
		String sql = "select blID, blSubscriberID,blBuddyID,blBuddyStatus,blIsDeleted,blBuddyName,blSendIMSeenNotification,blSendProfilPicChangeNotification,blSendPresenceNotification,blLastModificationTime from "
				+ tablename;

		// The filter uses >=, so rows stamped exactly at lastModifyTime are read again; rows whose
		// timestamp equals the cached DTO's are skipped further down.
		if (reloadAll == false)
			sql += "  where blLastModificationTime>=" + RepositoryManager.lastModifyTime;
		Connection de_con = null;
		Statement de_stmt = null;
		ResultSet de_rs = null;
		try {
			de_con = DatabaseManager.getInstance().getConnection();
			de_stmt = de_con.createStatement();
			de_rs = de_stmt.executeQuery(sql);
			long subscriberID, buddyId;
			int buddyStatus;
			boolean isDeleted;
			String name;
			long lastModificationTime;
			BuddyInfoDTO existingCache;
			HashMap<Long, BuddyInfoDTO> buddyMap;
			while (de_rs.next()) {
				// Column positions follow the select list: 2 subscriber, 3 buddy, 4 status, 5
				// deleted flag, 6 name, 7 to 9 notification flags, 10 modification time.
				subscriberID = de_rs.getLong(2);
				buddyId = de_rs.getLong(3);
				buddyStatus = de_rs.getInt(4);
				isDeleted = de_rs.getBoolean(5);
				name = de_rs.getString(6);
				lastModificationTime = de_rs.getLong(10);
				buddyMap = buddyMapBySubscriberID.get(subscriberID);
				existingCache = null;
				// The first live row for an uncached subscriber creates its map; a deleted row for
				// such a subscriber has nothing to remove and is skipped.
				if (buddyMap == null) {
					if (!isDeleted) {
						buddyMap = new HashMap<Long, BuddyInfoDTO>();
						existingCache = new BuddyInfoDTO();
						buddyMap.put(buddyId, existingCache);
						existingCache.buddyID = buddyId;
						existingCache.subscriberID = subscriberID;
						existingCache.subscriberToBuddyStatus = buddyStatus;
						existingCache.buddyNameInContact = name;
						// Index key example: subscriber 15 with buddy 42 is stored under "15;42".
						BuddyListRepository.statusBySubscriberAndBuddy.put(
								subscriberID + ";" + buddyId, buddyStatus);
						buddyMapBySubscriberID.put(subscriberID, buddyMap);
					}else{
						continue;
					}
				} else {
					if (isDeleted) {
						buddyMap.remove(buddyId);
						// Dropping an emptied map leaves no entry, so the next
						// getBuddyListBySubscriberID call queries the database for that subscriber
						// again.
						if (buddyMap.size() == 0)
							buddyMapBySubscriberID.remove(subscriberID);
						BuddyListRepository.statusBySubscriberAndBuddy
								.remove(subscriberID + ";" + buddyId);
					} else {
						if(buddyMap == dummyMap){
							buddyMap = new HashMap<Long, BuddyInfoDTO>();
							buddyMapBySubscriberID.put(subscriberID,buddyMap);
						}
						existingCache = buddyMap.get(buddyId);
						if (existingCache == null) {
							existingCache = new BuddyInfoDTO();
							buddyMap.put(buddyId, existingCache);
						}else if(lastModificationTime== existingCache.lastModificationTime){
							continue;
						}

						// Trims the name and strips one leading and one trailing quote, e.g. `
						// "Alice" ` becomes `Alice`; a lone `"` becomes an empty string; null or
						// blank names are stored unchanged.
						if (name != null && name.trim().length() > 0) {
							name = name.trim();
							if (name.startsWith("\""))
								name = name.substring(1);
							if (name.endsWith("\""))
								name = name.substring(0, name.length() - 1);
						}
						existingCache.buddyID = buddyId;
						existingCache.subscriberID = subscriberID;
						existingCache.subscriberToBuddyStatus = buddyStatus;
						existingCache.buddyNameInContact = name;

						existingCache.sendSeenNotification = de_rs
								.getBoolean(7);
						existingCache.sendProfileUpdateNotification = de_rs
								.getBoolean(8);
						existingCache.sendOnlineOfflineNotification = de_rs
								.getBoolean(9);
						BuddyListRepository.statusBySubscriberAndBuddy.put(
								subscriberID + ";" + buddyId, buddyStatus);
					}
				}

			}
			// The result set is closed only when the loop finishes; the finally block closes the
			// statement and returns the connection to DatabaseManager, ignoring any close error.
			de_rs.close();
		} catch (Exception ex) {
			logger.fatal("Error while getting Buddy information", ex);
		}finally{
			try{if(de_stmt!=null) de_stmt.close();}catch(Throwable t){}
			try{if(de_con!=null) DatabaseManager.getInstance().freeConnection(de_con);}catch(Throwable t){}
		}

		logger.debug("Time to load  from table " + tablename + " is:"
				+ (System.currentTimeMillis() - currentTime));
	}

	
	/**
	 * Applies rows the same way as reloadfull, except that rows for subscribers with no cache
	 * entry are skipped, so only lists already loaded (sentinel entries included) are refreshed.
	 */
	@Override
	public synchronized void reload(boolean reloadAll) {
		String sql = "select blID, blSubscriberID,blBuddyID,blBuddyStatus,blIsDeleted,blBuddyName,blSendIMSeenNotification,blSendProfilPicChangeNotification,blSendPresenceNotification,blLastModificationTime from "
				+ tablename;

		if (reloadAll == false)
			sql += "  where blLastModificationTime>=" + RepositoryManager.lastModifyTime;
		
		Connection de_con = null;
		Statement de_stmt = null;
		ResultSet de_rs = null;
		try {
			de_con = DatabaseManager.getInstance().getConnection();
			de_stmt = de_con.createStatement();
			de_rs = de_stmt.executeQuery(sql);
			long subscriberID, buddyId;
			int buddyStatus;
			boolean isDeleted;
			String name;
			long lastModificationTime;
			BuddyInfoDTO existingCache;
			HashMap<Long, BuddyInfoDTO> buddyMap;
			while (de_rs.next()) {
				subscriberID = de_rs.getLong(2);
				buddyId = de_rs.getLong(3);
				buddyStatus = de_rs.getInt(4);
				isDeleted = de_rs.getBoolean(5);
				name = de_rs.getString(6);
				lastModificationTime = de_rs.getLong(10);
				buddyMap = buddyMapBySubscriberID.get(subscriberID);
				existingCache = null;
				if (buddyMap == null) {
					// Uncached subscribers are left to be loaded when getBuddyListBySubscriberID
					// first asks for them.
					continue;
				} else {
					if (isDeleted) {
						buddyMap.remove(buddyId);
						if (buddyMap.size() == 0)
							buddyMapBySubscriberID.remove(subscriberID);
						BuddyListRepository.statusBySubscriberAndBuddy
								.remove(subscriberID + ";" + buddyId);
					} else {
						// A live row for a subscriber holding the sentinel gets a private map, so
						// the shared sentinel stays empty.
						if(buddyMap == dummyMap){
							buddyMap = new HashMap<>();
							buddyMapBySubscriberID.put(subscriberID,buddyMap);
						}
						existingCache = buddyMap.get(buddyId);
						if (existingCache == null) {
							existingCache = new BuddyInfoDTO();
							buddyMap.put(buddyId, existingCache);
						} else if (lastModificationTime == existingCache.lastModificationTime) {
							continue;
						}

						if (name != null && name.trim().length() > 0) {
							name = name.trim();
							if (name.startsWith("\""))
								name = name.substring(1);
							if (name.endsWith("\""))
								name = name.substring(0, name.length() - 1);
						}
						existingCache.buddyID = buddyId;
						existingCache.subscriberID = subscriberID;
						existingCache.subscriberToBuddyStatus = buddyStatus;
						existingCache.buddyNameInContact = name;

						existingCache.sendSeenNotification = de_rs
								.getBoolean(7);
						existingCache.sendProfileUpdateNotification = de_rs
								.getBoolean(8);
						existingCache.sendOnlineOfflineNotification = de_rs
								.getBoolean(9);
						BuddyListRepository.statusBySubscriberAndBuddy.put(
								subscriberID + ";" + buddyId, buddyStatus);
					}
				}

			}
			de_rs.close();
		} catch (Exception ex) {
			logger.fatal("Error while getting Buddy information", ex);
		}finally{
			try{if(de_stmt!=null) de_stmt.close();}catch(Throwable t){}
			try{if(de_con!=null) DatabaseManager.getInstance().freeConnection(de_con);}catch(Throwable t){}
		}
	}

	/**
	 * Queries only the non-deleted rows of one subscriber and merges them into the cache. found
	 * becomes true only when a row creates the subscriber's map, which happens on the first row
	 * when no entry existed before the call. With no rows, the sentinel is stored so later lookups
	 * skip the query.
	 */
	public synchronized void loadSingleUserBuddy(long accountID) {
		String sql = "select blID, blSubscriberID,blBuddyID,blBuddyStatus,blIsDeleted,blBuddyName,blSendIMSeenNotification,blSendProfilPicChangeNotification,blSendPresenceNotification from  "
				+ tablename;
		sql += " where   blSubscriberID=" + accountID + " and  blIsDeleted =0";
		Connection de_con = null;
		Statement de_stmt = null;
		ResultSet de_rs = null;
		try {

			de_con = DatabaseManager.getInstance().getConnection();
			de_stmt = de_con.createStatement();
			de_rs = de_stmt.executeQuery(sql);
			long subscriberID, buddyId;
			int buddyStatus;
			boolean isDeleted;
			String name;
			BuddyInfoDTO existingCache;
			boolean found = false;
			
			HashMap<Long, BuddyInfoDTO> buddyMap;
			while (de_rs.next()) {
				subscriberID = de_rs.getLong(2);
				buddyId = de_rs.getLong(3);
				buddyStatus = de_rs.getInt(4);
				isDeleted = de_rs.getBoolean(5);
				name = de_rs.getString(6);
				buddyMap = buddyMapBySubscriberID.get(subscriberID);
				existingCache = null;
				// Later rows for the same subscriber find the map created here and take the else
				// branch.
				if (buddyMap == null) {
					if (!isDeleted) {
						found = true;
						buddyMap = new HashMap<Long, BuddyInfoDTO>();
						existingCache = new BuddyInfoDTO();
						buddyMap.put(buddyId, existingCache);
						existingCache.buddyID = buddyId;
						existingCache.subscriberID = subscriberID;
						existingCache.subscriberToBuddyStatus = buddyStatus;
						existingCache.buddyNameInContact = name;
						existingCache.sendSeenNotification = de_rs.getBoolean(7);
						existingCache.sendProfileUpdateNotification = de_rs.getBoolean(8);
						existingCache.sendOnlineOfflineNotification = de_rs.getBoolean(9);
						BuddyListRepository.statusBySubscriberAndBuddy.put(
								subscriberID + ";" + buddyId, buddyStatus);
						buddyMapBySubscriberID.put(subscriberID, buddyMap);
					}
				} else {
					if (isDeleted) {
						buddyMap.remove(buddyId);
						if (buddyMap.size() == 0)
							buddyMapBySubscriberID.remove(subscriberID);
						BuddyListRepository.statusBySubscriberAndBuddy
								.remove(subscriberID + ";" + buddyId);
					} else {
						existingCache = buddyMap.get(buddyId);
						if (existingCache == null) {
							existingCache = new BuddyInfoDTO();
							buddyMap.put(buddyId, existingCache);
						}

						if (name != null && name.trim().length() > 0) {
							name = name.trim();

							if (name.startsWith("\""))
								name = name.substring(1);
							if (name.endsWith("\""))
								name = name.substring(0, name.length() - 1);
						}
						existingCache.buddyID = buddyId;
						existingCache.subscriberID = subscriberID;
						existingCache.subscriberToBuddyStatus = buddyStatus;
						existingCache.buddyNameInContact = name;

						existingCache.sendSeenNotification = de_rs
								.getBoolean(7);
						existingCache.sendProfileUpdateNotification = de_rs
								.getBoolean(8);
						existingCache.sendOnlineOfflineNotification = de_rs
								.getBoolean(9);
						BuddyListRepository.statusBySubscriberAndBuddy.put(
								subscriberID + ";" + buddyId, buddyStatus);
					}
				}

			}
			if(!found){
				//if the user is not found we need to put a dummy map here, otherwise the lookup is repeated on every call although it is still not found
				buddyMapBySubscriberID.put(accountID, dummyMap);
			}
			de_rs.close();
		} catch (Exception ex) {
			logger.fatal("Error while getting Buddy information", ex);
		}

		finally {			
			try{if(de_stmt!=null) de_stmt.close();}catch(Throwable t){}
			try{if(de_con!=null) DatabaseManager.getInstance().freeConnection(de_con);}catch(Throwable t){}
		}

	}

	@Override
	public String getTableName() {
		return this.tablename;
	}

	/**
	 * Returns the cached map itself, not a copy, so callers see later reloads and additions. A
	 * subscriber with no entry is loaded under this object's lock; the nested synchronized call
	 * re-enters the same lock.
	 */
	public synchronized HashMap<Long, BuddyInfoDTO> getBuddyListBySubscriberID(
			long accountID) {
		HashMap<Long, BuddyInfoDTO> buddyMap = buddyMapBySubscriberID
				.get(accountID);
		if (buddyMap == null) {
			loadSingleUserBuddy(accountID);
			buddyMap = buddyMapBySubscriberID.get(accountID);
		}

		// The sentinel is turned into null, so callers read null as "no buddies" without ever
		// holding the shared empty map.
		if (buddyMap == dummyMap)
			return null;
		else
			return buddyMap;
	}

	/**
	 * adds the buddy to in memory buddy list. This Method is synchronized.
	 * */
	public synchronized void addToBuddyList(BuddyInfoDTO dto) {
		HashMap<Long, BuddyInfoDTO> buddyMap = buddyMapBySubscriberID
				.get(dto.subscriberID);
		// A missing or sentinel entry is replaced by a fresh map. The DTO instance itself is
		// stored, so later changes to it show in the cache.
		if (buddyMap == null||buddyMap == dummyMap) {
			buddyMap = new HashMap<Long, BuddyInfoDTO>();
			buddyMapBySubscriberID.put(dto.subscriberID, buddyMap);
		}
		buddyMap.put(dto.buddyID, dto);
		BuddyListRepository.statusBySubscriberAndBuddy.put(dto.subscriberID
				+ ";" + dto.buddyID, dto.subscriberToBuddyStatus);
	}
}
