/*
 * Runs a loop that asks TimerManager for the next dialog and, once its m_ForcedEndTime has passed,
 * obtains a new lease in milliseconds, either from didBuyingRateID when externalAuthType is 2 or
 * from AuthProcessor. The lease is capped so that total talk time stays under the maximum talk
 * time scaled by the rate's minute length. A lease of at least 30 s, with a positive amount from
 * calculateLeaseAmount, moves the expiry and actualDuration forward. Otherwise the call, or for
 * transferred calls the referred dialog, gets a 703 BYE via SIPProcessor, and m_ForcedEndTime
 * becomes -1. The packet and buffers are reused on every pass, so only this thread may use them.
 */
package timers;

import billing.AuthProcessor;

import com.zenratix.accounting.RateAndLeaseDetailsDTO;

import core.ConfigurationConstants;

import java.net.DatagramPacket;
import java.util.ArrayList;

import messageprocessor.SIPProcessor;

import org.apache.log4j.Logger;

import queuemanager.QueueManager;

import state.Dialog;

public class CallAuthorizationTimer extends Thread{
		
	
	/**
	 * Milliseconds to sleep when no dialog is due.
	 */
	private int timeCheckInterval;
	private boolean running;
	private DatagramPacket packet;
	private byte[] mediaProxyMessageBuffer;
	AuthProcessor authAndroute;
	public CallAuthorizationTimer(int p_TimeCheckInterVal){
		
		this.timeCheckInterval = p_TimeCheckInterVal;
		packet = new DatagramPacket(new byte[2048],2048);	
		mediaProxyMessageBuffer = new byte[512];
		authAndroute = AuthProcessor.getInstance();
	}
	
	 static Logger logger = Logger.getLogger(CallAuthorizationTimer.class);
	
	public void run(){
		Dialog dialog;
		running = true;
		long maxtalkTime;
		while(running){
			try{
				dialog = TimerManager.heapOperation(null,0);	
				long currentTime = System.currentTimeMillis();
				// A negative end time marks a dialog that has already ended; it goes to
				// heapOperation with code 1 and is skipped without a new lease.
				if (dialog!=null && dialog.m_ForcedEndTime < 0){
					dialog = TimerManager.heapOperation(null,1);
					continue;
				}
				
				if(dialog!=null && dialog.m_ForcedEndTime <= currentTime){
					long leaseTime = 0;
	
					// The lease comes from didBuyingRateID in seconds, which is then zeroed, so
					// the next expiry gets a lease of 0 and ends the call unless the field is set
					// again.
					if (ConfigurationConstants.externalAuthType == 2) {
						leaseTime = dialog.didBuyingRateID*1000L;
						dialog.didBuyingRateID = 0;
					}					
					else{
						int gotLeaseTime = authAndroute.getLeaseTimeForCall(dialog);
						if(gotLeaseTime<=0)
							logger.debug("found lease time less than zero   for session ID:"+dialog.acctSessionID);
						
						leaseTime = gotLeaseTime * 1000;
					}
					
					// scale the max talk time by the rate's minute length in seconds
					maxtalkTime = ConfigurationConstants.maxTalkTime;				
					// Only the first rate entry counts. For example, a max talk time of 3600000 ms
					// with minInSecond 30 scales to 1800000 ms.
					ArrayList<RateAndLeaseDetailsDTO> rateDetailDTOList = AuthProcessor.rateInfoByOriginatingKey.get(dialog.orgTableKey);
					if(rateDetailDTOList!=null && rateDetailDTOList.size()>0 && rateDetailDTOList.get(0).minInSecond != 60){
						maxtalkTime = maxtalkTime * rateDetailDTOList.get(0).minInSecond/60;
					}
					
					// The cap leaves a 1 s margin: with a max of 3600000, actualDuration of
					// 3500000 and a lease of 300000, the lease becomes 99000.
					if(dialog.actualDuration+leaseTime>maxtalkTime ){
						leaseTime = maxtalkTime - dialog.actualDuration - 1000;
					}
					
					// A lease under 30 s is never granted; every path below ends the call.
					if(leaseTime<30000){
						// The dialog is marked -1 before going back to heapOperation, so the
						// checks below on m_ForcedEndTime > -1 know it has already been ended.
						if(leaseTime<=0){
							logger.debug("Got Lease Time from auth:"+leaseTime+" for session ID:"+dialog.acctSessionID+" And current state is:"+dialog.m_CurState);
							dialog.m_ForcedEndTime = -1;
							TimerManager.heapOperation(dialog, 2);
							QueueManager.m_ActiveCall.remove(dialog.orgTableKey);
							SIPProcessor.getInstance().sendBYEtoBothEnd(dialog,703,packet,mediaProxyMessageBuffer);
						}
						
						// For a transferred call, the referred dialog is ended too; the > -1 check
						// then stops a second BYE to this dialog if the branch above already sent
						// one.
						if(dialog.transferType > 0) {
							if(dialog.m_referedCallID!=null) {
								Dialog referedToTransaction = QueueManager.m_TerTable.get(dialog.m_referedCallID);
								if(referedToTransaction!=null) {
									QueueManager.m_ActiveCall.remove(referedToTransaction.orgTableKey);
									SIPProcessor.getInstance().sendBYEtoBothEnd(referedToTransaction,703,packet,mediaProxyMessageBuffer);
									referedToTransaction.m_ForcedEndTime = -1;
									TimerManager.heapOperation(referedToTransaction, 2);
								}
							}
							if(dialog.m_ForcedEndTime > -1) {
								QueueManager.m_ActiveCall.remove(dialog.orgTableKey);
								SIPProcessor.getInstance().sendBYEtoBothEnd(dialog,703,packet,mediaProxyMessageBuffer);
								dialog.m_ForcedEndTime = -1;
								TimerManager.heapOperation(dialog, 2);
							}
						}else{
							//else force the call to hangup and continue
							QueueManager.m_ActiveCall.remove(dialog.orgTableKey);
							SIPProcessor.getInstance().sendBYEtoBothEnd(dialog,703,packet,mediaProxyMessageBuffer);
							dialog.m_ForcedEndTime = -1;
							TimerManager.heapOperation(dialog, 2);
							continue;
						}
					}else{
						// currentLeaseDuration is set in seconds before calculateLeaseAmount and
						// checked again after it; a value of 0 or less at that point ends the call
						// instead of extending it.
						dialog.currentLeaseDuration = (int)(leaseTime / 1000L);
						dialog.leaseEffectiveTime = dialog.m_ForcedEndTime;
						authAndroute.calculateLeaseAmount(dialog,false);
						if(dialog.currentLeaseDuration>0){
							if(dialog.m_ForcedEndTime>-1){
								
								// The extension counts from the old deadline, not from now: an end
								// time of 100000 with a lease of 60000 becomes 160000.
								dialog.m_ForcedEndTime = dialog.m_ForcedEndTime + leaseTime;
								
								dialog.actualDuration = dialog.actualDuration + leaseTime;
								TimerManager.heapOperation(dialog, 2);
							}
							
						}else{
							
							if(dialog.transferType > 0) {						
								if(dialog.m_referedCallID!=null) {
									Dialog referedToTransaction = QueueManager.m_TerTable.get(dialog.m_referedCallID);
									if(referedToTransaction!=null) {
										QueueManager.m_ActiveCall.remove(referedToTransaction.orgTableKey);
										SIPProcessor.getInstance().sendBYEtoBothEnd(referedToTransaction,703,packet,mediaProxyMessageBuffer);									
									}
								}
							}	
							else{							
									QueueManager.m_ActiveCall.remove(dialog.orgTableKey);
									SIPProcessor.getInstance().sendBYEtoBothEnd(dialog,703,packet,mediaProxyMessageBuffer);
							}
							dialog.m_ForcedEndTime = -1;
							TimerManager.heapOperation(dialog, 2);
						}
					}
				}else{
					// Reached when nothing is in the heap or the earliest dialog is not yet due.
					sleep(timeCheckInterval);
				}
			}catch(Exception e){
				// Any exception is logged and the loop goes on with the next pass.
				logger.debug("Exception at CallAuthorizationTimer",e);
			}	
		}
	}
	
	
	/**
	 * The loop stops only after its current pass or sleep finishes.
	 */
	public void shutDown(){
		running = false;
	}

}
