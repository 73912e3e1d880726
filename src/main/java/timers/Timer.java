/*
 * Worker thread for one general timer queue; it sleeps until each element's deadline and then
 * dispatches by timeout type. Retransmissions back off by doubling, or move to the pin timer
 * queues for calls to registered users. Invite-route timeouts lower the gateway's ranking and
 * raise the invite timeout, while ringing and processing timeouts hand off to SIPProcessor or
 * RTPPortRequest. A callback timeout sends the delayed invite and schedules its retransmission
 * plus an invite-route timeout scaled by gateway ranking. The thread's packet and buffers are
 * reused for each of these calls.
 */
package timers;

import billing.RouteInfoDTO;

import core.ConfigurationConstants;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import messageprocessor.RTPPortRequest;
import messageprocessor.SIPProcessor;

import org.apache.log4j.Logger;

import queuemanager.QueueManager;

import state.Dialog.ProxyState;

public class Timer extends Thread {
    private int timeOutInterval;
    LinkedBlockingQueue<TimeOutElement> queue;
    TimeOutElement element;
    private boolean running;
    static  Logger logger = Logger.getLogger(Timer.class);
    private DatagramPacket packet;
    private byte[] sdpBuffer;
    private byte[] mediaProxyMessageBuffer;
    ArrayList<String> mediaFilePlayList;

    public Timer(int p_TimeOutInterval) {
        logger.debug("Starting timer with timeoutInterval :"+p_TimeOutInterval);
        timeOutInterval = p_TimeOutInterval;
        packet = new DatagramPacket(new byte[4096],4096);
        this.sdpBuffer=new byte[3000];
        this.mediaProxyMessageBuffer= new byte[1024];
        this.mediaFilePlayList=new ArrayList<String>();
    }

    public void run(){
        running = true;
        queue = TimerManager.getTimerQueue(timeOutInterval);
        while(running){
            try{
                element = queue.take();
                if (element == null) continue;
                long curTime = System.currentTimeMillis();
                // Sleeping on the head element also holds back the elements queued behind it.
                if (element.getTimeOut() > curTime){
                    sleep(element.getTimeOut() - curTime);
                    curTime = System.currentTimeMillis();
                } 
                if (element.m_TimeOutType.compareTo(TimeOutElement.TimeOutType.RETRANSMISSION_TIMEOUT) == 0){
                    if (element.requiresRetransmit()) {
                        if(element.m_Dialog.m_callToRegisterdUser){
                            logger.debug("for pin to pin call registerd user first restranmission timed out");
                            int newTimeOut;
                            // A non-negative step is used directly as the first pin delay; a
                            // negative step shortens this interval, e.g. 500 with step -200 gives
                            // 300.
                            if(ConfigurationConstants.increaseRetransmissionTimeAtEachRetransmission>=0){
                            	newTimeOut=ConfigurationConstants.increaseRetransmissionTimeAtEachRetransmission;
                            }else{
                               	 newTimeOut=timeOutInterval+ConfigurationConstants.increaseRetransmissionTimeAtEachRetransmission;
                            }
                      
                        	// Only the key that selects the pin queue; the element's deadline uses
                        	// newTimeOut.
                        	int timeout = timeOutInterval + newTimeOut;
                      
                        	element.retransmit();
                      
                        	element.setTimeOut(curTime+newTimeOut);
                      
                        	logger.debug("putting to pin timer queue with state:"+element.m_State);
                        	TimerManager.getPinTimerQueue(timeout).offer(element);
                        }else{
                        
                       	 // Doubling back-off: 500, 1000, 2000, 4000. The element is still resent
                       	 // at the last interval but is not re-queued afterwards.
                       	 int newTimeInterval = timeOutInterval * 2;                            
                            element.setTimeOut(curTime + newTimeInterval);
                            element.retransmit();
                            if (timeOutInterval != TimerConstants.LAST_TIMER_VALUE){
                                TimerManager.getTimerQueue(newTimeInterval).offer(element);
                            }else{                            
                            	 // If the final retry was for a 200 OK that never got its ACK, the
                            	 // call is ended with BYE to both sides using code 701.
                            	 if (element.m_Dialog.m_CurState.compareTo(ProxyState.INVITE_OK_SENT) == 0){
                                	logger.debug("sending bye as did not get ack for call of session id:"+element.m_Dialog.acctSessionID);
                                	SIPProcessor.getInstance().sendBYEtoBothEnd(element.m_Dialog,701,packet,sdpBuffer);
                                }
                            }
                        }
                    }
                }else if (element.m_TimeOutType.compareTo(TimeOutElement.TimeOutType.INVITE_ROUTE_TIMEOUT) == 0){               	
                
                	if (element.isRouteValid() && !element.routeResponsed()){
                   
                    	
                    	if (element.m_State.compareTo(ProxyState.INVITE_SENT)==0) {
                    		       RouteInfoDTO routeInfoDTO = element.m_Dialog.m_Routes.get(element.m_Dialog.m_CurrentRoute);
                    		       // For routes with a positive ID the gateway ranking drops by
                    		       // one but never below 3, e.g. 5 becomes 4 and 3 stays 3.
                    		       if(routeInfoDTO.routeID > 0){ 
                    		        Integer gateWayRanking = QueueManager.m_GateWayTable.get(routeInfoDTO.TerminatingIP);
                    		        if (gateWayRanking != null && gateWayRanking > 3){
                    		        	 int gRanking = gateWayRanking-1;
                    		           QueueManager.m_GateWayTable.put(element.m_Dialog.m_Routes.get(element.m_Dialog.m_CurrentRoute).TerminatingIP,new Integer(gRanking));
                    		        }
                    		     }
                    		      // true is passed when the dialog's overall inviteTimeout
                    		      // deadline has also passed.
                    		      if(element.m_Dialog.inviteTimeout<=curTime){
                    			   SIPProcessor.getInstance().inviteTimeOutEvent(element.m_Dialog,packet,sdpBuffer,mediaProxyMessageBuffer,true);
                    		  }else{
                    		       SIPProcessor.getInstance().inviteTimeOutEvent(element.m_Dialog,packet,sdpBuffer,mediaProxyMessageBuffer,false);
                    		    }
                     	}
                      
                    }
                    
                }else if (element.m_TimeOutType.compareTo(TimeOutElement.TimeOutType.RINGING_TIME_OUT) == 0){
                  
                	    if (element.isRouteValid() ) {
                	    	// The dialog's own ringingTimeOut is checked again; if it was set
                	    	// later than this element's deadline, the element does nothing.
                	    	if(element.m_Dialog.ringingTimeOut<=System.currentTimeMillis()){
                		  logger.debug("Sending to process ringing timeout");
                            SIPProcessor.getInstance().processRingingTimeOut(element.m_Dialog, packet, mediaProxyMessageBuffer, sdpBuffer, mediaFilePlayList);
                     	}
                	    }
                	
                }else if (element.m_TimeOutType.compareTo(TimeOutElement.TimeOutType.PROCESSING_TIMEOUT) == 0) {
                
                	logger.debug("processing time out occured and current state is:"+element.m_Dialog.m_CurState);
                // Acts only if the dialog is still in the state the timer was set for; otherwise
                // the call has progressed and the timeout is ignored.
                if (element.m_State.compareTo(element.m_Dialog.m_CurState) == 0) {
                    if(element.m_Dialog.tryNextMedia){
                   
                    	  logger.debug("ProcessingTimeout: tryNextMedia " + element.m_Dialog.tryNextMedia);
                          RTPPortRequest.getInstance().tryNextMedia(element.m_Dialog, mediaProxyMessageBuffer, mediaFilePlayList);
                       	}else{
                        // The state is set to CALL_FAILED before processingTimeOutEvent is raised.
                        element.m_Dialog.m_CurState = ProxyState.CALL_FAILED;
                   
                        logger.debug("ProcessingTimeout: tryNextMedia " + element.m_Dialog.tryNextMedia);
                        SIPProcessor.getInstance().processingTimeOutEvent(element.m_Dialog, packet);
                       	} 
                	}
                
                }else if(element.m_TimeOutType.compareTo(TimeOutElement.TimeOutType.CALLBACK_CALL_TIMEOUT) == 0){
                	logger.debug("Call Back Timeout Occured.");
                	// Records when the invite is forwarded; PinTimer measures its invite window
                	// from this value.
                	element.m_Dialog.inviteForwardTime=System.currentTimeMillis();
                
                	element.retransmit();
                
                	logger.debug("Retransmitted");
                	   // The same element is reused as an ordinary retransmission timer starting
                	   // at FIRST_TIMER_VALUE.
                	   element.m_TimeOutType = TimeOutElement.TimeOutType.RETRANSMISSION_TIMEOUT;
                	   element.m_TimeOut = System.currentTimeMillis()+TimerConstants.FIRST_TIMER_VALUE;
                	   
                	   TimerManager.getTimerQueue(TimerConstants.FIRST_TIMER_VALUE).offer(element);
                	   //set inter call attmept timer
                	   Integer gatewayRank = QueueManager.m_GateWayTable.get(element.m_Dialog.m_Routes.get(element.m_Dialog.m_CurrentRoute).TerminatingIP);
                	   // Gateways not yet in the table are stored at MAX_GATEWAY_RANKING.
                	   int gRanking = TimerConstants.MAX_GATEWAY_RANKING;
                	   if(gatewayRank == null){
                		   QueueManager.m_GateWayTable.put(element.m_Dialog.m_Routes.get(element.m_Dialog.m_CurrentRoute).TerminatingIP,new Integer(gRanking));
                	   }else{
                		   gRanking = gatewayRank.intValue();
                	   }
                	   
                	   // The wait grows with ranking as 500 + 500*(2^(rank-1)-1): rank 5 gives 500
                	   // + 500*15 = 8000 ms and rank 1 gives 500 ms.
                	   double multiplicationFactor = Math.pow(2, gRanking -1)-1;
                	   int interCallTimeOutValue = TimerConstants.FIRST_TIMER_VALUE + (int)(TimerConstants.FIRST_TIMER_VALUE * multiplicationFactor);
                	   // This invite-route element has no packet and records the current route and
                	   // state. It is therefore ignored if the route changes or the call is
                	   // answered first.
                	   TimerManager.getTimerQueue(interCallTimeOutValue).offer(new TimeOutElement(element.m_Dialog,null,element.m_Dialog.m_CurState,TimeOutElement.TimeOutType.INVITE_ROUTE_TIMEOUT,System.currentTimeMillis()+interCallTimeOutValue,element.m_Dialog.m_CurrentRoute,TimerConstants.RETRANSMIT_TO_TER, element.m_Dialog.terSenderSocket));
                }
                
            }catch(Exception ex){
               logger.fatal("Exception:",ex);
            }
        }
    }
    /**
     * Takes effect only after the current take returns.
     */
    public void shutDown(){
        running = false;
    }
}
