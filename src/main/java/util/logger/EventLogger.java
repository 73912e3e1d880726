/*
 * Writes queued call events to vbCallEvent on one dedicated thread, taking a fresh connection from
 * DatabaseManagerFailed for each insert and returning it afterwards. getInstance creates the
 * single thread object lazily. The loop polls with a timeout rather than blocking, so it can
 * notice shutDown.
 */
package util.logger;

import databasemanager.DatabaseManagerFailed;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import queuemanager.QueueManager;

import redundancy.HeartBeatConstant;

/**
 * Thread that drains QueueManager.m_eventQueue into vbCallEvent, one row per call event. main
 * starts it; on a node that is not active (MY_STATUS other than 1) events are dropped. shutDown()
 * lets it write what is still queued and then end.
 */
public class EventLogger extends Thread {
	static Logger logger = Logger.getLogger(EventLogger.class);
	static EventLogger eventLogger = null;
	boolean running = true;

	private EventLogger() {
		super("EventLogger");
	}

	public static EventLogger getInstance() {
		if (eventLogger == null) {
			createInstance();
		}
		return eventLogger;
	}

	private static synchronized void createInstance() {
		if (eventLogger == null) {
			eventLogger = new EventLogger();
		}
	}

	@Override
	public void run() {
		// The 500 ms poll limits how long the loop waits before it rechecks running. Once the
		// queue is empty, shutDown takes effect within about half a second.
		while (running || QueueManager.m_eventQueue.size() > 0) {
			try {
				EventLoggerDTO eventDTO = QueueManager.m_eventQueue.poll(500, TimeUnit.MILLISECONDS);
				if (eventDTO != null && HeartBeatConstant.MY_STATUS == 1) {
					logEvent(eventDTO);
				}
			} catch (Exception e) {
				// A failed insert is logged and that event is lost; the loop goes on with the next
				// one.
				logger.fatal("Exception at logging call event", e);
			}
		}
	}

	private void logEvent(EventLoggerDTO eventDTO) throws Exception {
		Connection cn = DatabaseManagerFailed.getInstance().getConnection();
		try (PreparedStatement ps = cn.prepareStatement("insert into vbCallEvent(ceSessionID, ceOrgClientAccountID, ceTerClientAccountID, ceDialedNumber, ceCallStatus, ceMessage, ceCause, ceResellerID, ceTime) values(?,?,?,?,?,?,?,?,?)")) {
			ps.setString(1, eventDTO.m_SessionID);
			ps.setLong(2, eventDTO.m_OriginatingClientID);
			ps.setLong(3, eventDTO.m_TerClientID);
			ps.setString(4, eventDTO.m_dialedNumber);
			ps.setInt(5, eventDTO.m_callStatus);
			ps.setString(6, eventDTO.m_Message);
			ps.setInt(7, eventDTO.m_eventCause);
			ps.setLong(8, eventDTO.m_eventResellerID);
			ps.setLong(9, eventDTO.m_eventTime);
			ps.executeUpdate();
		} finally {
			// The connection is returned whether or not the insert succeeds.
			DatabaseManagerFailed.getInstance().freeConnection(cn);
		}
	}

	public void shutDown() {
		running = false;
	}
}
