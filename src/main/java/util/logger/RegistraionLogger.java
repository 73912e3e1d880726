/*
 * A background thread blocks on QueueManager.m_regpacketQueue and inserts each packet, including
 * its packetType, as one row in a vbRegisterPacket table chosen from the packet's timestamp. When
 * the first insert fails, the thread creates that table and retries. Row ids come from the
 * DatabaseManager "vbPacket" sequence, and connections come from the DatabaseManagerFailed pool.
 * No heartbeat status is checked here, so every dequeued packet is written. getInstance makes the
 * single instance lazily, its constructor starts the thread, and shutDown clears it so the next
 * call builds a new thread.
 */
package util.logger;

import com.zenratix.utils.CDRTableUtil;
import com.zenratix.utils.IPConvert;

import databasemanager.DatabaseManager;
import databasemanager.DatabaseManagerFailed;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import queuemanager.QueueManager;

public class RegistraionLogger extends Thread {
	static Logger logger = Logger.getLogger(RegistraionLogger.class);
	boolean running = false;
	public static RegistraionLogger packetLogger = null;
	long MILLIS_INDAY = 86400000L;
	static long lastClearingTime = 0L;
	/**
	 * Seven times 86400000, the width in milliseconds of one table period counted from time zero.
	 */
	long millisInSevenDays = 604800000L;

	private RegistraionLogger() {
		logger.debug("Creating Registration  Logger");
		start();
	}

	String tableName = "vbRegisterPacket";

	@Override
	public void run() {
		running = true;
		PacketLoggerDTO loggerDTO = null;
		while (running) {
			try {
				// take blocks until a packet arrives, so a shutDown takes effect only after the
				// next packet is taken and logged.
				loggerDTO = QueueManager.m_regpacketQueue.take();
				logPackets(loggerDTO);
			} catch (Exception e) {
			}
		}
	}

	private void logPackets(PacketLoggerDTO loggerDTO) {
		Connection connection = null;
		PreparedStatement ps = null;
		Statement stmt = null;
		try {
			connection = DatabaseManagerFailed.getInstance().getConnection();
			stmt = connection.createStatement();
			// one table per seven-day period
			String extension = "" + (loggerDTO.m_timeStamp / millisInSevenDays);
			// For example, timestamp 1209600000 divided by 604800000 gives 2, so the row goes into
			// vbRegisterPacket_2.
			String sql = "insert into " + tableName + "_" + extension
					+ "(pktID,pktCallID,pktTimeStamp,pktDirection,pktRemoteIP,pktRemotePort,pktSwitchIP,pktSwitchPort,pktContent,pktType) values(?,?,?,?,?,?,?,?,?,?)";
			ps = connection.prepareStatement(sql);
			// Ids are drawn from the same vbPacket sequence that PacketLogger uses.
			ps.setLong(1, DatabaseManager.getInstance().getNextSequenceId("vbPacket"));
			ps.setString(2, loggerDTO.m_callId);
			ps.setLong(3, loggerDTO.m_timeStamp);
			ps.setShort(4, loggerDTO.m_direction);
			ps.setLong(5, IPConvert.stringToLong(loggerDTO.m_remoteIP));
			ps.setInt(6, loggerDTO.m_remotePort);
			ps.setLong(7, IPConvert.stringToLong(loggerDTO.m_switchIP));
			ps.setInt(8, loggerDTO.m_switchPort);
			ps.setString(9, new String(loggerDTO.m_content));
			ps.setInt(10, loggerDTO.packetType);

			try {
				ps.execute();
			} catch (Exception e) {
				// the table may not exist yet; create it and retry once
				boolean TableExists = CDRTableUtil.createTableIfDontExists(tableName, extension, stmt);
				// If table creation returns false, the packet is dropped without a log entry.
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

	public static RegistraionLogger getInstance() {
		if (packetLogger == null) {
			createInstance();
		}
		return packetLogger;
	}

	private static synchronized void createInstance() {
		if (packetLogger == null) {
			packetLogger = new RegistraionLogger();
		}
	}
}
