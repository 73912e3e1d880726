/*
 * A single self-starting thread keeps dialogs that are waiting for DTMF in a list sorted by
 * dtmfTimeOut. When the head's deadline passes, it hands the dialog to DTMFProcessor and then
 * clears the collected digits. A head whose checkDTMFtimeOut is false is dropped without
 * processing. The first getInstance call builds and starts the thread.
 */
package timers;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Vector;

import messageprocessor.DTMFProcessor;

import org.apache.log4j.Logger;

import state.Dialog;

public class DTMFTimerThread extends Thread {
	static DTMFTimerThread instance = null;
	boolean running = false;
	static Vector<Dialog> list = null;
	private DatagramPacket packet;
	private byte[] sdpBuffer;
	private byte[] mediaProxyMessageBuffer;
	private ArrayList<String> mediaFilePlayList;
	static Logger logger = Logger.getLogger(DTMFTimerThread.class);
	public static DTMFTimerThread getInstance() {

		if (instance == null) {
			createInstance();
		}
		return instance;
	}

	private DTMFTimerThread() {
		super("DTMF Timer Thread");
		list = new Vector<Dialog>();
		packet = new DatagramPacket(new byte[2048],2048);	
		sdpBuffer = new byte[1024];
		mediaProxyMessageBuffer = new byte[512];
		 mediaFilePlayList = new ArrayList<String>();
		start();
	}
	
	public synchronized int getSize() {
		return list.size();
	}

	/**
	 * Scans from the tail and inserts after the last entry whose timeout is equal or earlier, so
	 * order stays ascending and ties stay first-in first-out. For example, timeouts [10,20,30]
	 * plus 25 stop at 20 and insert at index 2. If the same dialog is met before that point, it is
	 * removed and inserted again with its new timeout.
	 */
	public synchronized void addToDtmfTimeOutList(Dialog dialog) {

		int i;
		for (i = list.size() - 1; i >= 0; i--) {
			Dialog p_Dialog = list.get(i);
			if (p_Dialog == dialog) {
				logger.debug("removing the old one and adding the new one");

				list.remove(p_Dialog);
				addToDtmfTimeOutList(dialog);
				return;
			}
			if (list.get(i).dtmfTimeOut <= dialog.dtmfTimeOut) {
				break;
			}
		}
		list.add(i + 1, dialog);

	}

	private synchronized static void createInstance() {
		if (instance == null) {
			instance = new DTMFTimerThread();
		}

	}

	public void run() {
		running = true;
		while (running) {
			try {
				int size = list.size();
				if (size > 0) {	
					
					Dialog dialog = list.get(0);
					long currentTime = System.currentTimeMillis();
					
					// Only the head is examined, so later entries wait until it times out or is
					// dropped.
					if (dialog.checkDTMFtimeOut) {
						if (dialog.dtmfTimeOut < currentTime) {
							dialog.checkDTMFtimeOut = false;
							logger.debug("dtmf timeout occured...sending to process Received DTMF for session id:"+dialog.acctSessionID);
							// The dialog leaves the list before processing, so the processor can
							// add it again with a fresh timeout.
							list.remove(dialog);
							DTMFProcessor.getInstance().processReceivedDTMF(dialog,packet,mediaProxyMessageBuffer,sdpBuffer,mediaFilePlayList);
							dialog.dtmfArray.reset();

						} else {
							// The head is not yet due, so the thread rechecks it after 500 ms.
							int sleeptime = 500;
							sleep(sleeptime);
						}
					}
					else {
						logger.debug("found dialog which dtmf checkout is false ...session id:"+dialog.acctSessionID);
						list.remove(dialog);
					            }
				} else {
					// An empty list is polled once a second.
					Thread.sleep(1000);
				}
			} 
			
			catch (Exception ee) {
				logger.fatal("Exception at handling dtmf timeout:",ee);
			}
		}

	}
}
