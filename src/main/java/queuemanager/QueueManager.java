/*
 * Holds the process-wide queues and lookup tables that threads use to hand work to one another.
 * Every field is public static and is created in the static initializer when the class is first
 * used, so producers and consumers reach the same objects by name without passing references. The
 * queues are unbounded LinkedBlockingQueues: a producer never waits for room, while a consumer's
 * take() blocks until an item arrives. The tables map keys such as byte-array identifiers or
 * usernames to dialogs, channel contexts and other state shared across threads.
 */
package queuemanager;

import com.zenratix.accounting.AccountingRequestDTO;

import conf.VideoConfDTO;

import im.RequestDTO;

import io.netty.channel.ChannelHandlerContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import registrar.NotifySendingDTO;

import sipmessageparser.SIPDTO;

import state.Dialog;

import util.ByteArray;
import util.logger.EventLoggerDTO;
import util.logger.PacketLoggerDTO;

public class QueueManager {
  /**
   * This class will maintain different Java Queue requires for inter Thread
   * communication
   */

  // Different Static Thread safe blocking queues
  public static LinkedBlockingQueue<SIPDTO>                             m_RegisterQueue                      = null;

  public static LinkedBlockingQueue<SIPDTO>                             m_NonRegisterQueue                   = null;

  /**
   * The accounting queues all carry AccountingRequestDTO, so the generic type alone does not stop
   * a producer from putting an item on the wrong one of them; the field chosen decides which
   * consumer sees it.
   */
  public static LinkedBlockingQueue<AccountingRequestDTO>               m_CDRQueue                           = null;

  public static LinkedBlockingQueue<AccountingRequestDTO>               m_successfulStopAccountingQueue      = null;

  public static LinkedBlockingQueue<AccountingRequestDTO>               m_failedStopAccountingQueue          = null;

  public static LinkedBlockingQueue<AccountingRequestDTO>               m_authFailedStopAccountingQueue      = null;

  public static LinkedBlockingQueue<EventLoggerDTO>                     m_eventQueue                         = null;

  public static LinkedBlockingQueue<PacketLoggerDTO>                    m_packetQueue                        = null;

  /**
   * ConcurrentHashMap allows concurrent reads and updates without locking the whole map, but it
   * rejects null keys and null values with NullPointerException.
   */
  public static ConcurrentHashMap<ByteArray, Dialog>                    m_OrgTable                           = null;

  public static ConcurrentHashMap<ByteArray, Dialog>                    m_TerTable                           = null;
  
  public static ConcurrentHashMap<ByteArray,Long>                       unorderedMessageKeys                 = null;
  
  public static ConcurrentHashMap<String, Dialog>                       dialogByIMEI                         = null;

  /**
   * Hashtable synchronizes each method on the table itself, so a single get or put is atomic but a
   * check followed by a put is not; it also rejects null keys and values.
   */
  public static Hashtable<String, Integer>                              m_GateWayTable                       = null;

  public static Hashtable<ByteArray, Dialog>                            m_ActiveCall                         = null;
  
  /**
   * A later put for the same username replaces the context stored earlier, so only the latest
   * context per user is kept.
   */
  public static ConcurrentHashMap<String, ChannelHandlerContext>        contextByUsername                    = null;

  public static LinkedBlockingQueue<SIPDTO>                             m_IMMessageQueue                     = null;

  public static LinkedBlockingQueue<SIPDTO>                             m_subcribeMessageQueue               = null;

  public static LinkedBlockingQueue<SIPDTO>                             m_InviteMessageQueue                 = null;
  
  public static LinkedBlockingQueue<Dialog>                             m_rtpPortRequest                     = null;

  /**
   * Only the map itself is concurrent; each ArrayList value is an ordinary list, shared by every
   * thread that fetches it.
   */
  public static ConcurrentHashMap<String, ArrayList<Dialog>>            pushNotificationCallListByUser       = null;
  
  // authorization Queue
  public static LinkedBlockingQueue<Dialog>                             m_authorizationQueue                 = null;

  //For Routing Queue
  public static LinkedBlockingQueue<Dialog>                             m_RoutingQueue                       = null;

  //for CDR SQL Thread
  public static LinkedBlockingQueue<AccountingRequestDTO>               m_CDRSQLQueue                        = null;

  public static LinkedBlockingQueue<NotifySendingDTO>                   statusNotifyQueue                    = null;

  public static LinkedBlockingQueue<PacketLoggerDTO>                    m_regpacketQueue                     = null;
  
  /**
   * Like the other queues, each websocket queue is an unbounded LinkedBlockingQueue, so poll
   * returns null and take waits when it is empty.
   */
  public static LinkedBlockingQueue<RequestDTO>                         webSocketIMMessageQueue              = null;
  public static LinkedBlockingQueue<RequestDTO>                         webSocketPresenceMessageQueue        = null;
  public static LinkedBlockingQueue<RequestDTO>                         webSocketUtilityMessageQueue         = null;
  public static LinkedBlockingQueue<RequestDTO>                         websocketVideoCallMessageQueue       = null; 
  public static LinkedBlockingQueue<RequestDTO>                         websocketE2EMessageQueue             = null; 
  /**
   * A plain HashMap keyed by a Long group ID, without the internal synchronization of the
   * ConcurrentHashMap and Hashtable fields above.
   */
  public static HashMap<Long,VideoConfDTO>                              conferenceMapByGroupID               = null;
  
  static {
    // The JVM runs this block once, and class initialization completes before any other thread can
    // use the class, so every field is already non-null when first read.
    m_RegisterQueue = new LinkedBlockingQueue<SIPDTO>();
    m_NonRegisterQueue = new LinkedBlockingQueue<SIPDTO>();
    m_CDRQueue = new LinkedBlockingQueue<AccountingRequestDTO>();
    m_successfulStopAccountingQueue = new LinkedBlockingQueue<AccountingRequestDTO>();
    m_failedStopAccountingQueue = new LinkedBlockingQueue<AccountingRequestDTO>();
    m_authFailedStopAccountingQueue = new LinkedBlockingQueue<AccountingRequestDTO>();
    m_eventQueue = new LinkedBlockingQueue<EventLoggerDTO>();
    m_packetQueue = new LinkedBlockingQueue<PacketLoggerDTO>();
    m_OrgTable = new ConcurrentHashMap<ByteArray, Dialog>();
    m_TerTable = new ConcurrentHashMap<ByteArray, Dialog>();
    m_GateWayTable = new Hashtable<String, Integer>();
    m_ActiveCall = new Hashtable<ByteArray, Dialog>();
    m_IMMessageQueue = new LinkedBlockingQueue<SIPDTO>();
    m_subcribeMessageQueue = new LinkedBlockingQueue<SIPDTO>();
    m_InviteMessageQueue = new LinkedBlockingQueue<SIPDTO>();
    m_rtpPortRequest = new LinkedBlockingQueue<Dialog>();
    unorderedMessageKeys = new ConcurrentHashMap<ByteArray,Long>();
    pushNotificationCallListByUser = new ConcurrentHashMap<String, ArrayList<Dialog>>();
    m_authorizationQueue = new LinkedBlockingQueue<Dialog>();
    m_RoutingQueue = new LinkedBlockingQueue<Dialog>();
    dialogByIMEI = new ConcurrentHashMap<String, Dialog>();
    m_CDRSQLQueue = new LinkedBlockingQueue<AccountingRequestDTO>();
    statusNotifyQueue = new LinkedBlockingQueue<NotifySendingDTO>();
    m_regpacketQueue = new LinkedBlockingQueue<PacketLoggerDTO>();
    contextByUsername = new ConcurrentHashMap<String, ChannelHandlerContext>();
    
    // websocket message queues
    webSocketIMMessageQueue = new LinkedBlockingQueue<RequestDTO>();
    webSocketPresenceMessageQueue = new LinkedBlockingQueue<RequestDTO>();
    webSocketUtilityMessageQueue = new LinkedBlockingQueue<RequestDTO>();
    websocketVideoCallMessageQueue = new LinkedBlockingQueue<RequestDTO>(); 
    websocketE2EMessageQueue = new LinkedBlockingQueue<RequestDTO>();
    conferenceMapByGroupID = new HashMap<Long,VideoConfDTO>();
  }
}
