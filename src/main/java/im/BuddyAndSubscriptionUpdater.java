/*
 * Owns the single static request queue and a fixed pool of five BuddyAndSubscriptionProcessor
 * threads that consume it. The pool is created and started inside the private constructor on the
 * first getInstance() call. getInstance() checks without a lock and createInstance() checks again
 * under the class lock, so only one pool is built. Producers call addToQueue, and shutdown() stops
 * every worker.
 */
package im;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

import registrar.ImAndPresenceUtilDTO;

public class BuddyAndSubscriptionUpdater{
	static Logger logger = Logger.getLogger(BuddyAndSubscriptionUpdater.class);
	/**
	 * The queue is static and unbounded, so workers read it directly, and items left at shutdown
	 * stay in it.
	 */
	public static LinkedBlockingQueue<ImAndPresenceUtilDTO> m_BuddyAndSubscriptionUpdaterQueue = new LinkedBlockingQueue<ImAndPresenceUtilDTO>();
	boolean running = false;
		
	static BuddyAndSubscriptionUpdater buddyAndSubscriptionUpdater;
	public BuddyAndSubscriptionProcessor[]  processor = null;
	int numberOfprocessor = 5;
	public static long lastClearingTime = System.currentTimeMillis();
	
	private BuddyAndSubscriptionUpdater() {
		processor = new BuddyAndSubscriptionProcessor[numberOfprocessor];
		// Each processor starts itself in its constructor, so all five are running when
		// getInstance() returns.
		for (int i = 0; i < numberOfprocessor; i++) {
			processor[i] = new BuddyAndSubscriptionProcessor(i);
		}
	}
	
	public static BuddyAndSubscriptionUpdater getInstance()
	{
		if(buddyAndSubscriptionUpdater == null){
			createInstance();
		}
		
		return buddyAndSubscriptionUpdater;
	}
	
	private synchronized static void createInstance()
	{
		if(buddyAndSubscriptionUpdater == null)
		{
			buddyAndSubscriptionUpdater = new BuddyAndSubscriptionUpdater();
		}
	}
	
	

	public synchronized void addToQueue(ImAndPresenceUtilDTO dto)
	{
		try
		{
			// offer on an unbounded LinkedBlockingQueue does not block; a null dto throws
			// NullPointerException, which is caught and logged.
			m_BuddyAndSubscriptionUpdaterQueue.offer(dto);
		}
		catch(Exception ee)
		{
			logger.fatal("Exception at adding to queue:", ee);
		}
		
	}
	
	/**
	 * Clears the flags and stops each worker, waking one blocked in take().
	 */
	public void shutdown()
	{
		running = false;
		// The loop relies on the constructor having filled all numberOfprocessor slots.
		for(int i=0;i<numberOfprocessor;i++)
		{
			BuddyAndSubscriptionProcessor p = processor[i];
			p.shutdown();
		}
	}

}
