/*
 * Queues buddy and subscription actions in a public static queue and keeps a static map of pending
 * subscribers whose old entries are swept out. One lazily created instance builds five
 * BuddyAndSubscriptionProcessor objects, each given its index. Each addToQueue call offers the
 * action and, if more than 60 seconds have passed since the last sweep, runs
 * clearPendingSubscriberMap. That sweep drops every entry whose lastUpdateTime is more than 60
 * seconds old.
 */
package registrar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

import util.PendingSubscriberDTO;

public class BuddyAndSubscriptionUpdater{
	
	static Logger logger = Logger.getLogger(BuddyAndSubscriptionUpdater.class);
	/**
	 * No capacity is given, so offer only returns false once Integer.MAX_VALUE items are waiting.
	 */
	public static LinkedBlockingQueue<ImAndPresenceUtilDTO> m_BuddyAndSubscriptionUpdaterQueue = new LinkedBlockingQueue<ImAndPresenceUtilDTO>();
	
	boolean running = false;
	
	static BuddyAndSubscriptionUpdater buddyAndSubscriptionUpdater;
	
	public BuddyAndSubscriptionProcessor[] processor = null;
	int numberOfprocessor = 5;
	
	public static long lastClearingTime = System.currentTimeMillis();
	public static HashMap<Long, PendingSubscriberDTO> pendingSubscriberDTOBySubscriberID = new HashMap<Long, PendingSubscriberDTO>(); //  key= user ID of wait to subscribed person
	public static long lastPendingSubscriberClearingTime = System.currentTimeMillis();
	/**
	 * Serves as both the sweep period and the age limit: an entry updated at t=0 is dropped by a
	 * sweep run after t=60000.
	 */
	public static final int pendingSubscriptionClearingInterval = 60000; // in milli seconds;
	
	
	/**
	 * Builds numberOfprocessor (5) processors with indexes 0 to 4, which shutdown later walks.
	 */
	private  BuddyAndSubscriptionUpdater(){
		processor = new BuddyAndSubscriptionProcessor[numberOfprocessor];
		for(int i= 0; i< numberOfprocessor; i++){
			processor[i] = new BuddyAndSubscriptionProcessor(i);
		}
	}


	/**
	 * The null test is repeated inside the synchronized createInstance, so two racing callers
	 * still create only one instance.
	 */
	public static BuddyAndSubscriptionUpdater getInstance(){
		if(buddyAndSubscriptionUpdater == null){
			createInstance();
		}
		return buddyAndSubscriptionUpdater;
	}


	private static synchronized void createInstance(){
		if(buddyAndSubscriptionUpdater== null){
			buddyAndSubscriptionUpdater = new BuddyAndSubscriptionUpdater();
		}		
	}  
		
		
		/**
		 * Sweeps run only when actions arrive, so while nothing is added, stale entries stay in
		 * the map.
		 */
		public synchronized void addToQueue(ImAndPresenceUtilDTO dto){
			try{
				m_BuddyAndSubscriptionUpdaterQueue.offer(dto);
				if(System.currentTimeMillis()-lastPendingSubscriberClearingTime >pendingSubscriptionClearingInterval){
					clearPendingSubscriberMap();
				}
			}
			catch(Exception ee){
				logger.fatal("Exception at adding to queue:", ee);
			}
		}

	
	public void shutdown(){		
		running = false;
		for(int i = 0 ;i< numberOfprocessor; i++){
			processor[i].shutdown();
		}
	}
	
	
	public void clearPendingSubscriberMap() {
		long currentTimeMillis = System.currentTimeMillis();
		
		//iterate over the subcriber list
		logger.debug("pending map size:"+pendingSubscriberDTOBySubscriberID.size());
		
		try {
			Iterator<Long> it = pendingSubscriberDTOBySubscriberID.keySet().iterator();
			// Keys are gathered first and removed in a second loop; removing from a HashMap while
			// its key iterator is live throws ConcurrentModificationException.
			ArrayList<Long> removeKeyList = new ArrayList<Long>();

			while (it.hasNext()) {
				long key = (long) it.next();
				PendingSubscriberDTO pendingDTO = pendingSubscriberDTOBySubscriberID.get(key);
				// The test is strict: an entry exactly 60000 ms old survives this sweep.
				if (currentTimeMillis- pendingDTO.lastUpdateTime > pendingSubscriptionClearingInterval) {
					removeKeyList.add(key);
				}
			}
			for (int i = 0; i < removeKeyList.size(); i++) {
				long key = removeKeyList.get(i);
				pendingSubscriberDTOBySubscriberID.remove(key);
			}
			// Set only after both loops finish, so an exception leaves the old time and the next
			// addToQueue tries again.
			lastPendingSubscriberClearingTime = System.currentTimeMillis();
		} catch (Exception e) {
		}
	}
	
}
