/*
 * Worker thread that turns queued presence notification requests into REQUEST_TYPE_NOTIFY JSON
 * frames written to a subscriber's WebSocket device. Each loop takes a NotifySendingDTO from
 * NotifyMessageSender's queue and requires the subscriber to have published devices and a known
 * device for the given imei. It then reports either every buddy in the subscriber's list, in
 * frames of up to 50 rows, or the one named buddy. A buddy is left out if it has no pin or no
 * published devices, or if its own list entry for the subscriber turns off online/offline
 * notification.
 */
package im;

import client.ClientDTO;
import client.ClientRepository;

import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import pin.PinDTO;
import pin.PinRepository;

import presence.BuddyInfoDTO;
import presence.BuddyListRepository;
import presence.ProfilePictureDTO;
import presence.ProfilePictureRepository;

import queuemanager.QueueManager;

import util.MessageUtil;

public class NotifyMessageSenderProcessor extends Thread {

	static Logger logger = Logger.getLogger(NotifyMessageSenderProcessor.class);

	NotifyMessageSenderProcessor notifyMessageSender;
	/**
	 * Volatile because shutdown clears it from another thread while run reads it at the top of
	 * each loop.
	 */
	volatile boolean running = false;


	/**
	 * Holds the item being handled and is replaced by each take(), so it is only meaningful within
	 * one iteration.
	 */
	NotifySendingDTO dto;
	boolean onDemand = false;

	/**
	 * onDemand is assigned before start(), so the new thread sees it. The thread begins running as
	 * soon as the object is built.
	 */
	public NotifyMessageSenderProcessor(boolean onDemand){
		this.onDemand = onDemand;
		start();

	}
	public void run(){
		running = true;
		while(running){
			try{
				// The logged size is that of QueueManager.statusNotifyQueue, not of the queue
				// taken from below.
				logger.debug(new StringBuilder(" buddy status notify table size:")
						.append(QueueManager.statusNotifyQueue.size()).toString());

					// Blocks until an item arrives. An interrupt from shutdown throws
					// InterruptedException here; the catch below absorbs it, so the while test
					// then sees running set to false.
					dto = NotifyMessageSender.getInstance().statusNotifyQueue.take();				

					PublishDTO fromPublishDTO = WSMsgProcessor.getInstance().getPublishDTO(dto.subscriberUserName,false);

				// A subscriber with no published devices gets nothing.
				if(fromPublishDTO == null || fromPublishDTO.detailByImeiList.size() == 0){//nobody publish
					logger.debug(new StringBuilder ("Found publish dto null for subscribe from user:"
							).append(dto.subscriberUserName).toString());
					continue;
				}
				// With no device for this subscriber and imei, the final else branch logs the item
				// and skips it.
				UniqueDeviceDTO srcDeviceDTO = WSMsgProcessor.getInstance().getUniqueDeviceDTO(dto.subscriberUserName, dto.imei, false);
				if(srcDeviceDTO != null){

					// Header shared by every frame sent for this item: the notify type, the
					// subscriber's published username as recipient and the target imei.
					JSONObject reply = new JSONObject();
					reply.put(MessageConstants.TYPE, MessageConstants.REQUEST_TYPE_NOTIFY);
					reply.put(MessageConstants.TO_USER, fromPublishDTO.username);
					reply.put(MessageConstants.IMEI, dto.imei);


					String subscribedTOUserName = null;
					String fromUser = dto.subscriberUserName;

					// A null pin here makes the next line throw; the generic catch logs it and the
					// worker moves on to the next item.
					PinDTO subscriberPinDTO = PinRepository.getInstance().getPinByPinNO(fromUser);

					HashMap<Long,BuddyInfoDTO> buddyMap =  BuddyListRepository.getInstance().getBuddyListBySubscriberID(subscriberPinDTO.pinAccountID);
					int buddyStatus;

					// The wildcard case, chosen when the bytes of toUserName equal
					// MessageUtil.star, reports all buddies; any other value names one buddy.
					if(Arrays.equals(dto.toUserName.getBytes(), MessageUtil.star)){
						logger.debug("Found subscription for all user");
						// With no buddy list at all, a wildcard request sends nothing.
						if(buddyMap != null ){
							logger.debug(new StringBuilder("buddy list size:").append(buddyMap.size()).toString());
							Iterator<Long> iter = buddyMap.keySet().iterator();
							JSONArray data = new JSONArray();
							int added = 0;
							while(iter.hasNext()){
								buddyStatus = PublishDTO.SUBSCRIPTION_STATUS_TIMEOUT;
								long buddyID = iter.next();
								PinDTO buddyPinDTO = PinRepository.getInstance().getPinByAccountID(buddyID);
								if(buddyPinDTO == null || buddyPinDTO.pinNO == null || buddyPinDTO.pinNO.length() == 0){
									logger.debug(new StringBuilder(" buddy pinDTO null or buddy pin is null for buddyID:"
											).append(buddyID).toString());
									continue;
								}
								// Looks the other way round, in the buddy's own list, for the
								// subscriber's entry. If that entry exists and disables
								// online/offline notification, the buddy is skipped; a missing
								// list or entry lets the buddy through.
								HashMap<Long,BuddyInfoDTO> subscriberMap = BuddyListRepository.getInstance().getBuddyListBySubscriberID(buddyID);
								BuddyInfoDTO subscriberInfoDTO = null;
								if(subscriberMap != null ){
									subscriberInfoDTO = subscriberMap.get(subscriberPinDTO.pinAccountID);
									if(subscriberInfoDTO != null){
										if(!subscriberInfoDTO.sendOnlineOfflineNotification){
											continue;
										}
									}
								}
								

								String pinNO = buddyPinDTO.pinNO;
								subscribedTOUserName = pinNO;

								// Buddies without published devices are left out, so only buddies
								// that publish presence appear in the frame.
								PublishDTO topublishDTO = WSMsgProcessor.getInstance().getPublishDTO(subscribedTOUserName,false); 
								if(topublishDTO == null || topublishDTO.detailByImeiList.size() == 0){
									//publish is not on
									continue;
								}

								int basicStatus = topublishDTO.basicStatus;

								logger.debug(new StringBuilder("sending  status for Buddy Pin NO:").append(pinNO).toString());
								JSONObject row = new  JSONObject();
								row.put(MessageConstants.USER_NAME, pinNO);
								row.put(MessageConstants.AVAIABILITY, topublishDTO.imStatus);
								row.put(MessageConstants.NOTE, topublishDTO.note);


								// The picture is added unless the buddy keeps profile updates from
								// the subscriber.
								if(subscriberInfoDTO == null || subscriberInfoDTO.sendProfileUpdateNotification){
									ProfilePictureDTO profilePictureDTO = ProfilePictureRepository.getInstance().getProfilePictureDTO(buddyPinDTO.pinAccountID);
									if (profilePictureDTO != null) {
										if (profilePictureDTO.profilePicture != null) {
											row.put(MessageConstants.PROFILE_PICTURE, new String(profilePictureDTO.profilePicture));
										}
										if (profilePictureDTO.profilePicHash != null) {
											row.put(MessageConstants.PICTURE_HASH, new String(profilePictureDTO.profilePicHash));
										}
									}	
								}

								ClientDTO clDTO = ClientRepository.getInstance().getClient(buddyID);
								// Key fields are added only when all four client fields are
								// present; the string forms publicKeyStr and seedStr are what is
								// sent.
								if(clDTO != null && clDTO.privateKey != null && clDTO.publicKey != null && clDTO.randomSeed != null){
									row.put(MessageConstants.PUBLIC_KEY, clDTO.publicKeyStr);
									row.put(MessageConstants.SEED, clDTO.seedStr);
								}
								data.add(row);

								added ++;

								// flush the batch every 50 rows
								if(added >= 50){
									// The sent reply and array are replaced with new objects
									// carrying the same header rather than cleared. Example: 120
									// eligible buddies give frames of 50 and 50 here, then a final
									// frame of 20 after the loop.
									added = 0;
									reply.put(MessageConstants.BODY, data);
									srcDeviceDTO.ctx.writeAndFlush(new TextWebSocketFrame(reply.toString()));

									reply = new JSONObject();
									reply.put(MessageConstants.TYPE, MessageConstants.REQUEST_TYPE_NOTIFY);
									reply.put(MessageConstants.TO_USER, fromPublishDTO.username);
									reply.put(MessageConstants.IMEI, dto.imei);
									data = new JSONArray();
								}
							}

							// This final frame is sent even when data is empty. With 0 eligible
							// buddies, or exactly 100, the last frame has an empty body.
							reply.put(MessageConstants.BODY, data);
							srcDeviceDTO.ctx.writeAndFlush(new TextWebSocketFrame(reply.toString()));
						}
					}
					else{
						logger.debug(new StringBuilder("sending notify to user:").append(dto.toUserName).toString());

						// The single-buddy branch applies the same pin, preference and publish
						// checks as the wildcard loop, then sends one frame with one row.
						PinDTO buddyPinDTO = PinRepository.getInstance().getPinByPinNO(dto.toUserName);
						if(buddyPinDTO == null || buddyPinDTO.pinNO == null || buddyPinDTO.pinNO.length() == 0){
							logger.debug(new StringBuilder(" buddy pinDTO null or buddy pin is null for buddy "
									+ " pin:").append(dto.toUserName).toString());
							continue;
						}
						long buddyID = buddyPinDTO.pinAccountID;
						HashMap<Long,BuddyInfoDTO> subscriberMap = BuddyListRepository.getInstance().getBuddyListBySubscriberID(buddyID);
						BuddyInfoDTO subscriberInfoDTO = null;
						if(subscriberMap != null ){
							subscriberInfoDTO = subscriberMap.get(subscriberPinDTO.pinAccountID);
							if(subscriberInfoDTO != null){
								if(!subscriberInfoDTO.sendOnlineOfflineNotification){
									continue;
								}
							}
						}
						

						PublishDTO topublishInfoDTO = WSMsgProcessor.getInstance().getPublishDTO(dto.toUserName,false); 
						if(topublishInfoDTO == null || topublishInfoDTO.detailByImeiList.size() == 0){
							//publish is not on
							continue;
						}

						int basicStatus = topublishInfoDTO.basicStatus;

						logger.debug(new StringBuilder("sending  status for Buddy Pin NO:").append(dto.toUserName).toString());
						JSONArray data = new JSONArray();
						JSONObject row = new  JSONObject();
						row.put(MessageConstants.USER_NAME, dto.toUserName);
						row.put(MessageConstants.AVAIABILITY, topublishInfoDTO.imStatus);
						row.put(MessageConstants.NOTE, topublishInfoDTO.note);


						if(subscriberInfoDTO == null || subscriberInfoDTO.sendProfileUpdateNotification){
							ProfilePictureDTO profilePictureDTO = ProfilePictureRepository.getInstance().getProfilePictureDTO(buddyPinDTO.pinAccountID);
							if (profilePictureDTO != null) {
								if (profilePictureDTO.profilePicture != null) {
									row.put(MessageConstants.PROFILE_PICTURE, new String(profilePictureDTO.profilePicture));
								}
								if (profilePictureDTO.profilePicHash != null) {
									row.put(MessageConstants.PICTURE_HASH, new String(profilePictureDTO.profilePicHash));
								}
							}	
						}

						ClientDTO clDTO = ClientRepository.getInstance().getClient(buddyID);
						if(clDTO != null && clDTO.privateKey != null && clDTO.publicKey != null && clDTO.randomSeed != null){
							row.put(MessageConstants.PUBLIC_KEY, clDTO.publicKeyStr);
							row.put(MessageConstants.SEED, clDTO.seedStr);
						}
						
						data.add(row);

						reply.put(MessageConstants.BODY, data);
						srcDeviceDTO.ctx.writeAndFlush(new TextWebSocketFrame(reply.toString()));
					}

					// Reached only after a frame was sent; items ended by continue go straight
					// back to the loop without this check. When QueueManager.statusNotifyQueue
					// holds 50 or fewer entries, an on-demand worker removes itself from the
					// sender's list, lowers currentAvailableThread and stops after this item.
					if(onDemand && QueueManager.statusNotifyQueue.size() <= NotifyMessageSender.QUEUE_SIZE_TO_CREATE_NEW_THREAD){
						logger.debug("shutting down on demand thread");
						NotifyMessageSender.getInstance().
						processorList.remove(this);
						NotifyMessageSender.currentAvailableThread --;
						running = false;
					}
				}

				else{
					logger.debug(new StringBuilder("Found no connection for user:")
							.append(dto.subscriberUserName).toString());
					continue;
				}
			}
			catch(InterruptedException ie){
				// woken by shutdown
			}
			catch(Exception ee){
				// Any other failure, such as a null lookup result being dereferenced, is logged,
				// and the loop continues with the next item.
				logger.fatal("Exception at sending notification to buddy",ee);
			}
		}
	}

	/**
	 * Clearing the flag alone would leave a worker blocked in take() until another item arrived;
	 * the interrupt wakes it so the loop can exit.
	 */
	public void shutdown() {
		running = false;
		interrupt();
	}



}
