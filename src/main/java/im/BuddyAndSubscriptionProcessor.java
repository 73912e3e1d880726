/*
 * Runs as one worker thread that takes buddy and subscription requests off the shared static queue
 * in BuddyAndSubscriptionUpdater and carries each one out. Each request's source number, and its
 * target number when given, are first resolved to PinDTOs, and then actionType picks the
 * operation. The operations are adding, removing, renaming or updating buddies, storing push URLs,
 * recording and resolving pending subscriptions, and sending presence, profile or account-deletion
 * notices. Any exception while handling one request is logged, and the loop goes on with the next
 * item until shutdown() clears running and interrupts the blocked take().
 */
package im;

import core.ConfigurationConstants;

import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

import pin.PinDTO;
import pin.PinRepository;

import presence.BuddyInfoDTO;
import presence.BuddyListRepository;
import presence.IMUtil;
import presence.MessageInfoDTO;
import presence.PushNotificationRepository;
import presence.PushNotificationSenderThread;

import registrar.ImAndPresenceUtilDTO;

import util.BuddyUtil;
import util.ByteArray;
import util.MessageUtil;
import util.PendingNotificationDTO;
import util.PendingSubscriptionInfoDTO;

public class BuddyAndSubscriptionProcessor extends Thread{
	volatile boolean running = false;
	static Logger logger = Logger.getLogger(BuddyAndSubscriptionProcessor.class);
	/**
	 * The constructor starts the thread itself, so a new instance is already consuming from the
	 * queue. As a daemon thread it does not keep the JVM alive, and the number is used only in the
	 * thread name.
	 */
	public BuddyAndSubscriptionProcessor(int number) {
		super("BuddyAndSubscriptionProcessor["+number+"]");
		setDaemon(true);
		start();
	}

	ByteArray subscriberUserName = null;

	public void run()
	{
		running = true;
		logger.debug("Buddy and Subscription processor started");
		
		BuddyUtil buddyUtil = BuddyUtil.getInstance();
		// running is volatile so the loop sees shutdown() from another thread; it is checked only
		// between items, so the current request finishes first.
		while (running) {
			try
			{
				logger.debug("buddyAndSubscription Queue size:"+BuddyAndSubscriptionUpdater.m_BuddyAndSubscriptionUpdaterQueue.size());
				// Blocks until an item is available, or until shutdown interrupts it.
				ImAndPresenceUtilDTO dto = BuddyAndSubscriptionUpdater.m_BuddyAndSubscriptionUpdaterQueue.take();
				// The source user is looked up for every action, because most cases need its
				// account ID; the target lookup happens only when terUser is set.
				PinDTO srcPinDTO = PinRepository.getInstance().getPinByPinNO(dto.srcUser);
				PinDTO terPinDTO = null;
				
				if(dto.terUser != null){
					terPinDTO = PinRepository.getInstance().getPinByPinNO(dto.terUser);
				}
				logger.debug("Action type:"+dto.actionType);
				switch (dto.actionType) {
					
					case 1:
						logger.debug("adding buddy :"+dto.srcUser+" and :"+dto.terUser);
						// An unknown target makes the add a silent no-op, with nothing logged
						// beyond the debug line.
						if(null == terPinDTO) {
							break;
						}
						buddyUtil.addBuddy(srcPinDTO.pinAccountID, terPinDTO.pinAccountID, dto.urlOrName);
						break;
						
					case 2:
						logger.debug("removing buddy :"+dto.srcUser+" and :"+dto.terUser);
						if(null == terPinDTO) {
							break;
						}
						
						buddyUtil.removeBuddy(srcPinDTO.pinAccountID, terPinDTO.pinAccountID);
						break;
						
					case 3:
						logger.debug("updating push url with url:"+dto.urlOrName+" for user:"+dto.srcUser);
						IMUtil imutil = new IMUtil();
						imutil.storeNotificationURLtoDB(dto.srcUser, dto.urlOrName);
						break;
					case 4:
						logger.debug("add to pending subscriber for number:"+dto.srcUser+" and subscriber:"+dto.terUser+" src account id:"+srcPinDTO.pinAccountID);
						// The pending entry is stored under the target's number with the source's
						// account ID as subscriber; case 5 later reads entries back by the number
						// of the user who signed up.
						long subscriberID = srcPinDTO.pinAccountID;
						buddyUtil.addToPendingSubscription(dto.terUser,subscriberID, dto.urlOrName);
						break;
					case 5:
						{
							String pinNO = dto.srcUser;
							logger.debug("Updating pending subscriber for number:"+dto.srcUser);
							String message = ConfigurationConstants.imAppInstallNotificationMessage;
							// A new sign-up turns every pending subscriber for this number into a
							// buddy, tells each of them the user's presence, and queues a push to
							// each one.
							ArrayList<PendingSubscriptionInfoDTO> pendingSubscriberList = buddyUtil.getSubscriberListByUsername(pinNO);
							if(pendingSubscriberList!= null && pendingSubscriberList.size()>0)
							{
								logger.debug("Found old Subscriber List for pinNo:"+pinNO);
								//adding to buddyList
								buddyUtil.addBuddyList(pendingSubscriberList, srcPinDTO.pinAccountID);
								
								ByteArray srcPinArray = new ByteArray(pinNO.getBytes());
								// One call ID is drawn once and shared as tertableKey by every
								// push message queued in this batch.
								ByteArray terTableKey =  new ByteArray(MessageUtil.pickCallID());
								boolean sendPushMessage = false;
								// With a blank or absent template sendPushMessage stays false, so
								// buddies are still added and presence is still sent, but no push
								// is queued.
								if(message!=null && message.trim().length()>0)
								{
									message = message.replace("PHONE_NUMBER", pinNO);
									String pushURL = PushNotificationRepository.getInstance().getPushNotificationURLByUser(pinNO);
									if(pushURL != null){
										// The stored value is split on ';' and its second part is
										// the platform code; for example "x;IOS" with number 123
										// turns "PHONE_NUMBER uses OS" into "123 uses IOS".
										String[] typesAndURL = pushURL.split(";");
										String osName = "";
										if(typesAndURL[1].equals("WP")){
											osName = "Windows";
										}
										else if(typesAndURL[1].equals("IOS")){
											osName = "IOS";
										}
										else if(typesAndURL[1].equals("ANDRD")){
											osName = "Android";
										}
										else if(typesAndURL[1].equals("BB")){
											osName = "Black Berry";
										}
										
										// An unrecognised platform code leaves osName empty, which
										// deletes every "OS" in the message; with no stored push
										// URL the placeholder is left as written.
										message = message.replace("OS",osName );
										
									}
									sendPushMessage = true;
								}
								logger.debug("Adding to notify Queue for updating pending subscriber of new buddy signup");
								for(int i=0;i<pendingSubscriberList.size();i++)
								{
									PendingSubscriptionInfoDTO subscriptionDTO = pendingSubscriberList.get(i);
									if(subscriptionDTO != null){
										
										// Presence goes only when the new user has a publish
										// record, and it is sent even to the user's own
										// self-entry, which is skipped just below.
										PublishDTO publishDTO = WSMsgProcessor.getInstance().getPublishDTO(dto.srcUser,false);
										if(null != publishDTO){
											
											WSMsgProcessor.getInstance().sendNotificationToOnlineBuddy(dto.srcUser, publishDTO.basicStatus, srcPinDTO, subscriptionDTO.subscriberID,1);
										}
										//if added buddy is someone else, then and then only add notification
										if(subscriptionDTO.subscriberID == srcPinDTO.pinAccountID)
										{
											continue;
										}
										if(sendPushMessage)
										{
											MessageInfoDTO messageDTO = new MessageInfoDTO();
											messageDTO.srcUser = srcPinArray;
											// Each pending subscriber's account ID is mapped back
											// to a number to address the push.
											PinDTO buddyPinDTO = PinRepository.getInstance().getPinByAccountID(subscriptionDTO.subscriberID);
											messageDTO.terUser = new ByteArray(buddyPinDTO.pinNO.getBytes());
											messageDTO.tertableKey = terTableKey;
											messageDTO.type = 3; 
											messageDTO.message = message.getBytes();
											messageDTO.senderName = subscriptionDTO.nameInSubscriberContact;
											messageDTO.orgClientID = srcPinDTO.pinAccountID;
											logger.debug("pushing to queue for push notification with message:"+message);
											PushNotificationSenderThread.pushNotificationQueue.offer(messageDTO);
										}
									}
								}
							}
							//adding own number as buddy of someone
							else
							{
								// With no one waiting, the user is recorded as their own buddy.
								logger.debug("buddy list is empty adding own number as buddy");
								buddyUtil.addBuddy(srcPinDTO.pinAccountID, srcPinDTO.pinAccountID, "");
							}
						}
						break;
						
					case 6:
						logger.debug("removing buddy for :"+dto.srcUser+" and :"+dto.terUser);
						// Here srcUser is the pending entry's number and terUser's account is the
						// subscriber, matching the order stored by case 4.
						buddyUtil.removePendingSubscription(dto.srcUser, PinRepository.getInstance().getPinByPinNO(dto.terUser).pinAccountID);
						break;
					case 7:
						logger.debug("updating buddy status");
						buddyUtil.updateBuddyStatus(srcPinDTO.pinAccountID, PinRepository.getInstance().getPinByPinNO(dto.terUser).pinAccountID, dto.status);
						break;
					
					case 8: 
							{
								//find buddy list
								logger.debug("found profile picture change notification for user:"+dto.srcUser);
								// The buddy map is keyed by buddy account ID, and only the keys
								// are used here.
								HashMap<Long, BuddyInfoDTO> buddyMap = BuddyListRepository.getInstance().getBuddyListBySubscriberID(srcPinDTO.pinAccountID);
								if(buddyMap != null)
								{
									logger.debug("Found buddy list at profile picture update");
									String srcUser = dto.srcUser;
									
									// Status 2 is the fallback sent when the changed user has no
									// publish record.
									int publishStatus = 2;
									PublishDTO publishDTO = WSMsgProcessor.getInstance().getPublishDTO(srcUser,false);
									if(publishDTO != null){
										publishStatus = publishDTO.basicStatus;										
									}
									
									Iterator<Long> iter = buddyMap.keySet().iterator();
									while(iter.hasNext())
									{
										long buddyID = iter.next();
										logger.debug("sending profile picture change notification to buddy:"+buddyID);
										PinDTO buddyPinDTO = PinRepository.getInstance().getPinByAccountID(buddyID);
										
										if(null == buddyPinDTO){
											continue;
										}
										String buddyUsername = buddyPinDTO.pinNO;
										logger.debug("buddy PIN is:"+buddyUsername);
										PublishDTO buddyPublishDTO = WSMsgProcessor.getInstance().getPublishDTO(buddyUsername,false);
										// Only buddies with their own publish record get a notify
										// queued. The empty catch lets a failure for one buddy
										// leave the rest unaffected.
										try
										{
											if(buddyPublishDTO != null){
												
												NotifySendingDTO notifyDTO = new NotifySendingDTO();
												notifyDTO.subscriberUserName = buddyUsername;
												notifyDTO.toUserName = srcUser;
												notifyDTO.notificationStatus = (byte) publishStatus;
												notifyDTO.notifySendingDirection = 3;
												NotifyMessageSender.getInstance().addToQueue(notifyDTO);
											}
										}catch(Exception e){}
									}
								}
							}
							break;
					case 10:
						logger.debug("sending pending notification");
						ArrayList<PendingNotificationDTO> list = buddyUtil.getPendingNotificationList(srcPinDTO.pinAccountID);
						
						if(list.size()>0){
							for(int i=0;i<list.size();i++){
								PendingNotificationDTO notificationDTO = list.get(i);
								// Only event type 48 is acted on; other pending events are left
								// untouched by this case.
								if(notificationDTO.eventType == 48){
									logger.debug("sending delete Account Information to others ");
									PublishDTO publishDTO = WSMsgProcessor.getInstance().getPublishDTO(srcPinDTO.pinNO,false);
									//send to the published device matching the request imei
									if(publishDTO!= null && publishDTO.detailByImeiList.size()>0)
									{
										logger.debug("found src user as published in websocket");
										JSONObject reply = new JSONObject();
										reply.put("type", 48);
										
										try
										{
											reply.put("user", notificationDTO.actionPerformedByUser);
											reply.put("to",srcPinDTO.pinNO);
											if(notificationDTO.eventTime>0){
												reply.put("ts", notificationDTO.eventTime);
											}
											
										}
										catch(Exception e){}
										
										
										for(int t=0;t<publishDTO.detailByImeiList.size();t++)
										{
											try
											{
												// Only the connection whose IMEI equals the
												// requesting IMEI receives the frame, and a write
												// failure on one connection is logged without
												// stopping the loop.
												if(publishDTO.detailByImeiList.get(t).imei.equals(dto.imei))
												{
													reply.put("imei", publishDTO.detailByImeiList.get(t).imei);
													publishDTO.detailByImeiList.get(t).ctx.writeAndFlush(new TextWebSocketFrame(reply.toString()));
													logger.debug("sent user deleted notification message :"+reply.toString());
												}
											}catch(Exception ee)
											{
												logger.fatal("Exception at sending delete account notification to user:"+srcPinDTO.pinNO, ee);
											}
										}
										// The event is marked done after the loop whether or not
										// any IMEI matched. It is marked by row id when positive,
										// and otherwise by performer, account and type 48.
										if(notificationDTO.id > 0){
											buddyUtil.updatePendingEventStatus(notificationDTO.id);	
										}
										else{
											buddyUtil.updatePendingEventStatus(notificationDTO.actionPerformedByUser,srcPinDTO.pinAccountID,48);
										}
										logger.debug("pending event status updated ");
									}
									else
									{
										logger.debug("publish dto is null for the user in websocket\u00df:"+srcPinDTO.pinNO);
									}
								}
							}
						}
						break;
					case 11:
						{
							//src is buddy
							if( null == terPinDTO){
								// continue goes straight back to take(); with nothing after the
								// switch, this acts the same as break.
								continue;
							}
							logger.debug("handling uninstall response message");
							buddyUtil.updatePendingEventStatus(srcPinDTO.pinNO, terPinDTO.pinAccountID,2);
							logger.debug("response updated in db for pending event status");
						}
						break;
					case 12:
						logger.debug("handling buddy name update");
						if(null == terPinDTO){
							continue;
						}
						// Renames the target inside the source's buddy list, using urlOrName as
						// the new name.
						buddyUtil.updateBuddyName(srcPinDTO.pinAccountID, terPinDTO.pinAccountID, dto.urlOrName);
						break;
					
					default:logger.debug("found event type does not match with any event:"+dto.actionType);
						break;
				}
			}
			catch (InterruptedException ie) {
				// woken by shutdown
			}
			catch (Exception ee) {
				logger.fatal("Exception at procssing buddy and pending subsciption  update",ee);
			}
		}
	}
	
	public void shutdown()
	{
		// The flag is cleared before interrupting, so when the woken take() throws
		// InterruptedException the loop sees running false and exits.
		running = false;	
		interrupt();
	}

}
