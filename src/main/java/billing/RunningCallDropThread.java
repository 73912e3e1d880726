package billing;

import core.ConfigurationConstants;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;

import org.apache.log4j.Logger;

import queuemanager.QueueManager;

import redundancy.HeartBeatConstant;

import state.Dialog;

/**
 * Once a minute drops from vbActiveCall the calls of this switch (by its NAS address) that set up
 * more than a minute ago and have no dialog left in QueueManager.m_OrgTable: calls whose stop never
 * removed them (a stop reaches ActiveCall only when it deletes the active call). Stamps
 * lastSetUpClearingTime after each check.
 */
public class RunningCallDropThread extends Thread {
	static Logger logger = Logger.getLogger(RunningCallDropThread.class);
	static RunningCallDropThread instance = null;
	static final long CHECK_INTERVAL = 60000;
	public static long lastSetUpClearingTime = 0;
	boolean running = true;

	private RunningCallDropThread() {
		super("RunningCallDropThread");
	}

	public static RunningCallDropThread getInstance() {
		if (instance == null) {
			createInstance();
		}
		return instance;
	}

	private static synchronized void createInstance() {
		if (instance == null) {
			instance = new RunningCallDropThread();
		}
	}

	@Override
	public void run() {
		while (running) {
			try {
				// Calls are deleted only when MY_STATUS is 1; otherwise only the time is stamped.
				if (HeartBeatConstant.MY_STATUS == 1) {
					dropStaleCalls();
				}
				lastSetUpClearingTime = System.currentTimeMillis();
				// shutdown() interrupts this sleep, so the thread stops without waiting out the
				// minute.
				sleep(CHECK_INTERVAL);
			} catch (InterruptedException e) {
			} catch (Exception e) {
				logger.fatal("Exception at dropping stale running calls", e);
			}
		}
	}

	private void dropStaleCalls() throws Exception {
		// A snapshot of the sessions still held in memory. Rows in vbActiveCall outside it that
		// are old enough count as stale.
		HashSet<String> runningSessions = new HashSet<String>();
		for (Dialog dialog : QueueManager.m_OrgTable.values()) {
			runningSessions.add(dialog.acctSessionID);
		}
		Connection cn = DatabaseManager.getInstance().getConnection();
		try (PreparedStatement select = cn.prepareStatement("select distinct acSessionID from vbActiveCall where acNasIPAddress = ? and acSetupTime < ?");
				PreparedStatement delete = cn.prepareStatement("delete from vbActiveCall where acSessionID = ?")) {
			select.setString(1, ConfigurationConstants.orgBindIPStr);
			// Calls set up within the last check interval are left alone even when no dialog
			// matches them.
			select.setLong(2, System.currentTimeMillis() - CHECK_INTERVAL);
			ResultSet rs = select.executeQuery();
			while (rs.next()) {
				if (!runningSessions.contains(rs.getString(1))) {
					logger.debug("dropping stale running call with session id:" + rs.getString(1));
					delete.setString(1, rs.getString(1));
					// Deletes by session ID alone, so all rows of that session go at once; this is
					// why the select is distinct.
					delete.executeUpdate();
				}
			}
		} finally {
			DatabaseManager.getInstance().freeConnection(cn);
		}
	}

	public void shutdown() {
		running = false;
		interrupt();
	}
}
