/*
 * Worker thread that drains one pin-call timer queue and handles retransmission timeouts for calls
 * to registered users. It sleeps on each element until its deadline. Then one of two things
 * happens. If the dialog's invite-forward window has closed, it sends a missed-call push and
 * raises the invite timeout. Otherwise it resends the packet and re-offers the element to another
 * pin queue with a growing delay. The element being handled is held in a field that
 * hadleInviteTimeOut reads, and the thread's own packet and byte buffers are lent to every
 * SIPProcessor call it makes.
 */
package timers;

import core.ConfigurationConstants;
import core.iTelSwitchApplication;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import messageprocessor.SIPProcessor;

import org.apache.log4j.Logger;

import presence.MessageInfoDTO;
import presence.PushNotificationRepository;
import presence.PushNotificationSenderThread;

import queuemanager.QueueManager;

import sipmessageparser.SdpMedia;

import state.Dialog;
import state.Dialog.ProxyState;

import util.ByteArray;
import util.logger.PacketLoggerDTO;

public class PinTimer extends Thread {
    /**
     * Key of the queue this thread drains; it is also added to each new delay to choose the queue
     * an element is re-offered to.
     */
    public int timeOutInterval;
    LinkedBlockingQueue<TimeOutElement> queue ;
    /**
     * Shared with hadleInviteTimeOut, which reads this field instead of taking a parameter, so it
     * may only be called from run right after the take.
     */
    TimeOutElement element;
    private boolean running;
    static  Logger logger = Logger.getLogger(PinTimer.class);
    /**
     * Scratch packet and buffers (4096, 3000 and 1024 bytes) owned by this thread and passed to
     * SIPProcessor on each timeout.
     */
    private DatagramPacket packet;
    private byte[] sdpBuffer;
    private byte[] mediaProxyMessageBuffer;
    ArrayList<String> mediaFilePlayList;
    /**
     * Multiplier for the next retransmission delay, and compared with the configured
     * retransmission limit for pin calls.
     */
    int timerNumber =0;

    public PinTimer(int p_TimeOutInterval,int numberOfTimer) {
        super("PinTimer:"+numberOfTimer);
        logger.debug("Starting timer with timeoutInterval :"+p_TimeOutInterval);
        timeOutInterval = p_TimeOutInterval;
        packet = new DatagramPacket(new byte[4096],4096);
        this.sdpBuffer=new byte[3000];
        this.mediaProxyMessageBuffer= new byte[1024];
        this.mediaFilePlayList=new ArrayList<String>();
        timerNumber=numberOfTimer;
    }

    public void run(){
        running = true;
        queue = TimerManager.getPinTimerQueue(timeOutInterval);
        while(running){
            try{
                element = queue.take();
                if (element == null) continue;
                long curTime = System.currentTimeMillis();
                // Sleeping on the head element also holds back every element queued behind it;
                // curTime is refreshed so later checks use the time after waking.
                if (element.getTimeOut() > curTime){
                    sleep(element.getTimeOut() - curTime);
                    curTime = System.currentTimeMillis();
                } 
                if (element.m_TimeOutType.compareTo(TimeOutElement.TimeOutType.RETRANSMISSION_TIMEOUT) == 0){
                    if (element.requiresRetransmit()) {
                    	
                     logger.debug("invite forward time is:"+element.m_Dialog.inviteForwardTime); 
                     // Time left in the pin-call invite window. For example, forwarded at t with a
                     // 30000 window and now t+31000 gives -1000, so the window has closed.
                     long inviteTimeOutDelay	=element.m_Dialog.inviteForwardTime+(ConfigurationConstants.inviteRouteTimeOutForPinCall)-(curTime);
                     logger.debug(" at timer :"+timerNumber+" invite timeout time and current time diff is:"+inviteTimeOutDelay);
                     // Java binds && before ||. This branch therefore fires once the window has
                     // closed while the dialog is in INVITE_SENT, or in IVR_PROGRESS_SENT with a
                     // push URL on its current route; the element is then not re-queued.
                     if(inviteTimeOutDelay<=0&&(element.m_Dialog.m_CurState.compareTo(ProxyState.INVITE_SENT)==0 ||(element.m_Dialog.m_CurState.compareTo(ProxyState.IVR_PROGRESS_SENT)==0 )&&element.m_Dialog.m_Routes.get(element.m_Dialog.m_CurrentRoute).pushURL!=null)){
                       logger.debug("for  registerd user call invite timeout has occured");
                    	 hadleInviteTimeOut();
                    	 continue;
                     }
                    	
                    	// The delay grows with the timer index. With a positive step it is index
                    	// times step, capped at the pin-call maximum: index 3 and step 1000 give
                    	// 3000. With a zero or negative step, 500 is added and the result is
                    	// raised to the pin-call minimum.
                    	int newTimeOut=timerNumber* ConfigurationConstants.increaseRetransmissionTimeAtEachRetransmission;
                       if(ConfigurationConstants.increaseRetransmissionTimeAtEachRetransmission>0){
                           if(newTimeOut>ConfigurationConstants.maxInviteRetransmissionTimeOutTimeForPinCall){
                        	              newTimeOut=ConfigurationConstants.maxInviteRetransmissionTimeOutTimeForPinCall;
                        	          }
                        }else{
                    
                           newTimeOut=newTimeOut+500;
                           if(newTimeOut<ConfigurationConstants.minInviteRetransmissionTimeOutTimeForPinCall){
                        	   newTimeOut=ConfigurationConstants.minInviteRetransmissionTimeOutTimeForPinCall;
                        	           }
                        }
                        // Only the key that picks the next queue; the element's own deadline below
                        // uses newTimeOut alone.
                        int timeout = timeOutInterval + newTimeOut;
                        logger.debug("Next retransmission timeout for registerd user call  is:"+timeout);
                        
                    
                        // The deadline is set before the element is re-queued, so the receiving
                        // thread sleeps relative to now.
                        element.setTimeOut(curTime+newTimeOut);
                        // calls routed through push notification are not retransmitted
                        if(element.m_Dialog.m_Routes.get(element.m_Dialog.m_CurrentRoute).pushURL==null){
                      element.retransmit();
                       }
                       
                        // Only the timer whose index equals the retransmission limit stops
                        // re-queueing. It raises the invite timeout if the dialog is still waiting
                        // for an answer, passing true when the dialog's inviteTimeout deadline has
                        // already passed.
                        if(timerNumber!=ConfigurationConstants.maxNumberOfRestransmissionForPinCall){
                        	TimerManager.getPinTimerQueue(timeout).offer(element);
                        }else if(element.m_Dialog.m_CurState.compareTo(ProxyState.INVITE_SENT)==0||element.m_Dialog.m_CurState.compareTo(ProxyState.IVR_PROGRESS_SENT)==0){
                       	 
                        	  if(element.m_Dialog.inviteTimeout<=curTime){
                        		  
                        			   SIPProcessor.getInstance().inviteTimeOutEvent(element.m_Dialog,packet,sdpBuffer,mediaProxyMessageBuffer,true);
                        		  }else{
                                          SIPProcessor.getInstance().inviteTimeOutEvent(element.m_Dialog,packet,sdpBuffer,mediaProxyMessageBuffer,false);
                        		  }
                        
                       }
                    }
                
             
                  }
            }catch(Exception ex){
               // Any failure is logged and the loop continues; the failed element is not
               // re-queued.
               logger.fatal("Exception:",ex);
            }
        }
    }

    /**
     * Acts only while the element's route is still the dialog's current one and the dialog has not
     * moved past the element's state. It sends a missed-call push and then raises the invite
     * timeout.
     */
    private void hadleInviteTimeOut(){
    	 long curTime = System.currentTimeMillis();
    	 if(element.isRouteValid()&&!element.routeResponsed()){
    		    if (element.m_State.compareTo(ProxyState.INVITE_SENT)==0||(element.m_Dialog.m_CurState.compareTo(ProxyState.IVR_PROGRESS_SENT)==0 )&&element.m_Dialog.m_Routes.get(element.m_Dialog.m_CurrentRoute).pushURL!=null) {
                 MessageInfoDTO messageDTO=new MessageInfoDTO();
                 messageDTO.srcUser= new ByteArray(element.m_Dialog.m_UserName.getBytes());
                 String dialedNumber = element.m_Dialog.m_Routes.get(element.m_Dialog.m_CurrentRoute).dialedNumber;
                 messageDTO.terUser = new ByteArray(dialedNumber.getBytes());
                 // Push type 7 carries the missed-call text; video is flagged when the dialog has
                 // a terminating video port.
                 String message =  "you missed a call ";
                 if(element.m_Dialog.m_TerVideoPort!=null){
                	 messageDTO.video=1;
                     message= "you missed a video call ";
                 }
                 messageDTO.message= message.getBytes();
                 messageDTO.tertableKey=element.m_Dialog.m_TerCallID;
                 messageDTO.type=7;
                 PushNotificationSenderThread.pushNotificationQueue.offer(messageDTO);
                 logger.debug("sending   push for missed call notification ");
                 
                 // If the overall invite deadline has not passed yet, the dialog is first removed
                 // from the per-user list of calls waiting on push. The map entry keyed by
                 // m_orgDialedNumber is dropped once that list is empty, and then the event is
                 // raised with false.
                 if(element.m_Dialog.inviteTimeout<=curTime){
                	    SIPProcessor.getInstance().inviteTimeOutEvent(element.m_Dialog,packet,sdpBuffer,mediaProxyMessageBuffer,true);
                 }else{
                     ArrayList<Dialog> list = QueueManager.pushNotificationCallListByUser.get(dialedNumber);
            	     if(list!=null){
            	    	    list.remove(element.m_Dialog);
            	    	if(list.size()==0){
            	    		QueueManager.pushNotificationCallListByUser.remove(element.m_Dialog.m_orgDialedNumber);
            	    	}
            	     
            	     }
                       SIPProcessor.getInstance().inviteTimeOutEvent(element.m_Dialog,packet,sdpBuffer,mediaProxyMessageBuffer,false);
                 } 
    		    }
    	 }
   }
     /**
      * Queues a type 0 push carrying mediaIP:mediaPort:payloads:fromTag. The payloads come from
      * the first SDP media line, joined by spaces, e.g. IP:PORT:0 8 18:TAG.
      */
     private void sendPushCall(Dialog p_Dialog,DatagramPacket p_packet){
        MessageInfoDTO messageDTO=new MessageInfoDTO();
        messageDTO.srcUser= new ByteArray(p_Dialog.m_UserName.getBytes());
        messageDTO.terUser = new ByteArray(p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute).dialedNumber.getBytes());
        messageDTO.tertableKey=p_Dialog.m_TerCallID;
        messageDTO.type=0;
        ByteArray message = new ByteArray();
        message.append(p_Dialog.m_TerMediaProxyIP);
        message.append(':');
        message.append(p_Dialog.m_TerMediaProxyPort);
        message.append(':');
        SdpMedia sdpMedia = p_Dialog.m_SipDTO.m_SdpMessage.m_headerSdpMediaList.get(0);
        int arrSize= sdpMedia.m_payloadList.size();
        String codec ="";
        for(int i=0;i<arrSize;i++){
            // Each entry is an offset and a length into the raw SIP message bytes m_data.
            int[] couple = sdpMedia.m_payloadList.get(i);
        
            
            message.append(p_Dialog.m_SipDTO.m_data, couple[0], couple[1]);
            codec=codec+new String(p_Dialog.m_SipDTO.m_data, couple[0], couple[1]);
            if(i<arrSize-1){
                message.append(' ');
                codec=codec+" ";
            }
        }
        message.append(':');
        message.append(p_Dialog.m_TerFromTag);
        String pushMessage = message.toString();
        messageDTO.message= pushMessage.getBytes();
        logger.debug("pushing to queue for push notification with message:"+ new String(messageDTO.message));
        PushNotificationSenderThread.pushNotificationQueue.offer(messageDTO);
      
        // In debug mode a readable summary also goes to the packet log queue, with direction 3 and
        // the origination bind address and port as both the switch and the remote end.
        if (ConfigurationConstants.debug){
         PacketLoggerDTO pdto = new PacketLoggerDTO(); 
       	 String logMessage ="Push Message";
       	logMessage=logMessage+("\nFrom :"+messageDTO.srcUser.toString());
       	logMessage=logMessage+("\nTo :"+messageDTO.terUser.toString());
       	logMessage=logMessage+("\nCall-ID:"+p_Dialog.m_TerCallID.toString());
       	logMessage=logMessage+("\nMedia IP:"+new String(p_Dialog.m_TerMediaProxyIP));
       	logMessage=logMessage+("\nMedia Port:"+new String(p_Dialog.m_TerMediaProxyPort));
       	logMessage=logMessage+("\nCodec:"+codec);
       	logMessage=logMessage+("\n From Tag:"+ new String(p_Dialog.m_TerFromTag));
       	logMessage=logMessage+("\n Push URL:"+PushNotificationRepository.getInstance().getPushNotificationURLByUser(messageDTO.terUser.toString()));
       	
     
        pdto.m_callId =p_Dialog.acctSessionID;
        pdto.m_content = logMessage.getBytes();
        pdto.m_direction = 3;
        pdto.m_timeStamp = System.currentTimeMillis();
        pdto.m_remoteIP = ConfigurationConstants.orgBindIPStr;
         pdto.m_remotePort = iTelSwitchApplication.orgPort;
        pdto.m_switchPort =  iTelSwitchApplication.orgPort;
        pdto.m_switchIP = ConfigurationConstants.orgBindIPStr;
        QueueManager.m_packetQueue.offer(pdto);
        } 
    
     }
    /**
     * Checked only between iterations: a thread blocked in take stays blocked until another
     * element arrives.
     */
    public void shutDown(){
        running = false;
    }
}
