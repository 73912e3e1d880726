/*
 * Takes requests from the E2E WebSocket queue on its own thread, checks each one, and confirms it
 * arrived on the channel registered for the sender. It handles type 51 as key signup, comparing
 * the identity key, signature and signed pre-key with the device record cached by
 * UserDeviceRepository. New or changed values are written to userDevices before the reply is sent.
 * The jsonData and pinDTO fields carry per-message state from run to processMessgeDTO to
 * processE2ESignup, which works because all three run in that order on this one thread.
 */
package im.e2e;

import core.iTelSwitchApplication;

import databasemanager.DatabaseManager;

import factory.MessageFactory;

import im.RequestDTO;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import pin.PinDTO;
import pin.PinRepository;

import queuemanager.QueueManager;

public class E2ESessionHandlerImplementation  extends E2ESessionHandler{
    
    /**
     * Set by run before each dispatch and read by processMessgeDTO for the "sts" field. It keeps
     * the previous message's data until the next one replaces it.
     */
    JSONObject jsonData=null;
    
    static Logger logger = Logger.getLogger( E2ESessionHandlerImplementation.class );
    /**
     * Set by processMessgeDTO from the sender uid and read by processE2ESignup for the account id.
     */
    PinDTO pinDTO = null;
    
    public void run() {
	
	running=true;
	while(running) {
	    try{
		// take blocks until a request arrives. A failed cast or any other exception is logged, and
		// the loop goes on to the next item.
		RequestDTO dto=(RequestDTO)QueueManager.websocketE2EMessageQueue.take();		
		
		jsonData=dto.jsonData;
		
		processMessgeDTO(dto);
		
	    }catch(Exception e) {
		logger.fatal("Exception at  getting  DTO",e);	
	    }
	}
	
    }
    
    private void processMessgeDTO(RequestDTO requestDTO) {
	try{			
	    String errorReason="";			

	    String status=(String)jsonData.get("sts");
	    
	    // A message with no type and no "sts" status is neither a request nor a reply, so it gets
	    // 400. If parsing failed, jsonData is null, the call throws here, and the error is only
	    // logged.
	    if(requestDTO.type==-1 && status==null) {
		//invalid request type
		logger.debug("from user is:"+requestDTO.fromUser+" and imei:"+requestDTO.imei);
		createAndSendResponseMessage(400,"neither a request nor a response ",requestDTO);					
		return;				
	    }
	    
	    if(requestDTO.fromUser==null) {
		//invalid from  user
		logger.debug("from user is:"+requestDTO.fromUser+" and imei:"+requestDTO.imei);
		createAndSendResponseMessage(400,"invalid from user ",requestDTO);					
		return;				
	    }
	    
	    
	    // init clears imei when multiterminality is off, so imei is required only when it is on.
	    if(iTelSwitchApplication.allowMultiterminality==true && requestDTO.imei==null) {
		//invalid imei
		logger.debug("from user is:"+requestDTO.fromUser+" and imei:"+requestDTO.imei);
		createAndSendResponseMessage(400," invalid imei ",requestDTO);					
		return;				
	    }
	    
	    logger.debug("found request type:"+requestDTO.type);
	    
	    
	    
	    
	    // Type 0 skips this check. Other types must arrive on the channel stored under uid or
	    // uid;imei, for example "u1;abc"; otherwise the channel is closed and no reply is sent.
	    if(requestDTO.type!=0) {
		//check if this channel is latest for this uid or not	
		String key=requestDTO.fromUser;
		if(requestDTO.imei!=null) {
		    key+=";"+requestDTO.imei;
		}
		
		ChannelHandlerContext oldctx=QueueManager.contextByUsername.get(key);
		if(oldctx==null || oldctx!=requestDTO.ctx) {
		    //i want to close this connection
		    //there must be some other connection entry with same pin
		    requestDTO.ctx.close();			    
		    logger.debug("Recevied message from differnt connection closing this conneciton");
		    return;
		}
	    
	    }
	    
	   
	    
	    // An unknown sender gets 404. A found pin is kept in pinDTO for the signup handler.
	    pinDTO=PinRepository.getInstance().getPinByPinNO(requestDTO.fromUser);
	    if(pinDTO==null) {
		//invalid from uid user
		createAndSendResponseMessage(404,"invalid from user ",requestDTO);
		return ;
	    }

	    
	    
	    
	    	    
	    switch(requestDTO.type) {
	    	case 51:
	    		//E2E Signup
	    		processE2ESignup(requestDTO);
	    		break;
	    	default:
		    logger.fatal("found message not matching with any type:"+requestDTO.type);
		    break;
	    }	    
	    
	}catch(Exception ee) {
	    logger.fatal("Exception at processing message:",ee);	    
	}
	
	
    }
    
    
	private void processE2ESignup(RequestDTO requestDTO) {
		try {		
			String idk=(String)requestDTO.jsonData.get("idk");
			
			if(idk==null || idk.isEmpty()) {
				createAndSendResponseMessage(400, "Invalid Identity Key", requestDTO);
				return ;
			}
			
			String signature=(String)requestDTO.jsonData.get("sig");
			String signedPrekey=(String)requestDTO.jsonData.get("spk");
			
			
			if(signature==null || signedPrekey==null) {
				createAndSendResponseMessage(400, "signature or signed pre key null", requestDTO);
				return ;
			}
			
			JSONArray otpKeys=(JSONArray)requestDTO.jsonData.get("otpk");//one time pre key
			ArrayList<String> otpks=new ArrayList<String>();
			
			// Each array element is turned back into text and parsed as an object holding an
			// "otpk" string. An element that is not an object throws, which ends signup with no
			// reply.
			if(otpKeys!=null && otpKeys.size()>0) {
				JSONParser jsonParser = new JSONParser();
				for(int i=0;i<otpKeys.size();i++) {
					String arrayElement=otpKeys.get(i).toString();
					JSONObject otpkobj = (JSONObject)jsonParser.parse(arrayElement);
					if(otpkobj!=null) {
						String otpk=(String)otpkobj.get("otpk");
						otpks.add(otpk);
					}
				}
				
			}
			
			// The cache key is pinAccountID;imei: account 7 with imei "abc" gives "7;abc", and a
			// null imei gives "7;null".
			E2EInfoDTO e2eInfoDTO=UserDeviceRepository.getInstance().gete2eInfoByaccountAndIMEI(pinDTO.pinAccountID,requestDTO.imei);
			boolean insertToDB=false;
			// A new record has deviceID 0, which makes updateInfoToDB insert a row instead of
			// updating one.
			if(e2eInfoDTO==null) {
				//new entry
				insertToDB=true;
				e2eInfoDTO=new E2EInfoDTO();
				e2eInfoDTO.accountID=pinDTO.pinAccountID;
				e2eInfoDTO.imei=requestDTO.imei;
				e2eInfoDTO.identityKey=idk;
				e2eInfoDTO.signatureKey=signature;
				e2eInfoDTO.signedPreKey=signedPrekey;
				e2eInfoDTO.lastSeen=System.currentTimeMillis();
			}else {
				// For an existing device the identity key, signature and signed pre-key are compared
				// and replaced.
				if(e2eInfoDTO.signedPreKey.equals(signedPrekey)==false ||
					e2eInfoDTO.signatureKey.equals(signature)==false ||
					idk.equals(e2eInfoDTO.identityKey)==false){		
					insertToDB=true;
					e2eInfoDTO.identityKey=idk;
					e2eInfoDTO.signedPreKey=signedPrekey;
					e2eInfoDTO.signatureKey=signature;
				}
			}
			//TODO: Process OTPKs
			
			if(insertToDB) {
				// A failed write throws and is caught and logged below, so no 200 reply is sent.
				updateInfoToDB(e2eInfoDTO);
			}
			
			// The 200 reply is also sent when nothing changed and nothing was written. The empty
			// reason appears in the reply as an empty "desc".
			createAndSendResponseMessage(200,"",requestDTO);
			return ;	
			
		}catch(Exception ee) {
			logger.fatal("Exception at processing e2e signup:",ee);			
		}
	}
	
	private void updateInfoToDB(E2EInfoDTO infoDTO) {
		Connection cn=null;
		
		try{			
			cn=DatabaseManager.getInstance().getConnection();
			
			PreparedStatement ps=null;
			String sql=null;
			
			long currentTime=System.currentTimeMillis();
			
			//TODO:OTPK
			
			if(infoDTO.deviceID>0) {
				// A positive deviceID means the row already exists. lastSeen is written from the
				// record, while lastModificationTime takes the current time.
				sql = " update userDevices set identitykey=?,signatureKey=?,signedPreKey=?,lastSeen=?,lastModificationTime=? where udID=?";				                
			    ps=cn.prepareStatement(sql);
			    ps.setString(1,infoDTO.identityKey);
			    ps.setString(2,infoDTO.signatureKey);
			    ps.setString(3,infoDTO.signedPreKey);
			    ps.setLong(4,infoDTO.lastSeen);
			    ps.setLong(5,currentTime);
			    ps.setLong(6,infoDTO.deviceID);
			    ps.executeUpdate();
			    ps.close();
			}else {
				// The new id is stored on the record before the insert, so the caller's object
				// carries it. The insert uses the current time for both lastSeen and
				// lastModificationTime.
				infoDTO.deviceID=DatabaseManager.getInstance().getNextSequenceId("userDevices");
				sql = "insert into userDevices(udID,pinAccountID,deviceUniqueKey,identitykey,signatureKey,signedPreKey,lastSeen,lastModificationTime) values(?,?,?,?,?,?,?,?)";				                
				ps=cn.prepareStatement(sql);
				ps.setLong(1,infoDTO.deviceID);
			    ps.setLong(2,infoDTO.accountID);				    
			    ps.setString(3,infoDTO.imei);
			    ps.setString(4, infoDTO.identityKey);
			    ps.setString(5, infoDTO.signatureKey);
			    ps.setString(6, infoDTO.signedPreKey);
			    ps.setLong(7, currentTime);
			    ps.setLong(8, currentTime);
			    ps.executeUpdate();
		        ps.close();
			}
			
			// Runs after either write and records the latest change time of the userDevices table
			// in vbSequencer.
			sql = "update vbSequencer set table_LastModificationTime = ? where table_name ='userDevices'";				                
		    ps = cn.prepareStatement(sql);			                
		    ps.setLong(1,currentTime);
		    ps.executeUpdate();
		    ps.close();
		}catch(Exception ee) {
			logger.fatal("Exception at updating user device info",ee);
			throw new RuntimeException(ee);
		}finally {
			 if (cn != null) {
	    		try {DatabaseManager.getInstance().freeConnection(cn);} catch (Exception e) {}
	    	}	
		}
	}
    
    /**
     * Extra fields are added only on 200 and depend on request type; 401 carries a fresh nonce.
     * The WebSocket presence and IM processors reply with it too.
     */
    public static void createAndSendResponseMessage(int statusCode,String reason,RequestDTO dto) {

	try{			    
	    JSONObject reply=new JSONObject();		    
	    reply.put("sts",statusCode);
	    	    
	    if(statusCode==200) {
			// expireTime defaults to 0, so a type 1 reply carries "ex" unless a processor set
			// expireTime below 0.
			if(dto.type==1 && dto.expireTime>-1) {
			    reply.put("ex",dto.expireTime);
			}
			
			// Type 0 success replies carry "nt" and "av", written as JSON null when those fields
			// are unset.
			if(dto.type==0) {
				reply.put("nt",dto.note);
				reply.put("av",dto.imStatus);		
		    }
			if(dto.publicKey!=null) {
			    try{
			    	reply.put("pubK",dto.publicKey);
			    	reply.put("s",dto.seed);
			    	reply.put("privK",dto.privateKey);
			    }catch(Exception ee) {
			    	logger.debug("Exception at formating string:",ee);
			    }
			}	
		}else if(statusCode==401) {			
			reply.put("nonce",new String(MessageFactory.getNonce()));
		}
	    
	    if(reason!=null) {
		reply.put("desc",reason);	
	    }
	    
	    // gid is sent only for a positive group id, and cid only when the request had one.
	    if(dto.groupID>0) {
		reply.put("gid",dto.groupID);
	    }
	    if(dto.callID!=null) {
		reply.put("cid",dto.callID);
	    }
	    // rType echoes the request type, or -1 when the request had none, and uid echoes the
	    // sender.
	    reply.put("rType",dto.type);	
	    reply.put("uid",dto.fromUser);
	    
	    logger.debug("sending reponse:"+reply.toString());		
	    dto.ctx.writeAndFlush(new TextWebSocketFrame(reply.toString()));

	    
	}catch(Exception ee) {
	    logger.fatal("Exception at sending response for message type:"+dto.type);
	}
	
    }


	@Override
	public void shutdown() {
		// Clearing the flag stops the loop only after the blocked take returns one more request
		// and that request has been processed.
		running=false;
	}
}
