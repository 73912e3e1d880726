package messageprocessor;

import billing.ActiveCall;
import billing.AuthProcessor;
import billing.ForwardInfo;
import billing.RouteInfoDTO;

import callroute.ACDASRUtil;
import callroute.RouteDTO;
import callroute.RouteRepository;
import com.zenratix.accounting.AccountingRequestDTO;
import com.zenratix.accounting.RateAndLeaseDetailsDTO;
import com.zenratix.utils.IPConvert;
import com.zenratix.utils.RadiusConfiguration;

import core.ConfigurationConstants;

import databasemanager.DatabaseManager;

import externalDiameter.cca.DiameterCCRTermination;
import externalDiameter.cca.DiameterCCRUpdate;

import externalRadius.accounting.RadiusAccountRequestSender;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import pin.PinDTO;
import pin.PinRepository;

import queuemanager.QueueManager;

import redundancy.HeartBeatConstant;
import registrar.Registrar;
import registrar.RegistrationDTO;

import state.Dialog;

import util.ByteArray;

/**
 * Concrete SIP processor whose only job here is building accounting records from a dialog and
 * routing them to the active-call, CDR, billing and external-auth queues.
 */
public class SIPProcessorImpl extends SIPProcessor{
	private static Logger logger = Logger.getLogger( SIPProcessorImpl.class );

	/**
	 * Handles start (1), stop (2) and setup (3) accounting for one dialog. The method is
	 * synchronized, so the check-and-set of the per-dialog duplicate flags and the running-call
	 * counter updates are atomic for this instance. On stop, the finally block still queues a CDR
	 * even after an early return or an exception.
	 */
	@Override
	public synchronized void sendAccounting(Dialog p_Dialog, int statusCode, int disconnectCauseCode, boolean deleteActiveCall){
		AccountingRequestDTO accDTO = new AccountingRequestDTO();
		try{
			
			accDTO.Acct_Status_Type = statusCode;
			accDTO.Called_Station_Id_In = p_Dialog.m_orgDialedNumber;
			accDTO.Calling_Station_Id = p_Dialog.m_callerID;
			accDTO.h323_remote_address = p_Dialog.m_ORGIpAddress;
			accDTO.Access_Number = p_Dialog.accessNumber;
			try{
				// An unparseable or missing generator IP is ignored, and orginalSrcIP keeps its
				// default.
				accDTO.orginalSrcIP = IPConvert.stringToLong( p_Dialog.callGeneratorIP );
			}catch(Exception e){}
			accDTO.orgSrcPort = p_Dialog.callGeneratorPort;
			long currentTime = System.currentTimeMillis();
			accDTO.User_Name = p_Dialog.m_UserName;
			accDTO.orgClientAccountID = p_Dialog.m_orgClientID;
			accDTO.orgPort = p_Dialog.orgPort;
			accDTO.incomingPrefix = p_Dialog.m_incomingCallingID;
			accDTO.callType = p_Dialog.accountingCallType;
			// The index is bounds-checked so a dialog whose route list is exhausted still gets
			// accounting, just without terminating details.
			if( p_Dialog.m_Routes != null && p_Dialog.m_CurrentRoute < p_Dialog.m_Routes.size() ){
				RouteInfoDTO routeInfoDTO = p_Dialog.m_Routes.get( p_Dialog.m_CurrentRoute );
				accDTO.isProxyCall = routeInfoDTO.isProxy;
				accDTO.terminating_IP_Address = routeInfoDTO.TerminatingIP;
				accDTO.terminatingPort = routeInfoDTO.TerminatingPort;
				accDTO.Called_Station_Id_Out = routeInfoDTO.dialedNumber;
				accDTO.terClientAccountID = routeInfoDTO.terminatingClientAccountID;
				// With a route selected, the calling number reported is the terminating From user
				// rather than the caller ID set above.
				accDTO.Calling_Station_Id = new String( p_Dialog.m_TerFromUserName );
				RouteDTO routeDTO = RouteRepository.getInstance().getRouteDTOByID( routeInfoDTO.routeID );
				accDTO.routeID = routeInfoDTO.routeID;
				accDTO.terDestCode = routeInfoDTO.terDestCode;
				accDTO.terRateID = routeInfoDTO.terRateID;
				accDTO.terPrefix = routeInfoDTO.terPrefix;
				if( routeDTO != null ){
					// The prefix from the route repository takes precedence over the one stored on
					// the route info.
					accDTO.terPrefix = routeDTO.m_prefix;
					accDTO.terDestCode = routeInfoDTO.terDestCode;
					accDTO.terRateID = routeInfoDTO.terRateID;
					logger.debug("from routinfo ter dest code checking number is:"+accDTO.terDestCode);
				}else if( p_Dialog.m_callToRegisterdUser ){
					// no route entry: take the terminating address from the callee's registration
					ArrayList<RegistrationDTO> rDTOList = Registrar.getInstance().getRegistrations( new ByteArray( routeInfoDTO.dialedNumber.getBytes() ) );
					if( rDTOList != null && rDTOList.size() > 0 ){
						RegistrationDTO regDTO = rDTOList.get(0);
						accDTO.terminating_IP_Address = regDTO.originalSrcIP;
						accDTO.terminatingPort = regDTO.orginalSrcPort;
					}
				}
			}else{
				logger.fatal("CurrentRoute:"+p_Dialog.m_CurrentRoute+" Failed to get Terminating IP");
			}
			// A dialog that never recorded a setup time uses the current time, so the
			// setup-to-ringing delay on stop is never computed from zero.
			if( p_Dialog.m_setupTime > 0 ){
				accDTO.h323_setup_time = p_Dialog.m_setupTime;
			}else{
				accDTO.h323_setup_time = currentTime;
			}
			
			accDTO.Acct_Session_Id = p_Dialog.acctSessionID;//CallID
			accDTO.Src_Codec = null;
			accDTO.Dst_Codec = null;
			accDTO.nas_IP_Address = ConfigurationConstants.orgBindIPStr;
			switch(accDTO.Acct_Status_Type){
				case 1://Start Accounting
					// Start is sent at most once per dialog; a repeat returns before any queue is
					// touched.
					if( p_Dialog.m_accountingStart ){
						logger.debug("Duplicate Accounting Start with CallID:"+accDTO.Acct_Session_Id);
						return;
					}else{
						p_Dialog.m_accountingStart = true;
					}
					logger.debug("Accounting Start request.");
					accDTO.h323_connect_time = currentTime;
					// Stop later reuses this connect time; without it, stop falls back to its own
					// current time.
					p_Dialog.m_connectTime = currentTime;
					// Active-call and external accounting are produced only when MY_STATUS is 1;
					// otherwise start only sets the flags and connect time.
					if( HeartBeatConstant.MY_STATUS == 1 ){
					try{
						accDTO.orgMediaIP = IPConvert.stringToLong( new String( p_Dialog.orginatingMediaIP ) );
						accDTO.terMediaIP = IPConvert.stringToLong( new String( p_Dialog.m_OrgMediaProxyIP ) );
					}catch(Exception e){
					}
	                if( p_Dialog.m_Forwards.size() > 0 ){
	                	logger.debug("forward size is:"+p_Dialog.m_Forwards.size());
	                	for( int i = 0; i < p_Dialog.m_Forwards.size(); i++ ){
	                		// Each forward leg gets its own clone, taken before accDTO is
	                		// rewritten below, so every leg starts from the unmodified original
	                		// values.
	                		AccountingRequestDTO forwardedAccounting = accDTO.clone();
		        			forwardedAccounting.orgClientAccountID = p_Dialog.m_Forwards.get( i ).forwardClientAccountID;
		        			long childAccountID = forwardedAccounting.orgClientAccountID;
		        			if( accDTO.rateAndLeaseDTOList != null ){
				        		for( int j = 0; j < accDTO.rateAndLeaseDTOList.size(); j++ ){
				        			RateAndLeaseDetailsDTO dto = accDTO.rateAndLeaseDTOList.get(j);
				        			// Walks the account chain: an entry matches on the leg's
				        			// account or on the current child link, and its account then
				        			// becomes the next child to follow.
				        			if( forwardedAccounting.orgClientAccountID == dto.m_accountID || childAccountID == dto.m_childAccountID ){
				        				forwardedAccounting.orgRateID = dto.m_rateID;
				        				forwardedAccounting.orgDestCode = dto.m_DestCode;
				        				childAccountID = dto.m_accountID;
				        			}
				        		}
		        			}
		        			// Every leg except the last terminates on this node's bind address;
		        			// the last leg keeps the real route's terminating details.
		        			if( i < p_Dialog.m_Forwards.size() - 1 ){
		        				forwardedAccounting.terminating_IP_Address = ConfigurationConstants.orgBindIPStr;
		        				forwardedAccounting.Called_Station_Id_Out = p_Dialog.m_Forwards.get(i).forwardedNumber;
		        				PinDTO pindto = PinRepository.getInstance().getPinByPinNO( p_Dialog.m_Forwards.get(i).forwardedNumber );
		        				if( pindto != null ){
		        					forwardedAccounting.terClientAccountID = pindto.pinAccountID;
		        				}else{
		        					forwardedAccounting.terClientAccountID = -1L;
		        				}
		        				forwardedAccounting.Acct_Status_Type = 5;
		        				
		        			}
		        			forwardedAccounting.h323_remote_address = ConfigurationConstants.orgBindIPStr;
		        			forwardedAccounting.Called_Station_Id_In = p_Dialog.m_Forwards.get(i).forwardedNumber;
		        			forwardedAccounting.User_Name = p_Dialog.m_Forwards.get( i ).srcUser;
		        			logger.debug("forward accounting src user:"+forwardedAccounting.User_Name+" ter ip address:"+forwardedAccounting.terminating_IP_Address+" dialed number:"+forwardedAccounting.Called_Station_Id_In+" ter client id:"+forwardedAccounting.terClientAccountID );
		        			ActiveCall.getInstance().activeCallDTO.offer( forwardedAccounting );
	                	}
	                	// The parent record is rewritten only after all legs are cloned, so the
	                	// changes below do not leak into the legs.
	                	accDTO.Acct_Status_Type = 5;
	                	accDTO.Called_Station_Id_Out = accDTO.Called_Station_Id_In;
	    				PinDTO pindto = PinRepository.getInstance().getPinByPinNO( accDTO.Called_Station_Id_Out );
	                	if( pindto != null ){
	    					accDTO.terClientAccountID = pindto.pinAccountID;
	    				}else{
	    					accDTO.terClientAccountID = -1L;
	    				}
	                	accDTO.terminating_IP_Address = ConfigurationConstants.orgBindIPStr;
	                }else{
	                	accDTO.forwardedCallByRoute = p_Dialog.routeForwarded;
	                	if( accDTO.rateAndLeaseDTOList != null && accDTO.rateAndLeaseDTOList.size() > 0 ){
			        		RateAndLeaseDetailsDTO leaseDTO = accDTO.rateAndLeaseDTOList.get(0);
			        		accDTO.orgRateID = leaseDTO.m_rateID;
	    					accDTO.orgDestCode = leaseDTO.m_DestCode;
			        	}
	                	// This branch runs only when there are no forwards, so this check never
	                	// sets orgDestCode here.
	                	if( p_Dialog.m_Forwards.size() > 0 ){
	    					accDTO.orgDestCode = "";
	    				}
	                }
	                ActiveCall.getInstance().activeCallDTO.offer( accDTO );
					// Calls to a registered user that were not forwarded by route produce no
					// external accounting.
					if( p_Dialog.m_callToRegisterdUser && !p_Dialog.routeForwarded ){
						return;
					}
					if( ConfigurationConstants.externalAuthType == 1 ){
						accDTO.callID = p_Dialog.m_TerCallID.toString();
						String dialedNumber = p_Dialog.m_orgDialedNumber;
						String username = p_Dialog.m_UserName;
						// With forwards, the external record reports the last forward's number as
						// the dialed number and its source user as the caller.
						if( p_Dialog.m_Forwards != null && p_Dialog.m_Forwards.size() > 0 ){
							ForwardInfo forwardInfo = p_Dialog.m_Forwards.get( p_Dialog.m_Forwards.size()-1 );
							dialedNumber = forwardInfo.forwardedNumber;
							accDTO.Called_Station_Id_In = p_Dialog.m_orgDialedNumber;
							accDTO.Called_Station_Id_Out = dialedNumber;
							accDTO.Calling_Station_Id = forwardInfo.srcUser;
							accDTO.User_Name = username;
						}
						RadiusAccountRequestSender.getInstance().addToQueue( accDTO );
					}else if( ConfigurationConstants.externalAuthType == 2 ){
						DiameterCCRUpdate.getInstance().fixPriorityQueue( p_Dialog );
					}
					}
					break;
				case 2://Stop Accounting
					// Stop is processed at most once per dialog; the flag is set before any work,
					// so a stop that throws is not retried.
					if( p_Dialog.m_accountingStop ){
						logger.debug("Duplicate Accounting Stop with CallID:"+accDTO.Acct_Session_Id);
						return;
					}else{
						p_Dialog.m_accountingStop = true;
					}
					
					accDTO.clientPackageID = p_Dialog.packageID;
					accDTO.clientPackageHistoryID = p_Dialog.packageHistoryID; 
					if( p_Dialog.callingCardCall ){
						accDTO.callType = 4;
					}else if( p_Dialog.callBackCall ){
						accDTO.callType = 3;
					}
					
					logger.debug("setting package id:"+ p_Dialog.packageID +" to accounting request");
					
					logger.debug("Accounting Stop request.");
					
					if( p_Dialog.m_connectTime > 0 ){
						accDTO.h323_connect_time = p_Dialog.m_connectTime;
					}else{
						// No connect time means the call never connected; connect time and lease
						// start both become now, which makes the billed duration zero.
						accDTO.h323_connect_time = currentTime;
						p_Dialog.leaseEffectiveTime = currentTime;
					}
					
					// Without a ringing time, the connect time is used. For example, setup at
					// 1,000 ms and connect at 4,000 ms with no ringing gives Acct_Delay_Time
					// 3,000.
					if( p_Dialog.m_ringingReceivedTime == 0 ){
						p_Dialog.m_ringingReceivedTime = accDTO.h323_connect_time;
					}
					accDTO.Acct_Delay_Time = p_Dialog.m_ringingReceivedTime - accDTO.h323_setup_time;
					accDTO.h323_disconnect_time = currentTime;
					accDTO.h323_disconnect_cause = Integer.toHexString( disconnectCauseCode );
				
					if( HeartBeatConstant.MY_STATUS == 1 ){
						// Defaults to 0, which disables the ACD/ASR updates below, if the
						// configuration value is missing or not numeric.
						int advancedRouting = 0;
						try{
							advancedRouting = Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue( 25L ) );
						}catch(Exception e){}
					try{
						accDTO.orgMediaIP = IPConvert.stringToLong( new String( p_Dialog.orginatingMediaIP ) );
						accDTO.terMediaIP = IPConvert.stringToLong( new String( p_Dialog.m_OrgMediaProxyIP ) );
					}catch(Exception e){
					}
					logger.debug( "media ip:"+accDTO.orgMediaIP+ " and ter:"+accDTO.terMediaIP );
      				// Cause codes above 800 skip billing and go only to the auth-failed queue,
      				// with both destination codes set to authAndRoutingNumber.
      				if( disconnectCauseCode > 800 ){
      					accDTO.orgDestCode = p_Dialog.authAndRoutingNumber;
      					accDTO.terDestCode = p_Dialog.authAndRoutingNumber;
      					QueueManager.m_authFailedStopAccountingQueue.put( accDTO );
      				}else if( p_Dialog.m_TerCallID != null ){
      					ArrayList<RateAndLeaseDetailsDTO> rateAndLeaseDTOList = AuthProcessor.rateInfoByOriginatingKey.get( p_Dialog.orgTableKey );
						
						// Billing runs only when the disconnect time is strictly after the connect
						// time; otherwise the call is written as failed.
						if( accDTO.h323_disconnect_time > accDTO.h323_connect_time ){
							accDTO.rateAndLeaseDTOList = rateAndLeaseDTOList;
							// Seconds since the lease became effective, truncated. For example,
							// lease start 10,000 ms and disconnect 95,000 ms give 85.
							int duration = (int) (((accDTO.h323_disconnect_time - p_Dialog.leaseEffectiveTime) / 1000));
							
							// do not bill beyond the currently granted lease
							if( duration > p_Dialog.currentLeaseDuration && rateAndLeaseDTOList != null && rateAndLeaseDTOList.size() > 0 ){
								// Clamps the disconnect time to the end of the lease. For example,
								// a 60 s lease starting at 10,000 ms clamps 95,000 to 70,000.
								accDTO.h323_disconnect_time = p_Dialog.leaseEffectiveTime + ( p_Dialog.currentLeaseDuration*1000 );
								logger.debug("adjusted time is:"+accDTO.h323_disconnect_time);
							}
							AuthProcessor.getInstance().calculateBilledAmount( p_Dialog, accDTO.h323_disconnect_time );
							// The rate info is dropped once billed, so a later lookup by
							// orgTableKey finds nothing for this dialog.
							AuthProcessor.rateInfoByOriginatingKey.remove( p_Dialog.orgTableKey );
							accDTO.accessNumberBuyingRateId = p_Dialog.didBuyingRateID;
							accDTO.accessNumberSellingRateId = p_Dialog.didSellingRateID;
	      					
	      					if( p_Dialog.m_Forwards.size() > 0 ){
	      						logger.debug("forward size is:"+p_Dialog.m_Forwards.size());
	      						// Defaults to 1 when the value is absent or not numeric, which
	      						// keeps pin-to-pin calls free.
	      						int pintoPinFreeCall = 1;
	      						try{
		    						pintoPinFreeCall = Integer.parseInt( RadiusConfiguration.getInstance().getConfigurationValue( 30L ) );
		    					}catch( Exception e ){}
	      						for( int i = 0; i < p_Dialog.m_Forwards.size(); i++ ){
	      			        		AccountingRequestDTO forwardedAccounting = accDTO.clone();
	      			        		forwardedAccounting.rateAndLeaseDTOList = new ArrayList<RateAndLeaseDetailsDTO>();
	      			        		forwardedAccounting.orgClientAccountID = p_Dialog.m_Forwards.get( i ).forwardClientAccountID;
	      			        		long childAccountID = forwardedAccounting.orgClientAccountID;
	      			        		if( rateAndLeaseDTOList != null ){
	      			        			
		      			        		// move the entries that belong to this forward leg into its own list
		      			        		for( int j = 0; j < rateAndLeaseDTOList.size(); j++ ){
		      			        			if( j == 0 ){
		      			        				forwardedAccounting.forwardedCallByRoute = p_Dialog.routeForwarded;
		      			        			}
		      			        			
		      			        			RateAndLeaseDetailsDTO dto = rateAndLeaseDTOList.get(j);
		      			        			if( forwardedAccounting.orgClientAccountID == dto.m_accountID || childAccountID == dto.m_childAccountID ){
		      			        				forwardedAccounting.orgBilledAmount = dto.m_AggregateBilledAmount;
		      			        				forwardedAccounting.orgBilledDuration = dto.m_billedDuration;
		      			        				forwardedAccounting.orgRateID = dto.m_rateID;
		      			        				forwardedAccounting.orgDestCode = dto.m_DestCode;
		      			        				logger.debug("org Billed Information set");
		      			        				if( forwardedAccounting.orgClientAccountID == dto.m_accountID ){
		      			        					// An entry owned directly by the leg's account goes
		      			        					// to the front, so index 0 of the leg's list is its
		      			        					// own rate.
		      			        					forwardedAccounting.rateAndLeaseDTOList.add( 0, rateAndLeaseDTOList.get(j) );
		      			        				}else{
		      			        					forwardedAccounting.rateAndLeaseDTOList.add( rateAndLeaseDTOList.get(j) );
		      			        				}
		      			        				rateAndLeaseDTOList.remove( j );
		      			        				j--;
		      			        				childAccountID = dto.m_accountID;
		      			        			}
		      			        		}
	      			        		}
	      			        		// Legs other than the last are not tied to a route and use the
	      			        		// outgoing number as their destination code.
	      			        		if( i != p_Dialog.m_Forwards.size()-1 ){
	      			        			forwardedAccounting.routeID = 0;
	      			        			forwardedAccounting.terDestCode = forwardedAccounting.Called_Station_Id_Out;
	      			        		}
	      			        		// The first leg is always treated as an intermediate leg, even
	      			        		// when it is the only forward.
	      			        		if( i < p_Dialog.m_Forwards.size()-1 || i == 0 ){
	      			        			forwardedAccounting.terminating_IP_Address = ConfigurationConstants.orgBindIPStr;
	      			        			forwardedAccounting.Called_Station_Id_Out = p_Dialog.m_Forwards.get(i).forwardedNumber;
	      			        			logger.debug("called station id out:"+forwardedAccounting.Called_Station_Id_Out);
	      			        			PinDTO pindto = PinRepository.getInstance().getPinByPinNO( p_Dialog.m_Forwards.get(i).forwardedNumber );
	      			        			if( pindto != null ){
	      			        				logger.debug(" forward number is pin");
	      			        				PinDTO srcPinDTO = PinRepository.getInstance().getPinByAccountID( p_Dialog.m_orgClientID );
	      			        				forwardedAccounting.terClientAccountID = pindto.pinAccountID;
	      			        				// The leg is free only when both the forwarded number
	      			        				// and the originating account are pins and the
	      			        				// configuration value is 1; it then carries no rate
	      			        				// list, so no client call counts are decreased for it.
	      			        				if( srcPinDTO != null && pintoPinFreeCall == 1 ){
	      			        					logger.debug("pin to pin free call");
	      			        					logger.debug("setting free for first forward number as pin to pin is free");
	      			        					forwardedAccounting.forwardedCallByRoute = false;
	      			        					forwardedAccounting.callType = 1;
	      			        					forwardedAccounting.rateAndLeaseDTOList = null;
	      			        				}
	      			        			}
	      			        			forwardedAccounting.Acct_Status_Type = 6;
		      			        	}
	      			        		forwardedAccounting.h323_remote_address = ConfigurationConstants.orgBindIPStr;
	      			        		forwardedAccounting.Called_Station_Id_In = p_Dialog.m_Forwards.get(i).forwardedNumber;
	      			        		forwardedAccounting.User_Name = p_Dialog.m_Forwards.get( i ).srcUser;
	      			        		logger.debug("forward accounting src user:"+forwardedAccounting.User_Name+" ter ip address:"+forwardedAccounting.terminating_IP_Address);
									// The ";fwd" suffix keeps a forward leg's key distinct from
									// the parent record's key for the same call.
									forwardedAccounting.uniqueCheckingStr = p_Dialog.m_TerCallID.toString()+";"+forwardedAccounting.h323_setup_time+";"+forwardedAccounting.Called_Station_Id_In+";"+forwardedAccounting.terminating_IP_Address+";fwd";
	      			        			logger.debug("decreasing org client call for forward call session id:"+p_Dialog.acctSessionID);
	      			        				decreaseTotalCallsForClient( forwardedAccounting.rateAndLeaseDTOList );
			        					logger.debug("route id for forward accounting is:"+forwardedAccounting.routeID);
			        					ActiveCall.getInstance().activeCallDTO.offer( forwardedAccounting );
			        					forwardedAccounting.accountingRequestID = DatabaseManager.getInstance().getNextSequenceId("vbStop_Accounting_Request");
										if( !ConfigurationConstants.delaySuccessfulCDRWriting ){
											QueueManager.m_successfulStopAccountingQueue.put( forwardedAccounting );
										}
										QueueManager.m_CDRSQLQueue.put( accDTO );
	      						}
	      						// Once the legs are written, the parent record describes the hop
	      						// from the original dialed number to this node.
	      						accDTO.Acct_Status_Type = 2;
	      						accDTO.Called_Station_Id_Out = accDTO.Called_Station_Id_In;
	    		        		PinDTO pindto = PinRepository.getInstance().getPinByPinNO( accDTO.Called_Station_Id_Out );
	    		        		accDTO.routeID = 0;
	    		        		accDTO.terPrefix = "";
	    		        		accDTO.terDestCode = accDTO.Called_Station_Id_Out;
	      			        	if( pindto != null ){
	      			        		PinDTO srcPinDTO = PinRepository.getInstance().getPinByAccountID( p_Dialog.m_orgClientID );
	    					 		accDTO.terClientAccountID = pindto.pinAccountID;
	    					 		if( pintoPinFreeCall == 1 && srcPinDTO != null ){
    		        					logger.debug("pin to pin free call");
    		        					logger.debug("setting free for first forward number as pin to pin is free");
    		        					accDTO.forwardedCallByRoute = false;
    		        					accDTO.callType = 1;
    		        					accDTO.forwardedCallByRoute = false;
    		        					accDTO.rateAndLeaseDTOList = null;
    		        				}
	    					 	}
	    					 	accDTO.terminating_IP_Address = ConfigurationConstants.orgBindIPStr;
	      					}else{
	      						accDTO.forwardedCallByRoute = p_Dialog.routeForwarded;
	      					}
	    					accDTO.uniqueCheckingStr = p_Dialog.m_TerCallID.toString()+";"+accDTO.h323_setup_time+";"+accDTO.Called_Station_Id_In+";"+accDTO.terminating_IP_Address;
	    					accDTO.accountingRequestID = DatabaseManager.getInstance().getNextSequenceId("vbStop_Accounting_Request");
	    					if( !ConfigurationConstants.delaySuccessfulCDRWriting ){
								QueueManager.m_successfulStopAccountingQueue.put( accDTO );
							}
	    					QueueManager.m_CDRSQLQueue.offer( accDTO );
	    					// A route ID of -1 is excluded; the ACD value is the connected time in
	    					// whole seconds.
	    					if( advancedRouting == 1 && accDTO.routeID != -1 ){
	    						ACDASRUtil.getInstanceOf().updateACDASR( accDTO.routeID, true, ( accDTO.h323_disconnect_time- accDTO.h323_connect_time )/1000 );
	    					}
	    					logger.debug("decreasing org client :"+accDTO.orgClientAccountID+" call for session id:"+p_Dialog.acctSessionID);
	    					decreaseTotalCallsForClient( accDTO.rateAndLeaseDTOList );
	    					if( !p_Dialog.m_callToRegisterdUser || p_Dialog.routeForwarded ){
	    						if( ConfigurationConstants.externalAuthType == 1 ){
	    							accDTO.callID = p_Dialog.m_TerCallID.toString();
	    							String dialedNumber = p_Dialog.m_orgDialedNumber;
	    							String username = p_Dialog.m_UserName;
	    							//only exception for forwarded call
	    							if( p_Dialog.m_Forwards != null && p_Dialog.m_Forwards.size() > 0 ){
	    								ForwardInfo forwardInfo = p_Dialog.m_Forwards.get( p_Dialog.m_Forwards.size()-1 );
    									dialedNumber = forwardInfo.forwardedNumber;
    									accDTO.Called_Station_Id_In = p_Dialog.m_orgDialedNumber;
    									accDTO.Called_Station_Id_Out = dialedNumber;
    									accDTO.Calling_Station_Id = forwardInfo.srcUser;
    									accDTO.User_Name = username;
	    							}
	    							RadiusAccountRequestSender.getInstance().addToQueue( accDTO );
	    						}
	    					}
      					}else{
      						logger.debug("called station id in :"+accDTO.Called_Station_Id_In+" and out:"+accDTO.Called_Station_Id_Out );
      						// no terminating address and no forwarded leg to report: no CDR is written
      						if(( accDTO.terminating_IP_Address==null|| accDTO.terminating_IP_Address.equals("0.0.0.0")) && !p_Dialog.m_sendAccountingForFowardedLeg ){
      							logger.debug("not inserting cdr as no ter ip found  and not failed completely");
      							return;
      						}
      						if( p_Dialog.m_Forwards.size() > 0 ){
								if( p_Dialog.m_sendAccountingForFowardedLeg ){
									logger.debug("sending forward call accounting...");
									for( int i = 0; i < p_Dialog.m_Forwards.size(); i++ ){
										AccountingRequestDTO forwardedAccounting = accDTO.clone();
										forwardedAccounting.orgClientAccountID = p_Dialog.m_Forwards.get( i ).forwardClientAccountID;
										if( i == 0 ){
		      			        			forwardedAccounting.forwardedCallByRoute = p_Dialog.routeForwarded;
		      			        		}
										if( i != p_Dialog.m_Forwards.size()-1 ){
		      			        			forwardedAccounting.routeID = 0;
		      			        			forwardedAccounting.terDestCode = forwardedAccounting.Called_Station_Id_Out;
		      			        		}
										// On failure, only intermediate legs are rewritten to this
										// node and given status type 6; the last leg keeps the
										// route details.
										if( i < p_Dialog.m_Forwards.size()-1 ){
											forwardedAccounting.terminating_IP_Address = ConfigurationConstants.orgBindIPStr;
		      			        			forwardedAccounting.Called_Station_Id_Out = p_Dialog.m_Forwards.get(i).forwardedNumber;
		      			        			forwardedAccounting.routeID = 0;
		      			        			PinDTO pindto = PinRepository.getInstance().getPinByPinNO( p_Dialog.m_Forwards.get(i).forwardedNumber );
		      			        			if( pindto != null ){
		    		        					forwardedAccounting.terClientAccountID = pindto.pinAccountID;
		    		        				}else{
		    		        					forwardedAccounting.terClientAccountID = -1L;
		    		        				}
		      			        			forwardedAccounting.Acct_Status_Type = 6;
										}
										forwardedAccounting.h323_remote_address = ConfigurationConstants.orgBindIPStr;
	      			        			forwardedAccounting.Called_Station_Id_In = p_Dialog.m_Forwards.get(i).forwardedNumber;
	      			        			forwardedAccounting.User_Name = p_Dialog.m_Forwards.get( i ).srcUser;
	      			        			forwardedAccounting.uniqueCheckingStr = p_Dialog.m_TerCallID.toString()+";"+forwardedAccounting.h323_setup_time+";"+forwardedAccounting.Called_Station_Id_In+";"+forwardedAccounting.terminating_IP_Address;
										ActiveCall.getInstance().activeCallDTO.offer( forwardedAccounting );
										QueueManager.m_failedStopAccountingQueue.put( forwardedAccounting );
									}
									accDTO.Called_Station_Id_Out = accDTO.Called_Station_Id_In;
									accDTO.terClientAccountID = -1L;
									accDTO.terPrefix = "";
									PinDTO pindto = PinRepository.getInstance().getPinByPinNO( accDTO.Called_Station_Id_Out );
									if( pindto != null ){
										accDTO.terClientAccountID = pindto.pinAccountID;
									}
									accDTO.terminating_IP_Address = ConfigurationConstants.orgBindIPStr;
								}else{
		    						// When forward legs are not reported separately, the single
		    						// failed record is presented as coming from the last forward.
		    						accDTO.User_Name = p_Dialog.m_Forwards.get( p_Dialog.m_Forwards.size() - 1 ).srcUser;
		    			        	accDTO.Called_Station_Id_In = p_Dialog.m_Forwards.get( p_Dialog.m_Forwards.size() - 1 ).forwardedNumber;
		    						accDTO.h323_remote_address = ConfigurationConstants.orgBindIPStr;
		    						accDTO.uniqueCheckingStr = p_Dialog.m_TerCallID.toString()+";"+accDTO.h323_setup_time+";"+accDTO.Called_Station_Id_In+";"+accDTO.terminating_IP_Address;
		    						accDTO.terClientAccountID = -1L;
		    						accDTO.terPrefix = "";
		    						PinDTO pindto = PinRepository.getInstance().getPinByPinNO( accDTO.Called_Station_Id_Out );
			      			        if( pindto != null ){
			      			        	accDTO.terClientAccountID = pindto.pinAccountID;
			      			        }
									}
		    				 	accDTO.Acct_Status_Type = 2;
									// When the active call is kept, the record is attributed to
									// the last forward's client account.
									if( !deleteActiveCall ){
										accDTO.orgClientAccountID = p_Dialog.m_Forwards.get( p_Dialog.m_Forwards.size() - 1 ).forwardClientAccountID;
									}
		    				 }else{
		    					accDTO.forwardedCallByRoute = p_Dialog.routeForwarded;
		    				}
	    					accDTO.uniqueCheckingStr = p_Dialog.m_TerCallID.toString()+";"+accDTO.h323_setup_time+";"+accDTO.Called_Station_Id_In+";"+accDTO.terminating_IP_Address;
	    					if( advancedRouting == 1 && accDTO.routeID != -1 ){
	    						ACDASRUtil.getInstanceOf().updateACDASR( accDTO.routeID, false, 0 );
	    					}
	    					// Restores the rate list fetched for this dialog, since a failed call
	    					// never reached the billing branch that attaches it.
	    					accDTO.rateAndLeaseDTOList = rateAndLeaseDTOList;
      							QueueManager.m_failedStopAccountingQueue.put( accDTO );
	    					if( !p_Dialog.m_callToRegisterdUser || p_Dialog.routeForwarded ){
	    						if( ConfigurationConstants.externalAuthType == 1 ){
	    							// The external record is a clone, so its forward-specific
	    							// numbers do not alter the CDR already queued.
	    							AccountingRequestDTO cloneDTO = accDTO.clone();
	    							cloneDTO.callID = p_Dialog.m_TerCallID.toString();
	    							String dialedNumber = p_Dialog.m_orgDialedNumber;
	    							//only exception for forwarded call
	    							if( p_Dialog.m_Forwards != null && p_Dialog.m_Forwards.size() > 0 ){
	    								ForwardInfo forwardInfo = p_Dialog.m_Forwards.get( p_Dialog.m_Forwards.size()-1 );
    									dialedNumber = forwardInfo.forwardedNumber;
    									cloneDTO.Called_Station_Id_In = p_Dialog.m_orgDialedNumber;
    									cloneDTO.Called_Station_Id_Out = dialedNumber;
	    								cloneDTO.Calling_Station_Id = forwardInfo.srcUser;
	    							}
	    							RadiusAccountRequestSender.getInstance().addToQueue( cloneDTO );
	    						}else if( ConfigurationConstants.externalAuthType == 2 ){
	    							AccountingRequestDTO cloneDTO = accDTO.clone();
	    							cloneDTO.Acct_Session_Time = p_Dialog.ivrDuration;
	    							cloneDTO.callID = p_Dialog.m_TerCallID.toString();
	    							cloneDTO.accessNumberBuyingRateId = p_Dialog.m_dtmfTryCount++;
    								p_Dialog.didSellingRateID = -1;
	    							DiameterCCRTermination.getInstance().diameterCCRTerminationQueue.offer( cloneDTO );
	    						}
	    					}
      					}
      				}
					}
					// Pairs with the increment on setup, so the running-call count and the route's
					// call count are released exactly once, only for callers that delete the
					// active call.
					if( deleteActiveCall ){
	  	        		logger.debug("decreasing Running Call for session id:"+p_Dialog.acctSessionID);
	  	        		totalRunningCalls--;
	  	        		// A failure in the route lookup or decrement is logged and does not stop
	  	        		// the active-call update below.
	  	        		try{
	    		        	if( p_Dialog.m_Routes != null && p_Dialog.m_Routes.size() > 0 ){
	    			    		RouteInfoDTO routeInfoDTO = p_Dialog.m_Routes.get( p_Dialog.m_CurrentRoute );
	    			    		routeInfoDTO.decreaseCall( p_Dialog.acctSessionID );
	    		        	}
	    		        }catch(Exception ee){
	    		        	logger.fatal("Exception for session ID:"+ p_Dialog.acctSessionID,ee);
	    		        }
				      	ActiveCall.getInstance().activeCallDTO.offer( accDTO );
	  	        	}
					break;
				case 3: //Accouting SetUp
					// A setup that arrives after stop is ignored, so the counts already released
					// on stop are not increased again.
					if( p_Dialog.m_accountingStop ){
						logger.debug("got accounting setup after accounting stop message for session id:"+p_Dialog.acctSessionID);
						return;
					}else if( p_Dialog.m_accountingSetUp ){
						logger.debug("Duplicate Accounting Setup " +" with CallID:"+accDTO.Acct_Session_Id);
						return;
					}else{
						p_Dialog.m_accountingSetUp = true;
					}
					logger.debug("Accounting SetUP request.");
					accDTO.h323_setup_time = currentTime;
					// The rate list fetched here is used to count the call per client; stop uses
					// the same key to decrease the count.
					accDTO.rateAndLeaseDTOList = AuthProcessor.rateInfoByOriginatingKey.get( p_Dialog.orgTableKey );
					logger.debug("Increasing Running Call for session id:"+ p_Dialog.acctSessionID );
					++totalRunningCalls;
					logger.debug("increasing org client :"+accDTO.orgClientAccountID+" call for session id:"+p_Dialog.acctSessionID);
					increaseTotalCallsForClient( accDTO.rateAndLeaseDTOList );
					increaseRouteWiseCall( p_Dialog, accDTO.routeID );
					
					if( HeartBeatConstant.MY_STATUS == 1 ){
						accDTO.forwardedCallByRoute = p_Dialog.routeForwarded;
						if( accDTO.rateAndLeaseDTOList != null && accDTO.rateAndLeaseDTOList.size() > 0 ){
			        		RateAndLeaseDetailsDTO leaseDTO = accDTO.rateAndLeaseDTOList.get(0);
			        		accDTO.orgRateID = leaseDTO.m_rateID;
	    					accDTO.orgDestCode = leaseDTO.m_DestCode;
			        	}
						if( p_Dialog.m_Forwards.size() > 0 ){
	    					accDTO.orgDestCode = "";
	    				}
						ActiveCall.getInstance().activeCallDTO.offer( accDTO );
					}
					return;
				default:
					logger.debug("Unknown Acct_Status_Type:"+accDTO.Acct_Status_Type);
					break;
			}
			
		}catch(Exception ex){
			if( p_Dialog != null ){
				logger.fatal("Exception for session ID:"+ p_Dialog.acctSessionID,ex);
			}else{
				logger.debug("Exception at",ex);
			}
		}finally{
			// Runs after returns and exceptions alike, so every stop request processed while
			// MY_STATUS is 1, including duplicates and skipped CDRs, is offered to the CDR queue.
			if( HeartBeatConstant.MY_STATUS == 1 && statusCode == 2 ){
				QueueManager.m_CDRQueue.offer( accDTO );
			}
		}
	}

}
