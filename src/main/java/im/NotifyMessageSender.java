/*
 * Lazily created singleton that owns an unbounded queue of NotifySendingDTO items and the list of
 * worker threads draining it. Its constructor builds MIN_NO_OF_PROCESSOR (10) permanent
 * NotifyMessageSenderProcessor threads, each of which starts itself and blocks in take() on
 * statusNotifyQueue. Producers call addToQueue, and shutdown stops every worker still in the list.
 */
package im;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class NotifyMessageSender {
    
	private static final int PACKET_SIZE = 2048;
	
	static Logger logger = Logger.getLogger(NotifyMessageSender.class);
	
	static NotifyMessageSender notifyMessageSender;
	boolean running = false;
	
	
	NotifySendingDTO dto;
	 static int packetIndex = 0;
	 
	 ArrayList<NotifyMessageSenderProcessor> processorList	= null;
	 int numberOfprocessor = 5;
		
		public static final int MIN_NO_OF_PROCESSOR = 10;

		public static final int MAX_NO_OF_PROCESSOR = 50;

		/**
		 * On-demand workers stop after a message once QueueManager.statusNotifyQueue holds 50
		 * items or fewer.
		 */
		public static final int QUEUE_SIZE_TO_CREATE_NEW_THREAD = 50	;
		

		/**
		 * Begins at 10 and drops by one each time an on-demand worker exits.
		 */
		public static int currentAvailableThread = MIN_NO_OF_PROCESSOR;

	
	public LinkedBlockingQueue<NotifySendingDTO> statusNotifyQueue = null;
		
	public void addToQueue(NotifySendingDTO dto){
		try{
				// put on this unbounded queue does not wait for space. Any exception is swallowed,
				// so the item is dropped without a log entry.
				statusNotifyQueue.put(dto);
		}
		catch (Exception e) {

		}
	}
	
	private  NotifyMessageSender(){
		
		statusNotifyQueue = new LinkedBlockingQueue<NotifySendingDTO>();
		processorList = new ArrayList<NotifyMessageSenderProcessor>();
		
		for(int i = 0 ; i < MIN_NO_OF_PROCESSOR; i++){
			NotifyMessageSenderProcessor processor = new NotifyMessageSenderProcessor(false); // permanent, not on demand
     	    processorList.add(processor);
		}
	}
	public static NotifyMessageSender getInstance(){
		if(notifyMessageSender==null) {
			createInstance();
		}
		return notifyMessageSender;
	}
	
	private static  synchronized void createInstance(){
		if(notifyMessageSender==null) 
			notifyMessageSender = new NotifyMessageSender();
		
	}
	
	/**
	 * Stops each processor, waking one blocked in take().
	 */
	public void shutdown() {
		
		// On-demand workers also remove themselves from processorList as they exit, so the size is
		// read again on every pass.
		for(int i = 0 ; i < processorList.size(); i++){
			NotifyMessageSenderProcessor processor = processorList.get(i);
			processor.shutdown();
     	    
		}
	}
}
