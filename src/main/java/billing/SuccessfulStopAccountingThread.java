package billing;

import com.zenratix.accounting.AccountingRequestDTO;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import queuemanager.QueueManager;

/**
 * Direct writing of connected calls (delaySuccessfulCDRWriting off, when SIPProcessorImpl queues
 * them on m_successfulStopAccountingQueue): each stop record goes through a SuccessfulCDRCSVWriter
 * of its own that is not started, so its CDR and reseller rows reach vbSuccessfulCDR_<n> and
 * vbResellerCDR_<n> at once, with the same columns as the CSV files. Package balances and leases
 * change with each record, and the client balances each time the queue is empty.
 */
public class SuccessfulStopAccountingThread extends Thread {
	static Logger logger = Logger.getLogger(SuccessfulStopAccountingThread.class);
	static SuccessfulStopAccountingThread instance = null;
	public static boolean running = false;
	boolean stop = false;
	/**
	 * Never started as a thread; its methods run on this thread.
	 */
	SuccessfulCDRCSVWriter writer = new SuccessfulCDRCSVWriter(true);

	private SuccessfulStopAccountingThread() {
		super("SuccessfulStopAccountingThread");
	}

	public static SuccessfulStopAccountingThread getInstance() {
		if (instance == null) {
			createInstance();
		}
		return instance;
	}

	private static synchronized void createInstance() {
		if (instance == null) {
			instance = new SuccessfulStopAccountingThread();
		}
	}

	@Override
	public void run() {
		running = true;
		// After shutdown() the loop still drains the queue before clearing running.
		while (!stop || QueueManager.m_successfulStopAccountingQueue.size() > 0) {
			try {
				AccountingRequestDTO accReq = QueueManager.m_successfulStopAccountingQueue.poll(200, TimeUnit.MILLISECONDS);
				if (accReq != null) {
					writer.createLine(accReq);
				}
				// Client balances are written only when the queue is empty, so a burst of stops
				// costs one balance write at its end. While idle they are written on every 200 ms
				// pass.
				if (QueueManager.m_successfulStopAccountingQueue.isEmpty()) {
					writer.flushBalances();
				}
			} catch (Exception e) {
				logger.fatal("Exception at writing successful cdr", e);
			}
		}
		running = false;
	}

	/**
	 * Lets the thread write what is still queued and then clear running.
	 */
	public void shutdown() {
		stop = true;
	}
}
