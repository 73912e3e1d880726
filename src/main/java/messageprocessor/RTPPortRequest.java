package messageprocessor;

import java.util.ArrayList;

import org.apache.log4j.Classloader;

import state.Dialog;

public abstract class RTPPortRequest extends Thread{
	/*
	 * Sends rtp port requests to the media server.
	 */
	
	static RTPPortRequest rtpPortRequest; 
		
	/**
	 * The instance is created lazily on first call; this class is a Thread, but the instance is
	 * not started here.
	 */
	public static RTPPortRequest getInstance(){
	        if( rtpPortRequest == null){
	            createInstance(); 
	        }							           
	        return rtpPortRequest;		
	}
		    
	/**
	 * Loads and builds RTPPortRequestImpl; any failure is reported to the caller as an
	 * IllegalStateException, and the next call tries again.
	 */
	private static synchronized void createInstance() {
	        if( rtpPortRequest == null )
	          while (true){
	        	  try{
			            		            		
			            ClassLoader classloader = new Classloader();
			             Class  rtpPortRequestClass= classloader.loadClass("messageprocessor.RTPPortRequestImpl");
			             rtpPortRequest=(RTPPortRequest) rtpPortRequestClass.newInstance();		             		            
			            break;
	            
				}catch (Exception e) {
					throw new IllegalStateException("Unable to create messageprocessor.RTPPortRequestImpl", e);
				}
			 }
		}
	 public abstract void run();

	/**
	* shutdown to stop this Class..
	**/
	public abstract void shutdown();
	
	/**
	 * This method used to send rtp port request
	 * for next media server down.
	 * @param dialog
	 * @param origRtpId
	 * @param toList
	 */
	public abstract void tryNextMedia(Dialog dialog, byte[] origRtpId,ArrayList<String> toList);
	public abstract void addBSSpecificVoiceParam(String origRtpId, byte[] bssParam);
	
}
