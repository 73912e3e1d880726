/*
 * Records each routed call attempt as one upsert into a per-route row of vbRouteACDASR, so the
 * counters accumulate in the database rather than in memory.
 */
package callroute;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

import databasemanager.DatabaseManager;

/**
 * Per-route call statistics for advanced routing (vbRouteACDASR): attempts, connected calls and
 * their total seconds, so ASR = connected / attempts and ACD = seconds / connected.
 */
public class ACDASRUtil {
	static Logger logger = Logger.getLogger(ACDASRUtil.class);
	private static ACDASRUtil acdAsrUtil = null;

	public static ACDASRUtil getInstanceOf() {
		if (acdAsrUtil == null)
			createInstance();
		return acdAsrUtil;
	}

	private static synchronized void createInstance() {
		if (acdAsrUtil == null)
			acdAsrUtil = new ACDASRUtil();
	}

	/**
	 * The first attempt on a route inserts 1 attempt. Later attempts hit the duplicate key and add
	 * 1 attempt, 1 or 0 connected calls and durationSec seconds. For example, 3 attempts, 2
	 * connected and 240 s give ASR 2/3 and ACD 120 s. Errors are only logged, and the connection
	 * is freed in every case.
	 */
	public void updateACDASR(long routeID, boolean connected, long durationSec) {
		String sql = "insert into vbRouteACDASR(raRouteID, raTotalCalls, raConnectedCalls, raTotalDuration, raLastModificationTime) values(?, 1, ?, ?, ?)"
				+ " on duplicate key update raTotalCalls = raTotalCalls + 1, raConnectedCalls = raConnectedCalls + values(raConnectedCalls),"
				+ " raTotalDuration = raTotalDuration + values(raTotalDuration), raLastModificationTime = values(raLastModificationTime)";
		Connection cn = null;
		try {
			cn = DatabaseManager.getInstance().getConnection();
			PreparedStatement ps = cn.prepareStatement(sql);
			ps.setLong(1, routeID);
			ps.setInt(2, connected ? 1 : 0);
			ps.setLong(3, durationSec);
			ps.setLong(4, System.currentTimeMillis());
			ps.executeUpdate();
			ps.close();
		} catch (Exception e) {
			logger.fatal("Exception at updating ACD/ASR of route " + routeID, e);
		} finally {
			DatabaseManager.getInstance().freeConnection(cn);
		}
	}
}
