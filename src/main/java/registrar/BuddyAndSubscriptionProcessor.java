/*
 * Runs a worker thread that takes buddy and subscription update requests off a shared blocking
 * queue and applies each one according to its numeric action type. For every item it looks up the
 * source user's pin record, and the target's when one is named. It then adds, removes or renames
 * buddies, records push URLs, and manages pending subscriptions and events. It also tells a new
 * user's waiting subscribers about the signup and notifies buddies of a profile picture change.
 * The thread starts itself in the constructor and loops until shutdown clears running and
 * interrupts it, logging any item that fails and moving on.
 */
package registrar;

import client.CallerIDRepository;

import com.zenratix.utils.RadiusConfiguration;

import core.ConfigurationConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

import pin.PinDTO;
import pin.PinRepository;

import presence.BuddyInfoDTO;
import presence.BuddyListRepository;
import presence.IMUtil;
import presence.MessageInfoDTO;
import presence.PublishInfoDTO;
import presence.PushNotificationRepository;
import presence.PushNotificationSenderThread;

import sipmessageparser.DeclareHeaderValue;

import util.BuddyUtil;
import util.ByteArray;
import util.MessageUtil;
import util.PendingNotificationDTO;
import util.PendingSubscriptionInfoDTO;

public class BuddyAndSubscriptionProcessor extends Thread{
  /**
   * Starts false and is set true inside run; volatile so that shutdown's write from another thread
   * is seen by the loop.
   */
  volatile boolean running =false;
  static Logger logger = Logger.getLogger(BuddyAndSubscriptionProcessor.class);
  /**
   * Calls start() itself, so the worker begins running as soon as the object is constructed and
   * callers must not start it again.
   */
  public BuddyAndSubscriptionProcessor(int threadNo) {
    setName ("BuddyAndSubscriptionProcessor["+threadNo+"]");
    start();  
  }
  /**
   * Holds the acting user of the latest group update built for action 10; each such entry
   * overwrites it.
   */
  ByteArray subscriberUserName =null;
  
  
@Override
public void run() {
	  running=true;
	  Registrar registrarInstance = Registrar.getInstance();
	  BuddyUtil buddyUtil = BuddyUtil.getInstance();
	  // shutdown clears running and interrupts a take() blocked on an empty queue.
	  while(running){
		  try{
			  logger.debug("buddyAndSubscription Queue size:"+BuddyAndSubscriptionUpdater.m_BuddyAndSubscriptionUpdaterQueue.size());
			  // Blocks while the queue is empty; an interrupt from shutdown arrives here as
			  // InterruptedException.
			  ImAndPresenceUtilDTO dto = BuddyAndSubscriptionUpdater.m_BuddyAndSubscriptionUpdaterQueue.take();
			  // Most actions read fields of srcPinDTO, so a source user with no pin record ends in
			  // the generic catch below and that item is dropped after logging.
			  PinDTO srcPinDTO = PinRepository.getInstance().getPinByPinNO(dto.srcUser);
			  // terPinDTO stays null when the item names no target user.
			  PinDTO terPinDTO = null;
			  if(dto.terUser!=null){
			    terPinDTO = PinRepository.getInstance().getPinByPinNO(dto.terUser);
			  }
			  logger.debug("Action type:"+dto.actionType);
			  switch(dto.actionType){
			    case 1:
			      logger.debug("adding buddy :"+dto.srcUser+" and :"+dto.terUser);
	          	// The buddy is added only when the target user has a pin record; otherwise the
	          	// request is skipped without a log entry.
	          	if(terPinDTO!=null){
		          buddyUtil.addBuddy(srcPinDTO.pinAccountID, terPinDTO.pinAccountID, dto.urlOrName);	            
  	          	}	          
			      break;
			    case 2:
			      logger.debug("removing buddy :"+dto.srcUser+" and :"+dto.terUser);
			      buddyUtil.removeBuddy(srcPinDTO.pinAccountID, terPinDTO.pinAccountID);
			      break;
			    case 3:
		          logger.debug("updating push url with url:"+dto.urlOrName+" for user:"+dto.srcUser);
		          IMUtil imutil = new IMUtil();
	              imutil.storeNotificationURLtoDB(dto.srcUser, dto.urlOrName);        
	              break;
			    case 4:
			      logger.debug("add to pending subscriber for number:"+dto.srcUser+" and subscriber:"+dto.terUser);
			      // Here the source user is the subscriber and terUser is the number being waited
			      // on, so the subscription is filed under terUser with the source's account ID.
			      long subscriberID=srcPinDTO.pinAccountID;
			      buddyUtil.addToPendingSubscription(dto.terUser,subscriberID,dto.urlOrName);
			      break;
			    case 5:
	                {
	                  // pinNO may be replaced below by the user's caller ID, while fromPin keeps
	                  // the original username as the push sender.
	                  String pinNO = dto.srcUser;
	                  String fromPin = pinNO;
	                  logger.debug("Updating pending subscriber for number:"+dto.srcUser);
	                 
	                  String message = ConfigurationConstants.imAppInstallNotificationMessage;
	                  ArrayList<PendingSubscriptionInfoDTO> pendingSubscriberID= buddyUtil.getSubscriberListByUsername(pinNO);
	                  // When no subscribers wait on the username, a second lookup under the user's
	                  // first caller ID is tried. This happens only when the configuration values
	                  // read for keys 32 and 124 both parse to 1; a missing or non-numeric value
	                  // counts as 0.
	                  if(pendingSubscriberID==null || pendingSubscriberID.size()==0){
	                	  int enableIPTSP = 0;
	                	  try{
	                		  enableIPTSP = Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(32L)); 
	                	  }catch(Exception e){}
	                	  int setIPtspNumberAsPin = 0;
	                	  try{
	                		  setIPtspNumberAsPin = Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(124L)); 
	                	  }catch(Exception e){}
	                	  if(enableIPTSP==1 && setIPtspNumberAsPin==1){
	                		  //that means iptsp and pin is set as number so check caller id as newly signup user
	                		  ArrayList<String> callerIDList = CallerIDRepository.getInstance().getCallerIDList(srcPinDTO.pinAccountID);		                		  
	                		  if(callerIDList!=null && callerIDList.size()>0 ){
	                			  String callerID = callerIDList.get(0);
	                			  pendingSubscriberID= buddyUtil.getSubscriberListByUsername(callerID);
	                			  if(pendingSubscriberID!=null && pendingSubscriberID.size()>0){
	                				  logger.debug("for iptsp client  found subscriber list for caller iD:"+callerID);
	                				  // pinNO switches to the caller ID only if that lookup found
	                				  // subscribers, so the message text and push URL lookup below
	                				  // use whichever key matched.
	                				  pinNO= callerID;
	                			  }
	                			  //set callerID as pinNO as there is subscriber list found with this caller id
	                		  }
	                	  }
	                  }
	                  if(pendingSubscriberID!=null && pendingSubscriberID.size()>0){
	                    logger.debug("Found old Subscriber List for pinNo:"+pinNO);
	                    // Every waiting subscriber becomes a buddy of the new user before any
	                    // notification is sent.
	                    buddyUtil.addBuddyList(pendingSubscriberID, srcPinDTO.pinAccountID);
	                    ByteArray srcPinArray = new ByteArray(fromPin.getBytes());
	                    // One call ID is picked for the whole batch and shared by every push
	                    // message built in the loop below.
	                    ByteArray terTableKey = new ByteArray(MessageUtil.pickCallID());
	                    boolean sendPushMessage =false;
	                    // sendPushMessage depends only on a non-blank template; with no push URL
	                    // the OS placeholder is left as is and messages are still queued.
	                    if(message!=null && message.trim().length()>0){
	                      message = message.replace("PHONE_NUMBER", pinNO);
	                      String pushURL =PushNotificationRepository.getInstance().getPushNotificationURLByUser(pinNO);
	                      if(pushURL!=null){
	                        // The push URL is read as semicolon-separated fields, with the second
	                        // naming the device type; a type not listed here gives an empty label.
	                        String[] typesAndURL= pushURL.split(";");
	                        String osName="";
	                        if(typesAndURL[1].equals("ANDRD")){
	                          osName = "Android";
	                        }else if(typesAndURL[1].equals("ANDRD_HW")){
	                          osName = "Huewai";
	                        }else if(typesAndURL[1].equals("IOS")){
	                          osName = "IOS";
	                        }else if(typesAndURL[1].equals("WP")){
	                          osName = "Windows";
	                        }else if(typesAndURL[1].equals("BB")){
	                          osName = "Black Berry";
	                        }
	                        // String.replace substitutes every occurrence. For example, with
	                        // template "PHONE_NUMBER now on OS", pinNO "5551234" and URL "x;IOS",
	                        // the message becomes "5551234 now on IOS".
	                        message = message.replace("OS", osName);
	                      }
	                        sendPushMessage = true;
	                    }
	                    logger.debug("Adding to notify Queue for updating pending subscriber of new buddy signup:"+pinNO);
	                    for(int i=0;i<pendingSubscriberID.size();i++){
	                    	PendingSubscriptionInfoDTO subscriptionDTO =pendingSubscriberID.get(i);
	                    	if(subscriptionDTO  !=null){
	                            // The source user's presence is read once per subscriber, and the
	                            // status of the first published record is sent without checking
	                            // whether it has expired.
	                            ByteArray srcUserByteArray = new ByteArray(dto.srcUser.getBytes());   	
	                    		ArrayList<PublishInfoDTO> srcPublishDTOList = registrarInstance.getPublishInfoList(srcUserByteArray);
	                    		PublishInfoDTO publishDTO =null;
	                    		if(srcPublishDTOList!=null&&srcPublishDTOList.size()>0){
	                    			publishDTO = srcPublishDTOList.get(0);
	                    		}
	                    		if(publishDTO !=null){
	          	        			registrarInstance.sendNotificationToOnlineBuddy(srcUserByteArray,publishDTO.m_BasicStatus, 
	          	        					srcPinDTO, subscriptionDTO.subscriberID,1);
		      	     			}       			
	       
	       	                    // Push messages skip the user's own account and are queued only
	       	                    // when a template exists; a subscriber with no pin record is
	       	                    // logged and skipped.
	       	                    if(subscriptionDTO.subscriberID!=srcPinDTO.pinAccountID && sendPushMessage){
		    	                    PinDTO buddyPinDTO =PinRepository.getInstance().getPinByAccountID(subscriptionDTO.subscriberID);		    	                    
		    	                    if(buddyPinDTO==null){
		    	                      logger.debug("pin dto is null for subscriber id is :"+subscriptionDTO.subscriberID);
		    	                      
		    	                    }else{
		    	                    	MessageInfoDTO messageDTO = new MessageInfoDTO();
		    	                        messageDTO.srcUser=srcPinArray;
		    	                        messageDTO.terUser = new ByteArray(buddyPinDTO.pinNO.getBytes());
		    	                        messageDTO.tertableKey=terTableKey;
		    	                        // Type 3 and the shared call ID mark each message before
		    	                        // offer hands it to the push sender's queue without
		    	                        // waiting.
		    	                        messageDTO.type =3;
		    	                        messageDTO.message = message.getBytes();
		    	                      logger.debug("pushing to queue for push notification with message:"+message);
		    	                      PushNotificationSenderThread.pushNotificationQueue.offer(messageDTO);
		    	                    }
	                    	    }
	                    	}
	                    }
	                  }else{
	                    // With no waiting subscribers, the user is made their own buddy with an
	                    // empty name.
	                    logger.debug("buddy list is empty adding own number as buddy");
	                    buddyUtil.addBuddy(srcPinDTO.pinAccountID, srcPinDTO.pinAccountID, "");                  
	                  }
	                }
			      break;
			    case 6:
			      logger.debug("removing buddy for :"+dto.srcUser+" and :"+dto.terUser);
			      // Removes the subscription filed under srcUser for terUser's account; terUser's
			      // pin is looked up again here instead of reusing terPinDTO.
			      buddyUtil.removePendingSubscription(dto.srcUser,PinRepository.getInstance().getPinByPinNO(dto.terUser).pinAccountID);
			      break;
			    case 7:
			      logger.debug("updating buddy status");			
	              // Sets dto.status on the pair of the source account and the target's account,
	              // which is looked up again here.
	              buddyUtil.updateBuddyStatus(srcPinDTO.pinAccountID,PinRepository.getInstance().getPinByPinNO(dto.terUser).pinAccountID,dto.status);
			      break;
			    case 8:
                  {
                    logger.debug("found profile picture change notification for user:"+dto.srcUser);
                    ByteArray srcUser = new ByteArray(dto.srcUser.getBytes());
                    ArrayList<PublishInfoDTO> srcPublishList=registrarInstance.getPublishInfoList(srcUser);
                    // Status 2 is sent when the source has no published record that is still
                    // unexpired.
                    byte publishStatus=2;
                    if(srcPublishList !=null && srcPublishList.size()>0){
                      for(int k=0;k<srcPublishList.size();k++){
                        // Takes the status of the first record still published.
                        if(srcPublishList.get(k).publishExpirationTime > System.currentTimeMillis()){
                          publishStatus = srcPublishList.get(k).m_BasicStatus;
                          break;
                        }
                      } 
                    }
                    // Only buddies with published presence records get a notify. Buddies without a
                    // pin record or published record are skipped but still counted, so the logged
                    // total is the number of buddies visited, not the number of notifies sent.
                    HashMap<Long,BuddyInfoDTO> buddyMap = BuddyListRepository.getInstance().getBuddyListBySubscriberID(srcPinDTO.pinAccountID);
                    if(buddyMap!=null){
                      Iterator<Long> iter = buddyMap.keySet().iterator();
                      int count = 0;
                      while(iter.hasNext()){
                        count++;
                        long buddyID = iter.next();
                        logger.debug("sending profile picture change notification to buddy:"+buddyID);
                        PinDTO buddyPinDTO = PinRepository.getInstance().getPinByAccountID(buddyID);
                        if(buddyPinDTO == null){
                          continue;
                        }
                        ByteArray buddyUsername = new ByteArray(buddyPinDTO.pinNO.getBytes());
                        ArrayList<PublishInfoDTO> buddyPublishDTOList = registrarInstance.getPublishInfoList(buddyUsername);                        
                        try{                        
                          if(buddyPublishDTOList !=null && buddyPublishDTOList.size()>0){
                            NotifySendingDTO notifyDTO = new NotifySendingDTO();
                            notifyDTO.subscriberUserName = buddyUsername;
                            notifyDTO.toUserName = srcUser;
                            notifyDTO.notificationStatus = publishStatus;
                            // Each notify gets a fresh call ID and fresh from and to tags, and
                            // carries the source's chosen status and the request's imei.
                            notifyDTO.notifySendingDirection = 3;
                            notifyDTO.notifyCallID = MessageUtil.pickCallID();
                            notifyDTO.m_fromTag = MessageUtil.pickTag();
                            notifyDTO.m_toTag = MessageUtil.pickTag();
                            notifyDTO.imei = dto.imei;                          
                            logger.debug("putting to notify queue to send notify for profile picture change to user:"+buddyUsername);
                            NotifyMessageSender.getInstance().addToQueue(notifyDTO);
                          }else{
                            logger.debug("did not found buddy as published user");
                          }
                        }catch(Exception ee){
                          logger.fatal("Exception at sending profile picture update to buddy:",ee);
                        }
                      }
                      logger.debug(dto.srcUser+" total notification sent :"+count);
                    }                    
                    break;
                  }              
              case 10:
                // Replays the source user's pending notifications. Only entries with eventType 2
                // produce a group update, built with the subscribe method from the acting user's
                // username and this user's pin number; an acting user with no pin record is
                // skipped.
                ArrayList<PendingNotificationDTO> list = buddyUtil.getPendingNotificationList(srcPinDTO.pinAccountID);
                logger.debug("found pending notificaiton list size is:"+list.size());
                for(int i=0;i<list.size();i++){
                  PendingNotificationDTO notificationDTO = list.get(i);
                  if(notificationDTO.eventType == 2){
                    PinDTO fromDTO=PinRepository.getInstance().getPinByPinNO(notificationDTO.actionPerformedByUser);
                    if(fromDTO==null){continue;}
                    // The event time is sent as its decimal text, for example 12345 becomes the
                    // five ASCII bytes "12345".
                    byte timeStamp[] = (""+notificationDTO.eventTime).getBytes();
                    subscriberUserName =  new ByteArray(fromDTO.pinNO.getBytes());
                    GroupChatUpdater.getInstance().createGroupUpdateMessage(DeclareHeaderValue.m_methodSubscribe, subscriberUserName, srcPinDTO.pinNO, null, 0, timeStamp);
                  }
                }
                break;
              case 11:
                // Marks the pending event for this pin number and the target's account with status
                // 2.
                buddyUtil.updatePendingEventStatus(srcPinDTO.pinNO, terPinDTO.pinAccountID, 2);
                logger.debug("response updated in db for pending event status");
                break;	
              case 12:
                logger.debug("handling buddy name update");
                buddyUtil.updateBuddyName(srcPinDTO.pinAccountID, terPinDTO.pinAccountID, dto.urlOrName);            
                break;

        default:
          // Action types with no case above, such as 9, are logged and dropped.
          logger.debug("found event type does not match with any event:"+dto.actionType);
          break;
        }
      }
	      catch(InterruptedException ie){
		    // woken by shutdown
	      }
	      catch(Exception ee){
		    // Catching here keeps the worker alive: the failed item is logged and the loop returns
		    // to take() for the next one.
		    logger.fatal("Exception at procssing buddy and pending subsciption  update",ee);
	      }
    }
  }
    public void shutdown(){
    	running=false;
    	interrupt();
    }

}
