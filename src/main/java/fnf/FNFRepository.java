/*
 * Keeps in memory which numbers each account has marked as friends-and-family. reload fills it
 * from vbFNF through the Repository interface, and isFNFNumberForClient answers from it; both hold
 * the instance lock.
 */
package fnf;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;

import databasemanager.DatabaseManager;
import repository.Repository;
import repository.RepositoryManager;

/**
 * Friends-and-family numbers of the clients (vbFNF).
 */
public class FNFRepository implements Repository {
	static Logger logger = Logger.getLogger(FNFRepository.class);
	private static FNFRepository fnfRepository = null;
	private String t_Name = "vbFNF";
	// "accountID;number" of every live row, and the key of each row
	private HashSet<String> fnfKeys = new HashSet<String>();
	/**
	 * Lets a reload find the key a row had before, so an edited row drops its old key.
	 */
	private HashMap<Long, String> keyByRowID = new HashMap<Long, String>();

	private FNFRepository() {
		RepositoryManager.getInstance().addRepository(this);
	}

	public static FNFRepository getInstance() {
		if (fnfRepository == null)
			createInstance();
		return fnfRepository;
	}

	private static synchronized void createInstance() {
		if (fnfRepository == null)
			fnfRepository = new FNFRepository();
	}

	public String getTableName() {
		return t_Name;
	}

	public synchronized void reload(boolean reloadAll) {
		// A full reload reads only live rows; an incremental one reads every row changed since
		// RepositoryManager.lastModifyTime, deleted ones included.
		String sql = "select fnfID, fnfAccountID, fnfNumber, fnfIsDeleted from vbFNF where "
				+ (reloadAll ? "fnfIsDeleted = 0" : "fnfLastModificationTime >= ?");
		Connection cn = null;
		try {
			cn = DatabaseManager.getInstance().getConnection();
			PreparedStatement ps = cn.prepareStatement(sql);
			if (!reloadAll)
				ps.setLong(1, RepositoryManager.lastModifyTime);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				// Dropping the row's old key first means a changed number replaces the old one,
				// and a deleted row only removes it.
				String oldKey = keyByRowID.remove(rs.getLong(1));
				if (oldKey != null)
					fnfKeys.remove(oldKey);
				if (rs.getBoolean(4))
					continue;
				// Account 42 with number "12345" gives "42;12345", the same form
				// isFNFNumberForClient builds.
				String key = rs.getLong(2) + ";" + rs.getString(3);
				keyByRowID.put(rs.getLong(1), key);
				fnfKeys.add(key);
			}
			rs.close();
			ps.close();
		} catch (Exception e) {
			// Rows applied before the failure stay applied; the connection is still freed below.
			logger.fatal("Exception at loading FNF numbers", e);
		} finally {
			DatabaseManager.getInstance().freeConnection(cn);
		}
	}

	public synchronized boolean isFNFNumberForClient(long accountID, String number) {
		return fnfKeys.contains(accountID + ";" + number);
	}
}
