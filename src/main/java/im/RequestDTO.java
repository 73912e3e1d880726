/*
 * Holds one inbound WebSocket request. init parses the JSON text, keeps the whole object in
 * jsonData and copies the routing fields into public fields. Processors read those fields, and
 * they set the reply-only values such as expireTime, keys, note and status.
 */
package im;

import core.iTelSwitchApplication;

import io.netty.channel.ChannelHandlerContext;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class RequestDTO {
    static Logger logger = Logger.getLogger( RequestDTO.class ); 
    public String fromUser; 
    public String toUser;
    public String callID;
    public String imei;
    public String tag;
    /**
     * Stays -1 when the message has no "type". The E2E handler then rejects the request unless a
     * "sts" status is present.
     */
    public int type=-1;
    public  String subType;
    public  String version;
    public long groupID;
    
    public String nonce,password;
    public long timestamp;
    public String futureTimestamp;
    public  String oldTimestamp;
    public int editCount;
    
    public ChannelHandlerContext ctx;
    public int expireTime;
    
    public JSONObject jsonData=null;
    public String publicKey=null;
    public String privateKey=null;
    
    public String seed=null;
    
    public String note=null;
    public String imStatus=null;
    
    public void init(String data) {
	try{	  
	    JSONParser jsonParser = new JSONParser();
	    jsonData = (JSONObject)jsonParser.parse(data);
	   
	    // json-simple returns whole numbers as Long, so {"type":51} gives 51. A non-numeric type
	    // throws, the exception is logged, and the fields after it stay unset.
	    Long typeLong=(Long)jsonData.get("type");
	    if(typeLong!=null) {
		type=typeLong.intValue();	    	    
	    }
	    
	    subType=(String)jsonData.get("sub");
	    fromUser=(String)jsonData.get("uid");	    
	    toUser=(String)jsonData.get("to");	    
	    imei=(String)jsonData.get("imei");
	    
	    // With multiterminality off the device id is dropped, so keys built from the request use
	    // only the uid.
	    if(iTelSwitchApplication.allowMultiterminality==false) {
	    	imei=null;
	    }
	    
	    version=(String)jsonData.get("v");	    
	    callID=(String)jsonData.get("cid");
	}catch(Exception ee) {
	    logger.fatal("Exception at parsing message:",ee);	  
	}
   }	
    
    public static void main(String args[]) {
	JSONObject obj=new JSONObject();
	obj.put("type", 0);
	obj.put("user", "test");
	
	try{	  
	    JSONParser jsonParser = new JSONParser();
	    JSONObject jsonData = (JSONObject)jsonParser.parse(obj.toString());
	    long type=(Long)jsonData.get("type");	    
	    System.out.println("type:"+type);
	}catch(Exception ee) {
	    ee.printStackTrace();
	}
	
    }
}
