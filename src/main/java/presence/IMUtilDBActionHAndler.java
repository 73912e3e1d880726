/*
 * Runs database work for messages on one daemon thread, one item at a time. Callers enqueue
 * MessageInfoDTO objects with addToQueue; the thread takes each one and, by actionType, has IMUtil
 * insert it, update its status, update the message or delete the chat thread. The private
 * constructor starts the thread, so the first getInstance call also starts processing. An item
 * with any other actionType is taken from the queue and ignored.
 */
package presence;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class IMUtilDBActionHAndler extends Thread {

	static Logger logger = Logger.getLogger(IMUtilDBActionHAndler.class);
	static long sleepTime = 100;
	static IMUtilDBActionHAndler IMUtilDBActionHAndler = null;
	boolean running;
	
	private LinkedBlockingQueue<MessageInfoDTO> dbActionQue = null;
	IMUtil imUtil = null;
	
	public static IMUtilDBActionHAndler getInstance() {
		
		if(IMUtilDBActionHAndler == null)
			createInstance();
		
		return IMUtilDBActionHAndler;
	}

	private static synchronized void createInstance() {
		
		if(IMUtilDBActionHAndler == null) {
			IMUtilDBActionHAndler = new IMUtilDBActionHAndler();
		}
	}
	
	/**
	 * The queue is unbounded, so offer never fails for lack of room; a null DTO makes offer throw,
	 * which is caught and ignored.
	 */
	public synchronized void addToQueue(MessageInfoDTO infoDTO){
		
		try{
			dbActionQue.offer(infoDTO);
		}catch(Exception e){
			
		}
	}
	
	private IMUtilDBActionHAndler() {
		
		dbActionQue = new LinkedBlockingQueue<MessageInfoDTO>();
		imUtil = new IMUtil();
		// Daemon, so this thread does not keep the JVM running at exit.
		setDaemon(true);
		start();
	}
	
	/**
	 * The flag is checked only between items, so a thread blocked in take keeps waiting until
	 * another item arrives.
	 */
	public void shutdown() {
		running = false;
	}
	
	@Override
	public void run() {
		
		running = true;
		while(running) {
			
			try {
				
				MessageInfoDTO messageInfo = dbActionQue.take();
				
				switch (messageInfo.actionType) {
									
					case MessageInfoDTO.INSERT_NEW_MESSAGE_TO_DB :
						
						imUtil.storeMessageOndb(messageInfo);
						break;
						
						
					case MessageInfoDTO.UPDATE_STATUS_IN_DB :
						// Picks the status time: the delivery time for delivered, the seen time
						// for read, and the current time for any other status, such as failed.
						long time = System.currentTimeMillis();
						if(messageInfo.deliveryStatus == IMProcessor.STATUS_DELIEVERED) {
							time = messageInfo.messageDeliveryTime;
						}  else if (messageInfo.deliveryStatus == IMProcessor.STATUS_READ) {
							time = messageInfo.messageSeenTime;
						}
						imUtil.updateStatus(messageInfo.tertableKey.toString(),messageInfo.deliveryStatus, messageInfo.imbroadcastInfoID, messageInfo.messageHistoryId, time);					
						break;
						
					case MessageInfoDTO.UPDATE_MESSAGE :
						imUtil.updateMessages(messageInfo);
						break;
					case MessageInfoDTO.DELETE_CHAT_THREAD :
						imUtil.deleteChatThread(messageInfo);
						break;
						
					default:
						break;
						
				}
				
				
			} catch(Exception e) {
				// An exception from one item is logged, and the loop goes on to the next item.
				logger.fatal("Exception at updating db for im  ...",e);
			}
		}
	}
	
}
