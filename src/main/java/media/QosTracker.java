/*
 * Runs one background thread that saves per-call voice quality records to the vbMediaDetails
 * table. Producers pass a QoSDTO to addToQueue, and the run loop takes each record off the queue,
 * inserts one row and then sets the record's processed flag. After an insert, rows older than
 * thirty days are purged on the same connection, at most once per day. clearMap then uses the
 * processed flag to prune the shared static qosMap.
 */
package media;

import databasemanager.DatabaseManagerSuccessful;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class QosTracker extends Thread {

	/**
	 * Set true when run starts; the worker loop keeps taking records only while it stays true.
	 */
	boolean running = false;
	/**
	 * Created lazily: getInstance tests without a lock, and createQosTracker tests again under the
	 * class lock, so at most one tracker thread is built and started.
	 */
	private static QosTracker instance = null;
	static Logger logger = Logger.getLogger(QosTracker.class);

	/**
	 * Unbounded queue, so offer never blocks, while take in run blocks until a record arrives.
	 */
	public LinkedBlockingQueue<QoSDTO> queue = null;
	/**
	 * Shared static map of records keyed by string. run marks its entries processed, and clearMap
	 * removes them later.
	 */
	public static HashMap<String, QoSDTO> qosMap = new HashMap<String, QoSDTO>();
	/**
	 * Starts at class load, so the first purge happens only after a full day of uptime.
	 */
	static long lastDataClearTime = System.currentTimeMillis();

	public static QosTracker getInstance() {
		if (instance == null) {
			createQosTracker();
		}
		return instance;
	}
	private static synchronized void createQosTracker() {
		if (instance == null) {
			instance = new QosTracker();
		}
	}

	private QosTracker() {
		queue = new LinkedBlockingQueue<QoSDTO>();
		// The thread starts in the constructor, so the worker is already taking from the queue
		// when getInstance returns.
		start();
	}

	public synchronized void addToQueue(QoSDTO qosDTO) {
		try {
			// A null record makes offer throw NullPointerException, which is dropped here, so
			// nothing is queued.
			queue.offer(qosDTO);
		} catch (Exception e) {
		}
	}

	public void run() {
		running = true;
		while (running) {
			try {
				QoSDTO qosDTO = queue.take();
				insertQosData(qosDTO);
				// insertQosData logs its own errors and does not throw them, so processed is set
				// after a failed insert as well.
				qosDTO.processed = true;
			} catch (Exception ee) {
				logger.fatal("Exception at inserting data to db:", ee);
			}
		}
	}

	private void insertQosData(QoSDTO qosDTO) {
		Connection cn = null;
		PreparedStatement ps = null;
		try {
			String sql = " insert into vbMediaDetails (mdCallID,mdOrgMOS,mdOrgRFactor,mdOrgJitterBufferDelay,mdOrgPropagationDelay "
					+ ",mdOrgCodecType "
					+ ",mdOrgPacketLossPercentage "
					+ ",mdOrgLowestSeq "
					+ ",mdOrgHighestSeq "
					+ ",mdOrgTotalPacketReceived"
					+ ",mdOrgPtime"
					+ ",mdSrcMediaIP"
					+ ",mdTerMOS"
					+ ",mdTerRFactor"
					+ ",mdTerJitterBufferDelay"
					+ ",mdTerPropagationDelay"
					+ ",mdTerCodecType"
					+ ",mdTerPacketLossPercentage"
					+ ",mdTerLowestSeq"
					+ ",mdTerHighestSeq"
					+ ",mdTerTotalPacketReceived"
					+ ",mdTerPtime"
					+ ",mdTerMediaIP"
					+ ",mdCalculationTime) "// ? signs 24

			+ " values (?,?,?,?,?,?,?,?,?,?,"
					+ "?,?,?,?,?,?,?,?,?,?,"
					+ "?,?,?,?)";
			cn = DatabaseManagerSuccessful.getInstance().getConnection();
			ps = cn.prepareStatement(sql);
			// JDBC parameter indexes start at 1, and each setter post-increments i, so the setters
			// must follow the column order exactly; calculationTime ends up at index 24.
			int i = 1;
			ps.setString(i++, qosDTO.callID);
			ps.setDouble(i++, qosDTO.orgMOS);
			ps.setDouble(i++, qosDTO.orgRFactor);
			ps.setDouble(i++, qosDTO.orgJitterBufferDelay);
			ps.setDouble(i++, qosDTO.orgPropagationDelay);
			ps.setInt(i++, qosDTO.orgCodecType);
			ps.setDouble(i++, qosDTO.orgPacketLossPercentage);
			ps.setInt(i++, qosDTO.orgLowestSeq);
			ps.setInt(i++, qosDTO.orgHighestSeq);
			ps.setLong(i++, qosDTO.orgTotalPacketReceived);
			ps.setInt(i++, qosDTO.orgPtime);
			ps.setString(i++, qosDTO.orgUserMediaIP);
			ps.setDouble(i++, qosDTO.terMOS);
			ps.setDouble(i++, qosDTO.terRFactor);
			ps.setDouble(i++, qosDTO.terJitterBufferDelay);
			ps.setDouble(i++, qosDTO.terPropagationDelay);
			ps.setInt(i++, qosDTO.terCodecType);
			ps.setDouble(i++, qosDTO.terPacketLossPercentage);
			ps.setInt(i++, qosDTO.terLowestSeq);
			ps.setInt(i++, qosDTO.terHighestSeq);
			ps.setLong(i++, qosDTO.terTotalPacketReceived);
			ps.setInt(i++, qosDTO.terPtime);
			ps.setString(i++, qosDTO.terUserMediaIP);
			ps.setLong(i++, qosDTO.calculationTime);
			
			ps.executeUpdate();
			// Closed here because ps is reassigned to the delete statement below.
			ps.close();

			/*
			 * Delete data older than 30 days,
			 * at most once a day
			 */
			long currentTime = System.currentTimeMillis();
			// Worked case: if the last purge was at time T, a purge first runs on an insert after
			// T + 86,400,000 ms, and it deletes rows below now − 2,592,000,000 ms.
			if (System.currentTimeMillis() - lastDataClearTime > 86400000) {
				sql = "delete from vbMediaDetails where mdCalculationTime<"
						+ (currentTime - 2592000000l);
				ps = cn.prepareStatement(sql);
				ps.executeUpdate();
				ps.close();
				// Updated only after the delete succeeds, so if the delete throws, the next insert
				// tries the purge again.
				lastDataClearTime = currentTime;
			}
		} catch (Exception ee) {
			logger.fatal("Exception at "
					+ " inserting data to db for call ID:" + qosDTO.callID, ee);
		} finally {
			try {
				if (cn != null) {
					// The connection goes back to the manager on success and on failure; errors
					// from freeConnection are ignored.
					DatabaseManagerSuccessful.getInstance().freeConnection(cn);
				}
			} catch (Exception ee) {
			}
		}
	}

	public synchronized void clearMap() {
		if (qosMap.isEmpty()) {
			return;
		}
		// Keys are collected first and removed afterwards, because removing from the HashMap while
		// iterating its key set would throw ConcurrentModificationException.
		Vector<String> keyList = new Vector<String>();
		Iterator<String> it = qosMap.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			QoSDTO dto = qosMap.get(key);
			// Example: an entry with calculationTime 1,000,000 that has been processed is removed
			// by any call made after 1,060,000 ms. Entries not yet processed stay, however old
			// they are.
			if (dto.processed == true
					&& System.currentTimeMillis() - dto.calculationTime > 60000) // Remove
																					// from
																					// map
																					// after
																					// one
																					// min
																					// if
																					// record
																					// successfully
																					// processed
																					// i.e.
																					// inserted
																					// in
																					// db
			{
				keyList.add(key);
			}
		}
		for (int i = 0; i < keyList.size(); i++) {
			qosMap.remove(keyList.get(i));// removing from map
		}
	}
}
