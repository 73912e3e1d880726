package im.e2e;

import org.apache.log4j.Classloader;
import org.apache.log4j.Logger;

/**
 * Singleton base loaded by class name; if the named class cannot be loaded or instantiated, the
 * failure is logged and the instance stays null.
 */
public abstract class E2ESessionHandler extends Thread{
    
    static Logger logger = Logger.getLogger( E2ESessionHandler.class );
    
    static E2ESessionHandler msgProcessor;  
    boolean running=false;
    
    
    public static E2ESessionHandler getInstance() {
	 if(msgProcessor==null) {
		 createInstance();
	 }
	 
	 return msgProcessor;	 
    }
    
    private static synchronized void createInstance() {
	 if(msgProcessor==null) {
		 while(true) {
			try{									
				ClassLoader loader = new Classloader(); 			    
				Class imProcessorClass =loader.loadClass("im.e2e.E2ESessionHandlerImplementation");
				msgProcessor=(E2ESessionHandler) imProcessorClass.newInstance();
				break;
			}catch(Exception ee) {					
				logger.fatal("Could not create im.e2e.E2ESessionHandlerImplementation", ee);
				break;
			}
			
		}
	 }
    }

    public abstract void run();

    public abstract void shutdown();
}
