/*
 * Serves message-history and undelivered-message requests on one thread: callers queue
 * MessageHistoryParamDTO objects through addToQueue, and run handles them in order. A request with
 * toTime, messageHistoryOfClientID or lastMessageOnly set is answered from
 * IMUtil.getMessageHistory and sent back through IMProcessor. Any other request asks IMProcessor
 * to deliver the requester's undelivered messages. The singleton starts its thread when first
 * created, and the thread is not a daemon.
 */
package presence;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class OldMessageSenderThread extends Thread{
	Logger logger = Logger.getLogger(OldMessageSenderThread.class);
	boolean running = false;	
	
	static OldMessageSenderThread nonDeliverMessageSenderThread;
	
	public LinkedBlockingQueue<MessageHistoryParamDTO> messageHistoryRequestQueue = null;
	/**
	 * Holds the request in progress so that the catch block can log its requester.
	 */
	MessageHistoryParamDTO dto = null;
	IMUtil imUtil = new IMUtil();

	public void addToQueue(MessageHistoryParamDTO dto) {
		messageHistoryRequestQueue.offer(dto);
	}
	

	
	public static OldMessageSenderThread getInstance() {
		
		if(nonDeliverMessageSenderThread == null) 
			createInstance();
		
		return nonDeliverMessageSenderThread;
	}
	
	private static synchronized void createInstance() {
		if(nonDeliverMessageSenderThread == null) {
			nonDeliverMessageSenderThread = new OldMessageSenderThread();
		}
	}
	
	private OldMessageSenderThread() {
		
		messageHistoryRequestQueue = new LinkedBlockingQueue<MessageHistoryParamDTO>();
		start();
	}
	

	public void shutdown() {
		running = false;
	}
		
	

	@Override
	public void run() {
		running = true;
		while(running) {
			
			try {
				
				dto = messageHistoryRequestQueue.take();
				logger.debug("got a request of old message  from  account id:"+dto.requestByClientID+"  of messageHistoryOfClientID:"+dto.messageHistoryOfClientID+" and from time:"+dto.fromTime+" last message only:"+dto.lastMessageOnly );
				
				// fromTime alone does not select history; e.g. fromTime 500 with the other fields
				// unset goes to undelivered-message delivery.
				if(dto.toTime != -1 || dto.messageHistoryOfClientID != -1 || dto.lastMessageOnly) {
					logger.debug("found history message request for client id:"+dto.requestByClientID+" from  :"+dto.messageHistoryOfClientID);
					ArrayList<MessageInfoDTO> oldMessageList =  imUtil.getMessageHistory(dto);
					// A null or empty result sends nothing to the client.
					if(oldMessageList != null && oldMessageList.size() >0) {
						IMProcessor.getInstance().deliverMesssageHistoryToUser(oldMessageList, dto.requestByClientID);
					}
					
				} else {
					IMProcessor.getInstance().deliverNonDeliveredMessageToUser(dto);
				}							
				
				
				
			} catch(Exception ee) {
				// Logs the failure and keeps looping, so one bad request does not stop later ones.
				logger.fatal("Exception at sending non deliverd message to client with id:"+dto.requestByClientID,ee);
			}
		}
	}
	
}
