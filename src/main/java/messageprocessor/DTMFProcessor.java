package messageprocessor;

import java.net.DatagramPacket;
import java.util.ArrayList;

import org.apache.log4j.Classloader;

import state.Dialog;

/*
 * This class is responsible for processing
 * the client entries send by the user through
 * keypad.
 */

public abstract class DTMFProcessor {
	private static  DTMFProcessor dtmfProcessor;
	/**
	 * Upper bound on DTMF retries offered to implementations.
	 */
	public static final int MAX_DTMF_RETRY = 3;
	
	
	/**
	 * Callers that see a non-null instance skip the lock; creation itself is serialized by
	 * createInstance.
	 */
	public static DTMFProcessor getInstance() {
		if( dtmfProcessor == null){
            createInstance(); 
        }							           
        return dtmfProcessor;		
	}    
	/**
	 * Loads and creates DTMFProcessorImpl; any failure is reported to the caller as an
	 * IllegalStateException, and the next call tries again.
	 */
	protected static synchronized void createInstance() {
        if( dtmfProcessor == null )
          while (true){
        	  try{
		            		            		
		            // The concrete class is loaded by name through a new loader on each attempt,
		            // so this abstract type has no compile-time dependency on it.
		            ClassLoader classloader = new Classloader();
		             Class  DTMFProcessorClass= classloader.loadClass("messageprocessor.DTMFProcessorImpl");
		             dtmfProcessor=(DTMFProcessor) DTMFProcessorClass.newInstance();		             		            
		            break;
            
			}catch (Exception e) {
				throw new IllegalStateException("Unable to create messageprocessor.DTMFProcessorImpl", e);
			}
		 }
	}
	/**
	 * This method will process rfc based DTMF i.e informational message. till
	 * date we will process DTMF in our switch based on this method. This method
	 * will accept only SIP INFO message for DTMF
	 * 
	 * @param dialog
	 * @param packet
	 * @param messageBuffer
	 * @param clientNo
	 */
	public abstract void processReceivedDTMF(Dialog dialog,
			DatagramPacket packet, byte[] messageBuffer, byte[] clientNo,ArrayList<String> toList );
	/**
	 * This method will process DTMF and i.e. the client number send by the origin client
	 * to do Authorization and Authentication. Send Invite to Calculated dialled
	 * route. This method is using Info message for sending dtmf on other end.
	 * If inter-node supports INFO message sendDTMF should be enabled in grid configure table 
	 * 
	 * @param dialog
	 * @param packet
	 * @param messageBuffer
	 * @param clientNo
	 */
	public abstract void handleCallingCardCallAuthorizationAndRoutingResult(
			Dialog dialog, byte[] clientNo, ArrayList<String> toListWithoutIPPort,
			DatagramPacket packet, byte[] messageBuffer);
	/**
	 * This method will send bye to Ter.It will use calledDTO of Ter leg
	 * and pass it to stopMediaAndWaitForBye() 
	 * @param dialog
	 * @param packet
	 */
	public abstract void sendByeToTerLeg(Dialog dialog, DatagramPacket packet);
	/**If media server send success for CMD_PLAY_FILE_REQ is reached media server
	 * I.E. now bye should be sending to Ter client if waitforCMDPlayMOHTillDialedRouteIsDown
	 * is set . Also if played file is same as menuName,Termination should be send to media server
	 * otherwise file should be played again
	 * 
	 * @param toList
	 * @param dialog
	 * @param menuName
	 * @param waitForCMDPlayMOHTillFileIsDown 
	 */
	public abstract void sendRequestToMediaToPlayFile(ArrayList<String> toList,Dialog dialog, byte[] menuName, boolean waitForCMDPlayMOHTillFileIsDown);

}
