package messageprocessor;

import billing.ActiveCall;
import billing.RouteInfoDTO;
import callroute.RouteDTO;
import callroute.RouteRepository;

import client.CallerIDRepository;
import com.zenratix.accounting.AccountingRequestDTO;
import com.zenratix.utils.RadiusConfiguration;
import core.iTelSwitchApplication;

import factory.MessageFactory;

import gateway.ClientGatewayCategoryRepository;
import gateway.ClientGatewayDTO;

import java.net.DatagramPacket;
import java.util.Iterator;

import org.apache.log4j.Logger;

import pin.PinDTO;
import pin.PinRepository;

import queuemanager.QueueManager;

import sipmessageparser.DeclareHeaderValue;
import sipmessageparser.SIPDTO;

import state.Dialog;
import timers.TimeOutElement;
import timers.TimerConstants;
import timers.TimerManager;
import util.logger.EventLoggerDTO;

public class SIPProcessorImpl extends SIPProcessor{

	private static Logger logger = Logger.getLogger(SIPProcessorImpl.class);

	
	public SIPDTO m_SipDTO; 
	private DatagramPacket packet;
	private byte sdpBuffer[];
	
	


	@Override
	public void sendDelayedInviteToNextRoute(Dialog p_Dialog,DatagramPacket dgp,byte[] p_sdpBuffer) {
		
		// Relies on ProxyState order: every state from CALL_FAILED onward counts as finished, so
		// nothing more is sent.
		if(p_Dialog.m_CurState.compareTo(Dialog.ProxyState.CALL_FAILED) >= 0) return;

		
		logger.debug("at send delayed Invite");
		
		p_Dialog.m_TerToUserName = p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute).dialedNumber.getBytes();
		p_Dialog.m_TerToTag = null;
	
		try{
			for(int i=p_Dialog.m_CurrentRoute;i<p_Dialog.m_Routes.size();i++){

				int gRanking = getCurrentGatewayRanking(p_Dialog);

				if(gRanking > 1){

					RouteInfoDTO routeInfoDTO = p_Dialog.m_Routes.get(i);

					if(routeInfoDTO.isProxy)//proxy call
					{

						// Without originating proxy media, no INVITE is sent. The dialog is handed
						// to the RTP port request queue and the method returns.
						if(p_Dialog.callOriginatingMediaProxyIP == null || p_Dialog.callOriginatingMediaProxyAudioPort == null ){//if port is not set

							logger.debug("sending request for media port ");
							QueueManager.m_rtpPortRequest.offer(p_Dialog);//offer for media port
							return;
						}else{

							logger.debug("call is proxy in this route");
							p_Dialog.m_TerMediaProxyIP = p_Dialog.callTerminatingMediaProxyIP;
							p_Dialog.m_TerMediaProxyPort = p_Dialog.callTerminatingMediaProxyAudioPort;
							p_Dialog.m_TerVideoPort = p_Dialog.callTerminatingMediaProxyVideoPort;
						}
					}else{//non proxy call

						logger.debug("call is non proxy for this route");
						p_Dialog.m_TerMediaProxyIP = p_Dialog.orginatingMediaIP;
						p_Dialog.m_TerMediaProxyPort = p_Dialog.orginatingAudioPort;
						p_Dialog.m_TerVideoPort = p_Dialog.orginatingVideoPort;
					}

					p_Dialog.m_CurState = Dialog.ProxyState.INVITE_SENT;
					// Unlike the normal INVITE path, this sends nothing directly. It only builds
					// the INVITE and arms a CALLBACK_CALL_TIMEOUT for the delayed send.
					MessageFactory.getInstance().createInviteMessage(p_Dialog, dgp,p_sdpBuffer,null,false,DeclareHeaderValue.m_sdpAttributeSendRecv);
					long callbackFirstInviteTime =  System.currentTimeMillis() + TimerConstants.CALL_BACK_CALL_DELAYED_INVITE;  
					//offer to callback queue 
					TimerManager.getTimerQueue(TimerConstants.CALL_BACK_CALL_DELAYED_INVITE).offer(new TimeOutElement(p_Dialog,dgp,p_Dialog.m_CurState,TimeOutElement.TimeOutType.CALLBACK_CALL_TIMEOUT,callbackFirstInviteTime, p_Dialog.m_CurrentRoute,(short)3,p_Dialog.terSenderSocket));
					EventLoggerDTO eventLoggerDTO = new EventLoggerDTO();
					eventLoggerDTO.m_SessionID = p_Dialog.acctSessionID;
					eventLoggerDTO.m_OriginatingClientID = p_Dialog.m_orgClientID;
					eventLoggerDTO.m_dialedNumber = p_Dialog.m_orgDialedNumber;
					eventLoggerDTO.m_TerClientID = p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute).terminatingClientAccountID;
					eventLoggerDTO.m_callStatus = 1;
					eventLoggerDTO.m_Message = "Dialing to "+p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute).dialedNumber;
					QueueManager.m_eventQueue.offer(eventLoggerDTO);
					
					break;
				}else{

					logger.debug("at else of gateway ranking check");
					boolean hasOtherRoutes = (p_Dialog.m_CurrentRoute < p_Dialog.m_Routes.size());
					testGateWay(p_Dialog, dgp, p_sdpBuffer,!hasOtherRoutes);
					if(hasOtherRoutes)
					{
					//decrement route call for testing route 
					RouteInfoDTO routeInfoDTO = p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute);
					routeInfoDTO.decreaseCall(p_Dialog.acctSessionID);
					
					// After a tested gateway, the next route's count is raised, so the per-route
					// totals follow m_CurrentRoute.
					p_Dialog.m_CurrentRoute++;
					p_Dialog.m_TerToUserName = p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute).dialedNumber.getBytes();
					
					long currentRouteID = p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute).routeID;
					increaseRouteWiseCall(p_Dialog,currentRouteID);
				}
			}
		}
	
	}catch(Exception ex){logger.fatal("Exception for session ID:"+p_Dialog.acctSessionID,ex);}
}
	@Override
	public void sendBYEtoORG(Dialog p_Dialog,DatagramPacket dgp)
	{
		long currentTime =  System.currentTimeMillis();
		MessageFactory.getInstance().createORG_BYE(DeclareHeaderValue.m_methodBye, p_Dialog, dgp);
		p_Dialog.m_CurState = Dialog.ProxyState.BYE_SENT;
		p_Dialog.updateOrgClearingTimeState();
		p_Dialog.updateTerClearingTimeState();
		
		// When a message receiver is present, the BYE goes through it and no retransmission timer
		// is queued. Otherwise a 500 ms retransmission is armed before sending on the originating
		// socket.
		if(p_Dialog.m_SipDTO.messageReceiver!=null){
			
			p_Dialog.m_SipDTO.messageReceiver.send(dgp.getData(),dgp.getLength(),p_Dialog.acctSessionID,(short)2);
		}else{
			
			TimerManager.getTimerQueue(500).offer(new TimeOutElement(p_Dialog,dgp,p_Dialog.m_CurState,TimeOutElement.TimeOutType.RETRANSMISSION_TIMEOUT,
					currentTime+500L,p_Dialog.m_CurrentRoute,(short)2,p_Dialog.orgSenderSocket));
			iTelSwitchApplication.sendSignalMessage(p_Dialog.orgSenderSocket,dgp,p_Dialog.acctSessionID,(short)2);
		}
	}
	@Override
	public void sendBYEtoTER(Dialog p_Dialog,DatagramPacket dgp)
	{
		
		// The state and clearing times are updated even when there are no routes and no BYE is
		// sent.
		p_Dialog.m_CurState = Dialog.ProxyState.BYE_SENT;
		p_Dialog.updateOrgClearingTimeState();
		p_Dialog.updateTerClearingTimeState();
		
		if(p_Dialog.m_Routes == null)
			return;
		
		long currentTime = System.currentTimeMillis();
		MessageFactory.getInstance().createRequest(DeclareHeaderValue.m_methodBye,p_Dialog,dgp,sdpBuffer,null,false,DeclareHeaderValue.m_sdpAttributeSendRecv);
		TimerManager.getTimerQueue(500).offer(new TimeOutElement(p_Dialog,dgp,
				p_Dialog.m_CurState,TimeOutElement.TimeOutType.RETRANSMISSION_TIMEOUT,
				currentTime+500L,p_Dialog.m_CurrentRoute,(short)3,p_Dialog.terSenderSocket));
		iTelSwitchApplication.sendSignalMessage(p_Dialog.terSenderSocket, dgp, p_Dialog.acctSessionID,(short)3);
	}
	@Override
	public void sendCANCEL(Dialog p_Dialog,DatagramPacket p_packet) 
	{
		MessageFactory.getInstance().createCANCELMessage(p_Dialog,p_packet,null); 
		p_Dialog.m_CurState = Dialog.ProxyState.CANCEL_SENT;
		p_Dialog.updateOrgClearingTimeState();
		p_Dialog.updateTerClearingTimeState();
		// The retransmission timer is queued before the CANCEL is sent, so it exists by the time
		// any reply arrives.
		TimerManager.getTimerQueue(500).offer(new TimeOutElement(p_Dialog,p_packet,
				p_Dialog.m_CurState,TimeOutElement.TimeOutType.RETRANSMISSION_TIMEOUT,
				System.currentTimeMillis()+500L,p_Dialog.m_CurrentRoute,(short)3,p_Dialog.terSenderSocket));
		iTelSwitchApplication.sendSignalMessage(p_Dialog.terSenderSocket, p_packet, p_Dialog.acctSessionID,(short)3);
	}
	/**
	 * Answers the request in m_SipDTO with 481 on the socket it arrived on. No session ID is
	 * attached.
	 */
	void sendDialogDoesnotExists()
	{
		
		MessageFactory.getInstance().createReponseMessage(m_SipDTO,481, packet,null);
		iTelSwitchApplication.sendSignalMessage(m_SipDTO.receiverSocket, packet, null,(short)0);
	}
	
	
	
	@Override
	public synchronized void sendInviteToNextRoute(Dialog p_Dialog,DatagramPacket dgp,byte[] p_sdpBuffer) {
		
		// Relies on ProxyState order: every state from CALL_FAILED onward counts as finished, so
		// nothing more is sent.
		if(p_Dialog.m_CurState.compareTo(Dialog.ProxyState.CALL_FAILED) >= 0) return;
		
		p_Dialog.m_TerToTag = null;
		p_Dialog.inviteForwardTime = System.currentTimeMillis();
		
	
		
		try{

			
			
			boolean isSendingToForwardRoute = false;
			if(p_Dialog.m_Forwards.size() > 0){
				
				isSendingToForwardRoute = true;
			}
			
			for(int i=p_Dialog.m_CurrentRoute;i<p_Dialog.m_Routes.size();i++){

				int gRanking = getCurrentGatewayRanking(p_Dialog);

				if(gRanking > 1){

					RouteInfoDTO routeInfoDTO = p_Dialog.m_Routes.get(i);
					// The chosen route index is stored back on the dialog. Later timers, event
					// logs and accounting all read m_CurrentRoute.
					p_Dialog.m_CurrentRoute = (byte)i;
					p_Dialog.m_TerToUserName = routeInfoDTO.dialedNumber.getBytes();
					
					String terFromUsername = new String(p_Dialog.m_TerFromUserName);
					routeInfoDTO.gatewayUserName = terFromUsername;
					
					ClientGatewayDTO clGatewayDTO = ClientGatewayCategoryRepository.getInstance().getClientGtwayTypeDTOByGatewayIP(routeInfoDTO.TerminatingIP);
					
					// For gateways of type 5 or 1, the From user is replaced by the PIN owner's
					// last caller ID or by the PIN number. The route's caller ID translation below
					// is then applied on top of that result.
					if(clGatewayDTO != null && (clGatewayDTO.m_gatewayType == 5 ||
							              clGatewayDTO.m_gatewayType == 1)){
						
						int setIPtspNumberAsPin = 0;
						try{
							
							// If configuration 124 is missing or not numeric, the value stays 0,
							// and the last-caller-ID path is used.
							setIPtspNumberAsPin = Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(124L));
						}catch(Exception ex){
							
						}
						
						
						PinDTO srcPinDTO = PinRepository.getInstance().getPinByAccountID(p_Dialog.m_orgClientID);
						if(srcPinDTO != null){
		
							if(setIPtspNumberAsPin == 0){
		
								String callerID =  CallerIDRepository.getInstance().getLastCallerID(p_Dialog.m_orgClientID);
								if(callerID != null && callerID.trim().length() > 0)
									terFromUsername = callerID;
							}else{
		
								terFromUsername = srcPinDTO.pinNO;
							}
						}else if(isSendingToForwardRoute){
		
							// With no PIN for the originator, a forwarded call uses the first
							// forward entry: its source user, or that forwarding account's last
							// caller ID.
							String dialedNumber = p_Dialog.m_Forwards.get(0).srcUser;
							if(setIPtspNumberAsPin == 1){
		
								terFromUsername =dialedNumber;
							}else{
		
								String callerID = CallerIDRepository.getInstance().getLastCallerID(p_Dialog.m_Forwards.get(0).forwardClientAccountID);
								if(callerID != null && callerID.trim().length() > 0)
									terFromUsername = callerID;
							}
						}
		
						routeInfoDTO.gatewayUserName = terFromUsername;
						logger.debug("for sending to bdix/ICX it has change caller id to:"+terFromUsername);
					}
					
					
					
					
					routeInfoDTO.gatewayUserName  = getTerminatingCallerID(routeInfoDTO.routeID, terFromUsername);
					logger.debug("After change caller id is:"+routeInfoDTO.gatewayUserName);
					if(routeInfoDTO.isProxy){

						// Without originating proxy media, no INVITE is sent. The dialog is handed
						// to the RTP port request queue, and the method returns with
						// m_CurrentRoute already set to this route.
						if(p_Dialog.callOriginatingMediaProxyIP == null || p_Dialog.callOriginatingMediaProxyAudioPort == null ){//if port is not set

							logger.debug("sending request for media port ");
							QueueManager.m_rtpPortRequest.offer(p_Dialog);//offer for media port
							return;
						}else{
							p_Dialog.m_TerMediaProxyIP = p_Dialog.callTerminatingMediaProxyIP;
							p_Dialog.m_TerMediaProxyPort = p_Dialog.callTerminatingMediaProxyAudioPort;
							p_Dialog.m_TerVideoPort = p_Dialog.callTerminatingMediaProxyVideoPort;
							
						}
					}else{

						p_Dialog.m_TerMediaProxyIP = p_Dialog.orginatingMediaIP;
						p_Dialog.m_TerMediaProxyPort = p_Dialog.orginatingAudioPort;
						p_Dialog.m_TerVideoPort = p_Dialog.orginatingVideoPort;
					}
					
					if(routeInfoDTO.pushURL == null){
						
						

						p_Dialog.m_CurState = Dialog.ProxyState.INVITE_SENT;
						p_Dialog.updateOrgClearingTimeState();
						p_Dialog.updateTerClearingTimeState();
						MessageFactory.getInstance().createInviteMessage(p_Dialog, dgp,p_sdpBuffer,null,false,DeclareHeaderValue.m_sdpAttributeSendRecv);

						
						EventLoggerDTO eventLoggerDTO = new EventLoggerDTO();
						eventLoggerDTO.m_SessionID = p_Dialog.acctSessionID;
						eventLoggerDTO.m_OriginatingClientID = p_Dialog.m_orgClientID;
						eventLoggerDTO.m_dialedNumber = p_Dialog.m_orgDialedNumber;
						eventLoggerDTO.m_TerClientID = p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute).terminatingClientAccountID;
						eventLoggerDTO.m_callStatus = 1;
						eventLoggerDTO.m_Message = "Dialing to "+p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute).dialedNumber;
						QueueManager.m_eventQueue.offer(eventLoggerDTO);

						TimeOutElement timeOutElement = new TimeOutElement(p_Dialog,dgp,p_Dialog.m_CurState,timers.TimeOutElement.TimeOutType.RETRANSMISSION_TIMEOUT,
								System.currentTimeMillis()+500L,p_Dialog.m_CurrentRoute,(short)3,p_Dialog.terSenderSocket);
						TimerManager.getTimerQueue(500).offer(timeOutElement);
						iTelSwitchApplication.sendSignalMessage(p_Dialog.terSenderSocket, dgp,p_Dialog.acctSessionID,(short)3);

						logger.debug("invite sent to route index :"+p_Dialog.m_CurrentRoute);
						
						// Registered-user calls do not arm INVITE_ROUTE_TIMEOUT. Only other calls
						// get the ranking-based timer.
						if(p_Dialog.m_callToRegisterdUser){
							
							if(p_Dialog.m_Forwards.size() == 0){
								
								//sequential route type: keep inviting while the next route goes to the same registered number
								if((p_Dialog.registeredUserRouteType == 0) && (i < (p_Dialog.m_Routes.size() - 1))){
									
									if(p_Dialog.m_Routes.get(i+1).dialedNumber.equals(routeInfoDTO.dialedNumber) && p_Dialog.m_Routes.get(i+1).routeID <= 0){
										
										
										continue;
									}else{
									
										logger.debug("got route to antoher pin so skipping this route as route is sequential");
										break;
									}
								}
								
								// For a registered-user call without forwards, the loop goes on
								// and invites the next route as well. No route timeout is queued
								// here.
								continue;
							}
							
						}else{
							// The wait before trying the next route grows with gateway ranking. It
							// is 500*(2^(r-1)-1)+500 ms, so r=2 gives 1000 ms and r=3 gives 2000
							// ms. The same value selects the timer queue and sets the expiry time.
							double multiplicationFactor = Math.pow(2, (gRanking-1))-1;
							TimerManager.getTimerQueue((int)(500*multiplicationFactor)+500).offer(new TimeOutElement(p_Dialog,null,p_Dialog.m_CurState,TimeOutElement.TimeOutType.INVITE_ROUTE_TIMEOUT,
									System.currentTimeMillis()+((int)(500*multiplicationFactor)+500),
									p_Dialog.m_CurrentRoute,(short)3,p_Dialog.terSenderSocket));
						}

						if(isSendingToForwardRoute){
							sendForwardingMessage(p_Dialog,dgp);
							logger.debug("send message call is being forwarded");
						}
						break;
					}else{
						
						logger.debug("Route is push route sending push message");
						// Push routes send the 181 forwarding notice before the push call and do
						// not leave the loop.
						if(isSendingToForwardRoute){
							sendForwardingMessage(p_Dialog,dgp);
							logger.debug("send message call is being forwarded");
						}
						sendPushCall(p_Dialog,dgp);
					}
					
					
					
					
				}else{
					
					
					// Ranking 1 or lower means this gateway is only tested. The test route's call
					// count is released, the next route's count is incremented, and the loop moves
					// on.
					p_Dialog.m_CurrentRoute = (byte)i;
					boolean hasOtherRoutes = p_Dialog.m_CurrentRoute < p_Dialog.m_Routes.size();
					testGateWay(p_Dialog, dgp, p_sdpBuffer,!hasOtherRoutes);
					if(hasOtherRoutes)
					{					
					RouteInfoDTO infoDTO = p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute);//decrementing test routes
					infoDTO.decreaseCall(p_Dialog.acctSessionID);
					
					p_Dialog.m_CurrentRoute++;
					p_Dialog.m_TerToUserName = p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute).dialedNumber.getBytes();
					
					//increase route wise call  
					long currentRouteID = p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute).routeID;
					increaseRouteWiseCall(p_Dialog,currentRouteID);
				}


			}
			
			}

			
		
			
			
			// Runs after the loop whether or not an INVITE went out. It reports the current route
			// to ActiveCall with status type 7.
			AccountingRequestDTO dto = new AccountingRequestDTO();
			long currentRouteID = p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute).routeID;
			//inserting route id in account request DTO and offering it as active call
			dto.Acct_Session_Id = p_Dialog.acctSessionID;
			dto.routeID = currentRouteID;
			dto.terClientAccountID = p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute).terminatingClientAccountID;
			dto.Acct_Status_Type = 7;
			ActiveCall.getInstance().activeCallDTO.offer(dto);
		
		}catch(Exception ex){logger.fatal("Exception for session ID:"+p_Dialog.acctSessionID,ex);}
	}
	
	/**
	 * Sends a 181 to the originating side, through the message receiver if one exists, otherwise
	 * on the originating socket. Failures are ignored so that call setup continues.
	 */
	private void sendForwardingMessage(Dialog p_Dialog,DatagramPacket dgp){
		
		try{
			
			MessageFactory.getInstance().createResponseToOrg(p_Dialog.m_SipDTO,p_Dialog, 181,dgp,null,DeclareHeaderValue.m_sdpAttributeSendRecv);
			if(m_SipDTO.messageReceiver!=null){
				
				m_SipDTO.messageReceiver.send(dgp.getData(),dgp.getLength(),p_Dialog.acctSessionID,(short)2);
			}else{
				
				
				iTelSwitchApplication.sendSignalMessage(p_Dialog.orgSenderSocket,dgp,p_Dialog.acctSessionID,(short)2);
			}
		}catch(Exception ex){
			
			
		}
		
	}
	
	/**
	 * Adds one to the running call count for the route. A route with no entry starts at 1. The
	 * method is synchronized so that concurrent increments do not lose counts.
	 */
	private synchronized void increaseRouteWiseCall(Dialog p_Dialog,long currentRouteID){
		
		
		Integer routeCalls =  totalCallByRouteID.get(currentRouteID);
		//increasing total call counter
		int calls = 1;
		if(routeCalls != null){
			
			calls += routeCalls;
			
		}
		logger.debug("increasing call for route id:"+currentRouteID+" for session id:"+p_Dialog.acctSessionID);
		logger.debug("total call running  to route id:"+currentRouteID+" is:"+calls);
		totalCallByRouteID.put(currentRouteID, calls);
		
		
	}
	
	/**
	 * Applies the route's caller ID prefix translation. '?' in a replacement prefix becomes a
	 * random digit from 0 to 9.
	 */
	String getTerminatingCallerID(long routeID,String callerID){
		
		
		RouteDTO dto = RouteRepository.getInstance().getRouteDTOByID(routeID);
		// When the route is unknown, translation is off, or there are no translation entries, the
		// caller ID is returned unchanged.
		if(dto == null || dto.callerIDtranslationEnable != 1 || 
				 dto.callerIDReplacementPrefixByIncomingPrefix==null || dto.callerIDReplacementPrefixByIncomingPrefix.size() == 0){
				logger.debug("returning src caller id as caller as  translation is not there");
				return callerID;
		}
		
		String terCallerID = callerID;
		
		String  incomingPrefix = "";
		String replacementPrefix = "";
		boolean starfound = false;
		
		
		// Picks the translation entry by longest matching prefix. The "*" entry is used only when
		// no real prefix matched. For example, with {"88":"0", "*":"99?"}, caller "880171" becomes
		// "0" + "0171" = "00171", while caller "123" becomes "99" plus one random digit, such as
		// "994".
		for (Iterator<String> iterator = dto.callerIDReplacementPrefixByIncomingPrefix.keySet().iterator(); iterator.hasNext();) {
			
			String prefix = iterator.next();
			
			String key = prefix;
			
			// The star is taken only while nothing else has been chosen. It is marked by starfound
			// so that a later real prefix match still replaces it, whatever the key order.
			if(key.equals("*")){
				
				//the star entry is taken as replacement prefix only if nothing was matched before
				if(replacementPrefix.trim().length() == 0 && incomingPrefix.trim().length() == 0){
					
					incomingPrefix = key;
					replacementPrefix = dto.callerIDReplacementPrefixByIncomingPrefix.get(key); 
					starfound = true;
				}
				continue;
			}
			if(callerID.startsWith(key)){
				
				// A real prefix wins over a longer earlier match only when the earlier choice was
				// the star. Otherwise the longer key wins.
				if(incomingPrefix.length() < key.length() || starfound){
					
					//if the digit count is more than what previously found setting that as found digit and prefix that will be replaced with replacement
					incomingPrefix = key;
					replacementPrefix = dto.callerIDReplacementPrefixByIncomingPrefix.get(key);
					
					//if once star found then taking the key length of maximum and preferring the prefix matching over star matching.
					starfound  = false;
				}
			}
	
			
		}
		if(incomingPrefix != null && incomingPrefix.trim().length()>0){

			
			String changedCallerID = "";
			
			for(int i=0;i<replacementPrefix.length();i++){
				
				char repPrefix = replacementPrefix.charAt(i);
				
				//'?' in the replacement prefix is replaced by a random digit
				if(repPrefix == '?' ){
					
					int number = (int)(Math.random() * 10);
					changedCallerID = changedCallerID+number;
				}else{
					
					changedCallerID = changedCallerID+repPrefix;
				}
				
			}
			// A star match replaces the whole caller ID. A prefix match replaces only the matched
			// prefix and keeps the rest of the digits.
			if(starfound){
				
				terCallerID = changedCallerID;
			}else{
				
				terCallerID = changedCallerID+callerID.substring(incomingPrefix.length());
			}
		}
		logger.debug("sending ter caller id:"+terCallerID);
		return terCallerID;
	}
}
