/*
 * Keeps in memory the SIP status codes of vbStopFailOverCodes. RepositoryManager refreshes them
 * through reload, and reads share the same instance lock.
 */
package callroute;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;

import org.apache.log4j.Logger;

import databasemanager.DatabaseManager;
import repository.Repository;
import repository.RepositoryManager;

/**
 * SIP response codes after which a call is not failed over to its next route
 * (vbStopFailOverCodes).
 */
public class StopFailOverCodesRepository implements Repository {
	static Logger logger = Logger.getLogger(StopFailOverCodesRepository.class);
	private static StopFailOverCodesRepository stopFailOverCodesRepository = null;
	private String t_Name = "vbStopFailOverCodes";
	private HashSet<Integer> stopFailOverCodes = new HashSet<Integer>();

	private StopFailOverCodesRepository() {
		RepositoryManager.getInstance().addRepository(this);
	}

	public static StopFailOverCodesRepository getInstance() {
		if (stopFailOverCodesRepository == null)
			createInstance();
		return stopFailOverCodesRepository;
	}

	private static synchronized void createInstance() {
		if (stopFailOverCodesRepository == null)
			stopFailOverCodesRepository = new StopFailOverCodesRepository();
	}

	public String getTableName() {
		return t_Name;
	}

	/**
	 * A full reload only adds non-deleted codes. An incremental one adds each changed code, or
	 * removes it if its row is now marked deleted. A failed query is logged, and the set keeps
	 * what it already held.
	 */
	public synchronized void reload(boolean reloadAll) {
		String sql = "select sfcCode, sfcIsDeleted from vbStopFailOverCodes where "
				+ (reloadAll ? "sfcIsDeleted = 0" : "sfcLastModificationTime >= ?");
		Connection cn = null;
		try {
			cn = DatabaseManager.getInstance().getConnection();
			PreparedStatement ps = cn.prepareStatement(sql);
			if (!reloadAll)
				ps.setLong(1, RepositoryManager.lastModifyTime);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				if (rs.getBoolean(2))
					stopFailOverCodes.remove(rs.getInt(1));
				else
					stopFailOverCodes.add(rs.getInt(1));
			}
			rs.close();
			ps.close();
		} catch (Exception e) {
			logger.fatal("Exception at loading stop-failover codes", e);
		} finally {
			DatabaseManager.getInstance().freeConnection(cn);
		}
	}

	/**
	 * True when the code is in the set, for example 486 after a live row for 486 was loaded. Any
	 * code never loaded gives false.
	 */
	public synchronized boolean getStopFailOverStatusByCode(int sipStatus) {
		return stopFailOverCodes.contains(sipStatus);
	}
}
