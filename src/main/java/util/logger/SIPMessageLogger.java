/*
 * Callers push SIP message records through addToQueue into a queue owned by the single instance.
 * Its background thread takes them one at a time and inserts each as a row in a vbSIPMessageLogger
 * table chosen by seven-day period. When the first insert fails, it creates that table and retries
 * once. The thread uses DatabaseManagerFailed for connections and the DatabaseManager
 * vbSIPMessageLogger sequence for ids. shutDown clears the singleton so the next getInstance
 * starts a new thread and a new, empty queue.
 */
package util.logger;

import com.zenratix.utils.CDRTableUtil;

import databasemanager.DatabaseManager;
import databasemanager.DatabaseManagerFailed;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class SIPMessageLogger extends Thread {
	static Logger logger = Logger.getLogger(SIPMessageLogger.class);
	boolean running = false;
	public static SIPMessageLogger packetLogger = null;
	long MILLIS_INDAY = 86400000L;
	static long lastClearingTime = 0L;
	long millisInSevenDays = 604800000L;
	/**
	 * Unbounded and created in the constructor, so producers calling addToQueue are never held
	 * back by capacity.
	 */
	LinkedBlockingQueue<SIPMessageLoggerDTO> m_messageQueue = null;

	private SIPMessageLogger() {
		logger.debug("Creating SIP Message Logger");
		m_messageQueue = new LinkedBlockingQueue<SIPMessageLoggerDTO>();
		start();
	}

	public void addToQueue(SIPMessageLoggerDTO dto) {
		try {
			// A null dto makes put throw NullPointerException, which is discarded here, so the
			// message is silently lost.
			m_messageQueue.put(dto);
		} catch (Exception e) {

		}
	}

	String tableName = "vbSIPMessageLogger";

	@Override
	public void run() {
		running = true;
		SIPMessageLoggerDTO loggerDTO = null;
		while (running) {
			try {
				// take blocks while the queue is empty, so running is seen as false only after the
				// next message has been taken and logged.
				loggerDTO = m_messageQueue.take();
				logPackets(loggerDTO);
			} catch (Exception e) {
			}
		}
	}

	private void logPackets(SIPMessageLoggerDTO loggerDTO) {
		Connection connection = null;
		PreparedStatement ps = null;
		Statement stmt = null;
		try {
			connection = DatabaseManagerFailed.getInstance().getConnection();
			stmt = connection.createStatement();
			// one table per seven-day period
			String extension = "" + (loggerDTO.m_timeStamp / millisInSevenDays);
			// For example, timestamp 1814400000 divided by 604800000 gives 3, so the row goes into
			// vbSIPMessageLogger_3.
			String sql = "insert into " + tableName + "_" + extension
					+ "(msgID,msgpktTimeStamp,msgFromUser,msgToUser,msgMessageType,msgEvent) values(?,?,?,?,?,?)";
			ps = connection.prepareStatement(sql);
			ps.setLong(1, DatabaseManager.getInstance().getNextSequenceId("vbSIPMessageLogger"));
			ps.setLong(2, loggerDTO.m_timeStamp);
			ps.setString(3, loggerDTO.fromUser);
			ps.setString(4, loggerDTO.toUser);
			ps.setInt(5, loggerDTO.messageType);
			// The reason text is stored in the msgEvent column.
			ps.setString(6, loggerDTO.reason);

			try {
				ps.execute();
			} catch (Exception e) {
				// the table may not exist yet; create it and retry once
				boolean TableExists = CDRTableUtil.createTableIfDontExists(tableName, extension, stmt);
				// If table creation returns false, the message is dropped without a log entry.
				if (TableExists) {
					logger.fatal("Error While Inserting Packet Data in  table", e);
					ps.execute();
				}
			}
		} catch (Exception ex) {
			logger.fatal("Exception at Inserting packet", ex);
		} finally {
			if (null != ps) {
				try {
					ps.close();
				} catch (SQLException ex1) {
				}
			}
			if (null != stmt) {
				try {
					stmt.close();
				} catch (SQLException ex2) {
				}
			}
			if (null != connection) {
				try {
					DatabaseManagerFailed.getInstance().freeConnection(connection);
				} catch (Exception ex3) {
				}
			}
		}
	}

	public void shutDown() {
		running = false;
		packetLogger = null;
	}

	public static SIPMessageLogger getInstance() {
		if (packetLogger == null) {
			createInstance();
		}
		return packetLogger;
	}

	private static synchronized void createInstance() {
		if (packetLogger == null) {
			packetLogger = new SIPMessageLogger();
		}
	}
}
