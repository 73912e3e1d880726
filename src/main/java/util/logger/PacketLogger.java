/*
 * A background thread empties QueueManager.m_packetQueue every half second. Each packet is
 * recorded only when HeartBeatConstant.MY_STATUS is 1, either as a line appended to a temporary
 * CSV file or as a row inserted into a table named by the packet's day.
 * ConfigurationConstants.delayFailedCDRWriting picks CSV mode, where createLine, renameTmpFile and
 * the run loop share fileName, previousExtension, m_totalWrite and fileCreationTime. A temporary
 * file gets its .csv name when the day changes, when its written characters pass
 * csvFileBufferSize, when it is older than csvSqlFileFlashTimeInMillis, or at shutDown.
 */
package util.logger;

import com.zenratix.utils.CDRTableUtil;
import com.zenratix.utils.IPConvert;

import core.ConfigurationConstants;

import databasemanager.DatabaseManager;
import databasemanager.DatabaseManagerFailed;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import queuemanager.QueueManager;

import redundancy.HeartBeatConstant;

import util.TableExtensionProvider;

public class PacketLogger extends Thread {
	static Logger logger = Logger.getLogger(PacketLogger.class);
	/**
	 * Set true by run and false by shutDown; the loop reads it only between passes.
	 */
	boolean running = false;
	/**
	 * Cleared by shutDown, so a later getInstance builds and starts a fresh thread.
	 */
	public static PacketLogger packetLogger = null;
	static long lastClearingTime = 0L;
	/**
	 * Characters, counted with String.length, appended to the current temporary file since the
	 * last rename; zero means nothing is waiting to be renamed.
	 */
	private int m_totalWrite = 0;

	private PacketLogger() {
		// Gives the age check in run a starting point before any rename has reset it.
		fileCreationTime = System.currentTimeMillis();
		logger.debug("Creating Packet Logger");
		// The thread runs as soon as the singleton is built, so callers never start it themselves.
		start();
	}

	String tableName = "vbPacket";

	private long fileCreationTime;
	private String fileName;
	/**
	 * Empty until the first CSV line is written, which createLine uses to tell the first file
	 * apart from a day change.
	 */
	private String previousExtension = "";

	@Override
	public void run() {
		running = true;
		PacketLoggerDTO loggerDTO = null;
		while (running) {
			try {
				// The size is read once, so take is called exactly that many times; packets that
				// arrive during the pass wait for the next one.
				int size = QueueManager.m_packetQueue.size();
				if (size > 0) {
					for (int i = 0; i < size; i++) {
						loggerDTO = QueueManager.m_packetQueue.take();
						// Packets taken while the status is not 1 leave the queue without being
						// written anywhere.
						if (HeartBeatConstant.MY_STATUS == 1) {
							if (ConfigurationConstants.delayFailedCDRWriting) {
								createLine(loggerDTO);
							} else {
								logPackets(loggerDTO);
							}
						}
					}
				}
				Thread.sleep(500);
				long currentTimeMillis = System.currentTimeMillis();
				// flush the temporary CSV file once it is old enough and has content
				if (HeartBeatConstant.MY_STATUS == 1) {
					if (ConfigurationConstants.delayFailedCDRWriting) {
						// For example, with a limit of 60000 and a file started at 1000, a pass at
						// 61500 sees 60500 elapsed and renames. If nothing has been written, the
						// timer is not reset and the check repeats each pass.
						if ((currentTimeMillis - fileCreationTime) > ConfigurationConstants.csvSqlFileFlashTimeInMillis) {
							if (m_totalWrite > 0) {
								renameTmpFile();
								// The new name reuses the day of the last written packet; the file
								// itself appears only when createLine next appends to it.
								fileName = ConfigurationConstants.debugAndCdrCSVFolder + "/" + tableName + "_" + previousExtension + ".tmp_" + currentTimeMillis;
							}
						}
					}
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Builds one separator-joined line: sequence id, call id, timestamp, direction, both IPs as
	 * numbers with their ports, literal 0 and 1, then the content decoded with the platform
	 * charset.
	 */
	private void createLine(PacketLoggerDTO loggerDTO) {
		String extension = TableExtensionProvider.getDailyExtension(loggerDTO.m_timeStamp);
		long currentTimeMillis = System.currentTimeMillis();
		try {
			// On the first call fileName is still null, so the empty previousExtension check keeps
			// renameTmpFile from running on it.
			if (!previousExtension.equals(extension)) {
				if (!previousExtension.isEmpty()) {
					if (m_totalWrite > 0) {
						renameTmpFile();
					}
				}
				// The millisecond suffix keeps each new temporary file's name apart from earlier
				// ones for the same day.
				fileName = ConfigurationConstants.debugAndCdrCSVFolder + "/" + tableName + "_" + extension + ".tmp_" + currentTimeMillis;
			}
			previousExtension = extension;

			long id = DatabaseManager.getInstance().getNextSequenceId(tableName);
			String line = "" + id + ConfigurationConstants.fieldSeparatorInCSV + loggerDTO.m_callId + ConfigurationConstants.fieldSeparatorInCSV
					+ loggerDTO.m_timeStamp + ConfigurationConstants.fieldSeparatorInCSV + loggerDTO.m_direction + ConfigurationConstants.fieldSeparatorInCSV
					+ IPConvert.stringToLong(loggerDTO.m_remoteIP) + ConfigurationConstants.fieldSeparatorInCSV + loggerDTO.m_remotePort
					+ ConfigurationConstants.fieldSeparatorInCSV + IPConvert.stringToLong(loggerDTO.m_switchIP) + ConfigurationConstants.fieldSeparatorInCSV
					+ loggerDTO.m_switchPort + ConfigurationConstants.fieldSeparatorInCSV + "0" + ConfigurationConstants.fieldSeparatorInCSV + "1"
					+ ConfigurationConstants.fieldSeparatorInCSV + new String(loggerDTO.m_content) + ConfigurationConstants.lineSeparatorInCSV;

			// The file is opened in append mode and closed for every line. If the write throws,
			// m_totalWrite is not increased.
			FileWriter fileWriter = new FileWriter(fileName, true);
			fileWriter.write(line);
			fileWriter.close();
			m_totalWrite += line.length();
			// For example, with a buffer size of 1000, writes totalling 1020 characters trigger a
			// rename and a new file name.
			if (m_totalWrite > ConfigurationConstants.csvFileBufferSize) {
				renameTmpFile();
				fileName = ConfigurationConstants.debugAndCdrCSVFolder + "/" + tableName + "_" + extension + ".tmp_" + System.currentTimeMillis();
			}
		} catch (Exception ee) {
			logger.fatal("Exception at getting line for " + tableName, ee);
		}
	}

	/**
	 * m_totalWrite and fileCreationTime are reset once renameTo has been called, whatever it
	 * returns.
	 */
	private void renameTmpFile() {
		try {
			File originalFile = new File(fileName);
			File destinationFile = null;
			int indexOfDot = fileName.lastIndexOf(".tmp");
			String destinationFileName = fileName;
			// replace the ".tmp" part of the name with ".csv"
			if (indexOfDot > 0) {
				// The last ".tmp" in the whole path is used. For example, "dir/vbPacket_E.tmp_1000"
				// becomes "dir/vbPacket_E.csv_1000".
				destinationFileName = fileName.substring(0, indexOfDot) + ".csv" + fileName.substring(indexOfDot + ".tmp".length());
			}

			logger.debug("destination file name is:" + destinationFileName);

			destinationFile = new File(destinationFileName);
			originalFile.renameTo(destinationFile);

			m_totalWrite = 0;
			logger.debug("originalFile: " + originalFile.getAbsolutePath() + " renamed: " + destinationFile.getAbsolutePath());
			fileCreationTime = System.currentTimeMillis();
		} catch (Exception ee) {
			logger.debug("Csv File copy error: ", ee);
		}
	}

	/**
	 * Inserts straight into vbPacket_<day extension>, with connections from the
	 * DatabaseManagerFailed pool and ids from the DatabaseManager vbPacket sequence. The plain
	 * Statement exists only for the table-creation fallback.
	 */
	private void logPackets(PacketLoggerDTO loggerDTO) {
		Connection connection = null;
		PreparedStatement ps = null;
		Statement stmt = null;
		try {
			connection = DatabaseManagerFailed.getInstance().getConnection();
			stmt = connection.createStatement();
			String extension = TableExtensionProvider.getDailyExtension(loggerDTO.m_timeStamp);
			String sql = "insert into " + tableName + "_"
					+ extension
					+ "(pktID,pktCallID,pktTimeStamp,pktDirection,pktRemoteIP,pktRemotePort,pktSwitchIP,pktSwitchPort,pktContent) values(?,?,?,?,?,?,?,?,?)";
			ps = connection.prepareStatement(sql);
			ps.setLong(1, DatabaseManager.getInstance().getNextSequenceId(tableName));
			ps.setString(2, loggerDTO.m_callId);
			ps.setLong(3, loggerDTO.m_timeStamp);
			ps.setShort(4, loggerDTO.m_direction);
			ps.setLong(5, IPConvert.stringToLong(loggerDTO.m_remoteIP));
			ps.setInt(6, loggerDTO.m_remotePort);
			ps.setLong(7, IPConvert.stringToLong(loggerDTO.m_switchIP));
			ps.setInt(8, loggerDTO.m_switchPort);
			ps.setString(9, new String(loggerDTO.m_content));

			try {
				ps.execute();
			} catch (Exception e) {
				// the table may not exist yet; create it and retry once
				boolean TableExists = CDRTableUtil.createTableIfDontExists(tableName, extension, stmt);
				// When table creation returns false the packet is dropped without a log entry; a
				// second failed execute reaches the outer catch.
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
					// The connection goes back to the pool rather than being closed.
					DatabaseManagerFailed.getInstance().freeConnection(connection);
				} catch (Exception ex3) {
				}
			}
		}
	}

	/**
	 * Renames any temporary file that still holds lines, so they get their .csv name, before the
	 * singleton is cleared.
	 */
	public void shutDown() {
		running = false;
		if (m_totalWrite > 0) {
			renameTmpFile();
		}
		packetLogger = null;
	}

	/**
	 * The unsynchronized null test skips locking once the instance exists; createInstance checks
	 * again under the class lock.
	 */
	public static PacketLogger getInstance() {
		if (packetLogger == null) {
			createInstance();
		}
		return packetLogger;
	}

	private static synchronized void createInstance() {
		if (packetLogger == null) {
			packetLogger = new PacketLogger();
		}
	}
}
