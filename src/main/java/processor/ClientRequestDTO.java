/*
 * Carries one client request. The JSON constructors copy type, method, sender, request ID and time
 * out of the text, and keep the raw text and the Netty channel context. The other public fields
 * stay at their defaults for later code to fill. A third constructor builds a keep-alive request
 * without any JSON.
 */
package processor;

import io.netty.channel.ChannelHandlerContext;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ClientRequestDTO {
  public String       Sender;
  public String       Reciever        = null;
  public String       fromTag;
  public String       branch;
  public String       ReqID;
  public String       msgBody         = null;
  public String       time            = null;
  public int          editCount       = 0;
  public int          burnTime        = -1;
  public String       futureSendTime  = null;
  public int          sendOriginalTime= -1;
  public int          Type;
  public int          Method;
  public int          Reason          = -1;
  public String       groupName       = null;
  public String       groupID         = null;
  public String       ExpireTime      = null;
  public int          memberStatus    = -1;

  public boolean      update_name     = false;
  public String       new_name        = null;
  public String       onlineStatus    = null;

  public ChannelHandlerContext ctx;
  public String       stringData;
  public  boolean     isAlivePacket   = false;
  public String password, note;
  static Logger logger          = Logger.getLogger(ClientRequestDTO.class);

  /**
   * Parse errors propagate as ParseException, and a missing "T" or "M" key throws
   * NullPointerException when unboxed, so the caller gets no partly built object.
   */
  public ClientRequestDTO(ChannelHandlerContext ctx,String data,boolean multidata) throws ParseException {
    JSONObject jsonData = null;
    JSONParser jsonParser = new JSONParser();
    jsonData = (JSONObject) jsonParser.parse(data.toString());
      // json-simple returns whole numbers as Long, hence the cast before narrowing to int.
      Type = ((Long) jsonData.get("T")).intValue();
      Method = ((Long) jsonData.get("M")).intValue();
      Sender = (String) jsonData.get("U");
      ReqID = (String) jsonData.get("callID");
      time = (String) jsonData.get("time");
    stringData = data;
    this.ctx = ctx;
  }
  /**
   * Any exception is logged and swallowed. Fields assigned before the failure keep their values,
   * later ones stay at their defaults, and ctx is set either way.
   */
  public ClientRequestDTO(ChannelHandlerContext ctx, String data) {
    JSONObject jsonData = null;
    try {
      JSONParser jsonParser = new JSONParser();
      jsonData = (JSONObject) jsonParser.parse(data.toString());
      Type = ((Long) jsonData.get("T")).intValue();
      Method = ((Long) jsonData.get("M")).intValue();
      Sender = (String) jsonData.get("U");   
      ReqID = (String) jsonData.get("callID");
      time = (String) jsonData.get("time");
      stringData = data;
    }
    catch (Exception e) {
      logger.debug("Exception construction RequestDTO" + e);
      e.printStackTrace();
    }
    this.ctx=ctx;
  }
  public void print() {
  }
  /**
   * Builds a keep-alive request for username with Type 0 and Method 3; stringData and ReqID stay
   * null.
   */
  public ClientRequestDTO(boolean en,ChannelHandlerContext ctx,String username) {
    isAlivePacket = true;
    this.ctx = ctx;
    Type = 0;
    Method = 3;
    Sender = username;
  }
  @Override
  public String toString(){
    // Null fields print as "null"; a keep-alive request shows null for ReqID and msgBody.
    return ctx+" "+ReqID+" "+Sender+" "+Reciever+" "+Type+" "+Method+" "+Reason+" "+msgBody;
  }
}
