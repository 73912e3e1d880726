/*
 * Defines the base type for the call-processing thread. It holds shared static counters and
 * per-client and per-route call tallies, numeric codes for accounting messages, call types,
 * transfer types, disconnect causes, call states and recharge types, and packet buffer sizes, and
 * it declares the abstract operations for SIP messages, routing, media, accounting and teardown.
 * getInstance loads messageprocessor.SIPProcessorImpl by name and builds it with its no-argument
 * constructor, so callers work only through this type. None of the static state is locked here.
 */
package messageprocessor;

import com.zenratix.accounting.RateAndLeaseDetailsDTO;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Classloader;

import sipmessageparser.SIPDTO;

import state.Dialog;

import util.ByteArray;

/**
 * This is the main class on which actual call processing is done.
 */

public abstract class SIPProcessor extends Thread {

	/** SIP message counters */
	public static long requestsReceived;
	/**
	 * Public static long counters that start at 0. Nothing in this type updates them, and they
	 * have no locking, so concurrent increments can be lost.
	 */
	public static long inviteReceived;
	public static long OKreceived;
	public static long OKTime;
	public static long INVITETIME;
	
	/**
	 * Accounting message types.
	 */
	public static final int ACCOUNTING_START = 1;
	/**
	 * Seven distinct values from 1 to 7, used as the accountType argument of sendAccounting.
	 */
	public static final int ACCOUNTING_STOP = 2;
	public static final int ACCOUNTING_SETUP = 3;
	public static final int FORWARD_ACCOUNTING_SETUP = 4;
	public static final int FORWARD_ACCOUNTING_START = 5;
	public static final int FORWARD_ACCOUNTING_STOP = 6;
	public static final int UPDATE_TER_ROUTE_INFO = 7;
	
	
	/** Types of calls */
	public static final byte CALLTYPE_DEFAULT = 0;
	/**
	 * Call type codes run from 0, the default, to 8, and each is a byte.
	 */
	public static final byte CALLTYPE_IVR_BALANCE_ENQUERY = 1;
	public static final byte CALLTYPE_IVR_RECHARGE_ACCOUNT = 2;
	public static final byte CALLTYPE_IVR_PLAY_ERROR = 3;
	public static final byte CALLTYPE_CALLBACK_REGISTRATION = 4;
	public static final byte CALLTYPE_CALL_FORWARD = 5;
	public static final byte CALLTYPE_PACKAGE_SUBSCRIPTION_CALL = 6;
	public static final byte CALLTYPE_RECHARGE_BY_SHORT_CODE = 7;
	public static final byte CALLTYPE_VOICE_MAIL = 8;
	
	/*
	 * Defined REINVITE transfer types
	 */
	public static final int TRANSFER_TYPE_BLIND = 1;
	/**
	 * Transfer modes for a re-INVITE: 1 is blind and 2 is attended.
	 */
	public static final int TRANSFER_TYPE_ATTENDED = 2;

	/**
	 * Disconnect cause codes
	 */
	public static final int DISCONNECT_CAUSE_BYE_FROM_ORIGINATOR = 700;
	/**
	 * Disconnect causes are consecutive values from 700 to 710, and each code is unique.
	 */
	public static final int DISCONNECT_CAUSE_BYE_FROM_TERMINATOR = 701;
	public static final int DISCONNECT_CAUSE_BYE_FROM_MEDIA_PROXY = 702;
	public static final int DISCONNECT_CAUSE_BYE_FROM_BALANCE_EXHAUSTED = 703;
	public static final int DISCONNECT_CAUSE_INVITE_TIMEOUT = 704;
	public static final int DISCONNECT_CAUSE_TERMINATION_BUSY = 705;
	public static final int DISCONNECT_CAUSE_ORIGINATOR_CANCEL = 706;
	public static final int DISCONNECT_CAUSE_SWITCH_SHUTDOWN = 707;
	public static final int DISCONNECT_CAUSE_ACK_TIMEOUT = 708;
	public static final int DISCONNECT_CAUSE_MOVED_TEMPORARILY = 709;
	public static final int DISCONNECT_CAUSE_HANG_UP_FROM_ACTIVE_CALL = 710;
	

	/**
	 * Call states
	 */
	public static final int CALL_IN_PROGRESS = 1;
	/**
	 * Call state codes run from 1 to 5.
	 */
	public static final int CALL_CONNECTED = 2;
	public static final int CALL_FAILED = 3;
	public static final int CALL_AUTH_FAILED = 4;
	public static final int CALL_COMPLETED_SUCCESSFULLY = 5;
	
	/** Call notification message strings */
	public static String defaultAuthFailedReason = " No Route Found";
	/**
	 * Unlike CALL_FAILED_REASON, this field and defaultAuthFailedReason are not final, so they can
	 * be reassigned at run time.
	 */
	public static String CALL_FAILED_TIMEOUT = "Call Failed,Reason: TimeOut";
	public static final String CALL_FAILED_REASON = "Call Failed,Reason: ";
	
	/**
	 * Holds the single implementation instance. It stays null until createInstance succeeds.
	 */
	static SIPProcessor sipProcessor;
	
	public static SIPProcessor getInstance() {
		// Tested without a lock for speed; createInstance tests again under the class lock so only
		// one instance is built.
		if (sipProcessor == null) {
			createInstance();
		}
		return sipProcessor;
	}
	
	/**
	 * Loads and creates SIPProcessorImpl; any failure is reported to the caller as an
	 * IllegalStateException, and the next call tries again.
	 */
	private static synchronized void createInstance() {
		if (sipProcessor == null)
			while (true) {
				// The loop body runs once: it either breaks after a successful build or throws.
				try {
					ClassLoader classloader = new Classloader();
					Class sipProcessClass = classloader
					.loadClass("messageprocessor.SIPProcessorImpl");
					// newInstance needs an accessible no-argument constructor. A class that is not
					// a SIPProcessor fails the cast with ClassCastException, which is caught
					// below.
					sipProcessor = (SIPProcessor) sipProcessClass.newInstance();					
					break;
				} catch (Exception e) {
					// Every failure becomes an unchecked exception that reaches the caller of
					// getInstance.
					throw new IllegalStateException("Unable to create messageprocessor.SIPProcessorImpl", e);
				}
			}
	}
	/** Recharge types */
	public static final int RECHARGE_TYPE_RECHARGE_BY_CARD = 1;
	public static final int RECHARGE_TYPE_BALANCE_TRANSFER = 2;
	
	/**
	 * Plain HashMaps keyed by a Long id with an Integer count; concurrent updates need outside
	 * synchronization.
	 */
	public static HashMap<Long,Integer> totalCallByClientID=new HashMap<Long,Integer>(); 
	public static HashMap<Long,Integer> totalCallByRouteID=new HashMap<Long,Integer>();
	public static int totalRunningCalls = 0;
	/**
	 * Message buffer size, datagram packet size
	 */
	public static final int MESSAGE_BUFFER_SIZE = 2048;
	public static final int DATAGRAM_PACKET_SIZE = 2048;

	/**
	 * Overrides Thread.run, so the implementation's processing loop runs when the thread is
	 * started.
	 */
	abstract public void run();

	abstract public void processACKMessage();

	abstract public void processBYEMessage();
	
	abstract public void process200OKMessage();

	abstract public void processProvisionalMesssage();

	abstract public void processTERMINATEDMessage();

	abstract public void processMOVEDTEMPORARILY();

	abstract public void processOtherMessages();
	
	abstract public void sendInvite(Dialog dialog,DatagramPacket packet, byte[] messageBuffer);
	
	abstract public void sendErrorMessage(Dialog dialog,int errorCode,DatagramPacket packet);

	abstract public void sendBYEtoBothEnd(Dialog dialog,int cause,DatagramPacket packet,byte[] messageBuffer);

	abstract public void inviteTimeOutEvent(Dialog dialog, DatagramPacket packet, byte[]messageBuffer, byte[] contact,boolean waitForCMDPlayMOHTillFileIsDown);

	abstract public void sendBYEtoORG(Dialog dialog, DatagramPacket packet);
	
	abstract public void processingTimeOutEvent(Dialog dialog, DatagramPacket packet);
    
	abstract public void shutdown();
	
	abstract public ByteArray  getTerRequestURI(SIPDTO sipDTO);
	
	/*
	 * send data for accounting processing
	 */
	abstract public void sendAccounting(Dialog dialog ,int accountType, int rechargeType, boolean isNodeCallOut);

	abstract public void stopRtpTrasmission(Dialog dialog, byte[] sendByeToIP);

	abstract public void revertBackLeaseAmount(Dialog dialog);
	
	abstract public void sendInviteToNextRoute(Dialog dialog, DatagramPacket packet, byte[] messageBuffer);

	abstract public void sendBYEtoTER(Dialog dialog,DatagramPacket packet );

	abstract public void sendCANCEL(Dialog dialog,DatagramPacket packet );

	abstract public void handleTransferCallAfterAuthAndRouteCheck(Dialog newDialog,
			byte[] termAddress, DatagramPacket packet, byte[] messageBuffer);

	abstract public void sendDelayedInviteToNextRoute(Dialog dialog,DatagramPacket packet, byte[] messageBuffer);
	/**
	 * Both take the current rate plan entries, as used for the per-client and per-route tallies.
	 */
	abstract public void increaseTotalCallsForClient(ArrayList<RateAndLeaseDetailsDTO> currentRatePlan);
	abstract public void decreaseTotalCallsForClient(ArrayList<RateAndLeaseDetailsDTO> currentRatePlan);

	abstract public void sendOnCallVideoInvite(Dialog dialog,DatagramPacket packet, byte[] messageBuffer);
	abstract public void processRingingTimeOut(Dialog dialog, DatagramPacket packet,byte[] tempByte, byte[] contact, ArrayList<String> toList);

	abstract public void sendReInvite(Dialog dialog, DatagramPacket packet,byte[] term, byte[] replaceCall);
	/**
	 * forMedia selects which lookup the implementation uses to find the originating dialog for the
	 * parsed message.
	 */
	abstract public  Dialog getOriginatingDialog(SIPDTO sipDto,boolean forMedia);

	abstract public void sendPushCall(Dialog terDialog, DatagramPacket sendPacket);
	
	abstract public void sendRequestToMediaToStartRecording(int recordingType,Dialog dialog,byte[] playFileName,boolean isMenuSystem);

	abstract public void sendStartConferenceRequestToMedia(Dialog dialog,Dialog dialog2,boolean disconnectConferenceRequest,boolean removeUserFromConference, byte[] remoteUserId);
	
	
}
