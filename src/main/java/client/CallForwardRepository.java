/*
 * Keeps an in-memory map from account ID to the number that account's calls are forwarded to,
 * filled from vbCallForward. The single instance registers itself with RepositoryManager when it
 * is created. reload reads either every row or only the rows changed since
 * RepositoryManager.lastModifyTime, and applies each row on top of the map it already has.
 * getForwardedNumber and reload share the map under the instance lock, so a lookup waits until a
 * running reload has finished.
 */
package client;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import org.apache.log4j.Logger;

import databasemanager.DatabaseManager;
import repository.Repository;
import repository.RepositoryManager;

/**
 * The numbers the subscribers forward their calls to (vbCallForward), by account; a row without a
 * number is a forward cleared.
 */
public class CallForwardRepository implements Repository {
	static Logger logger = Logger.getLogger(CallForwardRepository.class);
	private static CallForwardRepository callForwardRepository = null;
	private String t_Name = "vbCallForward";
	/**
	 * Holds only non-empty numbers, so an account that is absent here has no forward and
	 * getForwardedNumber returns null for it.
	 */
	private HashMap<Long, String> forwardedNumberByAccount = new HashMap<Long, String>();

	private CallForwardRepository() {
		RepositoryManager.getInstance().addRepository(this);
	}

	public static CallForwardRepository getInstance() {
		if (callForwardRepository == null)
			createInstance();
		return callForwardRepository;
	}

	private static synchronized void createInstance() {
		if (callForwardRepository == null)
			callForwardRepository = new CallForwardRepository();
	}

	public String getTableName() {
		return t_Name;
	}

	public synchronized void reload(boolean reloadAll) {
		// A full reload adds rows to the current map instead of replacing the map.
		String sql = "select cfAccountID, cfForwardedNumber from vbCallForward" + (reloadAll ? "" : " where cfLastModificationTime >= ?");
		Connection cn = null;
		try {
			cn = DatabaseManager.getInstance().getConnection();
			PreparedStatement ps = cn.prepareStatement(sql);
			if (!reloadAll)
				ps.setLong(1, RepositoryManager.lastModifyTime);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				String number = rs.getString(2);
				// A null or empty number clears the forward; for example, account 7 with an empty
				// cfForwardedNumber is dropped from the map.
				if (number == null || number.length() == 0)
					forwardedNumberByAccount.remove(rs.getLong(1));
				else
					forwardedNumberByAccount.put(rs.getLong(1), number);
			}
			rs.close();
			ps.close();
		} catch (Exception e) {
			logger.fatal("Exception at loading call forwards", e);
		} finally {
			DatabaseManager.getInstance().freeConnection(cn);
		}
	}

	public synchronized String getForwardedNumber(long accountID) {
		return forwardedNumberByAccount.get(accountID);
	}
}
