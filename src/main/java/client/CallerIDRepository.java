/*
 * Maps caller IDs to accounts and accounts to their caller IDs, loaded from vbCallerID into three
 * maps that are changed together under the instance lock. accountByRowID remembers which account
 * each row is currently filed under. reload uses it to undo a row's previous placement before
 * applying the row's new values, which lets an incremental reload move a caller ID to another
 * account or drop it when ciIsDeleted is set. The lookup methods read the same maps and wait for
 * any running reload.
 */
package client;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

import databasemanager.DatabaseManager;
import repository.Repository;
import repository.RepositoryManager;

/**
 * Caller IDs (vbCallerID) that identify an account: the account of a caller ID, and the caller IDs
 * of an account in the order they were added (the last one is the newest).
 */
public class CallerIDRepository implements Repository {
	static Logger logger = Logger.getLogger(CallerIDRepository.class);
	private static CallerIDRepository callerIDRepository = null;
	private String t_Name = "vbCallerID";
	private HashMap<String, Long> accountByCallerID = new HashMap<String, Long>();
	private HashMap<Long, Long> accountByRowID = new HashMap<Long, Long>();
	/**
	 * For each account, its caller IDs keyed by row ID; the TreeMap keeps them in ascending ciID
	 * order, so the last entry is the one with the highest ciID.
	 */
	private HashMap<Long, TreeMap<Long, String>> callerIDsByAccount = new HashMap<Long, TreeMap<Long, String>>();

	private CallerIDRepository() {
		RepositoryManager.getInstance().addRepository(this);
	}

	public static CallerIDRepository getInstance() {
		if (callerIDRepository == null)
			createInstance();
		return callerIDRepository;
	}

	private static synchronized void createInstance() {
		if (callerIDRepository == null)
			callerIDRepository = new CallerIDRepository();
	}

	public String getTableName() {
		return t_Name;
	}

	public synchronized void reload(boolean reloadAll) {
		String sql = "select ciID, ciCallerIDCode, ciAccountID, ciIsDeleted from vbCallerID where "
				+ (reloadAll ? "ciIsDeleted = 0" : "ciLastModificationTime >= ?") + " order by ciID";
		Connection cn = null;
		try {
			cn = DatabaseManager.getInstance().getConnection();
			PreparedStatement ps = cn.prepareStatement(sql);
			if (!reloadAll)
				ps.setLong(1, RepositoryManager.lastModifyTime);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				long rowID = rs.getLong(1);
				// Removing the row's old placement first makes each row a replace: a row that
				// moves from account 5 to account 9 is taken out of account 5's map, and its old
				// caller ID out of accountByCallerID, before it is put under account 9.
				Long oldAccount = accountByRowID.remove(rowID);
				if (oldAccount != null) {
					String oldCallerID = callerIDsByAccount.get(oldAccount).remove(rowID);
					accountByCallerID.remove(oldCallerID);
				}
				// A deleted row stops here, after its old placement has been removed, so it leaves
				// no entry in any of the three maps.
				if (rs.getBoolean(4))
					continue;
				String callerID = rs.getString(2);
				long accountID = rs.getLong(3);
				accountByRowID.put(rowID, accountID);
				accountByCallerID.put(callerID, accountID);
				TreeMap<Long, String> callerIDs = callerIDsByAccount.get(accountID);
				if (callerIDs == null) {
					callerIDs = new TreeMap<Long, String>();
					callerIDsByAccount.put(accountID, callerIDs);
				}
				callerIDs.put(rowID, callerID);
			}
			rs.close();
			ps.close();
		} catch (Exception e) {
			logger.fatal("Exception at loading caller IDs", e);
		} finally {
			DatabaseManager.getInstance().freeConnection(cn);
		}
	}

	/**
	 * The account of the caller ID, or -1.
	 */
	public synchronized long getAccountID(String callerID) {
		Long accountID = accountByCallerID.get(callerID);
		// A miss returns -1 instead of unboxing null; getOrginatingClientIdFromPIN and
		// getOriginatingClientAccountID test for -1 to fall back to the next lookup.
		return accountID == null ? -1 : accountID;
	}

	public synchronized ArrayList<String> getCallerIDList(long accountID) {
		TreeMap<Long, String> callerIDs = callerIDsByAccount.get(accountID);
		// Returns a new list in ascending row ID order. It is null when the account never had an
		// entry, and empty once all its caller IDs are removed, because emptied TreeMaps stay in
		// callerIDsByAccount.
		return callerIDs == null ? null : new ArrayList<String>(callerIDs.values());
	}

	public synchronized String getLastCallerID(long accountID) {
		TreeMap<Long, String> callerIDs = callerIDsByAccount.get(accountID);
		// The isEmpty check is needed because an account's emptied TreeMap stays in the map and
		// has no last entry; otherwise the result is the caller ID with the highest row ID.
		return callerIDs == null || callerIDs.isEmpty() ? null : callerIDs.lastEntry().getValue();
	}
}
