/*
 * Holds the state of one SIP call passing through the switch: both legs' tags, call IDs and CSeqs,
 * media proxy endpoints, routes, accounting flags, lease timing and IVR/DTMF data. The constructor
 * seeds defaults from ConfigurationConstants and takes the application's shared sockets.
 * CallAuthorizationTimer and MinHeap order dialogs by m_ForcedEndTime, and DTMFTimerThread orders
 * them by dtmfTimeOut; those classes read and write the public fields directly. clone gives a
 * shallow copy whose accounting flags are cleared.
 */
package state;

import billing.ForwardInfo;
import billing.RouteInfoDTO;

import core.ConfigurationConstants;
import core.iTelSwitchApplication;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Vector;

import messageprocessor.SIPProcessor;

import sipmessageparser.SIPDTO;

import util.ByteArray;

public class Dialog implements Cloneable{

	/**
	 * Call progress as seen by the proxy; a new dialog starts at INVITE_RECEIVED_WITHOUT_AUTH, and
	 * the clearing states hold snapshots of this value.
	 */
	public static enum ProxyState {
		INVITE_RECEIVED_WITHOUT_AUTH, AUTH_SENT, AUTH_ACK_RECEIVED, INVITE_RECEIVED, TRYING_SENT, MEDIA_RECEIVED, IVR_PROGRESS_SENT, INVITE_SENT, INVITE_SENT_WITH_AUTH, TRYING_RECEIVED, SESSION_PROGRESS_SENT, RINGING_SENT, GATEWAY_TRANSITION_STATE, INVITE_OK_RECEIVED, INVITE_ACK_SENT, 
		INVITE_OK_SENT, INVITE_ACK_RECEIVED, CANCEL_RECEIVED, TERMINATED_SENT, CANCEL_OK_SENT, CANCEL_SENT, TERMINATED_ACK_RECEIVED, CANCEL_OK_RECEIVED, TERMINATED_RECEIVED, TERMINATED_ACK_SENT, BYE_RECEIVED, BYE_OK_SENT, BYE_SENT, BYE_OK_RECEIVED, 			
		BUSY_RECEIVED, 	BUSY_ACK_SENT, BUSY_SENT, BUSY_ACK_RECEIVED, CALL_FAILED, CALL_REMOVED
	}
	public int registeredUserRouteType = 0;
	public SIPDTO m_SipDTO;
	/**
	 * Values for holdFrom, which defaults to HOLD_FROM_ORG.
	 */
	public static final int HOLD_FROM_ORG = 0;
	public static final int HOLD_FROM_TER = 1;
	public static final int HOLD_FROM_BOTH = 2;
	public boolean callOnHold;
	public int holdFrom = HOLD_FROM_ORG;
	
	/**
	 * Cleared together by resetAccounting, both in the constructor and in clone.
	 */
	public boolean m_accountingSetUp;
	public boolean m_accountingStart;
	public boolean m_accountingStop;
	public boolean m_sendAccountingForFowardedLeg;
	public long m_setupTime;
	public long m_ringingReceivedTime;
	public long m_connectTime;
	
	// Terminating parameters
	public byte[] m_TerBranch;
	public String m_UserName;
	public byte[] m_TerToUserName;
	public byte[] m_TerFromUserName;
	public byte[] m_TerFromTag;	
	public byte[] m_TerToTag;
	public byte[] m_orgToTag;
	public ByteArray m_TerCallID;	
	public byte[] m_TerCSeq;
	public byte[] m_OrgCSeqNo;
	public byte[] m_OrgMediaProxyPort;
	public byte[] m_TerMediaProxyPort;
	public byte[] m_OrgVideoPort;
	public byte[] m_TerVideoPort;
	public byte[] m_TerMediaProxyIP;
	public byte[] m_OrgMediaProxyIP;
	public byte[] orginatingMediaIP;
	public byte[] orginatingAudioPort;
	public byte[] orginatingVideoPort;
	
	public byte[] callOriginatingMediaProxyIP;
	public byte[] callOriginatingMediaProxyAudioPort;
	public byte[] callOriginatingMediaProxyVideoPort;
	
	public byte[] callTerminatingMediaProxyIP;
	public byte[] callTerminatingMediaProxyAudioPort;
	public byte[] callTerminatingMediaProxyVideoPort;
	
	public InetAddress mediaAddress;
	public int mediaProxyPort;
	
	public int mediaIndex;
	
	public byte m_CurrentRoute;
	public Vector<RouteInfoDTO> m_Routes;
	public Vector<ForwardInfo> m_Forwards;
	public boolean m_GateWayTest;
	public boolean m_GateUpdated;
	public boolean m_GateWayAborted;
	public boolean m_callToRegisterdUser;

	public ByteArray orgTableKey;
	public byte[] m_OrgBranch;
	/**
	 * Epoch milliseconds at which the current lease runs out; the timer heap is ordered by it, and
	 * -1 marks a call the timer has already ended. The constructor does not set it, so it starts
	 * at 0.
	 */
	public long m_ForcedEndTime;
	public long ivrDuration;
	/**
	 * Milliseconds of talk time granted so far; each lease extension adds to it, and the sum with
	 * the next lease is checked against the maximum talk time.
	 */
	public long actualDuration;
	/**
	 * Set by CallAuthorizationTimer to the expiry being renewed, just before the lease amount is
	 * calculated.
	 */
	public long leaseEffectiveTime;
	/**
	 * Deadline 60 s after the last clearing update; the matching clearing state records m_CurState
	 * at that moment.
	 */
	public long orgClearingTime;
	public long terClearingTime;
	public ProxyState orgClearingState;
	public ProxyState terClearingState;
	public boolean tryNextMedia;
	public long mediaPortReceivedTime;
	
	public byte CallType;
	public byte[] terminatingSenderIP;
	public byte[] terminatingSenderPort;
	public String terminatingSenderIpStr;
	public int terminatingSenderPortInt;
	public int authResult;                
	public String authFailedReason;                
	public String m_playIvrFile;
	
	public byte m_ivrLanguage;
	
	public boolean isGatewayOrPrefixClient;
	public int m_orgRTPThreadType;
	
	public ByteArray m_RoutesHeader;
	public ByteArray m_terRequestURI;
	/**
	 * A value above 0 makes CallAuthorizationTimer also end the dialog that m_referedCallID finds
	 * in QueueManager.m_TerTable.
	 */
	public int transferType;
	public boolean m_playMinuteIVR;

	public ByteArray m_OrgRoutesHeader;
	public ByteArray m_orgRequestURI;
	public long eventsResellerID;
	/**
	 * Defaults to -1. When externalAuthType is 2, CallAuthorizationTimer reads this as the next
	 * lease in seconds and then zeroes it.
	 */
	public long didBuyingRateID;
	public long didSellingRateID;
	public boolean recordCall;
	public String accessNumber;	
	public long packageID=-1;
	public long packageHistoryID=-1;
	public long ringingTimeOut;
	public boolean totalCallIncreased;
	public boolean clientWiseCallIncreased;
	public String srcIMEI=null;
	public String operatorCode="-1";
	public int accountingCallType=0;
	public ProxyState m_CurState;
	public String m_ORGIpAddress;
	public int orgPort;
	public String callGeneratorIP;
	public int callGeneratorPort;
	public long inviteReceiveTime;
	public long inviteForwardTime;
	public long OKReceivedTime;
	public long inviteTimeout;
	public String acctSessionID;
	public String m_orgDialedNumber;
	
	public long m_orgClientID;
	/**
	 * Both sockets are copied from iTelSwitchApplication in the constructor, so all dialogs share
	 * the same two sockets.
	 */
	public DatagramSocket terSenderSocket;
	public DatagramSocket orgSenderSocket;
	public String m_callerID;
	public boolean m_multipleCallAllowed;

	//IVR related
	public int currentLeaseDuration;
	public ByteArray dtmfArray;
	public int m_dtmfTryCount; // keeps track of current try for receiving dtmf
	public boolean callingCardCall;

	public boolean forwardingCall;
	public ByteArray m_referedCallID;

	public boolean m_playBalanceIVR;
	public boolean callBackCall;
	public boolean callBackCallFirstLeg;
	public boolean inConference;
	public ArrayList<ByteArray> conferenceParticipantsID;
	public boolean routeForwarded;
	public boolean inConferenceFromSrc;
	public boolean inConferenceAsHost;
	public ByteArray confereceHostCallID;
	/**
	 * Epoch milliseconds; DTMFTimerThread keeps its list sorted ascending by this value and drops
	 * a dialog whose checkDTMFtimeOut is false.
	 */
	public long dtmfTimeOut;
	public boolean checkDTMFtimeOut;
	public boolean multiplex;
	public String m_incomingCallingID;
	public String authAndRoutingNumber;
	public boolean isPortableNumber;
	public boolean peerToPeer;
	public int ivrCurrentState;
	public String previousStateKey;

	public int serviceID;
	
	/**
	 * Only fields that need a non-default starting value are set here; the rest keep Java defaults
	 * of 0, false or null.
	 */
	public Dialog(SIPDTO p_SipDTO) {
		m_SipDTO = p_SipDTO;
		m_multipleCallAllowed = false;
		callOnHold = false;
		m_GateWayTest = false;
		m_GateUpdated = false;
		m_GateWayAborted = false;
		m_callToRegisterdUser = false;
		m_CurState = ProxyState.INVITE_RECEIVED_WITHOUT_AUTH;
		authResult = 0;
		authFailedReason = SIPProcessor.defaultAuthFailedReason;                
		m_CurrentRoute = 0;
		m_dtmfTryCount = 0;
		m_setupTime = 0;
		m_ringingReceivedTime = 0;
		m_connectTime = 0;
		m_sendAccountingForFowardedLeg = false;
		isGatewayOrPrefixClient = false;
		resetAccounting();
		// The first clearing deadline is 60 s from creation, and the terminating leg copies the
		// originating time and state, so both legs start out identical.
		orgClearingTime = System.currentTimeMillis() + 60000L;
		terClearingTime = orgClearingTime;
		orgClearingState = m_CurState;
		terClearingState = orgClearingState;
		inviteTimeout = 0;
		acctSessionID = null;
		mediaPortReceivedTime = 0;
		m_orgClientID = -1;
		mediaIndex = 0;
		tryNextMedia = true;
		CallType = 0;
		m_orgRTPThreadType = 1;
		// ivrDuration and actualDuration both start at the configured maximum talk time.
		ivrDuration = ConfigurationConstants.maxTalkTime;
		// The terminating sender endpoint defaults to the switch's own terminating bind address
		// and port.
		terminatingSenderIP = ConfigurationConstants.terBindIP;
		terminatingSenderPort = ConfigurationConstants.terBindPort;
		terminatingSenderIpStr = ConfigurationConstants.terBindIPStr;
		terminatingSenderPortInt = iTelSwitchApplication.terPort;
		terSenderSocket=iTelSwitchApplication.terSocket;
		orgSenderSocket=iTelSwitchApplication.orgSocket;
		m_playIvrFile = "the-number-you-dialed-is-currently-unavailable";
		m_ivrLanguage = 1;
		actualDuration = ConfigurationConstants.maxTalkTime;
		currentLeaseDuration = ConfigurationConstants.leaseTimeAtonce;
		dtmfArray = new ByteArray();
		callingCardCall = false;
		m_playMinuteIVR = false;
		didBuyingRateID =-1;
		didSellingRateID =-1;
		recordCall = ConfigurationConstants.recordMedia;
		
	}


	/**
	 * Call after changing m_CurState: this records the new state and pushes the originating
	 * clearing deadline 60 s past now.
	 */
	public void updateOrgClearingTimeState() {
		this.orgClearingState = this.m_CurState;
		orgClearingTime = System.currentTimeMillis() + 60000L; // 1 minute
	}
	
	public void updateTerClearingTimeState() {
		this.terClearingState = this.m_CurState;
		terClearingTime = System.currentTimeMillis() + 60000L; // 1 minute
	}

	public void resetAccounting()
	{
		m_accountingStart = false;
		m_accountingStop = false;
		m_accountingSetUp = false;
	}
	/**
	 * Object.clone copies fields shallowly, so arrays, ByteArrays, Vectors, lists and sockets stay
	 * shared with the original; only the accounting flags are reset so the copy starts its own
	 * accounting. Because Dialog implements Cloneable, the catch branch cannot run and the result
	 * is never null.
	 */
	public Dialog clone() {
		  Dialog dialog = null;
		  try{
		   dialog = (Dialog) super.clone();
		   dialog.resetAccounting();

		  }catch(CloneNotSupportedException e) {
		    e.printStackTrace();
		  }
		  return dialog;
		 }
}
