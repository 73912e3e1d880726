/*
 * Defines a broadcast worker thread whose single instance is an implementation class loaded by
 * name, through the Classloader from the log4j package, on the first getInstance call. If that
 * class cannot be loaded or instantiated, callers get null. Subclasses supply run and shutdown,
 * and the BROADCAST_STATE_ values name states for a broadcast.
 */
package presence;

import org.apache.log4j.Classloader;
import org.apache.log4j.Logger;

public abstract class IMBroadcast extends Thread {

	boolean running = false;
	static IMBroadcast imBroadcastProcessor;
	static Logger logger = Logger.getLogger(IMBroadcast.class);

	/**
	 * Unlocked check; the locked createInstance repeats it before building.
	 */
	public static IMBroadcast getInstance() {
		if (imBroadcastProcessor == null) {
			createInstance();
		}
		return imBroadcastProcessor;
	}
	
	public static final int BROADCAST_STATE_PENDING = 0;
	public static final int BROADCAST_STATE_TRYING = 1;
	public static final int BROADCAST_STATE_SENT = 2;
	public static final int BROADCAST_STATE_EXPIRED = 3;


	/**
	 * Synchronized, so two first callers cannot create two instances; the loop body runs once,
	 * because both the success path and the catch break out.
	 */
	private static synchronized void createInstance() {
		if (imBroadcastProcessor == null) {
			logger.debug("creating IMBroadcastProcessor...");
			// A class that cannot be loaded or created is logged and the instance stays null.
			while (true) {
				try {

					java.lang.ClassLoader loader = new Classloader();
					Class implementationClass = loader
							.loadClass("presence.IMBroadcastImpl");
					imBroadcastProcessor = (IMBroadcast) implementationClass
							.newInstance();
					logger.debug("created IMBroadcastProcessor...");
					break;
				} catch (Exception e) {
					logger.fatal("Exception in creating IMBroadcastProcessor...",e);
					break;
				}
			}

		}
	}
	

	public abstract void run();
	public abstract void shutdown();
}
