/*
 * Lazily created single thread that starts as soon as it is constructed. run spins while running
 * is true, and shutdown clears that flag.
 */
package im;

import org.apache.log4j.Logger;

public class WebSocketMessageParser extends Thread{
		static Logger logger = Logger.getLogger( WebSocketMessageParser.class );
	    static WebSocketMessageParser instance=null;
	    boolean running=false;
	    public static WebSocketMessageParser getInstance() {
			 if(instance==null) {
				 createInstance();
			 }
			 
			 return instance;	 
	    }
	    
	    private static synchronized void createInstance() {
			 if(instance==null) {
				 instance=new WebSocketMessageParser();
			 }
	    }
	    
	    public WebSocketMessageParser() {
	    	// Because the constructor starts the thread, getInstance both creates and launches it.
	    	start();
	    }
	    
	    public void shutdown() {
	    	running=false;
	    }
	    public void run() {
	    	while(running) {
	    	}
	    }
}
