/*
 * Starts the SIP switch process and keeps it running. main builds one instance whose constructor
 * loads the properties file and binds the originating and terminating UDP sockets, then loads
 * database settings, starts the worker threads, timers and receivers, and enters a 30-second loop.
 * Each pass of that loop logs queue sizes and per-interval counters, resets the counters, rereads
 * both configuration sources and runs the expiry cleanups. Most state is static and shared with
 * other classes: sockets, media node tables, timers, and the ConfigurationConstants fields that
 * readConfigFromFile and readConfigurationFromDB overwrite in place. shutDown stops the threads,
 * waits for the CDR writer flags to clear and exits, while sendSignalMessage sends outgoing
 * signaling packets and convertHexToString decodes hex settings from the file.
 */
package core;

import WebSocketServer.WebSocketServer;

import billing.ActiveCall;
import billing.AuthProcessor;
import billing.AuthorizationFailedStopAccountingThread;
import billing.CDRWriter;
import billing.FailedCDRCSVWriter;
import billing.FailedStopAccountingThread;
import billing.RunningCallDropThread;
import billing.SuccessfulCDRCSVWriter;
import billing.SuccessfulStopAccountingThread;

import bytesaver.ByteSaver;

import com.zenratix.SharedSecret;
import com.zenratix.SharedSecretDTO;
import com.zenratix.utils.RadiusConfiguration;
import com.zenratix.utils.RadiusConfigurationConstants;

import conf.VideoCallMsg;

import externalDiameter.util.DiameterUtil;

import externalRadius.util.RadiusUtil;

import factory.Responses;

import im.WSMsgProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

import media.MediaMsgProcessor;
import media.QosTracker;

import messageprocessor.RTPPortRequest;
import messageprocessor.SIPProcessor;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import packetreceiver.ExternalRegistrarReceiver;
import packetreceiver.TCPConnectionReceiver;
import packetreceiver.UDPPacketReceiver;

import portability.PortabilitySubscriptionRepository;

import presence.IMBroadcast;
import presence.IMProcessor;
import presence.ImAndPresenceRetransmitter;
import presence.PushNotificationSenderThread;

import queuemanager.QueueManager;

import redundancy.HeartBeatConstant;
import redundancy.HeartBeatManager;

import registrar.BuddyAndSubscriptionUpdater;
import registrar.NotifyMessageSender;
import registrar.PushURLUpdater;
import registrar.Registrar;
import registrar.RegistrationSender;

import repository.RepositoryManager;

import shutdown.ShutDownListener;
import shutdown.ShutDownService;

import timers.CallAuthorizationTimer;
import timers.DTMFTimerThread;
import timers.PinTimer;
import timers.TimeOutElement;
import timers.Timer;
import timers.TimerConstants;
import timers.TimerManager;

import util.MessageUtil;
import util.logger.EventLogger;
import util.logger.PacketLogger;
import util.logger.PacketLoggerDTO;

import watcher.DirectoryWatcherNIO;
import watcher.DirectoryWatcherSuccessfulCDR;

/**
 * Only main creates an instance, and it stores it in iTelSwitchApp. The instance carries the
 * heartbeat manager and the pin timer list, and ShutDownService calls back into it through
 * ShutDownListener.
 */
public class iTelSwitchApplication implements  ShutDownListener {
    public static final String VERSION = "7.0.7";
    public static final String MINOR_VERSION = "";
    public static final String APPLICATION_NAME = "iTelSwitchPlus";
    /**
     * Encoded with the platform default charset when the class loads. No method in this class
     * reads either array.
     */
    public static final byte[] owner = ("iTelSwitchPlus_" + VERSION).getBytes();
    public static final byte[] session = "Sip Session".getBytes();

    /**
     * One static formatter used by sendSignalMessage to stamp the send time in its debug log line.
     * Every caller of that method shares it.
     */
    public static SimpleDateFormat df = new SimpleDateFormat("yyyy_MMM_dd_HH_mm_ss");
    public static final int NUMBER_OF_PROCESSING_THREAD = 1;
    /**
     * Set once in main before any thread is started. The refresh loop and the shutdown
     * registration both go through this reference.
     */
    public static iTelSwitchApplication iTelSwitchApp;
    static UDPPacketReceiver orgUDPPacketReceiver;
    static UDPPacketReceiver terUDPPacketReceiver;
    /**
     * Holds the 20 extra receivers that main binds on the ports just above orgPort. shutDown walks
     * this list by index 0 to 19.
     */
    public static Vector<UDPPacketReceiver> udpReceiverThreadList;
    /**
     * terSocket may be the same object as orgSocket when both addresses and ports match. Code that
     * compares them with != relies on that shared reference.
     */
    public static DatagramSocket orgSocket;
    public static DatagramSocket terSocket;
    static Logger logger = Logger.getLogger(iTelSwitchApplication.class);
    /**
     * Overwritten by every readConfigFromFile pass, but the sockets are bound only once in the
     * constructor. Changing the port in the file therefore does not move a socket that is already
     * open.
     */
    public static int orgPort = 0;
    public static int terPort = 0;
    public static int localMediaListenPort = 0;
    public static InetAddress localMediaListenIP;
    /**
     * Filled in main with timerSize timers whose intervals double from timerStart. shutDown stops
     * each one by index.
     */
    public static Timer timerArray[];

    /**
     * Stays null until the very end of the constructor. readConfigFromFile tests it to choose
     * between System.exit and shutDown when the media public IP count is wrong, so a mismatch
     * found during the constructor's first read exits at once.
     */
    HeartBeatManager manager = null;

    /**
     * Grows and shrinks with maxNumberOfRestransmissionForPinCall in readConfigFromFile. Each
     * entry's timeOutInterval is also a key in TimerManager.pinTimerQueueByTimeOut. An empty list
     * marks the first read, and that is the only time the retransmission timing settings are
     * loaded.
     */
    ArrayList<PinTimer > pinTimerList = new ArrayList<PinTimer>();

    /**
     * Stays -1 unless SharedSecret returns a DTO for the signaling IP and orgPort during startup
     * in main.
     */
    public static long sharedSecretID = -1;
    public static CallAuthorizationTimer callAuthTimer;
    public static Timer ringingTimeOutTimer;
    public static Timer mediaPortTimer;
    public static Timer  callBackFireTimer;

    /**
     * With 5 timers starting at 500 ms, main builds intervals of 500, 1000, 2000, 4000 and 8000
     * ms.
     */
    public static int timerSize = 5;
    public static int timerStart = 500;

     /**
      * The media node tables are fixed at 10 slots. readConfigFromFile writes entries 0 to
      * mediaLength-1 in the order listed in the mediaNode setting.
      */
     public static byte mediaIPByte[][] = new byte[10][];
    /**
     * Must hold exactly mediaLength entries when mediaProxyPublicIP is set. When that key is
     * absent, readConfigFromFile makes this field refer to the same array as mediaIPByte.
     */
    public static byte mediaPublicIPByte[][] = new byte[10][];
    public static int mediaPort[] = new int[10];
    public static InetAddress mediaIPInet[] = new InetAddress[10];
    public static int mediaIndex = 0;
    public static final int maxMediaLength = 10;
    /**
     * The number of valid entries in the media tables. It is replaced on each file read that has a
     * mediaNode key.
     */
    public static int mediaLength = 0;
    public static int regSenderBindPort = 0;
    /**
     * A fresh list is assigned on every file read, so a reader that holds the old reference keeps
     * seeing the old peers.
     */
    public static ArrayList<InetAddress> regReceiverIPInetAddress = new ArrayList<InetAddress>();
    /**
     * A 2048-byte scratch buffer allocated at the top of main. sendSignalMessage decodes into it
     * on its second ByteSaver decode step, so main must run before any packet is sent.
     */
    protected static byte decodedData[] = null;
    /**
     * These counters are zeroed by the refresh loop in main every 30 seconds, so each logged value
     * covers one interval rather than the whole uptime.
     */
    public static long totalInviteReceived = 0;
    public static long totalInviteProcessed = 0;
    public static long totalRegrocessed = 0;
    static RegistrationSender regSender;
    /**
     * Read once in main from database id 120. If the value is missing or not a number, it stays
     * false.
     */
    public  static boolean allowMultiterminality=false;
    public static  WebSocketServer socketserver;

    static TCPConnectionReceiver tcpReceiver = null;
    /**
     * Rebuilt from callSignalingIPAndPort on each file read. Entries whose text is not exactly
     * host:port are left null in the array.
     */
    public static  InetSocketAddress []callSwitchIps =null;
    public static InetSocketAddress imSwitchIPAddress=null;

    /**
     * The constructor must succeed for the process to start. Any exception, such as a port already
     * in use, is logged and ends the process with status 0. Only the external registration socket
     * setup has its own catch and merely logs.
     */
    private iTelSwitchApplication(){
        try {
            logger.debug("Loading from configuration file: " + ConfigurationConstants.configFile);
            // The file must be read first, because it supplies the bind IPs and ports that the
            // sockets below are bound to.
            readConfigFromFile(ConfigurationConstants.configFile);
            // create the sockets for org and ter.
            orgSocket = new DatagramSocket(orgPort, InetAddress.getByName(ConfigurationConstants.orgBindIPStr));
            logger.debug(" org port created at :"+orgPort+" and ip :"+ConfigurationConstants.orgBindIPStr);
            // Binding a second DatagramSocket to an address and port already in use throws. When
            // both sides share the same IP and port, the ter side reuses the org socket instead.
            if(ConfigurationConstants.terBindIPStr.equals(ConfigurationConstants.orgBindIPStr) && orgPort==terPort) {
                terSocket = orgSocket;
            }else {
                terSocket = new DatagramSocket(terPort, InetAddress.getByName(ConfigurationConstants.terBindIPStr));
            }

            // The realm starts out as the org bind IP bytes. readConfigurationFromDB replaces it
            // when database id 23 holds a non-blank value.
            ConfigurationConstants.realm=ConfigurationConstants.orgBindIP;



            udpReceiverThreadList = new Vector<>();
            // readConfigFromFile sets this flag only when both externalRegistrarIP and a parseable
            // externalRegistrarPort appear in the file, so the first file read decides whether
            // this socket exists.
            if(ConfigurationConstants.forwardRegistrationToOtherServer) {
                try {
                    ConfigurationConstants.externalRegistrationSenderSocket = null;
                    // Reuses terSocket when the sender address matches it, again to avoid binding
                    // the same IP and port twice.
                    if (ConfigurationConstants.terBindIPStr.equals(ConfigurationConstants.externalRegistrationSenderIP) && ConfigurationConstants.externalRegistrationSenderPort == terPort) {
                        ConfigurationConstants.externalRegistrationSenderSocket = terSocket;
                    } else {
                        ConfigurationConstants.externalRegistrationSenderSocket = new DatagramSocket(ConfigurationConstants.externalRegistrationSenderPort, InetAddress.getByName(ConfigurationConstants.externalRegistrationSenderIP));
                    }

                    // A receiver is started here only for a separate socket. When the socket is
                    // terSocket, the UDPPacketReceiver that main starts on terSocket already reads
                    // from it.
                    if (terSocket != ConfigurationConstants.externalRegistrationSenderSocket) {
                        ExternalRegistrarReceiver orgReceiver = new ExternalRegistrarReceiver(ConfigurationConstants.externalRegistrationSenderSocket);
                        orgReceiver.start();
                    }

                }catch (Exception ee){
                    // A failure here leaves externalRegistrationSenderSocket null or half set and
                    // does not stop startup.
                    logger.fatal("Exception at creating external Registration sender at ip:" + ConfigurationConstants.externalRegistrationSenderIP + ":" + ConfigurationConstants.externalRegistrationSenderPort);
                }

            }

            // Created last, so readConfigFromFile sees a null manager during the constructor's own
            // call and a non-null one on every later refresh.
            manager = new HeartBeatManager();

        }catch(Exception e){
            logger.debug("Exception:" ,e);
            // Exits with status 0 even on failure. Nothing after this point in the constructor
            // runs.
            System.exit(0);
        }
    }

    /**
     * Pulls settings from the RadiusConfiguration store by numeric id. A null value leaves the
     * current field untouched. Flag ids are parsed as integers where 1 means true and any other
     * number means false, and a non-numeric value is logged and leaves the field unchanged. main
     * calls this once at startup and then every 30 seconds, so changes in the store take effect on
     * the next pass.
     */
    private void readConfigurationFromDB(){
        try {
            RadiusConfiguration radConfig = RadiusConfiguration.getInstance();
            String value = radConfig.getConfigurationValue(61L);
            if (value != null) {
                ConfigurationConstants.expires = value.getBytes();
            }

            value = radConfig.getConfigurationValue(35L);
            if (value != null) {
                try {
                    // Each flag follows the same pattern: for example, "1" sets the field true,
                    // "0" or "2" sets it false, and "yes" throws, is logged, and keeps the
                    // previous value.
                    ConfigurationConstants.doAuthentication = Integer.parseInt(value) == 1;
                } catch (Exception ee) {
                    logger.fatal("Exception at processing Call Authentication  status:", ee);
                }
            }
            value = radConfig.getConfigurationValue(4L);
            if (value != null) {
                try {
                    ConfigurationConstants.playMinutes = (Integer.parseInt(value) == 1);
                } catch (Exception ee) {
                    logger.fatal("Exception at processing Minute IVR status:", ee);
                }
            }
            logger.debug("Minute IVR:"+ConfigurationConstants.playMinutes);
            value = radConfig.getConfigurationValue(56L);
            if (value != null) {
                try {
                    ConfigurationConstants.sendChallengeForRegisterdUser = (Integer.parseInt(value)) == 1;
                } catch (Exception ee) {
                    logger.fatal("Exception at processing send challenge status for registered user:", ee);
                }
            }
            value = radConfig.getConfigurationValue(15L);
            if (value != null) {
                try {
                    ConfigurationConstants.maxTalkTime = Integer.parseInt(value);
                } catch (Exception ee) {
                    logger.fatal("Exception at processing Max Talk Time for a Call:", ee);
                }
            }
            value = radConfig.getConfigurationValue(20L);
            // debug starts at false, so a missing or unparseable id 20 turns packet debugging off
            // on this pass.
            boolean debug=false;
            if (value != null) {
                try {
                    debug =  (Integer.parseInt(value)==1);
                } catch (Exception ee) {
                    logger.fatal("Exception at getting debug  value:", ee);
                }

            }
            try {
                // Acts only on a change. Switching off to on calls PacketLogger.getInstance(), and
                // switching on to off shuts that logger down, so repeated passes with the same
                // value do nothing.
                if (ConfigurationConstants.debug != debug) {
                    if (!ConfigurationConstants.debug) {
                        if (debug) {
                            PacketLogger.getInstance();

                        }
                    } else {
                        if (!debug) {
                            PacketLogger.getInstance().shutDown();
                        }
                    }
                }
            }catch (Exception ee){
                logger.fatal("Exception at Setting debug:", ee);
            }
                // Assigned even when the toggle above threw, so the flag can differ from the
                // logger's actual state after such a failure.
                ConfigurationConstants.debug=debug;

            String logStoreTime = radConfig.getConfigurationValue(16L);
            if (logStoreTime != null) {
                try {
                    ConfigurationConstants.messageLogKeepingTimeIndays = Integer.parseInt(logStoreTime);
                } catch (Exception ee) {
                    logger.fatal("Exception at getting log keeping time :", ee);
                }
            }
            value =  radConfig.getConfigurationValue(18L);
            if(value!=null){
                try {
                    ConfigurationConstants.sendNotify=(Integer.parseInt(value) == 1);
                }catch(Exception ee){
                    logger.fatal("Exception at getting notify send status:",ee);
                }
            }
            value=radConfig.getConfigurationValue( 11L );
            if(value!=null){
                ConfigurationConstants.ivrNumber=value;
            }
            value=radConfig.getConfigurationValue( 47L);
            if(value!=null){
                ConfigurationConstants.rechargeAccessNumber=value;
            }


            value = radConfig.getConfigurationValue(54L);
            if(value!=null){
                try {
                    ConfigurationConstants.logCDRInFile=(Integer.parseInt(value)==1);
                }catch (Exception ee){
                    logger.fatal("Exception at getting cdr logging value:",ee);
                }
            }
            value = radConfig.getConfigurationValue(12L);

            if(value!=null){
                try {
                    ConfigurationConstants.announceSecond=(Integer.parseInt(value)==1);
                }catch (Exception ee){
                    logger.fatal("Exception at getting seconds announcement for minute ivr :",ee);
                }
            }
            value = radConfig.getConfigurationValue(14L);
            if(value!=null){
                try {
                    ConfigurationConstants.announceFractionalMoney=(Integer.parseInt(value)==1);
                }catch (Exception ee){
                    logger.fatal("Exception at getting coin announcement at balance play :",ee);
                }
            }

            // The rotation time is read only when file CDR logging is on. id 54 must therefore be
            // processed before id 55 in this method.
            if(ConfigurationConstants.logCDRInFile){
                value=radConfig.getConfigurationValue( 55L);
                if(value!=null){
                    try {
                        // Minutes are converted to milliseconds with long literals, so the
                        // multiplication is done in long: 15 gives 15 * 60 * 1000 = 900000 ms.
                        ConfigurationConstants.CDRFileRotationTimeInMillis=Integer.parseInt(  value)*60l*1000l;
                    }catch (Exception ee){
                        logger.fatal("Exception at getting cdr file rotation time   value:",ee);
                    }
                }
            }
            value = radConfig.getConfigurationValue( 23L);
            // A value of only spaces is ignored, so the realm keeps the bind IP set in the
            // constructor.
            if(value !=null && value.trim().length()>0){
                try{
                    ConfigurationConstants.realm=value.getBytes();
                }catch (Exception ee){
                    logger.fatal("Exception at getting realm   value:",ee);
                }
            }
            value=radConfig.getConfigurationValue( 57L );
            if(value!=null){
                try{
                    ConfigurationConstants.setFromUserFromDisplayName = (Integer.parseInt( value )==1);
                }catch (Exception ee){
                    logger.fatal("Exception at getting display name as caller ID  value:",ee);
                }
            }
            value=radConfig.getConfigurationValue( 58L );
            if(value!=null){
                try{
                    ConfigurationConstants.setGatewayUserNameAsCallerID = (Integer.parseInt( value )==1);
                }catch (Exception ee){
                    logger.fatal("Exception at getting  fixed caller ID for gateway  value:",ee);
                }
            }

            value = radConfig.getConfigurationValue( 60L );
            if(value!=null){
                try{
                    ConfigurationConstants.allowCallingCardForRegisterdUser = (Integer.parseInt( value )==1);
                }catch (Exception ee){
                    logger.fatal("Exception at getting calling card for registered user  value:",ee);
                }
            }

            value = radConfig.getConfigurationValue( 64L);
            if(value!=null){
                try{
                    // Stored as the entered value times 60, so 5 gives 300.
                    ConfigurationConstants.leaseTimeAtonce=Integer.parseInt(value)*60;
                }catch(Exception ee){
                    logger.fatal("Exception at getting lease time at onece :",ee);
                }
            }

            value = radConfig.getConfigurationValue( 59L);
            if(value!=null){
                try{
                    ConfigurationConstants.checkCallerIDfromPAssertedIdentity=Integer.parseInt(value)==1;
                }catch(Exception ee){
                    logger.fatal("Exception at getting caller id from PAsserted identity  value:",ee);
                }
            }

            value = radConfig.getConfigurationValue( 63L);
            if(value!=null){
                try{
                    // Seconds are converted to milliseconds, so 3 gives 3000. main builds
                    // callBackFireTimer after the first call to this method, using whatever value
                    // is in place at that moment.
                    TimerConstants.CALL_BACK_CALL_DELAYED_INVITE=Integer.parseInt(value)*1000;
                }catch(Exception ee){
                    logger.fatal("Exception at getting callback invite delay time   value:",ee);
                }
            }

            value=radConfig.getConfigurationValue( 62L);
            if(value!=null){
                try{
                    // The inter-digit DTMF timeout, in seconds times 1000; for example, 4 gives
                    // 4000 ms.
                    TimerConstants.DTMF_TIME_OUT= Integer.parseInt( value )*1000;
                }catch (Exception ee){
                    logger.fatal("Exception at getting inter digit timeout  value for DTMF digit:",ee);
                }
            }

            value=radConfig.getConfigurationValue( 24L );
            if(value!=null && value.trim().length()>0){
                ConfigurationConstants.stripFromCallerID=value;
            }

            value = radConfig.getConfigurationValue(78L);
            // Unlike ids 23 and 24, these short codes need only a non-empty value, so whitespace
            // alone is accepted.
            if(value!=null && value.length()>0){
                ConfigurationConstants.callForwardedShortCode = value;
            }

            value = radConfig.getConfigurationValue(79L);
            if(value!=null && value.length()>0){
                ConfigurationConstants.packageDialingShortCode = value;
            }

            value=radConfig.getConfigurationValue( 81L );
            if(value!=null && value.length()>0){
                // This parse and those for ids 85 and 96 have no inner try. A non-numeric value
                // jumps to the outer catch and skips every setting read after it on this pass.
                ConfigurationConstants.delayFailedCDRWriting=Integer.parseInt( value )==1;
            }

            logger.debug("delayed writing:"+ConfigurationConstants.delayFailedCDRWriting);

            value=radConfig.getConfigurationValue( 85L );
            if(value!=null){
                // The ring wait time in seconds is stored as milliseconds, so 30 gives 30000.
                ConfigurationConstants.ringWaitTimeInMillis=Integer.parseInt( value ) * 1000;
            }


            value=radConfig.getConfigurationValue( 86L );
            if(value!=null && value.length()>0){
                ConfigurationConstants.rechargeShortCode=value;
            }

            value=radConfig.getConfigurationValue( 96L );
            if(value!=null && value.length()>0){
                ConfigurationConstants.delaySuccessfulCDRWriting=Integer.parseInt( value )==1;
            }
            // When successful CDR writing is not delayed, the flush interval is forced to 300000
            // ms, which is 5 minutes, and the buffer to 512000. When it is delayed, both fields
            // keep whatever values they already hold.
            if(!ConfigurationConstants.delaySuccessfulCDRWriting)
            {
                ConfigurationConstants.successfulCSVSqlFileFlashTimeInMillis=300000;
                ConfigurationConstants.successfulCSVFileBufferSize=512000;
            }

            logger.debug("delayed successful cdr writing:"+ConfigurationConstants.delaySuccessfulCDRWriting);
        }catch (Exception ex){logger.fatal("Exception in reading configuration  :", ex);}
    }

    /**
     * "-v" prints the name and version and exits. Otherwise, startup runs in a fixed order: shared
     * helpers and the repository, logging, the instance and both configuration sources, worker
     * threads and timers, the extra receiver sockets, the public IP swap, and finally the main org
     * and ter receivers. After startup, the method never returns; it loops every 30 seconds until
     * shutDown exits the process.
     */
    public static void main(String args[]) {

        if(args!=null && args.length>0){
            if(args[0].equalsIgnoreCase("-v")){
                System.out.println( APPLICATION_NAME + " Version "+VERSION+" "+MINOR_VERSION);
                System.exit( 0 );
            }
        }

        try {

            // The scratch buffer for sendSignalMessage is allocated before any sender or receiver
            // thread exists.
            decodedData = new byte[2048];
            Responses.init();

            MessageUtil.setRandomCallIDBytes();

            RepositoryManager.getInstance();
            // Loads log4j settings from log4j.properties in the working directory. The calls above
            // run before this configuration is applied.
            PropertyConfigurator.configure("log4j.properties");
            logger.debug("Starting "+APPLICATION_NAME+" "+VERSION+" .......  ");
            System.out.println("Starting "+APPLICATION_NAME+" "+VERSION+"  ......  ");
            //singleton app
            iTelSwitchApp = new iTelSwitchApplication();
            iTelSwitchApp.readConfigurationFromDB();

            try {
                // parseInt(null) throws NumberFormatException, so a missing id 120 falls into the
                // empty catch and leaves multiterminality off.
                allowMultiterminality=Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(120L))==1;
            }catch(Exception e){

            }
            logger.debug("Multiterminality allowed:"+allowMultiterminality);
            logger.debug("Configuration Loaded from Database");


            // Type 2 sets up the Diameter helper here. Type 1 is handled inside
            // readConfigFromFile, which calls RadiusUtil.getInstance() on every read.
            if (ConfigurationConstants.externalAuthType == 2) {

                DiameterUtil.getInstance();
            }
            // A port of 0 or less leaves socketserver null. shutDown checks for null before
            // stopping it.
            if(ConfigurationConstants.websocketListenPort>0){
                socketserver = WebSocketServer
                        .getInstance();
            }
            // Every processing thread, writer and timer in this block is started before the org
            // and ter receivers at the end of startup.
            RTPPortRequest.getInstance().start();
            AuthProcessor.getInstance().start();
            ImAndPresenceRetransmitter.getInstance().start();
            NotifyMessageSender.getInstance();

            CDRWriter.getInstance().start();
            SuccessfulStopAccountingThread.getInstance().start();
            SuccessfulCDRCSVWriter.getInstance();
            FailedCDRCSVWriter.getInstance().start();

            AuthorizationFailedStopAccountingThread.getInstance().start();

            MediaMsgProcessor.getInstance().start();
            IMProcessor.getInstance().start();

            EventLogger.getInstance().start();

            SIPProcessor.getInstance().start();

            Registrar.getInstance().start();

            // timerArray[i] gets timerStart * 2^i ms. The double from Math.pow is cast back to
            // int, giving 500, 1000, 2000, 4000 and 8000 for the default values.
            timerArray = new Timer[timerSize];
            for (int i = 0; i < timerSize; i++) {
                timerArray[i] = new Timer((int) (timerStart * Math.pow(2, i)));
                timerArray[i].start();
            }


            // Fixed intervals of 500 ms and 400 ms. callAuthTimer, mediaPortTimer and the two
            // timers below are stopped by name in shutDown.
            callAuthTimer = new CallAuthorizationTimer(500);
            callAuthTimer.start();
            mediaPortTimer = new Timer(400);
            mediaPortTimer.start();
            // Built with the callback delay that the first readConfigurationFromDB call left in
            // TimerConstants.
            callBackFireTimer = new Timer(TimerConstants.CALL_BACK_CALL_DELAYED_INVITE);
            callBackFireTimer.start();

            ringingTimeOutTimer = new Timer(TimerConstants.RINGING_TIMEOUT);
            ringingTimeOutTimer.start();

            RegistrationSender.getInstance().start();
            int i = 0;
            try {
                // Binds exactly 20 sockets on orgPort+1 to orgPort+20 at the org bind IP; for
                // example, 5060 gives 5061 through 5080. If any of those ports is taken, including
                // by terSocket on the same IP, the process exits.
                for (i = 0; i < 20; i++) {
                    DatagramSocket createdSocket = null;
                    createdSocket = new DatagramSocket(orgPort + i + 1, InetAddress.getByName(ConfigurationConstants.orgBindIPStr));
                    UDPPacketReceiver orgReceiver = new UDPPacketReceiver(createdSocket);
                    orgReceiver.dynamicKey = true;
                    orgReceiver.start();
                    udpReceiverThreadList.add(orgReceiver);

                }
            } catch (Exception e) {
                logger.debug("Exception:", e);
                System.exit(0);
            }
            // The local bind address is saved before it may be replaced. From here on, orgBindIP
            // and terBindIP hold the advertised signaling public IP, while the sockets stay bound
            // to the original address. The null checks in readConfigFromFile keep later refreshes
            // from undoing this swap.
            ConfigurationConstants.localConfigListeningIP=ConfigurationConstants.orgBindIPStr;
            if(ConfigurationConstants.signalingPublicIP!=null && ! ConfigurationConstants.signalingPublicIP.equals(ConfigurationConstants.orgBindIPStr)){
                ConfigurationConstants.orgBindIP=ConfigurationConstants.signalingPublicIP.getBytes();
                ConfigurationConstants.orgBindIPStr=ConfigurationConstants.signalingPublicIP;
                ConfigurationConstants.terBindIPStr=ConfigurationConstants.signalingPublicIP;
                ConfigurationConstants.terBindIP=ConfigurationConstants.signalingPublicIP.getBytes();
                logger.debug("changed org bind ip to:"+ConfigurationConstants.signalingPublicIP);
            }
            ActiveCall.getInstance();

            SharedSecretDTO dto= null;
            // Looked up with orgBindIPStr after the swap, so the public IP is used when one was
            // configured.
            dto = SharedSecret.getInstance().getSharedSecretDTO(ConfigurationConstants.orgBindIPStr,orgPort);
            if(dto!=null){
                sharedSecretID=dto.sharedSecretID;
            }

            // The main receivers start last. When org and ter share one socket, a single receiver
            // reads it.
            orgUDPPacketReceiver = new UDPPacketReceiver(orgSocket);
            orgUDPPacketReceiver.start();
            if(orgSocket!=terSocket) {
                terUDPPacketReceiver = new UDPPacketReceiver(terSocket);
                terUDPPacketReceiver.start();
            }

            // The TCP receiver exists only when registration forwarding was enabled by the first
            // file read. shutDown checks for null before stopping it.
            if(ConfigurationConstants.forwardRegistrationToOtherServer){
                tcpReceiver=new TCPConnectionReceiver( terPort );
            }
            RunningCallDropThread.getInstance().start();
            IMBroadcast.getInstance().start();
            BuddyAndSubscriptionUpdater.getInstance();
            PushNotificationSenderThread.getInstance().start();
            // Registering at the end means a failure earlier in startup exits through the catch
            // without running shutDown.
            ShutDownService.getInstance().addShutDownListener(iTelSwitchApp);

        }catch(Exception e){
            logger.fatal("Failed to start"+APPLICATION_NAME+" "+VERSION,e);
            System.exit(0);
        }
        logger.debug(APPLICATION_NAME+" "+VERSION+"  started successfully.");
        System.out.println(APPLICATION_NAME+" "+VERSION+"  started successfully.");
        // The refresh interval: 30 seconds expressed in milliseconds.
        long refreshTime= 1000 * 30 ;

        // Each pass logs the state, zeroes the counters, reloads configuration and cleans expired
        // data, then sleeps 30 seconds.
        while (true) {


            logger.debug("Total Received Invite:" + totalInviteReceived);
            logger.debug("toTal invite Forwarded:" + totalInviteProcessed);
            logger.debug("toTal Reg/Pub/Sub Processed:" + totalRegrocessed);
            // The counters are reset right after logging, so the next line shows the traffic of
            // the coming interval only.
            totalRegrocessed = 0;
            totalInviteReceived = 0;
            totalInviteProcessed = 0;
            logger.debug("Refresh Interval: "+refreshTime);
            logger.debug("OrgMap Size: " +QueueManager.m_OrgTable.size());
            logger.debug("TerMap Size: " +QueueManager.m_TerTable.size());
            logger.debug("Reg Queue Size: " +QueueManager.m_RegisterQueue.size());
            logger.debug("NonReg Queue Size: " +QueueManager.m_NonRegisterQueue.size());
            logger.debug("Authorization Queue Size: "+ QueueManager.m_authorizationQueue.size());
            logger.debug("Routing Queue Size: " + QueueManager.m_RoutingQueue.size());
            logger.debug("ActiveCallMap Size: " +QueueManager.m_ActiveCall.size());
            logger.debug("SuccessfulCDR Queue:" + QueueManager.m_successfulStopAccountingQueue.size());
            logger.debug("Failed CDR Queue:" + QueueManager.m_failedStopAccountingQueue.size());
            logger.debug("Duration Heap Size: " +TimerManager.getDurationHeapSize() );
            logger.debug("Push Notification Queue size:"+PushNotificationSenderThread.pushNotificationQueue.size());
            // The guard against zero prints -1 for an interval with no INVITEs or OKs instead of
            // dividing by zero. The totals are reset below, so each average covers one interval.
            logger.debug("Average time for invite forward: "+(SIPProcessor.inviteReceived>0 ?SIPProcessor.INVITETIME/SIPProcessor.inviteReceived:-1) );
            logger.debug("Average time for ok received: "+(SIPProcessor.OKreceived>0? SIPProcessor.OKTime/SIPProcessor.OKreceived:-1) );
            logger.debug("IM Message Queue size:"+QueueManager.m_IMMessageQueue.size());

            logger.debug("DTMF Queue Size: "+DTMFTimerThread.getInstance().getSize());
            logger.debug("AuthAndRouting Queue size: "+ QueueManager.m_authorizationQueue.size());
            logger.debug("Dialog by IMEI Queue size: "+QueueManager.dialogByIMEI.size());
            logger.debug("reg packet Queue size:"+QueueManager.m_regpacketQueue.size());
            logger.debug("buddyAndSubscription Queue size:"+BuddyAndSubscriptionUpdater.m_BuddyAndSubscriptionUpdaterQueue.size());
            logger.debug("pushURLUpdater Queue size:"+PushURLUpdater.getInstance().pushURLQueue.size());
            logger.debug("Last Running Call check time:"+RunningCallDropThread.lastSetUpClearingTime);
            logger.debug("WebSocket Presence Queue Size:"+ QueueManager.webSocketPresenceMessageQueue.size());
            logger.debug("WebSocket IM Queue Size:"+ QueueManager.webSocketIMMessageQueue.size());
            logger.debug("WebSocket Conf Queue Size:"+QueueManager.websocketVideoCallMessageQueue.size());
            logger.debug("Status Notify  Queue Size:"+QueueManager.statusNotifyQueue.size());

            SIPProcessor.requestsReceived = 0;
            SIPProcessor.inviteReceived = 0;
            SIPProcessor.OKreceived = 0;
            SIPProcessor.OKTime = 0;

            // Rereads the file first and the database second, so for any setting both sources
            // touch, such as the realm, the database value wins on each pass.
            iTelSwitchApp.readConfigFromFile(ConfigurationConstants.configFile);
            iTelSwitchApp.readConfigurationFromDB();
            // The registration, publish and video call cleanups run on the loop thread every 30
            // seconds, next to the configuration reload.
            Registrar.getInstance().cleanupExpiredRegistration();
            Registrar.getInstance().cleanupExpiredPublish();
            logger.debug("After cleanup publish called");
            WSMsgProcessor.getInstance().cleanupExpiredPublish();
            VideoCallMsg.getInstance().cleanupUnsuccessfulCalls();

            QosTracker.getInstance().clearMap();
            // Old portability data is cleared only when the portability setting equals 1.
            if(RadiusConfigurationConstants.portabilityEnabled==1){
                PortabilitySubscriptionRepository.getInstance().clearOldData();
            }
            try{
                // An interrupt only cuts the current sleep short. The loop carries on with the
                // next pass.
                Thread.sleep(refreshTime);
            }catch(InterruptedException ee){
            }
        }

    }

    /**
     * Runs when ShutDownService notifies its listeners, and may also be called from
     * readConfigFromFile. It first stops intake and processing threads, then timers and pin
     * timers, then CDR and logging threads. Next it polls every 500 ms until the four running
     * flags clear, then stops the RADIUS services and the WebSocket server, and exits with status
     * 0.
     */
    @Override
    public void shutDown() {
        System.out.println(APPLICATION_NAME+" "+VERSION+"  is going to shutdown.....");
        // Uses the heartbeat manager created at the end of the constructor.
        manager.shutdown();
        IMBroadcast.getInstance().shutdown();
        AuthProcessor.getInstance().shutdown();
        RTPPortRequest.getInstance().shutdown();
        IMProcessor.getInstance().shutdown();
        RegistrationSender.getInstance().shutdown();
        Registrar.getInstance().shutdown();
        NotifyMessageSender.getInstance().shutdown();
        ImAndPresenceRetransmitter.getInstance().shutdown();
        BuddyAndSubscriptionUpdater.getInstance().shutdown();
        callAuthTimer.shutDown();
        callBackFireTimer.shutDown();
        SIPProcessor.getInstance().shutdown();
        // The ter receiver is null when org and ter share a socket, hence the separate null
        // checks.
        if(orgUDPPacketReceiver!=null) {
            orgUDPPacketReceiver.shutdown();
        }
        if(terUDPPacketReceiver!=null) {
            terUDPPacketReceiver.shutdown();
        }
        // Walks the 20 extra receivers that main bound on the ports above orgPort.
        for(int i=0;i<20;i++) {
            UDPPacketReceiver reciver = udpReceiverThreadList.get(i);
            if (reciver != null) {
                reciver.shutdown();
            }
        }
        mediaPortTimer.shutDown();
        MediaMsgProcessor.getInstance().halt();
        if (tcpReceiver!=null) {
            tcpReceiver.shutdown();
        }
        for (int i = 0; i < timerSize; i++) {
            timerArray[i].shutDown();
        }
        ringingTimeOutTimer.shutDown();
        // Stops every pin timer built by readConfigFromFile. Their queues stay in
        // TimerManager.pinTimerQueueByTimeOut.
        for(int t=0; t < pinTimerList.size(); t++) {
            pinTimerList.get( t ).shutDown();
        }
        // The CDR and stop-accounting threads are told to stop last among the workers, after
        // intake has ended.
        SuccessfulStopAccountingThread.getInstance().shutdown();
        SuccessfulCDRCSVWriter.getInstance().shutDown();
        FailedCDRCSVWriter.getInstance().shutDown();
        AuthorizationFailedStopAccountingThread.getInstance().shutdown();
        CDRWriter.getInstance().shutdown();
        PacketLogger.getInstance().shutDown();
        EventLogger.getInstance().shutDown();
        RunningCallDropThread.getInstance().shutdown();
         // The loop has no time limit. The process exits only once CDRWriter, both stop-accounting
         // threads and the successful CSV writer all report running as false.
         while(CDRWriter.running ||SuccessfulStopAccountingThread.running || FailedStopAccountingThread.running || SuccessfulCDRCSVWriter.running) {
            try {
                Thread.sleep(500);

            }catch (Exception e) {

            }
        }
         // Matches the type 1 branch in readConfigFromFile, where the RADIUS helper was created.
         if(ConfigurationConstants.externalAuthType == 1) {
            //shutdown all radius services here
            RadiusUtil.getInstance().shutdownAllRadiusServerice();
        }
         if(socketserver!=null){
             socketserver.shutdown();
         }
        logger.debug(APPLICATION_NAME+" "+VERSION+" shutting down successfully.");
        System.out.println(APPLICATION_NAME+" "+VERSION+"  shutting down successfully.");
        // Ends the JVM here, which also ends the endless loop in main.
        System.exit(0);
    }

    /**
     * Loads the properties file: once from the constructor and again on every 30-second pass. Some
     * values, such as the bind IPs, the public signaling IP and the byte forms of the ports, are
     * taken only when their field is still null, so edits to them after startup have no effect.
     * Others are replaced on every pass. A missing file calls shutDown. Any exception skips the
     * rest of the file for that pass and is logged, and the stream is closed in finally.
     */
    public void readConfigFromFile(String fileName) {
        FileInputStream fin = null;
        try {
            Properties prop = new Properties();
            File posFile = new File(fileName);
            // Settings are applied only when the file exists; the else branch at the end handles a
            // missing file.
            if (posFile.exists()) {
                fin = new FileInputStream(fileName);
                prop.load(fin);
                if (prop.containsKey("orgBindIP")) {
                    // A value already set is kept. This preserves the public IP that main writes
                    // into these fields after startup.
                    if(ConfigurationConstants.orgBindIP==null) {
                        ConfigurationConstants.orgBindIPStr = prop.getProperty("orgBindIP");
                        ConfigurationConstants.orgBindIP = ConfigurationConstants.orgBindIPStr.getBytes();
                    }
                } else {
                    logger.fatal("No  Org Bind IP in Configuration File");
                }
                if (prop.containsKey("signalingPublicIP")) {
                    if(ConfigurationConstants.signalingPublicIP==null) {
                        ConfigurationConstants.signalingPublicIP = prop.getProperty("signalingPublicIP");
                        logger.debug("Signaling public ip is:" + ConfigurationConstants.signalingPublicIP);
                    }
                } else {
                    logger.fatal("No  signaling public IP in Configuration File");
                }
                if (prop.containsKey("orgBindPort")) {
                    String bindPort = prop.getProperty("orgBindPort");
                    // The int port is replaced on every read, while the byte form keeps its first
                    // value.
                    orgPort = Integer.parseInt(bindPort);
                    if(ConfigurationConstants.orgBindPort==null) {
                        ConfigurationConstants.orgBindPort = bindPort.getBytes();
                    }
                } else {
                    logger.fatal("No Org  Bind Port in Configuration File");
                }
                if (prop.containsKey("terBindIP")) {
                    if(ConfigurationConstants.terBindIP==null) {
                        ConfigurationConstants.terBindIPStr = prop.getProperty("terBindIP");
                        ConfigurationConstants.terBindIP = ConfigurationConstants.terBindIPStr.getBytes();
                    }
                } else {
                    logger.fatal("No Ter Bind IP in Configuration File");
                }
                if (prop.containsKey("terBindPort")) {
                    String terBindPort = prop.getProperty("terBindPort");
                    terPort = Integer.parseInt(terBindPort);
                    if(ConfigurationConstants.terBindPort==null) {
                        ConfigurationConstants.terBindPort = terBindPort.getBytes();
                    }
                } else {
                    logger.fatal("No Bind Port in Configuration File");
                }
                // Parses "ip:port;ip:port" into the parallel media tables. Two entries give
                // mediaLength 2. An entry without a colon, a non-numeric port or an eleventh entry
                // throws into the outer catch, which skips the rest of the file on this pass.
                if (prop.containsKey("mediaNode")) {
                    int tempMediaLength = 0;
                    String mediaIpStr = prop.getProperty("mediaNode");

                    StringTokenizer stk = new StringTokenizer(mediaIpStr, ";");
                    while (stk.hasMoreTokens()) {
                        String ipAndPort[] = stk.nextToken().split(":");
                        byte[] ip = ipAndPort[0].getBytes();
                        int port = Integer.parseInt(ipAndPort[1]);
                        mediaIPByte[tempMediaLength] = ip;
                        mediaIPInet[tempMediaLength] = InetAddress.getByName(ipAndPort[0]);
                        mediaPort[tempMediaLength]= port;
                        tempMediaLength++;
                    }
                    mediaLength = tempMediaLength;

                    logger.debug("Current Media Nodes:");
                    for (int i = 0; i < mediaLength; i++) {
                        logger.debug(new String(mediaIPByte[i])+':'+mediaPort[i]);
                    }
                } else {
                    logger.fatal("No media node IP in Configuration File");
                }
                // The public IP count must equal the media node count. On a mismatch, startup
                // exits and a later refresh calls shutDown.
                if (prop.containsKey("mediaProxyPublicIP")) {
                    int tempMediaLength = 0;
                    String mediaIpStr = prop.getProperty("mediaProxyPublicIP");

                    StringTokenizer stk = new StringTokenizer(mediaIpStr, ";");
                    if(stk.countTokens()!=mediaLength){
                        logger.debug("Media public IP count is not equal to media node's IP");
                        if(manager==null){
                            System.exit(0);
                        }
                        shutDown();
                    }
                    while (stk.hasMoreTokens()) {
                        String ip = stk.nextToken();
                        mediaPublicIPByte[tempMediaLength] = ip.getBytes();
                        tempMediaLength++;
                    }

                    logger.debug("Current Media public IP's  Nodes:");
                    for (int i = 0; i < tempMediaLength; i++) {
                        logger.debug(new String(mediaPublicIPByte[i]));
                    }

                } else {
                    logger.fatal("No Public media node IP in Configuration File setting media ip as public IP");
                    // From here on, both names refer to one array, so the public addresses handed
                    // out are the private node addresses.
                    mediaPublicIPByte= mediaIPByte;
                }

                if (prop.containsKey("mediaListenPort")) {
                    String localMediaListenPortStr = prop.getProperty("mediaListenPort");
                    localMediaListenPort= Integer.parseInt(localMediaListenPortStr);
                } else {
                    logger.fatal("No Media Listen  Port in Configuration File");
                }
                if (prop.containsKey("mediaListenIP")) {
                    String localMediaListenIPStr = prop.getProperty("mediaListenIP");
                    localMediaListenIP= InetAddress.getByName(localMediaListenIPStr);
                } else {
                    logger.fatal("No Media Listen IP in Configuration File");
                }
                if (prop.containsKey("registraionSenderBindPort")) {
                    String regSenderBindPortStr = prop.getProperty("registraionSenderBindPort");
                    regSenderBindPort = Integer.parseInt(regSenderBindPortStr);
                } else {
                    logger.fatal("No Registration Sender Bind Port in Configuration File");
                }
                // each read replaces the list: a peer taken out of the file is refused
                ArrayList<InetAddress> regReceivers = new ArrayList<InetAddress>();
                if (prop.containsKey("registrationReceiverIPList")) {
                    String regReceiverIP = prop.getProperty("registrationReceiverIPList");
                    StringTokenizer stk = new StringTokenizer(regReceiverIP, ";");
                    while (stk.hasMoreTokens()) {
                        regReceivers.add(InetAddress.getByName(stk.nextToken()));
                    }
                } else {
                    logger.debug("No Registration Receivers IP  in Configuration File");
                }
                regReceiverIPInetAddress = regReceivers;
                // Only "yes", in any case, turns recording on. A missing key falls back to noStr.
                ConfigurationConstants.recordMedia = prop.getProperty("recordMedia", ConfigurationConstants.noStr).equalsIgnoreCase("yes");
                if (prop.containsKey("byteSaverHeader")) {
                    String byteSaverSenderHeaderStr = prop.getProperty("byteSaverHeader");
                    if (byteSaverSenderHeaderStr != null) {
                        // Requires a 0x or 0X prefix and an even total length. For example,
                        // "0x1A2B" becomes the two bytes 0x1A and 0x2B, while a missing prefix
                        // keeps the previous header and logs.
                        if ((byteSaverSenderHeaderStr.startsWith("0x") || byteSaverSenderHeaderStr.startsWith("0X")) && (byteSaverSenderHeaderStr.length() % 2 == 0)) {
                            byteSaverSenderHeaderStr = byteSaverSenderHeaderStr.substring(2);
                            ConfigurationConstants.byteSaverHeader = convertHexToString(byteSaverSenderHeaderStr);
                        } else {
                            logger.debug("Invalid New Byte Saver Sender Header. Setting Old value :" + new String(ConfigurationConstants.byteSaverSenderHeader));
                        }
                    } else {
                        logger.debug("Invalid New Byte Saver Sender Header. Setting Old value :" + new String(ConfigurationConstants.byteSaverSenderHeader));
                    }
                }

                String byteSaverKeys = prop.getProperty("signalingKeys");
                if (byteSaverKeys != null) {
                    // Same hex rule as the header. Only the decoded length is logged, never the
                    // key bytes.
                    if ((byteSaverKeys.startsWith("0x") || byteSaverKeys.startsWith("0X")) && (byteSaverKeys.length() % 2 == 0)) {
                        byteSaverKeys = byteSaverKeys.substring(2);
                        ConfigurationConstants.byteSaverKeys = convertHexToString(byteSaverKeys);
                        logger.debug("Byte Saver Keys loaded, length:" + ConfigurationConstants.byteSaverKeys.length);
                    } else {
                        logger.debug("Invalid New Signaling Keys.");
                    }
                }

                ConfigurationConstants.CDRFilePath = prop.getProperty ("cdrFilePath" ,ConfigurationConstants.CDRFilePath);
                // mkdir creates only the last folder level and its result is not checked. The
                // parent path has to exist already.
                File cdrFolder = new File( ConfigurationConstants.CDRFilePath );
                if( ! cdrFolder.exists() ){
                    cdrFolder.mkdir();
                }
                String tempCDRFilePath = prop.getProperty("tempCDRFilePath");
                if (tempCDRFilePath != null) {
                    ConfigurationConstants.TempCDRFilePath = tempCDRFilePath;
                }
                File tempcdrFolder = new File( ConfigurationConstants.TempCDRFilePath );
                if( ! tempcdrFolder.exists() ){
                    tempcdrFolder.mkdir();
                }

                String tempcsvPath = prop.getProperty("debugAndCDRcsvPath");
                if (tempcsvPath != null) {
                    ConfigurationConstants.debugAndCdrCSVFolder = tempcsvPath;
                }
                File temptempcsvPathFolder = new File( ConfigurationConstants.debugAndCdrCSVFolder );
                if( ! temptempcsvPathFolder.exists() ){
                    temptempcsvPathFolder.mkdir();
                }
                // The processed folder path is the CSV folder string with the extension appended
                // directly, so the folder value needs its own trailing separator if one is wanted.
                File processedCDRFolder = new File( ConfigurationConstants.debugAndCdrCSVFolder + ConfigurationConstants.debugAndCdrCSVProcessedFolderExtension );
                if( ! processedCDRFolder.exists() ){
                    processedCDRFolder.mkdir();
                }

                String tempsuccessfulSQLPath = prop.getProperty("successfulSQLPath");
                if (tempsuccessfulSQLPath != null) {
                    ConfigurationConstants.successfulCdrCSVFolder = tempsuccessfulSQLPath;
                }

                File tempsuccessfulSQLPathFolder = new File(ConfigurationConstants.successfulCdrCSVFolder);
                if( ! tempsuccessfulSQLPathFolder.exists() ){
                    tempsuccessfulSQLPathFolder.mkdir();
                }

                File processedSuccessfulCDRFolder = new File( ConfigurationConstants.successfulCdrCSVFolder + ConfigurationConstants.debugAndCdrCSVProcessedFolderExtension );
                if( ! processedSuccessfulCDRFolder.exists() ){
                    processedSuccessfulCDRFolder.mkdir();
                }


                // The count is captured before it is reparsed, so the code below can tell whether
                // the number of pin timers must grow or shrink.
                int oldMaxNumberOftime= ConfigurationConstants.maxNumberOfRestransmissionForPinCall;

                String maxNumberOfInviteRetransmission = prop.getProperty("maxNumberOfInviteRetransmissionForPinCall");
                if(maxNumberOfInviteRetransmission!=null){
                    try{
                        ConfigurationConstants.maxNumberOfRestransmissionForPinCall =Integer.parseInt(  maxNumberOfInviteRetransmission );
                    }catch(Exception ee){
                        logger.debug("Exception at setting max Number of Invite Retransmission for pin call....setting default 8 times:",ee);
                        ConfigurationConstants.maxNumberOfRestransmissionForPinCall = 8;
                    }
                }
                // The timing parameters load only while no pin timer exists, so they are fixed
                // after the first read. That keeps recomputed cumulative timeouts identical on
                // later passes. A parse error falls back to 1000 ms, 100 ms and 200 ms
                // respectively.
                if(pinTimerList.size()==0) {
                    String maxInviteRetransmissionTimeOut = prop.getProperty("maxInviteRetransmissionTimeOutForPinCallInMS");
                    if (maxInviteRetransmissionTimeOut != null) {
                        try {
                            ConfigurationConstants.maxInviteRetransmissionTimeOutTimeForPinCall = Integer.parseInt(maxInviteRetransmissionTimeOut);
                        } catch (Exception ee) {
                            logger.debug("Exception at setting max Number of Invite Retransmission for pin call....setting default 1 sec:", ee);
                            ConfigurationConstants.maxInviteRetransmissionTimeOutTimeForPinCall = 1000;
                        }
                    }
                    String minInviteRetransmissionTimeOut = prop.getProperty("minInviteRetransmissionTimeOutForPinCallInMS");
                    if (minInviteRetransmissionTimeOut != null) {
                        try {
                            ConfigurationConstants.minInviteRetransmissionTimeOutTimeForPinCall = Integer.parseInt(minInviteRetransmissionTimeOut);
                        } catch (Exception ee) {
                            logger.debug("Exception at setting min  Number of Invite Retransmission for pin call....setting default 100 ms:", ee);
                            ConfigurationConstants.minInviteRetransmissionTimeOutTimeForPinCall = 100;
                        }
                    }

                    String multiplierForEachIteration = prop.getProperty("timeToIncreaseDecreaseForEachRetransmissionInMS");
                    if (multiplierForEachIteration != null) {
                        try {
                            ConfigurationConstants.increaseRetransmissionTimeAtEachRetransmission = Integer.parseInt(multiplierForEachIteration);
                        } catch (Exception ee) {
                            logger.debug("Exception at setting increase/decrease timer for  Invite Retransmission for pin call....setting default 200 ms:", ee);
                            ConfigurationConstants.increaseRetransmissionTimeAtEachRetransmission = 200;
                        }
                    }
                }
                int k=1;
                int timeOut=500;

                // one pin timer per retransmission step, keyed by its cumulative timeout
                if( pinTimerList.size()==0 ||oldMaxNumberOftime < ConfigurationConstants.maxNumberOfRestransmissionForPinCall ) {
                    // Builds count-1 cumulative timeouts starting from 500. With step 200, cap
                    // 1000 and count 8, this gives 700, 1100, 1700, 2500, 3500, 4500 and 5500 ms,
                    // and timers numbered 2 to 8.
                    for (k = 1; k < ConfigurationConstants.maxNumberOfRestransmissionForPinCall; k++) {
                        int time = k * ConfigurationConstants.increaseRetransmissionTimeAtEachRetransmission;
                        // A positive step grows the wait by k*step, capped at the maximum. For
                        // example, k=6 gives 1200, which is cut to 1000.
                        if(ConfigurationConstants.increaseRetransmissionTimeAtEachRetransmission>0){
                            if(time>ConfigurationConstants.maxInviteRetransmissionTimeOutTimeForPinCall){
                                time=ConfigurationConstants.maxInviteRetransmissionTimeOutTimeForPinCall;
                            }
                        }else{
                            // A zero or negative step shrinks the wait from 500, floored at the
                            // minimum. Step -100 with minimum 100 gives 400, 300, 200, 100, then
                            // 0, which is raised to 100.
                            time =time + 500;
                            if(time< ConfigurationConstants.minInviteRetransmissionTimeOutTimeForPinCall){
                                time = ConfigurationConstants.minInviteRetransmissionTimeOutTimeForPinCall;
                            }
                        }
                        // timeOut is the running total, so each timer fires at the sum of all the
                        // waits before it.
                        timeOut = timeOut + time;
                      // A timeout already in the map is skipped. On growth, the rerun from k=1
                      // therefore adds timers only for the new steps.
                      if( TimerManager.pinTimerQueueByTimeOut.get( timeOut )==null){
                          LinkedBlockingQueue<TimeOutElement> queue = new LinkedBlockingQueue<TimeOutElement>();
                          TimerManager.pinTimerQueueByTimeOut.put( timeOut,queue);
                          PinTimer pinTimer = new PinTimer( timeOut, k+1);
                          pinTimer.start();
                          pinTimerList.add( pinTimer );
                      }
                    }
                    // The last cumulative value becomes the invite route timeout: 5500 ms in the
                    // example above.
                    ConfigurationConstants.inviteRouteTimeOutForPinCall = timeOut;
                }

                // Shrinking removes one timer per unit of decrease, newest first, and drops its
                // queue. Going from 8 to 5 removes the 4500, 5500 and 3500 timers, leaving 2500 as
                // the route timeout.
                if(oldMaxNumberOftime > ConfigurationConstants.maxNumberOfRestransmissionForPinCall && pinTimerList.size() > ConfigurationConstants.maxNumberOfRestransmissionForPinCall){
                    logger.debug("old number of time:"+oldMaxNumberOftime);
                    logger.debug("current  number of time:"+ConfigurationConstants.maxNumberOfRestransmissionForPinCall);
                    for(int i=oldMaxNumberOftime; i > ConfigurationConstants.maxNumberOfRestransmissionForPinCall; i--){
                        logger.debug("removing timer:"+(i-1));
                        PinTimer timer = pinTimerList.remove( pinTimerList.size() - 1 );
                        timer.shutDown();
                        TimerManager.pinTimerQueueByTimeOut.remove( timer.timeOutInterval );
                    }
                    ConfigurationConstants.inviteRouteTimeOutForPinCall = pinTimerList.get( pinTimerList.size() - 1 ).timeOutInterval;
                }

                logger.debug(" invite time out for pin call:" + ConfigurationConstants.inviteRouteTimeOutForPinCall);

                // Seconds are stored as milliseconds. A bad value sets 5000.
                String pushSend = prop.getProperty("pushSendTimeForNoResponseCallInSec");
                if(pushSend!=null){
                    try{
                        ConfigurationConstants.pushSendTimeForNoResponseCallInSec =Integer.parseInt(  pushSend)*1000;
                    }catch(Exception ee){
                        logger.debug("Exception at setting push send time for invite retransmission  for pin call....setting default 5 sec:",ee);
                        ConfigurationConstants.pushSendTimeForNoResponseCallInSec = 5000;
                    }
                }

                String maxMessageRetransmissionTime = prop.getProperty("maxNumberOfMessageRetransmissionTimes");
                if(maxMessageRetransmissionTime!=null){
                    try{
                        ConfigurationConstants.numberOfTimesToRetransmitMessage =Integer.parseInt(  maxMessageRetransmissionTime);
                    }catch(Exception ee){
                        logger.debug("Exception at setting max Number of Message  Retransmission ....setting default 10 times:",ee);
                        ConfigurationConstants.numberOfTimesToRetransmitMessage = 10;
                    }
                }

                // These yes/no keys are assigned on every read, so removing a key from the file
                // turns its flag off on the next pass.
                String value = prop.getProperty("registrationDebug");
                boolean debug = (value!=null &&value.equalsIgnoreCase("yes"));
                ConfigurationConstants.enableRegisterDebug=debug;
                logger.debug(" registration debug:" + ConfigurationConstants.enableRegisterDebug);

                value = prop.getProperty("sendRingingForPushCall");
                ConfigurationConstants.sendRigingForPushCall =(value!=null &&value.equalsIgnoreCase("yes"));
                logger.debug(" Ringing for push call:" + ConfigurationConstants.sendRigingForPushCall);

                value=prop.getProperty("sendAutomaticOnlineOfflineNotification");
                ConfigurationConstants.sendAutomaticOnlineOfflineNotification=value !=null && value.equalsIgnoreCase( "yes" );
                logger.debug(" Send Automatic Online Offline notification to All:"+ConfigurationConstants.sendAutomaticOnlineOfflineNotification);

                 value=prop.getProperty("dialedNumberFromReqURI");
                ConfigurationConstants.dialedNumberFromRequestURI=value !=null && value.equalsIgnoreCase( "yes" );
                logger.debug(" Dialed Number from Request URI:"+ConfigurationConstants.dialedNumberFromRequestURI);


                value= prop.getProperty("appInstallNotificationMessage");
                if(value !=null){
                    ConfigurationConstants.imAppInstallNotificationMessage=value;
                }


                // A non-numeric value keeps the previous type.
                value = prop.getProperty("externalAuthType");
                if (value != null) {
                    try {
                        ConfigurationConstants.externalAuthType = Integer.parseInt(value);
                    } catch (Exception ee){}
                }
                logger.debug(" External Auth Type :"+ConfigurationConstants.externalAuthType);

                // getInstance runs on every read while the type is 1, not just at startup.
                if (ConfigurationConstants.externalAuthType == 1) {
                    RadiusUtil.getInstance();
                }


                // Unlike the flags above, these keys change their field only when present and
                // non-blank. Removing them keeps the last value.
                value = prop.getProperty("sendBroadCastMessage");
                if (value != null && value.trim().length() > 0) {
                    ConfigurationConstants.sendBroadCastMessage=value.equalsIgnoreCase("yes");
                }

                value = prop.getProperty("enableCodecConversion");
                if (value != null && value.trim().length() > 0) {
                    ConfigurationConstants.enableCodecConversion=value.equalsIgnoreCase("yes");
                }


                value = prop.getProperty("enableIMEIRestriction");
                if (value != null && value.trim().length() > 0) {
                    ConfigurationConstants.enableIMEIRestriction=value.equalsIgnoreCase("yes");
                }
                value = prop.getProperty(ConfigurationConstants.IMEI_VERIFICATION);
                ConfigurationConstants.imeiVerification = value != null && value.equalsIgnoreCase("yes");


                value = prop.getProperty("switchMediaAtSendReciveRatioBelow");
                if (value != null && value.trim().length() > 0) {
                   ConfigurationConstants.switchMediaBelowSendReceiveRatio= Integer.parseInt( value );
                }
                value = prop.getProperty("voiceMailExtension");
                if (value != null) {
                    ConfigurationConstants.voicemailShortCode = value;
                }
                value = prop.getProperty("voiceMailRecordingTime");
                if (value != null) {
                    ConfigurationConstants.voiceMailDuration=Integer.parseInt( value );
                }

                value = prop.getProperty("voiceMailStoreLocation");
                if (value != null) {
                    ConfigurationConstants.voiceMailStoreLocation=value;
                }
                value= prop.getProperty("insertRegHistoryWithoutLocation");
                ConfigurationConstants.insertRegHistoryWithoutLocation=value!=null && value.equalsIgnoreCase("yes");


                String prefixBeforeNumber = (String) prop.get("addPrefixBeforePortableNumber");
                if(prefixBeforeNumber!=null && prefixBeforeNumber.trim().length() >0 ){
                    ConfigurationConstants.addPrefixBeforePortableNumber=prefixBeforeNumber;
                }


                // Forwarding is switched on only when the IP and a numeric port are both present.
                // A bad port clears the IP and port but leaves the flag as it was. No branch here
                // sets forwarding back to false.
                value = prop.getProperty("externalRegistrarIP");
                if (value != null && value.trim().length() > 0) {
                    ConfigurationConstants.externalRegistrarIP = value;
                    value = prop.getProperty("externalRegistrarPort");
                    if (value != null && value.trim().length() > 0) {
                        try {
                            ConfigurationConstants.externalRegistrarPort = Integer.parseInt(value);
                            ConfigurationConstants.forwardRegistrationToOtherServer = true;
                        }
                        catch (Exception ee) {
                            ConfigurationConstants.externalRegistrarIP = null;
                            ConfigurationConstants.externalRegistrarPort = 0;
                        }
                    }

                    // The sender IP also becomes the outbound proxy unless an explicit
                    // outboundProxy key follows.
                    value = prop.getProperty("externalRegistrationSenderIP");
                    if (value != null && value.trim().length() > 0) {
                        ConfigurationConstants.externalRegistrationSenderIP = value;
                        ConfigurationConstants.outboundProxy=value;
                        value = prop.getProperty("externalRegistrationSenderPort");
                        if (value != null && value.trim().length() > 0) {
                            try {
                                ConfigurationConstants.externalRegistrationSenderPort = Integer.parseInt(value);
                            }
                            catch (Exception ee) {

                            }
                        }
                     // The outboundProxy key is consulted only when a sender IP is configured.
                     value = prop.getProperty("outboundProxy");
                        if (value != null && !value.isEmpty()) {
                            ConfigurationConstants.outboundProxy= value;
                        }
                    }
                }



                value = prop.getProperty(ConfigurationConstants.WEBSOCKET_LISTEN_PORT);
                if(value!=null && !value.isEmpty()){
                    try{
                        ConfigurationConstants.websocketListenPort =Integer.parseInt( value );
                        logger.debug("websocket listen port:"+ConfigurationConstants.websocketListenPort);
                    }catch(Exception ee){
                        logger.fatal("invalid wbesoket listen port:",ee);
                    }
                }
                // Accepts exactly "yes", "1" or "true", case-sensitive. Nothing here sets SSL back
                // to false.
                value=prop.getProperty( ConfigurationConstants.SSL);
                if(value!=null && !value.isEmpty()){
                    if(value.equals("yes") || value.equals("1") || value.equals( "true" )){
                        ConfigurationConstants.isSSL=true;
                    }
                }

                value=prop.getProperty( ConfigurationConstants.JKS_ALIAS);
                if(value!=null && !value.isEmpty()){
                    ConfigurationConstants.jks_alias= value;

                }
                value=prop.getProperty( ConfigurationConstants.JKS_FILENAME );
                if(value!=null && !value.isEmpty()){
                    ConfigurationConstants.jks_filename= value;

                }
                value=prop.getProperty( ConfigurationConstants.JKS_PASSWORD);
                if(value!=null && !value.isEmpty()){
                   ConfigurationConstants.jks_pw= value;

                }

                value = prop.getProperty("localConfigListeningPort");
                if (value != null && value.trim().length() > 0) {
                   try {
                       ConfigurationConstants.localConfigListeningPort= Integer.parseInt( value );
                   }catch(Exception e){}
                }
                value=prop.getProperty( ConfigurationConstants.REMOVE_FROM_CALLER_ID_BDIX_CALL );
                if(value!=null && !value.isEmpty()){
                     ConfigurationConstants.removeFromCallerIDForBDIXCall= value;
                }
                value=prop.getProperty( ConfigurationConstants.ADD_TO_CALLER_ID_BDIX_CALL);
                if(value!=null && !value.isEmpty()){
                    ConfigurationConstants.addToCallerIDForBDIXCall= value;
                }
                // A missing key means false. Only a change acts: false to true starts the
                // successful CDR directory watcher, and true to false shuts it down.
                value=prop.getProperty( "writeDelayedCDRToDB");
                boolean writeToDB = false;
                if (value != null && value.trim().length() > 0) {
                    writeToDB=value.equalsIgnoreCase("yes");
                }
                // Compares against the previous pass's value before overwriting it, so the watcher
                // is started or stopped once per change.
                if(!ConfigurationConstants.writeDelayedCDRToDB) {
                    if (writeToDB) {
                        DirectoryWatcherSuccessfulCDR.getInstance().start();
                    }
                }
                else {
                    if (!writeToDB) {
                        DirectoryWatcherSuccessfulCDR.getInstance().shutDown();
                    }
                }
                ConfigurationConstants.writeDelayedCDRToDB=writeToDB;

                // Same transition logic for failed CDRs and their directory watcher.
                value=prop.getProperty("writeDelayedFailedCDRToDB");
                writeToDB = false;
                if (value != null && value.trim().length() > 0) {
                    writeToDB=value.equalsIgnoreCase("yes");
                }
                if(!ConfigurationConstants.writeDelayedFailedCDRToDB) {
                    if (writeToDB) {
                        DirectoryWatcherNIO.getInstance().start();
                    }
                }
                else {
                    if (!writeToDB) {
                        DirectoryWatcherNIO.getInstance().shutDown();
                    }
                }
                ConfigurationConstants.writeDelayedFailedCDRToDB=writeToDB;

                value = prop.getProperty( "skipRecordOfOnNetCall" );
                if(value!=null && !value.isEmpty()){
                     ConfigurationConstants.skipRecordOfOnNetCall= value.equalsIgnoreCase( "yes" );
                }
                value = prop.getProperty( "debugWebSocket" );
                if(value!=null && !value.isEmpty()){
                    ConfigurationConstants.debugWsMessage= value.equalsIgnoreCase( "yes" );
                }

                // Parses "host:port;host:port" into an array sized by the entry count. A value
                // made only of separators splits to length 0 and yields null. A bad port throws
                // after the new array has been assigned, which leaves it partly filled.
                value=prop.getProperty( "callSignalingIPAndPort" );
                if(value!=null && !value.isEmpty()) {
                    try {
                        String[] ipAndPorts = value.split(";");
                        if (ipAndPorts != null && ipAndPorts.length > 0) {
                            callSwitchIps = new InetSocketAddress[ipAndPorts.length];
                            for (int i = 0; i < ipAndPorts.length; i++) {
                                String ipAndPort[] = ipAndPorts[i].split(":");
                                if (ipAndPort.length == 2) {
                                    InetSocketAddress address = new InetSocketAddress(ipAndPort[0], Integer.parseInt(ipAndPort[1]));
                                    callSwitchIps[i] = address;
                                }
                            }
                        }
                        else {
                            callSwitchIps = null;
                        }
                    } catch (Exception ee) {
                        logger.fatal("Exception at reading call signaling IP and port:", ee);
                    }
                }

                value=prop.getProperty( "imSignalingIPAndPort");
                if(value!=null && !value.isEmpty()) {
                    try {
                            // A single host:port pair. Anything other than exactly two parts keeps
                            // the previous address.
                            String ipAndPort[] = value.split(":");
                            if (ipAndPort != null && ipAndPort.length > 0) {
                                if (ipAndPort.length == 2) {
                                    InetSocketAddress address = new InetSocketAddress(ipAndPort[0], Integer.parseInt(ipAndPort[1]));
                                    imSwitchIPAddress = address;
                                }
                            }
                            else {
                                imSwitchIPAddress = null;
                            }
                    } catch (Exception ee) {
                        logger.fatal("Exception at reading call signaling IP and port:", ee);
                    }
                }

                value = prop.getProperty("rejectIMMessage");
                if(value!=null && value.trim().length()>0){
                    try {

                        ConfigurationConstants.rejectIMMessage =  value.equalsIgnoreCase("yes");
                    }catch(Exception e){}
                }

            } else {
                // Without the file, shutDown is called.
                logger.debug("Configuration file '" + fileName + "' does not found.");
                this.shutDown();
            }

        } catch (Exception ee) {
            // A failure anywhere above ends this pass. Settings already applied keep their new
            // values, and later ones keep their old values.
            logger.fatal("Exception in reading configuration file :",ee);
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (Exception p) {
                    logger.fatal("Error while closeing configuration file:" + p.getMessage(), p);
                }
            }
        }
    }

    /**
     * Sends a prepared packet on the given socket. When debug is on, it also records a copy: to
     * m_packetQueue when a session ID is given, otherwise to the debug log when registration
     * debugging is on. A null packet or a MY_STATUS other than 1 returns without sending. Send and
     * logging errors are logged and not rethrown.
     */
    public static void sendSignalMessage(DatagramSocket senderSocket, DatagramPacket packet, String sessionID, short direction) {
            if (packet == null) {
                return;

            }
            // No packet leaves this node unless the heartbeat status is 1.
            if(HeartBeatConstant.MY_STATUS != 1){
                logger.debug("Not sending the message as My status is :"+HeartBeatConstant.MY_STATUS);
                return;
            }
            try {
                senderSocket.send(packet);
                // With debug on, a null session ID is logged only when registration debugging is
                // enabled.
                if (ConfigurationConstants.debug && (sessionID != null || ConfigurationConstants.enableRegisterDebug)) {
                    byte []packetData=packet.getData();
                    int packetLength= packet.getLength();
                    PacketLoggerDTO pdto = new PacketLoggerDTO();
                    // A packet that starts with the ByteSaver sender header is decoded into a
                    // buffer the size of the packet buffer, so the log shows readable content
                    // rather than the encoded bytes sent.
                    if(ByteSaver.getInstance().isByteSaverSenderHeader(packetData,0)) {
                        byte[] oldData = new byte[packetData.length];
                        int decodedLength = ByteSaver.getInstance().decodeSentData(packetData, 0, packetLength, oldData, 0, false);
                        if (ByteSaver.getInstance().isByteSaverHeader(oldData, 0)) {
                            // When the first decode still yields a ByteSaver header, the original
                            // packet is decoded again with the flag set to true into the shared
                            // 2048-byte decodedData.
                            decodedLength = ByteSaver.getInstance().decodeSentData(packetData, 0, packetLength, decodedData, 0,true);
                            pdto.m_content = MessageUtil.copy(decodedData, 0, decodedLength);
                        } else {
                            pdto.m_content = MessageUtil.copy(oldData, 0, decodedLength);
                        }
                    }else {

                        pdto.m_content = MessageUtil.copy(packetData, 0, packetLength);
                    }

                    // With a session ID, the copy is queued with call ID, direction, time and both
                    // endpoints. Without one, it goes to the debug log.
                    if(sessionID!=null){
                        pdto.m_callId=sessionID;
                        pdto.m_direction=direction;
                        pdto.m_timeStamp = System.currentTimeMillis();
                        pdto.m_remoteIP= packet.getAddress().getHostAddress();
                        pdto.m_remotePort= packet.getPort();
                        pdto.m_switchIP=senderSocket.getLocalAddress().getHostAddress();
                        pdto.m_switchPort= senderSocket.getLocalPort();
                        QueueManager.m_packetQueue.offer(pdto);
                    }else {
                        logger.debug("Sending SIP Message to IP:" + packet.getAddress() + ":" + packet.getPort() + " at:" + System.currentTimeMillis() + " in format" + df.format(System.currentTimeMillis()) + "\n" + new String(pdto.m_content, 0, pdto.m_content.length));
                    }
                }
            } catch (Exception ex) {
                logger.fatal("Error while sending  message:"+ex.getMessage(), ex );
            }
    }

    /**
     * Turns an even-length string of hex digits into bytes, two characters per byte. The caller
     * strips any 0x prefix first. An empty string gives an empty array. A character outside 0-9,
     * A-F and a-f is not rejected; only its low four bits are used, so 'G' (71) counts as 7.
     */
    public static byte[] convertHexToString(String hexString) {
        int ch, i = 0;
        byte headerValue[] = null;
        // An odd length would make charAt(i + 1) throw on the last pair. The callers' even-length
        // check, with the prefix included, avoids that.
        headerValue = new byte[hexString.length() / 2];
        for (i = 0; i < hexString.length(); i += 2) {

            ch = hexString.charAt(i);
            if (ch >= 48 && ch <= 57) {
                ch = ch - 48; // Subtract 48 for digits as 0 is at position ASCII 48
            }
            else if (ch >= 65 && ch <= 70) {
                ch = ch - 65 + 10; // Subtract 55 for A-F as char A is at ASCII 65
            }
            else if (ch >= 97 && ch <= 102)
                ch = ch - 97 + 10; // Subtract 87 for a-f as char a is at ASCII 97
            // The first character of each pair is stored as the low nibble for now and shifted up
            // below.
            headerValue[i / 2] = (byte) (ch & 0x0f);
            ch = hexString.charAt(i + 1);
            if (ch >= 48 && ch <= 57) {
                ch = ch - 48; // Subtract 48 for digits as 0 is at position ASCII 48
            }
            else if (ch >= 65 && ch <= 70) {
                ch = ch - 65 + 10; // Subtract 55 for A-F as char A is at ASCII 65
            }
            else if (ch >= 97 && ch <= 102)
                ch = ch - 97 + 10; // Subtract 87 for a-f as char a is at ASCII 97
            // The earlier nibble moves to the high half and the second one fills the low half:
            // "1A" gives (1 << 4) | 10 = 26, which is 0x1A.
            headerValue[i / 2] = (byte) (headerValue[i / 2] << 4 | (byte) (ch & 0x0f));
        }
        return headerValue;
    }
}
