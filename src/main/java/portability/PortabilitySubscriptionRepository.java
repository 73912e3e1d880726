/*
 * Holds each ported number's subscription expiration time, read from vbPortabilitySubscription, in
 * a lazily created singleton that registers itself with RepositoryManager. reload fills or updates
 * the map, and clearOldData prunes expired entries from both the map and the table. Both methods
 * are synchronized on the instance, so they never overlap.
 */
package portability;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import org.apache.log4j.Logger;

import databasemanager.DatabaseManager;
import repository.Repository;
import repository.RepositoryManager;

/**
 * Numbers ported to this network (vbPortabilitySubscription) until their subscription expires.
 */
public class PortabilitySubscriptionRepository implements Repository {
	static Logger logger = Logger.getLogger(PortabilitySubscriptionRepository.class);
	private static PortabilitySubscriptionRepository portabilitySubscriptionRepository = null;
	private String t_Name = "vbPortabilitySubscription";
	/**
	 * Expiration times are in milliseconds, since clearOldData compares them with
	 * System.currentTimeMillis.
	 */
	private HashMap<String, Long> expirationTimeByNumber = new HashMap<String, Long>();

	private PortabilitySubscriptionRepository() {
		RepositoryManager.getInstance().addRepository(this);
	}

	public static PortabilitySubscriptionRepository getInstance() {
		// The first null check is unsynchronized; createInstance checks again under the class lock
		// so only one instance is built.
		if (portabilitySubscriptionRepository == null)
			createInstance();
		return portabilitySubscriptionRepository;
	}

	private static synchronized void createInstance() {
		if (portabilitySubscriptionRepository == null)
			portabilitySubscriptionRepository = new PortabilitySubscriptionRepository();
	}

	public String getTableName() {
		return t_Name;
	}

	public synchronized void reload(boolean reloadAll) {
		// A full reload reads only live rows; a partial one reads every row changed since
		// RepositoryManager.lastModifyTime, deleted ones included, so that deletions can remove
		// numbers from the map.
		String sql = "select psNumber, psExpirationTime, psIsDeleted from vbPortabilitySubscription where "
				+ (reloadAll ? "psIsDeleted = 0" : "psLastModificationTime >= ?");
		Connection cn = null;
		try {
			cn = DatabaseManager.getInstance().getConnection();
			PreparedStatement ps = cn.prepareStatement(sql);
			if (!reloadAll)
				ps.setLong(1, RepositoryManager.lastModifyTime);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				if (rs.getBoolean(3))
					expirationTimeByNumber.remove(rs.getString(1));
				else
					expirationTimeByNumber.put(rs.getString(1), rs.getLong(2));
			}
			rs.close();
			ps.close();
		} catch (Exception e) {
			logger.fatal("Exception at loading portability subscriptions", e);
		} finally {
			DatabaseManager.getInstance().freeConnection(cn);
		}
	}

	/**
	 * Drops the subscriptions whose expiration time has passed, from memory and from the table.
	 */
	public synchronized void clearOldData() {
		long now = System.currentTimeMillis();
		// removeIf returns whether anything was removed; when nothing had expired in memory, the
		// database delete is skipped.
		if (!expirationTimeByNumber.values().removeIf(expirationTime -> expirationTime < now))
			return;
		Connection cn = null;
		try {
			cn = DatabaseManager.getInstance().getConnection();
			// The same cutoff as the in-memory pruning is used, so the map and the table drop the
			// same expired subscriptions.
			PreparedStatement ps = cn.prepareStatement("delete from vbPortabilitySubscription where psExpirationTime < ?");
			ps.setLong(1, now);
			ps.executeUpdate();
			ps.close();
		} catch (Exception e) {
			logger.fatal("Exception at clearing old portability subscriptions", e);
		} finally {
			DatabaseManager.getInstance().freeConnection(cn);
		}
	}
}
