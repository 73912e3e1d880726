/*
 * Keeps per-account calling ID codes from vbCallingID, split by ciType: type 1 goes only to the
 * originating map, type 2 only to the terminating map, and every other type into both.
 * accountByRowID records each row's current account, so reload first pulls the row out of both
 * maps and then applies its new state, or drops it when it is deleted. All reads and reloads run
 * under the instance lock.
 */
package client;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

import databasemanager.DatabaseManager;
import repository.Repository;
import repository.RepositoryManager;

/**
 * Calling IDs (vbCallingID): the tech prefixes of an account, used on the originating side
 * (ciType 1), the terminating side (2) or both (3).
 */
public class CallingIDRepository implements Repository {
	static Logger logger = Logger.getLogger(CallingIDRepository.class);
	private static CallingIDRepository callingIDRepository = null;
	private String t_Name = "vbCallingID";
	private HashMap<Long, Long> accountByRowID = new HashMap<Long, Long>();
	/**
	 * An account gets an entry in both maps at the same moment, so an account present in one is
	 * present in the other; the removal on a reloaded row relies on this when it looks up the old
	 * account in both.
	 */
	private HashMap<Long, HashMap<Long, String>> orgCallingIDsByAccount = new HashMap<Long, HashMap<Long, String>>();
	private HashMap<Long, HashMap<Long, String>> terCallingIDsByAccount = new HashMap<Long, HashMap<Long, String>>();

	private CallingIDRepository() {
		RepositoryManager.getInstance().addRepository(this);
	}

	public static CallingIDRepository getInstance() {
		if (callingIDRepository == null)
			createInstance();
		return callingIDRepository;
	}

	private static synchronized void createInstance() {
		if (callingIDRepository == null)
			callingIDRepository = new CallingIDRepository();
	}

	public String getTableName() {
		return t_Name;
	}

	public synchronized void reload(boolean reloadAll) {
		String sql = "select ciID, ciAccountID, ciCallingIDCode, ciType, ciIsDeleted from vbCallingID where "
				+ (reloadAll ? "ciIsDeleted = 0" : "ciLastModificationTime >= ?");
		Connection cn = null;
		try {
			cn = DatabaseManager.getInstance().getConnection();
			PreparedStatement ps = cn.prepareStatement(sql);
			if (!reloadAll)
				ps.setLong(1, RepositoryManager.lastModifyTime);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				long rowID = rs.getLong(1);
				Long oldAccount = accountByRowID.remove(rowID);
				if (oldAccount != null) {
					orgCallingIDsByAccount.get(oldAccount).remove(rowID);
					terCallingIDsByAccount.get(oldAccount).remove(rowID);
				}
				if (rs.getBoolean(5))
					continue;
				long accountID = rs.getLong(2);
				int type = rs.getInt(4);
				accountByRowID.put(rowID, accountID);
				// Creating the two maps together keeps the key sets of both maps equal, which is
				// why checking only the originating map is enough.
				if (!orgCallingIDsByAccount.containsKey(accountID)) {
					orgCallingIDsByAccount.put(accountID, new HashMap<Long, String>());
					terCallingIDsByAccount.put(accountID, new HashMap<Long, String>());
				}
				// Type 3 passes both tests and is stored on both sides; type 1 fails the second
				// test and type 2 fails the first, and a type 0 would also land on both sides.
				if (type != 2)
					orgCallingIDsByAccount.get(accountID).put(rowID, rs.getString(3));
				if (type != 1)
					terCallingIDsByAccount.get(accountID).put(rowID, rs.getString(3));
			}
			rs.close();
			ps.close();
		} catch (Exception e) {
			logger.fatal("Exception at loading calling IDs", e);
		} finally {
			DatabaseManager.getInstance().freeConnection(cn);
		}
	}

	private static ArrayList<String> list(HashMap<Long, String> callingIDs) {
		// Returns a fresh list in HashMap iteration order, not row order. It is null when the
		// account never had a live row and empty when all its rows have been removed.
		return callingIDs == null ? null : new ArrayList<String>(callingIDs.values());
	}

	public synchronized ArrayList<String> getOrgBothCallingIDList(long accountID) {
		return list(orgCallingIDsByAccount.get(accountID));
	}

	public synchronized ArrayList<String> getTerBothCallingIDList(long accountID) {
		return list(terCallingIDsByAccount.get(accountID));
	}
}
