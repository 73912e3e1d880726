/*
 * Declares the instant-message processing thread and holds its one instance, an implementation
 * class loaded by name on the first getInstance call; if loading fails, getInstance returns null.
 * It fixes delivery status codes and negative delete-scope codes that other classes use, such as
 * IMUtilDBActionHAndler when choosing a timestamp. terMessageMap and orgMessageMap are public maps
 * from call-ID bytes to message info. IMTimeOutElement reads terMessageMap to decide whether to
 * retransmit.
 */
package presence;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Classloader;
import org.apache.log4j.Logger;

import sipmessageparser.SIPDTO;

import util.ByteArray;

public abstract class IMProcessor extends Thread {

	 
	 
	 public static final int STATUS_IM_SEND=0;									
	 public static final int STATUS_DELIEVERED=1;
	 public static final int STATUS_ACKNOWLEDGED=2;
	 public static final int STATUS_FAILED=3;
	 public static final int STATUS_READ=4;
	 public static final int STATUS_READ_ACKNOWLEDGED=5;
	 public static final int STATUS_DELETE_OK_RECEIVED = 6;
	 /**
	  * Negative, so none of these equals any delivery status code above.
	  */
	 public static final int DELETE_FROM_EVERYONE = -1;
	 public static final int DELETE_FROM_SRC = -2;
	 public static final int DELETE_FROM_TER = -3;
	 public static final int DELETE_CHAT_THREAD = -4;
	 static IMProcessor imProcessor;
	 static Logger logger = Logger.getLogger(IMProcessor.class);
	 SIPDTO sipDTO;
	 byte []buffer=null;
	 long lastNotificationTime=System.currentTimeMillis();
	 DatagramPacket packet=null;

	 boolean running=false;
	
	 public static IMProcessor getInstance()
	  {
		  if(imProcessor==null)
			  createInstance();
		  return imProcessor;
	  }
	  
	 /**
	  * Runs under the class lock; the do-while exits on its first pass whether creation succeeds
	  * or fails.
	  */
	 private static synchronized void createInstance()
	  {
		  if(imProcessor==null)
		  {
		
			
			  // A class that cannot be loaded or created is logged and the instance stays null.
			  do{
				 try{
					 
				 java.lang.ClassLoader loader = new Classloader();
				 Class imProcessorClass = loader.loadClass("presence.IMProcessorImplementation");
				 imProcessor=(IMProcessor)imProcessorClass.newInstance();
				    
				 break;
			  
			  }
			   catch(Exception e){logger.fatal("Could not create presence.IMProcessorImplementation", e); break;} 
			  } while(true);     
	 
		  }
	  } 

	  public abstract void run();
	  
	  
	  public abstract void shutdown();

	public abstract void processACKMessage(SIPDTO p_SIPDTO);
	public abstract void deliverNonDeliveredMessageToUser(MessageHistoryParamDTO deliverNonDeliveredMessageToUser);
	/**
	 * Keyed by the terminating call ID, with ':' and the IMEI appended when the message targets
	 * one device, which is how IMTimeOutElement builds its lookup key.
	 */
	public HashMap<ByteArray, MessageInfoDTO> terMessageMap;
	public HashMap<ByteArray, MessageInfoDTO> orgMessageMap;
	public abstract void createMessageToSendToTer(MessageInfoDTO messageInfoDTO,DatagramPacket packetOfSIPMessage, PublishInfoDTO dtoFromPublish, boolean seenReport, boolean isPushRequired);
	public abstract void processStatusUpdate(SIPDTO p_SIPDTO,DatagramPacket datagramOFSipPackect);
	public abstract void processUpdate200Ok(SIPDTO p_SIPDTO);
	public abstract void deliverMesssageHistoryToUser(ArrayList<MessageInfoDTO> messageHistory, long clientID);
	
}
