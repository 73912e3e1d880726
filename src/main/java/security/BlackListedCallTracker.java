/*
 * A background thread that writes queued BlackListRequestDTO entries to vbBlackListActivity, one
 * insert per entry. Callers put entries on the public blackListedIPRequestQueue. The single
 * thread, started when getInstance first builds the tracker, takes entries in FIFO order and
 * stores each one with the CALL activity type and the current time.
 */
package security;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class BlackListedCallTracker extends Thread {
	static Logger logger = Logger.getLogger(BlackListedCallTracker.class);
	boolean running = false;
	public static BlackListedCallTracker unAuthorizeCallLogger = null;
	public LinkedBlockingQueue<BlackListRequestDTO> blackListedIPRequestQueue = new LinkedBlockingQueue<BlackListRequestDTO>();

	private BlackListedCallTracker() {
		super("BlackListedCallTracker");
		// Starting from the constructor means the thread is already waiting by the time
		// getInstance returns.
		start();
	}

	public void run() {
		running = true;

		while (running) {
			try {
				// take blocks until an entry arrives. Any exception is dropped and the loop waits
				// again.
				BlackListRequestDTO dto = blackListedIPRequestQueue.take();
				logRequest(dto);
			} catch (Exception ex) {
			}
		}
	}

	private void logRequest(BlackListRequestDTO dto) {
		Connection connection = null;
		PreparedStatement ps = null;
		Statement stmt = null;
		try {
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();

			String sql;

			sql = "insert into vbBlackListActivity(blaID,blaIP,blaActivityType,blaFromUser,blaTime) values(?,?,?,?,?)";
			ps = connection.prepareStatement(sql);

			ps.setLong(1,
					DatabaseManager.getInstance().getNextSequenceId("vbBlackListActivity"));
			ps.setString(2, dto.ip);
			// Every row gets ACTIVITY_TYPE_CALL, whatever the request.
			ps.setInt(3, BlackListRequestDTO.ACTIVITY_TYPE_CALL);
			ps.setString(4, dto.fromUser);
			// Stored as milliseconds since the epoch.
			ps.setLong(5, System.currentTimeMillis());

			ps.executeUpdate();

		} catch (Exception ex) {
			logger.fatal("Exception at Inserting activity log", ex);
		} finally {
			if (ps != null)
				try {
					ps.close();
				} catch (SQLException ex) {
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (SQLException ex) {
				}
			if (connection != null) {
				try {
					DatabaseManager.getInstance().freeConnection(connection);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * running is checked only after take returns, so the loop ends once one more entry has been
	 * handled. Clearing the reference makes the next getInstance build a new tracker thread.
	 */
	public void shutDown() {
		running = false;
		unAuthorizeCallLogger = null;
	}

	/**
	 * An unlocked check first, then createInstance re-checks under the class lock, so concurrent
	 * first calls build one tracker.
	 */
	public static BlackListedCallTracker getInstance() {
		if (unAuthorizeCallLogger == null) {
			createInstance();
		}
		return unAuthorizeCallLogger;
	}

	private synchronized static void createInstance() {
		if (unAuthorizeCallLogger == null) {
			unAuthorizeCallLogger = new BlackListedCallTracker();
		}
	}
}
