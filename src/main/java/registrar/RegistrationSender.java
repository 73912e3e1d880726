/*
 * Runs a TCP control server on the configured port that handles one connection at a time, reads a
 * JSON request and serves only peers in the allowed receiver address list. A request with no type,
 * or type 7, gets the current registrations map as a serialized Java object. Other types drive
 * call control: merging calls into a conference, stopping RTP, checking whether a call is still
 * unanswered, or relaying conference status to a user's websocket devices. The handlers share the
 * client socket and the parsed jsonData field, so they are valid only while run is handling that
 * connection.
 */
package registrar;

import conf.VideoCallMsg;

import core.iTelSwitchApplication;

import im.PublishDTO;
import im.UniqueDeviceDTO;
import im.WSMsgProcessor;

import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import messageprocessor.SIPProcessor;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.json.simple.parser.Yytoken;

import queuemanager.QueueManager;

import state.Dialog;

import util.ByteArray;

public class RegistrationSender extends Thread{

	boolean running = false;
	/**
	 * Single instance; createInstance is synchronized and checks again, so concurrent first calls
	 * to getInstance still build only one server.
	 */
	static RegistrationSender regSender;
	/**
	 * Null when binding failed or after shutdown; run then stops.
	 */
	ServerSocket host;
	
	static Logger  logger = Logger.getLogger(RegistrationSender.class); 
	private transient Socket client = null;
	
	/**
	 * Parsed request of the connection being handled; each handler reads its fields from here, and
	 * sendAudioConfStatus forwards this object itself.
	 */
	public JSONObject jsonData = null;
	
	/**
	 * One 1024-byte buffer, reused for every media proxy message built through SIPProcessor by the
	 * handlers.
	 */
	byte[] mediaProxyMessageBuffer = null;
	
	
	/**
	 * A bind failure is only logged, leaving host null so run returns at once.
	 */
	private RegistrationSender()  {
		try {
			host = new ServerSocket(iTelSwitchApplication.regSenderBindPort);
			mediaProxyMessageBuffer = new byte[1024];
		} catch (IOException e) {
			logger.fatal("could not create socket in  Registration Sender port:"+iTelSwitchApplication.regSenderBindPort);
		}
	}

	public static RegistrationSender getInstance() {
		if (regSender == null) {
			createInstance();
		}

		return regSender;
	}

	protected static synchronized RegistrationSender createInstance() {
		if (regSender == null) {
			regSender = new RegistrationSender();
		}

		return regSender;
		
		
	}

	public void run()
	{
		/** Flag used to stop the thread. */
		running = true;
		
		if(host == null)
			return;
		
		byte data[] = new byte[1024];
		
		while(running)
		{
			try
			{
				// Blocks until a peer connects; shutdown closes host, which makes this throw and
				// lets the catch below end the loop.
				client = host.accept();
				logger.debug("got request form ip:"+client.getInetAddress());
				// Peers not in the list get no reply; the connection is logged and closed.
				if(iTelSwitchApplication.regReceiverIPInetAddress.contains(client.getInetAddress()))
				{
					InputStream in = client.getInputStream();
					// Reads on while the bytes so far are a request cut short (the parser meets
					// their end), so one split across TCP segments or longer than 1024 bytes is
					// read whole.
					ByteArrayOutputStream request = new ByteArrayOutputStream();
					int length;
					String value = "";
					while((length = in.read(data)) > 0)
					{
						request.write(data, 0, length);
						value = request.toString();
						try {
							new JSONParser().parse(value);
							break;
						} catch(ParseException pe) {
							// Only an unexpected end of input keeps reading; any other parse error
							// stops reading, and the same text then fails again in the parse below
							// and is logged there. A read returning -1 ends the loop with whatever
							// arrived.
							if(!(pe.getUnexpectedObject() instanceof Yytoken) || ((Yytoken) pe.getUnexpectedObject()).type != Yytoken.TYPE_EOF)
								break;
						}
					}
					
					logger.debug("found request :"+value);
					try {
						JSONParser jsonParser = new JSONParser();
						// A JSON value that is not an object fails this cast; the error is logged
						// and the connection is closed without a reply.
						jsonData = (JSONObject) jsonParser.parse(value);
						
						int type = -1;
						// json-simple parses integers as Long, so the type is read as Long; a
						// missing key leaves type at -1.
						Long typeLong = (Long) jsonData.get("type");
						if(typeLong != null)
							type = typeLong.intValue();
						
						logger.debug("found request type:"+type);
						// For example, the request {} has no type and receives the whole
						// registrations map. This map is written by Java serialization, not as
						// JSON text.
						if(type == -1 || type==7)
						{
							ObjectOutputStream s = new ObjectOutputStream(client.getOutputStream());
							s.writeObject(Registrar.getInstance().getCurrentRegistrations());
							s.close();
						}
						else
						{
							switch(type)
							{
							case 210:
								processMergeCall();
								break;
							case 209:
								// Only logged; no reply is written before run closes the
								// connection.
								logger.debug("at processing switching on off message");
								break;
								
							case 212:
								sendAudioConfStatus();
								break;	
								
							case 213:
								processStopRtp();
								break;	
								
							case 214:
								checkCallStatus();
								break;	
							default:
								logger.debug("unknown request type:"+type);
								break;
							}
							
						}
					} catch(Exception ee){
						logger.fatal("Exception at processing data:",ee);
					}
					
					
				}
				else
				{
					logger.fatal("Request from unallowed Ip:"+client.getInetAddress());
				}
				client.close();
				
			}
			catch(Exception e)
			{
				
				// While the server socket is still open, an error is logged and the loop goes on.
				// Once shutdown has closed host and set it to null, the loop stops.
				if(host != null && !host.isClosed())
				{
					logger.fatal("Exception at Receving connections and sending Registrations:", e);	
				}
				else
				{
					logger.debug("closing host");
					running = false;
				}
				
			}
		}
	}

	/**
	 * Origin-table keys are call ID, then from tag, then user, joined with no separator. For
	 * example, call abc, tag t1 and user 100 give the key abct1100.
	 */
	private Dialog getReferredDialog(String referCallID, String referredByUser, String referredFromTag) {
		String key = referCallID+referredFromTag+referredByUser;
		logger.debug("trying to find dialog with key:"+key);
		ByteArray referedStateKey = new ByteArray(key.getBytes());
		Dialog referredDialog = QueueManager.m_OrgTable.get(referedStateKey);
		return referredDialog;
	}
	
	
	void sendResponseMessage(JSONObject reply)
	{
		try 
		{
			ObjectOutputStream s = new ObjectOutputStream(client.getOutputStream());
			s.writeObject(reply);
			s.close();
			} 
		catch (Exception ee) 
		{
			logger.fatal("Exception at sending response message:",ee);
		}
		
	}
	
	/**
	 * Puts the status under sts and the reason under rsn; a null reason is stored as a null value.
	 * The reply is written by Java serialization, and closing the stream closes the socket's
	 * output, so a handler can reply only once.
	 */
	public void createAndSendResponseMessage(int status, String reason)
	{
		try {
			JSONObject reply = new JSONObject();
			reply.put("sts", status);
			reply.put("rsn", reason);
			
			ObjectOutputStream s = new ObjectOutputStream(client.getOutputStream());
			s.writeObject(reply);
			s.close();
		} catch (Exception ee) {
			logger.fatal("Exception at sending response message:",ee);
		}
	}
	/**
	 * Closing the socket unblocks accept in run. Setting host to null makes the catch there end
	 * the loop.
	 */
	public void shutdown() 
	{
		running = false;
		if(host != null)
		{
			try {
				host.close();
				host = null;
			} catch (IOException e) {
				logger.fatal("Exception at closing socket");
			}
		}
	}

	/**
	 * Finds the requesting call first in the origin table by call ID, from tag and user, then in
	 * the terminating table by call ID alone, and records which leg was found. Each entry of calls
	 * names a participant by muid, mcid and mftag. Each participant is found the same way and sent
	 * to media with the host dialog to start a conference. The first invalid entry replies 400 and
	 * returns, after conference requests for earlier entries have already gone out.
	 */
	void processMergeCall() 
	{
		try
		{
			String tag = (String)jsonData.get("ftag");
			String callID = (String)jsonData.get("cid");
			String fromUser = (String)jsonData.get("uid");
			String imei = (String)jsonData.get("imei");
			
			if(callID == null)
			{
				logger.debug("found call id null ignoring the request...");
				createAndSendResponseMessage(400, "call id null");
				return;
			}
			

			 
			boolean receviedFromTer = false;
			boolean referingOhterCallsSrc = true;
			
			String key = callID+tag+fromUser;
			logger.debug("checkign for org dialog with key:"+key);
			Dialog dialog = QueueManager.m_OrgTable.get(new ByteArray(key.getBytes()));
			boolean hostSrcLeg = true;
			if(dialog == null)
			{
				logger.debug("checking org request or not");
				dialog = QueueManager.m_TerTable.get(new ByteArray(callID.getBytes()));
				receviedFromTer = true;				
			}
			
			if(dialog == null)
			{
				logger.debug("did not found any call dialog with this information ignoring...");
				createAndSendResponseMessage(400, "In valid param");
				return;
			}
			
			logger.debug("got host dialog from  from calls src leg:"+(!receviedFromTer));
			
			JSONArray calls = (JSONArray)jsonData.get("calls");
			
			if(calls == null || calls.size() == 0)
			{
				logger.debug("found calls  list  null ignoring the request...");
				createAndSendResponseMessage(400, "to user is null");
				return;
			}
			
			Dialog hosDialog = dialog;
			// When the caller is in a conference but is not its host, participants join that
			// conference's host dialog, looked up by its call ID in the terminating table.
			if(dialog.inConference && !dialog.inConferenceAsHost && dialog.confereceHostCallID != null)
			{
				hosDialog = QueueManager.m_TerTable.get(dialog.confereceHostCallID);
				logger.debug("this already in conference so adding to existing conf");
			}
				
			if(calls != null && calls.size() > 0)
			{
				JSONParser jsonParser = new JSONParser();
				
				for (int i=0;i< calls.size();i++)
				{
					// Each element is turned back into text and parsed again, so both object
					// entries and strings holding JSON objects are accepted.
					String arrayElement = calls.get(i).toString();
					
					JSONObject call = (JSONObject)jsonParser.parse(arrayElement);
					if(call != null)
					{
						referingOhterCallsSrc = true;
						
					
						String mergeWithUser = (String)call.get("muid");
						
						if(mergeWithUser == null || mergeWithUser.isEmpty())
						{
							createAndSendResponseMessage(400, "merge with user is null");
							return;
						}
						
						String merwihtCallID = (String)call.get("mcid");
						if(merwihtCallID == null || merwihtCallID.isEmpty())
						{
							createAndSendResponseMessage(400, "merge with call id null");
							return;
						}
						String mergedTag = (String)call.get("mftag");
						if(mergedTag == null || mergedTag.isEmpty())
						{
							createAndSendResponseMessage(400, "merge with from tag null");
							return;
						}
						
						// find dialog if this is for refered   
						Dialog referedDialog = getReferredDialog(merwihtCallID, mergeWithUser, mergedTag);
						
						// if not found, look up the participant's call by its ter call id
						if(referedDialog == null)
						{
							logger.debug(" checking participant call dialog for ter call id:"+merwihtCallID);
							ByteArray referredCallID = new ByteArray(merwihtCallID.getBytes());
							referedDialog = QueueManager.m_TerTable.get(referredCallID);
							// A participant found only by its terminating call ID has that leg
							// used, and it is stored with inConferenceFromSrc set to true.
							referingOhterCallsSrc = false;
						}
				 
						if(referedDialog == null)
						{
							logger.debug("Did not found call with Merged To information");
							createAndSendResponseMessage(400, " no merge dialog found");
							return;
						}
						
						logger.debug("refering participants src leg:"+referingOhterCallsSrc);
						
						boolean alreadyInConf = referedDialog.inConference;
						if(!receviedFromTer)
						{
							// A request found on the origin leg is accepted only for states from
							// INVITE_OK_RECEIVED through INVITE_ACK_RECEIVED in the enum's order,
							// so the call must be answered and not past that point.
							if(dialog.m_CurState.compareTo(Dialog.ProxyState.INVITE_OK_RECEIVED) < 0 || 
									dialog.m_CurState.compareTo(Dialog.ProxyState.INVITE_ACK_RECEIVED) > 0)
							{
								logger.debug("Merge Message for On Processing Calls in state:"+dialog.m_CurState);
								createAndSendResponseMessage(400, " request before call is connected");
								return;
							}
						}
						dialog.inConference = true;
						referedDialog.inConference = true;
						referedDialog.inConferenceFromSrc = !referingOhterCallsSrc;
						
						if(receviedFromTer)
						{
							logger.debug("Got Conference Call from Ter Leg of  call");
							
							// Also marks the other leg of the same call as in conference: the
							// origin dialog through orgTableKey, or the terminating dialog through
							// m_TerCallID.
							Dialog orgDialog = QueueManager.m_OrgTable.get(dialog.orgTableKey);
							if(orgDialog != null)
								orgDialog.inConference = true;
						}
						else
						{
							dialog.inConferenceFromSrc = true;
							Dialog terDialog = QueueManager.m_TerTable.get(dialog.m_TerCallID);
							if(terDialog != null)
								terDialog.inConference = true;
						}
						
						
						// When the participant already sits in another conference as a non-host,
						// roles swap: that conference's host becomes the host and the requesting
						// call joins as participant. The swapped host stays in use for later
						// entries.
						if(alreadyInConf)
						{
							logger.debug("refered dialog is already in conf finding the host");
							if(!referedDialog.inConferenceAsHost && referedDialog.confereceHostCallID != null)
							{
								Dialog temphosDialog = QueueManager.m_TerTable.get(referedDialog.confereceHostCallID);
								if(temphosDialog != null)
								{
									hosDialog = temphosDialog;
									
									referedDialog = dialog;
									logger.debug("Exchanged the Dialog");
								}
							}
						}
				
						SIPProcessor.getInstance().sendStartConferenceRequestToMedia(hosDialog, referedDialog, referingOhterCallsSrc, hostSrcLeg, mediaProxyMessageBuffer);
					}
				}
			}
			

			// Success is sent only after every entry is processed; the video participant update
			// for the requesting dialog follows.
			createAndSendResponseMessage(200, null);
			
			VideoCallMsg vMsg = VideoCallMsg.getInstance();
			vMsg.processUpdateParitipants(dialog, fromUser, imei);
	   }
		catch(Exception ee)
		{
			logger.fatal("Exception at handling merge request:",ee);
		}

	}

	/**
	 * Replies 200 only when a terminating dialog with this call ID exists and its state is not
	 * past INVITE_OK_RECEIVED; otherwise it replies 404. A missing cid throws at getBytes and is
	 * only logged, so no reply is sent.
	 */
	void checkCallStatus() 
	{
		try
		{
			String callID = (String)jsonData.get("cid");
			Dialog dialog = QueueManager.m_TerTable.get(new ByteArray(callID.getBytes()));
			if(dialog == null)
			{
				logger.debug("did not found any call dialog with this information ignoring...");
				createAndSendResponseMessage(404, "dialog not found");
				return;
			}
			
			if(dialog.m_CurState.compareTo(Dialog.ProxyState.INVITE_OK_RECEIVED) > 0)
			{
				logger.debug("dialog current state is:"+dialog.m_CurState);
				createAndSendResponseMessage(404, "call connected already or dropped");
				return;
			}
			
			createAndSendResponseMessage(200,"");
		}
		catch(Exception ee)
		{
			logger.fatal("Exception at checking call status:",ee);
		}
		
	}

	/**
	 * Looks in the terminating table by call ID first, then in the origin table by call ID, from
	 * tag and user, the reverse of the order used by processMergeCall.
	 */
	void processStopRtp() 
	{
		try
		{
			logger.debug("processing stop rtp call");
			String tag = (String)jsonData.get("ftag");
			String callID = (String)jsonData.get("cid");
			String fromUser = (String)jsonData.get("uid");
			
			Dialog dialog = QueueManager.m_TerTable.get(new ByteArray(callID.getBytes()));
			if(dialog == null)
			{
				String key = callID+tag+fromUser;
			 
				logger.debug("checkign for org dialog with key:"+key);
				dialog = QueueManager.m_OrgTable.get(new ByteArray(key.getBytes()));
			}
			
			if(dialog == null)
			{
				logger.debug("did not found any call dialog with this information ignoring...");
				createAndSendResponseMessage(400, "In valid param");
				return;
			}
			
			// States from CANCEL_RECEIVED onward are treated as ending, and the request gets 404
			// with no RTP change.
			if(dialog.m_CurState.compareTo(Dialog.ProxyState.CANCEL_RECEIVED) >= 0)
			{
				logger.debug("this call current state is:"+dialog.m_CurState+" ignoring the stop rtp request");
				createAndSendResponseMessage(404, null);
				return;
			}
			
			SIPProcessor.getInstance().stopRtpTrasmission(dialog, mediaProxyMessageBuffer);
			
			createAndSendResponseMessage(200,"");
			
			// reset dialog 
			if( dialog.m_Routes != null && dialog.m_Routes.size() > 0)
			{
				// After media is told to stop and the reply has been sent, the current route is
				// marked as no longer proxied.
				dialog.m_Routes.get(dialog.m_CurrentRoute).isProxy = false;
			}
			
		}
		catch(Exception ee)
		{
			logger.fatal("Exception at processing stop rtp thread:",ee);
		}
		
	}
	
	/**
	 * Sends the request JSON itself, with imei set for each device, as a text websocket frame to
	 * every published device of the named user that has a context. It never replies to the TCP
	 * client; run simply closes the connection.
	 */
	private void sendAudioConfStatus() {
		
		try
		{
			String toUser = (String)jsonData.get("user");
			logger.debug("sending conf status to partipants :"+toUser);
			
			JSONObject reply = jsonData;
			
			if(toUser == null)
				return;
			
			PublishDTO pubDTO = WSMsgProcessor.getInstance().getPublishDTO(toUser, false);
			
			if(pubDTO == null)
			{
				logger.debug(" member is not published:"+toUser);
				return;
			}
			UniqueDeviceDTO devDTO;
			
			for(int p=0;p < pubDTO.detailByImeiList.size();p++)
			{
				devDTO = pubDTO.detailByImeiList.get(p);
				
				if(iTelSwitchApplication.allowMultiterminality && devDTO.imei == null) // with multiterminality, skip devices without imei
					continue;
				
				// A failed send to one device is ignored so the remaining devices are still tried.
				try
				{
					
					if(devDTO.imei != null)
						reply.put("imei",devDTO.imei);
					
					if(devDTO.ctx != null)
					{
						
						logger.debug("sending to ter:"+reply.toJSONString());
						devDTO.ctx.writeAndFlush(new TextWebSocketFrame(reply.toString()));
					}
					
				}
				catch(Exception e)
				{
					
				}
			}
				
		}
		catch(Exception ee)
		{
			logger.fatal("Exception at sending audio conf status to paritipants:",ee);
		}
		
		
		
	}
}
