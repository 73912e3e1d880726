/*
 * Collects push-notification requests from any thread in a shared static queue and, on one
 * background thread, writes them in batches as rows of the vbPushNotificationLog table. For each
 * request, insertToPushLog looks up the recipient's push URL and skips the request if none exists.
 * It then picks a display title from the recipient's buddy list and builds a "{{}}"-separated
 * key=value string with group, video, caller ID, session and title details. Each row also gets an
 * expiry time chosen by request type. generateDummyPushRequest feeds 500 synthetic requests into
 * the same queue.
 */
package presence;

import client.CallerIDRepository;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

import pin.PinDTO;
import pin.PinRepository;

import registrar.GroupChatUpdater;

import util.ByteArray;
import util.MessageUtil;

public class PushNotificationSenderThread extends Thread {

	Logger							logger						= Logger.getLogger(PushNotificationSenderThread.class);
	boolean							running						= false;
	static PushNotificationSenderThread pushNotificationSender		= null;
	/**
	 * Producers offer here and run is the consumer; the queue is unbounded, so offer never blocks
	 * or fails for lack of space.
	 */
	public static LinkedBlockingQueue<MessageInfoDTO> pushNotificationQueue = new LinkedBlockingQueue<MessageInfoDTO>();
	public static final int				MESSAGE_TIME_TO_LIVE		= 2419200;			// 28 days
	public static final int				CALL_TIME_TO_LIVE			= 30;
	public static final int				MISSED_CALL_NOTIFICATION_TIME	= 86400;
	
	public static final byte			TYPE_CALL					= 0;
	public static final byte			TYPE_MESSAGE				= 1;
	public static final byte			TYPE_NOTIFICATION			= 3;
	public static final byte TYPE_NOTIFICATION_OTP_NO_PROCESSING_AT_APP	= 4;
	public static final byte TYPE_VIDEO_CONF_NOTIFICATION		= 5;
	public static final byte TYPE_GROUP_EVENT_CHANGE			= 6;
	
	
	/**
	 * Reused batch buffer, touched only by run on this thread and emptied after every insert.
	 */
	ArrayList<MessageInfoDTO> pushList = null;

	private PushNotificationSenderThread() {
		super("PushNotification");
		pushList = new ArrayList<MessageInfoDTO>();
	}

	/**
	 * Only builds the object; the caller must still call start before queued requests are drained.
	 * createInstance re-checks under the class lock, so concurrent first callers build one object.
	 */
	public static PushNotificationSenderThread getInstance() {
		if (pushNotificationSender == null) {
			createInstance();
		}
		return pushNotificationSender;
	}

	private static synchronized void createInstance() {
		if (pushNotificationSender == null) {
			pushNotificationSender = new PushNotificationSenderThread();
		}
	}

	/**
	 * The loop tests the flag only after take returns, so a thread waiting on an empty queue stops
	 * only after one more request arrives.
	 */
	public void shutdown() {
		running = false;
	}
		

	@Override
	public void run() {
		running = true;
		int size=0;
		while (running) {
			try {

				logger.debug("Push Notification Queue size:" + pushNotificationQueue.size());
				MessageInfoDTO dto = pushNotificationQueue.take();
				pushList.add(dto);
				// Snapshot of what is already waiting; with 250 queued after the first take, 100
				// more join it for a 101-row batch and the other 150 wait for later passes.
				size = pushNotificationQueue.size();
				// batch at most 100 further queued requests with the first one
				for(int i=0;i<size;i++){
					if(i < 100)
					    pushList.add(pushNotificationQueue.take());
					else
						break;
				}
				// insertToPushLog catches its own exceptions, so the clear below still runs and a
				// failed batch is dropped, not retried.
				insertToPushLog(pushList);
				pushList.clear();
			} catch (Exception ee) {
				logger.fatal("Exception at Sending push notification", ee);
			}
		}
	}

	/**
	 * Builds one batched insert for the list. A request with no push URL gets no row, and a
	 * failure anywhere loses the whole batch.
	 */
	public void insertToPushLog(ArrayList<MessageInfoDTO> list) {
		Connection cn = null;
		try {
			long currentTime = System.currentTimeMillis() / 1000;
			cn = DatabaseManager.getInstance().getConnection();
			String sql = " insert into vbPushNotificationLog(pnID,pnFromUser,pnToUser,pnURL,pnMessage,pnType,pnTerCallID,pnExpirationTime) values(?,?,?,?,?,?,?,?)";
			PreparedStatement ps = cn.prepareStatement(sql);

			for (int i = 0; i < list.size(); i++) {
				MessageInfoDTO dto = list.get(i);
				String toUser = dto.terUser.toString();
				
				String url = PushNotificationRepository.getInstance().getPushNotificationURLByUser(toUser);
				if (url == null || url.length() == 0) {
					
					logger.debug("push url is null for user:"+toUser);
					continue;
				}
				// The looked-up URL replaces any token already on the request, so the caller's
				// list sees the change.
				dto.deviceToken = url;

				String message = "";
				if (dto.message != null) {
					message = new String(dto.message);
				}
				// Each row takes its own ID from the table's sequence, even inside one batch.
				ps.setLong(1, DatabaseManager.getInstance().getNextSequenceId("vbPushNotificationLog"));
				String srcUser = dto.srcUser.toString();
				ps.setString(2, srcUser);
				ps.setString(3, toUser);
				ps.setString(4, dto.deviceToken);
				ps.setString(5, message);				
				ps.setInt(6, dto.type);

				// Starts from the call key; every later field is appended as "{{}}key=value",
				// ending with sessionID and title.
				String callidID = dto.tertableKey.toString();
				String senderName = srcUser;
				
				// The sender name defaults to the sender's number. It is replaced only by a
				// non-blank name the recipient saved for the sender, looked up by recipient
				// account and then by sender account.
				PinDTO srcPinDTO = PinRepository.getInstance().getPinByPinNO(srcUser);
				if(srcPinDTO != null)
				{
					PinDTO terPinDTO = PinRepository.getInstance().getPinByPinNO(toUser);
					if(terPinDTO != null)
					{
						HashMap<Long, BuddyInfoDTO> buddyMap =  BuddyListRepository.getInstance().getBuddyListBySubscriberID(terPinDTO.pinAccountID);
						if(buddyMap != null)
						{
							BuddyInfoDTO buddyDTO =  buddyMap.get(srcPinDTO.pinAccountID);
							if(buddyDTO != null)
							{
								if(buddyDTO.buddyNameInContact != null && buddyDTO.buddyNameInContact.trim().length() > 0)
								{
									senderName = buddyDTO.buddyNameInContact;
								}
							}
						}
					}
				}
				
				String title = senderName;
				
				int timeToLive;
							
				// Call, video-conference and OTP types live 30 seconds; all others, including
				// message, notification and group-event types, live 28 days. A message at time T
				// expires at T+2419200.
				if(dto.type != PushNotificationSenderThread.TYPE_CALL && dto.type != PushNotificationSenderThread.TYPE_VIDEO_CONF_NOTIFICATION && dto.type != PushNotificationSenderThread.TYPE_NOTIFICATION_OTP_NO_PROCESSING_AT_APP){
					timeToLive = MESSAGE_TIME_TO_LIVE;
				}else{
					timeToLive = CALL_TIME_TO_LIVE;
				}
				
				long groupID = -1;
				if(dto.groupID != null && (dto.groupID).length > 0){
					groupID = MessageUtil.byteToLong(dto.groupID);
					
					if(groupID != -1){
						GroupChatDTO groupchatDTO = GroupChatUpdater.getInstance().getGroupChatDTO(groupID);	
						// Group fields are added only when the group is found, and then the title
						// becomes "sender@topic".
						if(groupchatDTO != null)
						{				
							callidID += "{{}}grpID=" + groupID;
							
							if(groupchatDTO.e2e == 1)
							{
								callidID += "{{}}e2e=1";
							}
							
							callidID += "{{}}grpName=" + new String(groupchatDTO.groupChatTopicName);
							title += "@"+ new String(groupchatDTO.groupChatTopicName);
						}
					}					
				}
				
				if(dto.video == 1){
					callidID += "{{}}video=1";
				}
				
				// The raw itelInfo is appended, and an e2e flag is added first when it contains
				// "e2e=1".
				if(dto.itelInfo != null && !dto.itelInfo.isEmpty()){
					if(dto.itelInfo.contains("e2e=1")){
						callidID += "{{}}e2e=1";
					}
					callidID += "{{}}itelinfo="+dto.itelInfo;
				}
				
				if(srcPinDTO != null)
            	{
            		ArrayList<String> callerIDList = CallerIDRepository.getInstance().getCallerIDList(srcPinDTO.pinAccountID);
            		// IDs are joined with commas, so ["a","b"] gives "callerID=a,b".
            		if(callerIDList != null && callerIDList.size() > 0){
            			String callerIDs = "";
            			for(int ii=0; ii<callerIDList.size(); ii++){
            				if(ii > 0){
            					callerIDs += ",";
            				}
            				callerIDs += callerIDList.get(ii);
            			}
            			callidID += "{{}}callerID="+callerIDs;
            		}
            	}
				
				if(dto.type == PushNotificationSenderThread.TYPE_NOTIFICATION || dto.type == 7)
				{
					// fromPin is added only for a positive originating account that resolves to a
					// pin.
					if(dto.orgClientID > 0)
					{
						PinDTO pinDTO = PinRepository.getInstance().getPinByAccountID(dto.orgClientID);
						if(pinDTO != null)
						{
							callidID += "{{}}fromPin="+pinDTO.pinNO;
						}
					}
				}
				
				// sendFutureTime appears only when the requested send time differs from the
				// received time.
				if(dto.messageReceivedTime != dto.messagefutureTimeStamp)
				{
					callidID += "{{}}sendFutureTime="+dto.messagefutureTimeStamp;
				}
				
				callidID += "{{}}sessionID="+dto.sessionID;
				callidID += "{{}}title="+title;
				
								
				
				ps.setString(7, callidID);
				long	expirationTime	= currentTime + timeToLive;
				ps.setLong(8, expirationTime);
				ps.addBatch();
			}		
			ps.executeBatch();
			ps.close();
		} catch (Exception ee) {
			logger.fatal("Exception at storing  push request to db:", ee);
		} finally {
			if (cn != null) {
				try {
					DatabaseManager.getInstance().freeConnection(cn);
				} catch (Exception ex) {
				}
			}
		}
	}
	
	
	/**
	 * Enqueues exactly 500 requests and returns; they are sent only if run is active. The device
	 * token set here is overwritten or the request skipped during insert.
	 */
	public void generateDummyPushRequest()
	{
		int totalRequest = 500;
		try 
    	{
    		Random tokenRandom = new Random();        		
    				
    		int count = 0;
    					    		
    		ArrayList<String> tokenList = new ArrayList<String>();
    		tokenList.add("FT;IOS;<device-token-1>");
    		tokenList.add("FT;IOS;<device-token-2>");
    		tokenList.add("FT;IOS;<device-token-3>");
    					
    	    while(true)
    	    {
    	    	try 
    	    	{
    	    		int tokenIndex = tokenRandom.nextInt(tokenList.size());
    	    		   
    				Random generator = new Random();    				
    															
    				int number = generator.nextInt();
    				
    				MessageInfoDTO dto = new MessageInfoDTO();
    				
    				// number % 2 is -1, 0 or 1, so its absolute value gives type 0 or 1.
    				dto.type = (byte)Math.abs(number % 2);
    				// nextInt(999999) gives 0 to 999998, padded to six digits.
    				dto.srcUser = new ByteArray(("8801847" + String.format("%06d", new Random().nextInt(999999))).getBytes());
    				dto.terUser = new ByteArray(("8801000000000").getBytes());
    				dto.message = ("load" + count).getBytes();
    				dto.deviceToken = tokenList.get(tokenIndex);
					dto.tertableKey = new ByteArray(MessageUtil.pickCallID());
					
					pushNotificationQueue.offer(dto);
	    			
    				// The count grows only after a successful offer, so a failed iteration is
    				// repeated, not counted.
    				count++;
	    			
	    			if (count == totalRequest) 
	    			{
	    				break;
					}
				}
				catch(Exception ex)
				{
					System.err.println("Error in Main Mehtod,Cause:" + ex.getMessage());
					ex.printStackTrace();
				}
    	     }    	    
    	}
		catch(Exception ex)
		{

		}
	}
}
