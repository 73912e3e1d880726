/*
 * Abstract thread base whose one shared instance is made lazily by loading im.IMProcessorImpl by
 * name and instantiating it reflectively. Subclasses supply run and shutdown. The class also holds
 * message status codes and two public maps from ByteArray keys to MessageInfoDTO.
 */
package im;

import java.util.HashMap;

import org.apache.log4j.Classloader;
import org.apache.log4j.Logger;

import presence.MessageInfoDTO;

import util.ByteArray;

public abstract class IMProcessor  extends Thread{
	static Logger logger = Logger.getLogger(IMProcessor.class);
	boolean running = false;

	static IMProcessor msgProcessor;

	public HashMap<ByteArray, MessageInfoDTO> terMessageMap;
	public HashMap<ByteArray, MessageInfoDTO> orgMessageMap;
	
	public static final int	STATUS_IM_SEND = 0;
	public static final int	STATUS_DELIEVERED = 1;
	public static final int	STATUS_ACKNOWLEDGED = 2;
	public static final int	STATUS_FAILED = 3;
	public static final int	STATUS_READ = 4;
	public static final int	STATUS_READ_ACKNOWLEDGED = 5;
	public static final int	STATUS_DELETE_OK_RECEIVED = 6;

	public static IMProcessor getInstance(){
		if(msgProcessor==null) {
			createInstance();
		}
		return msgProcessor;
	}
	
	/**
	 * The second null check, taken under the lock, makes concurrent first calls create a single
	 * instance. Each outcome leaves the loop after one attempt. On failure the error is logged and
	 * msgProcessor stays null, so getInstance returns null and a later call tries again.
	 */
	private static  synchronized void createInstance(){
		if(msgProcessor==null)
            while(true){
    			try{
    				ClassLoader loader = new Classloader();
    				Class IMPClass = loader.loadClass("im.IMProcessorImpl");
    				msgProcessor = (IMProcessor)IMPClass.newInstance();
    				break;
    			}catch (Exception e) {
					logger.error("Could not create im.IMProcessorImpl", e);
					break;
				}
            }
		
	}
	public abstract void run();
	
	public abstract void shutdown();
}
