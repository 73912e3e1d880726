/*
 * Provides an abstract request-processing thread with one shared instance, created lazily as
 * ClientMessageProcessorImplementation. It also offers a helper that parses a JSON object string
 * and returns the value stored under one key.
 */
package processor;

import factory.MessageFactory;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public abstract class ClientMessageProcessor extends Thread {
  static Logger         logger  = Logger.getLogger(ClientMessageProcessor.class);
  boolean               running = true;

  MessageFactory        messageFactory = null;
  /**
   * Volatile so that a thread which sees a non-null value in getInstance's unsynchronized check
   * also sees the fully constructed object.
   */
  static volatile ClientMessageProcessor instance      = null;

  public abstract void processRequest(ClientRequestDTO requestDTO);

  @Override
  public abstract void run();

  public abstract void shutdown();
  
  public static ClientMessageProcessor getInstance() {
    // The unlocked check skips locking once the instance exists. createClientMessageProcessor
    // checks again under the class lock, so two callers racing here still build only one object.
    if (instance == null) {
      logger.debug("ClientMessageProcessor getInstance");
      createClientMessageProcessor();
    }
    return instance;
  }

  private static synchronized void createClientMessageProcessor() {
    if (instance == null) {
      instance = new ClientMessageProcessorImplementation();
    }
  }
  /**
   * Returns the value under key, or null when the key is absent or parsing fails; a ParseException
   * is logged rather than thrown.
   */
  public Object string2jsonElement(String data,String key) {
    JSONObject jsonData = null;
    JSONParser jsonParser = new JSONParser();
    try {
      jsonData = (JSONObject) jsonParser.parse(data.toString());
    }
    catch (ParseException e) {
      logger.debug("Error in parsing jsonData");
      e.printStackTrace();
      return null;
    }
    return jsonData.get(key);
  }
  
}
