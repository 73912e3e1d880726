/*
 * Abstract base for the IM message processor thread, kept as one lazily created instance. Its
 * concrete class is loaded by name through a Classloader and built with its no-argument
 * constructor, and that subclass supplies the publish, device, login and cleanup operations.
 */
package im;

import java.util.HashMap;

import org.apache.log4j.Classloader;
import org.apache.log4j.Logger;

import pin.PinDTO;

import presence.MessageInfoDTO;

import util.ByteArray;

public abstract class WSMsgProcessor extends Thread{

    /**
     * Message status codes, numbered 0 to 6 and shared with subclasses as plain int constants.
     */
    public static final int STATUS_IM_SEND = 0;
    public static final int STATUS_DELIEVERED = 1;
    public static final int STATUS_ACKNOWLEDGED = 2;
    public static final int STATUS_FAILED = 3;
    public static final int STATUS_READ =4; 
    public static final int STATUS_READ_ACKNOWLEDGED =5;
    public static final int STATUS_DELETE_OK_RECEIVED=6;
    
    static Logger logger = Logger.getLogger( presence.IMProcessor.class );
    public HashMap<ByteArray, MessageInfoDTO> terMessageMap;
    public HashMap<ByteArray, MessageInfoDTO> orgMessageMap;

    
    static WSMsgProcessor msgProcessor;  
    boolean running=false;
    
    
    public static WSMsgProcessor getInstance() {
	 // The unsynchronized null check skips locking once the instance exists. createInstance checks
	 // again under the class lock, so only one instance is built.
	 if(msgProcessor==null) {
		 createInstance();
	 }
	 
	 return msgProcessor;	 
    }
    
    private static synchronized void createInstance() {
	 if(msgProcessor==null) {
		 // A class that cannot be loaded or created is logged and the instance stays null.
		 while(true) {
			try{									
				// Both the success path and the failure path break, so the loop body runs exactly
				// once.
				ClassLoader loader = new Classloader(); 			    
				Class imProcessorClass =loader.loadClass("im.WSMsgProcessorImpl");
				msgProcessor=(WSMsgProcessor) imProcessorClass.newInstance();
				break;
			}catch(Exception ee) {					
				logger.fatal("Could not create im.WSMsgProcessorImpl", ee);
				break;
			}
			
		}
	 }
    }


    public abstract void shutdown();
    public abstract void run();

    public abstract void sendNotificationToOnlineBuddy(String fromUser, int type, PinDTO toPin, long expTime, int expireTime);

    public abstract PublishDTO getPublishDTO(String toUser,boolean createIfNotExists);
    public abstract UniqueDeviceDTO getUniqueDeviceDTO(String username, String imei, boolean createIfNotExists);

    public abstract void handleUnPublish(String username, String imei);

    public abstract void cleanupExpiredPublish();

    public abstract void processUpdateToClone(RequestDTO dto);
    public abstract void processLoginRequest(RequestDTO dto);
}
