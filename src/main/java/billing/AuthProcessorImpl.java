package billing;

import callroute.RouteDTO;
import callroute.RouteRepository;

import client.CallForwardRepository;
import client.CallerIDRepository;
import client.CallingIDRepository;
import client.ClientDTO;
import client.ClientRepository;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.accounting.RateAndLeaseDetailsDTO;
import com.zenratix.utils.RadiusConfiguration;

import core.ConfigurationConstants;

import did.DIDOutgoingClientDTO;
import did.DIDOutgoingDTO;
import did.OutgoingDIDClientRepository;
import did.OutgoingDIDRepository;

import externalDiameter.util.DiameterUtil;

import gateway.ClientGatewayCategoryRepository;

import databasemanager.DatabaseManager;

import java.net.DatagramPacket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import messageprocessor.DTMFProcessor;
import messageprocessor.SIPProcessor;

import org.apache.log4j.Logger;

import pin.PinBatchDTO;
import pin.PinBatchRepository;
import pin.PinDTO;
import pin.PinRepository;

import presence.PushNotificationRepository;

import queuemanager.QueueManager;

import registrar.Registrar;
import registrar.RegistrationDTO;

import state.Dialog;

import util.ByteArray;
import util.logger.EventLoggerDTO;

/**
 * Authorises and routes the dialogs of m_authorizationQueue: finds the paying account and its
 * resellers, checks them, rates the call, reserves the first lease and builds the routes, then
 * hands the dialog to the next stage. It also grants the later leases and rates the call at its
 * end. The money reserved for running calls is kept per account in leaseAmountByAccountID.
 */
public class AuthProcessorImpl extends AuthProcessor {
	static Logger logger = Logger.getLogger(AuthProcessorImpl.class);

	// when set, a calling-card or multi-session call ends after its called party instead of
	// returning to the menu
	public static boolean isKloudPBX;

	static {
		// Built once for the class, so every instance reads and reserves against the same
		// per-account amounts.
		leaseAmountByAccountID = new ConcurrentHashMap<Long, LeaseDTO>();
	}

	private boolean running;
	private DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
	private byte[] sdpBuffer = new byte[3000];
	private byte[] mediaProxyMessageBuffer = new byte[2048];
	private ArrayList<String> fileNameList = new ArrayList<String>();

	public void run() {
		running = true;
		while (running) {
			Dialog d = null;
			try {
				d = QueueManager.m_authorizationQueue.take();
				checkAuthorization(d);
				// A blind transfer goes to transfer handling whatever authResult is.
				if (d.transferType == SIPProcessor.TRANSFER_TYPE_BLIND && d.m_referedCallID != null) {
					SIPProcessor.getInstance().handleTransferCallAfterAuthAndRouteCheck(d, mediaProxyMessageBuffer, packet, sdpBuffer);
				} else if (d.callingCardCall) {
					// Setup accounting only on success; the DTMF handler gets failures too.
					if (d.authResult == 1)
						SIPProcessor.getInstance().sendAccounting(d, SIPProcessor.ACCOUNTING_SETUP, -1, false);
					DTMFProcessor.getInstance().handleCallingCardCallAuthorizationAndRoutingResult(d, sdpBuffer, fileNameList, packet,
							mediaProxyMessageBuffer);
				} else if (d.authResult == 1) {
					SIPProcessor.getInstance().sendAccounting(d, SIPProcessor.ACCOUNTING_SETUP, -1, false);
					// the second leg of a callback takes the other side of the first leg's media
					if (d.callBackCall && !d.callBackCallFirstLeg)
						SIPProcessor.getInstance().sendInviteToNextRoute(d, packet, sdpBuffer);
					else
						QueueManager.m_rtpPortRequest.offer(d);
				} else if (d.CallType == SIPProcessor.CALLTYPE_IVR_PLAY_ERROR) {
					// registered user out of reach: voicemail or the prompt of m_playIvrFile
					QueueManager.m_rtpPortRequest.offer(d);
				} else {
					// Reached only by a failed call that is no transfer, no calling-card call and
					// not routed to an announcement.
					rejectCall(d);
				}
			} catch (InterruptedException e) {
				logger.debug("Authorization processor interrupted");
			} catch (Exception e) {
				// d is null when take() itself threw.
				logger.fatal("Exception for session ID:" + (d == null ? null : d.acctSessionID), e);
			}
		}
	}

	public void shutdown() {
		running = false;
		interrupt();
	}

	/**
	 * Rejects a call that failed authorisation the way prepareInvite rejects a bad number: an
	 * auth-failed stop record, a rejected-call event and an error response to the caller.
	 */
	private void rejectCall(Dialog d) {
		d.m_CurState = Dialog.ProxyState.CALL_FAILED;
		SIPProcessor.getInstance().sendAccounting(d, SIPProcessor.ACCOUNTING_STOP, d.authResult, false);
		d.m_accountingStop = true;

		EventLoggerDTO eventDTO = new EventLoggerDTO();
		eventDTO.m_SessionID = d.acctSessionID;
		eventDTO.m_OriginatingClientID = d.m_orgClientID;
		eventDTO.m_dialedNumber = d.m_orgDialedNumber;
		eventDTO.m_callStatus = SIPProcessor.CALL_AUTH_FAILED;
		eventDTO.m_Message = d.authFailedReason;
		eventDTO.m_eventResellerID = d.eventsResellerID;
		eventDTO.m_eventCause = d.authResult;
		QueueManager.m_eventQueue.offer(eventDTO);

		d.updateOrgClearingTimeState();
		// Busy and call limits give 486, no rate or route 404, every other cause 403.
		int code = d.authResult == DISCONNECT_CAUSE_PIN_BUSY || d.authResult == DISCONNECT_CAUSE_CALL_LIMIT_EXCEEDED
				|| d.authResult == DISCONNECT_CAUSE_RESELLER_CALL_LIMIT_EXCCEDED ? 486
				: d.authResult == DISCONNECT_CAUSE_RATE_NOT_FOUND || d.authResult == DISCONNECT_CAUSE_RESELLER_NO_RATE
						|| d.authResult == DISCONNECT_CAUSE_NO_ROUTE_FOUND ? 404 : 403;
		SIPProcessor.getInstance().sendErrorMessage(d, code, packet);
	}

	/**
	 * Classifies the call by the number dialled and says whether the caller must answer a digest
	 * challenge. Access numbers (DIDs), the recharge access number and the callback registration
	 * number are never challenged; nor is anyone when doAuthentication is off, a client's gateway,
	 * or a registered user unless sendChallengeForRegisterdUser is set. An unchallenged caller is
	 * identified here, since IVR calls skip checkAuthorization.
	 */
	public boolean sendChallenge(Dialog d) {
		d.m_Forwards = new Vector<ForwardInfo>();
		String number = d.m_orgDialedNumber;
		// A DID is checked first, so it wins over the recharge and callback registration numbers.
		DIDOutgoingDTO did = OutgoingDIDRepository.getInstance().getDIDOutgoingDTOByDidNo(number);
		if (did != null) {
			setAccessNumberCall(d, did);
			return false;
		}
		if (number.equals(ConfigurationConstants.rechargeAccessNumber)) {
			d.CallType = SIPProcessor.CALLTYPE_IVR_RECHARGE_ACCOUNT;
		} else if (number.equals(ConfigurationConstants.callBackRegistraionNumber)) {
			d.CallType = SIPProcessor.CALLTYPE_CALLBACK_REGISTRATION;
		} else if (ConfigurationConstants.doAuthentication
				&& ClientGatewayCategoryRepository.getInstance().getClientGtwayTypeDTOByGatewayIP(d.m_ORGIpAddress) == null
				&& (ConfigurationConstants.sendChallengeForRegisterdUser || !isRegistered(d))) {
			// A challenged caller is not identified here; checkAuthorization finds the account
			// after the challenge.
			return true;
		}
		d.m_orgClientID = AccountingAuthenticationUtil.getOriginatingClientAccountID(d.m_UserName, number, d.m_callerID, d.m_ORGIpAddress,
				d.orgPort);
		return false;
	}

	/**
	 * A call to a DID. A forwarding DID (type 0) is a call of the DID's client to the number
	 * assigned to the DID; an unassigned one keeps no number, which prepareInvite answers with
	 * 404. Any other DID is a multiplex access number: a caller known by caller ID is put through
	 * to the number it has assigned to the DID, else it enters the number (calling card).
	 */
	private void setAccessNumberCall(Dialog d, DIDOutgoingDTO did) {
		d.accessNumber = d.m_orgDialedNumber;
		d.didBuyingRateID = did.buyingRateID;
		DIDOutgoingClientDTO didClient = null;
		if (did.didType == 0) {
			d.forwardingCall = true;
			ArrayList<DIDOutgoingClientDTO> list = OutgoingDIDClientRepository.getInstance().getDIDOutgoingDTOByDidID(did.didID);
			if (list != null && list.size() > 0)
				didClient = list.get(0);
			// Only the first client of the DID is used.
			d.m_orgDialedNumber = didClient == null ? null : didClient.assignedNumber;
		} else {
			d.multiplex = true;
			d.m_orgClientID = CallerIDRepository.getInstance().getAccountID(d.m_callerID);
			didClient = OutgoingDIDClientRepository.getInstance().getDIDOutgoingDTOByDidAndClientID(did.didID, d.m_orgClientID);
			// An empty assigned number counts as none, so the caller must enter the number.
			if (didClient != null && didClient.assignedNumber != null && didClient.assignedNumber.length() > 0)
				d.m_orgDialedNumber = didClient.assignedNumber;
			else
				d.callingCardCall = true;
		}
		if (didClient != null) {
			// The DID client's account replaces the one found by caller ID.
			d.m_orgClientID = didClient.clientID;
			d.didSellingRateID = didClient.rateID;
		}
	}

	private boolean isRegistered(Dialog d) {
		ArrayList<RegistrationDTO> regs = Registrar.getInstance().getRegistrations(new ByteArray(d.m_UserName.getBytes()));
		if (regs != null) {
			for (RegistrationDTO reg : regs) {
				// Registered means this exact IP and port; the same user at another address is
				// not.
				if (reg.m_reqPort == d.orgPort && reg.m_reqIP.getHostAddress().equals(d.m_ORGIpAddress))
					return true;
			}
		}
		return false;
	}

	/**
	 * Sets authResult 1 with the routes, the rates of the paying account and its resellers
	 * (rateInfoByOriginatingKey) and the first lease reserved; or a cause 801-818 with its reason.
	 * A registered user out of reach gets CallType 3 (voicemail or announcement) and no routes.
	 */
	public void checkAuthorization(Dialog d) {
		// Cleared first so nothing from an earlier check of this dialog carries into this one.
		d.m_Forwards = new Vector<ForwardInfo>();
		d.m_Routes = new Vector<RouteInfoDTO>();
		d.m_CurrentRoute = 0;
		d.m_callToRegisterdUser = false;
		d.m_incomingCallingID = null;
		d.authResult = 0;
		try {
			// -1 means the caller was not identified yet.
			long accountID = d.m_orgClientID != -1 ? d.m_orgClientID
					: AccountingAuthenticationUtil.getOriginatingClientAccountID(d.m_UserName, d.m_orgDialedNumber, d.m_callerID,
							d.m_ORGIpAddress, d.orgPort);
			ClientDTO client = ClientRepository.getInstance().getClient(accountID);
			if (client == null) {
				setFailure(d, DISCONNECT_CAUSE_CLIENT_NOT_FOUND, DISCONNECT_REASON_CLIENT_NOT_FOUND);
				return;
			}
			d.m_orgClientID = accountID;
			d.eventsResellerID = client.getParentAccountNo();
			String number = d.m_orgDialedNumber;
			// The longest matching prefix is stripped: with prefixes "88" and "880", "8801712" is
			// routed as "1712".
			ArrayList<String> prefixes = CallingIDRepository.getInstance().getOrgBothCallingIDList(accountID);
			if (prefixes != null) {
				for (String prefix : prefixes) {
					if (number.startsWith(prefix) && (d.m_incomingCallingID == null || prefix.length() > d.m_incomingCallingID.length()))
						d.m_incomingCallingID = prefix;
				}
			}
			if (d.m_incomingCallingID != null)
				number = number.substring(d.m_incomingCallingID.length());
			d.authAndRoutingNumber = number;

			PinDTO pin = PinRepository.getInstance().getPinByAccountID(accountID);
			if (pin != null) {
				// An expiration of 0 or less never expires.
				if (pin.pinExpirationTime > 0 && pin.pinExpirationTime < System.currentTimeMillis()) {
					setFailure(d, DISCONNECT_CAUSE_PIN_EXPIRED, DISCONNECT_REASON_PIN_EXPIRED);
					return;
				}
				PinBatchDTO batch = PinBatchRepository.getInstance().getPinBatch(pin.pinBatchID);
				// Without a batch, neither the IP check nor the busy check applies.
				if (batch != null) {
					if (!PinBatchRepository.getInstance().isIpAllowed(batch.m_ID, d.m_ORGIpAddress)) {
						setFailure(d, DISCONNECT_CAUSE_UNAUTHORIZED_NASIP, DISCONNECT_REASON_IP_NOT_ALLOWED);
						return;
					}
					if (!batch.m_multiCallAllow && runningCalls(accountID) > 0) {
						setFailure(d, DISCONNECT_CAUSE_PIN_BUSY, DISCONNECT_REASON_PIN_BUSY);
						return;
					}
				}
			}

			PinDTO terPin = PinRepository.getInstance().getPinByPinNO(number);
			// a subscriber who forwards his calls is called at his forward target, and pays that leg
			String forward = terPin == null ? null : CallForwardRepository.getInstance().getForwardedNumber(terPin.pinAccountID);
			String routeNumber = forward == null ? number : forward;
			// A forward target that is itself a PIN is reached by registration, else by carrier
			// routes.
			PinDTO routePin = forward == null ? terPin : PinRepository.getInstance().getPinByPinNO(forward);
			if (forward != null) {
				ForwardInfo info = new ForwardInfo();
				info.srcUser = number;
				info.forwardedNumber = forward;
				// The forwarding subscriber's account pays the forwarded leg.
				info.forwardClientAccountID = terPin.pinAccountID;
				d.m_Forwards.add(info);
			}
			if (routePin != null) {
				d.m_callToRegisterdUser = true;
				addRegisteredUserRoutes(d, routeNumber, routePin);
				if (d.m_Routes.size() == 0) {
					// A calling-card call keeps its CallType; the failure goes back to the DTMF
					// handler.
					if (!d.callingCardCall) {
						d.CallType = SIPProcessor.CALLTYPE_IVR_PLAY_ERROR;
						d.m_orgRTPThreadType = 101;
					}
					setFailure(d, DISCONNECT_CAUSE_NO_ROUTE_FOUND, SIPProcessor.defaultAuthFailedReason);
					return;
				}
			} else {
				addCarrierRoutes(d, routeNumber);
				if (d.m_Routes.size() == 0) {
					setFailure(d, DISCONNECT_CAUSE_NO_ROUTE_FOUND, SIPProcessor.defaultAuthFailedReason);
					return;
				}
			}

			// a call from one PIN to another is rated only when config 30 makes such calls paid
			boolean pinToPinFree = pin != null && getConfigurationValue(30L, 1) == 1;
			ArrayList<RateAndLeaseDetailsDTO> rates = new ArrayList<RateAndLeaseDetailsDTO>();
			// Free only when caller and called number are both PINs and config 30 is 1; a missing
			// or non-numeric value counts as 1.
			int cause = addAccounts(client, number, terPin != null && pinToPinFree, rates);
			if (cause == 0 && forward != null)
				cause = addAccounts(ClientRepository.getInstance().getClient(terPin.pinAccountID), forward, routePin != null && pinToPinFree, rates);
			if (cause != 0) {
				setFailure(d, cause, cause == DISCONNECT_CAUSE_RATE_NOT_FOUND || cause == DISCONNECT_CAUSE_RESELLER_NO_RATE
						? DISCONNECT_REASON_RATE_NOT_FOUND + " " + number : reason(cause));
				return;
			}
			int leaseSeconds = ConfigurationConstants.leaseTimeAtonce;
			// with external auth type 2 the first lease is the time the credit-control server grants
			if (ConfigurationConstants.externalAuthType == 2 && (leaseSeconds = (int) DiameterUtil.getInstance().sendCCRInitial(d)) <= 0) {
				setFailure(d, DISCONNECT_CAUSE_INSUFFICIENT_BALANCE, DISCONNECT_REASON_INSUFFICIENT_BALANCE);
				return;
			}
			// Same monitor as calculateLeaseAmount and calculateBilledAmount, so on this instance
			// the affordable time is not changed between reading and reserving it.
			synchronized (this) {
				d.currentLeaseDuration = getLeaseSeconds(rates, leaseSeconds);
				reserveLease(rates, d.currentLeaseDuration);
			}
			// In milliseconds. With external auth 2 this is the granted time, not the shortened
			// lease: 300 s granted, 120 s affordable gives lease 120 and 300000 here.
			d.actualDuration = (ConfigurationConstants.externalAuthType == 2 ? leaseSeconds : d.currentLeaseDuration) * 1000L;
			// Later leases and the final rating find the rates by orgTableKey.
			rateInfoByOriginatingKey.put(d.orgTableKey, rates);
			setPackage(d);
			d.authResult = 1;
		} catch (Exception e) {
			logger.fatal("Exception for session ID:" + d.acctSessionID, e);
			setFailure(d, DISCONNECT_CAUSE_EXCEPTION, DISCONNECT_REASON_EXCEPTION);
		}
	}

	private static void setFailure(Dialog d, int cause, String reason) {
		d.authResult = cause;
		d.authFailedReason = reason;
		logger.debug("Authorization failed for session ID:" + d.acctSessionID + " cause:" + cause + " " + reason);
	}

	private static String reason(int cause) {
		switch (cause) {
		case DISCONNECT_CAUSE_BALANCE_ZERO_OR_NEGATIVE:
		case DISCONNECT_CAUSE_RESELLER_BALANCE_ZERO_OR_NEGATIVE:
			return DISCONNECT_REASON_BALANCE_ZERO_OR_NEGATIVE;
		case DISCONNECT_CAUSE_INSUFFICIENT_BALANCE:
		case DISCONNECT_CAUSE_RESELLER_INSUFFICIENT_BALANCE:
			return DISCONNECT_REASON_INSUFFICIENT_BALANCE;
		case DISCONNECT_CAUSE_ACCOUNT_BLOCKED:
		case DISCONNECT_CAUSE_RESELLER_ACCOUNT_BLOCKED:
			return DISCONNECT_REASON_ACCOUNT_BLOCKED;
		default:
			return DISCONNECT_REASON_CALL_LIMIT_EXCEEDED;
		}
	}

	/**
	 * Rates and checks the paying account and every reseller above it (at most 16 levels, so that
	 * a loop in the account tree ends): 0, or the cause code.
	 */
	private int addAccounts(ClientDTO client, String number, boolean free, ArrayList<RateAndLeaseDetailsDTO> rates) {
		if (client == null)
			return DISCONNECT_CAUSE_CLIENT_NOT_FOUND;
		int cause = addAccount(client, -1, number, free, false, rates);
		// level starts at 1, so at most 15 resellers above the client are checked.
		for (int level = 1; cause == 0 && client.getParentAccountNo() > 0 && level < 16; level++) {
			long childID = client.getAccountID();
			client = ClientRepository.getInstance().getClient(client.getParentAccountNo());
			// A missing parent ends the walk without failing the call.
			if (client == null)
				break;
			cause = addAccount(client, childID, number, free, true, rates);
		}
		return cause;
	}

	/**
	 * The call is charged to the client's package that is still valid and holds money (type 1) or
	 * seconds, the one that expires first; else to the balance.
	 */
	private static void setPackage(Dialog d) throws Exception {
		d.packageID = -1;
		d.packageHistoryID = -1;
		Connection cn = DatabaseManager.getInstance().getConnection();
		try (PreparedStatement ps = cn.prepareStatement("select pkgHistoryID, pkgPackageID from vbPackageHistory join vbPackage on pkID = pkgPackageID"
				+ " where pkgAccountID = ? and pkgExpiryTime > ? and if(pkType = 1, pkgUnusedBalance, pkgUnusedSeconds) > 0 order by pkgExpiryTime limit 1")) {
			ps.setLong(1, d.m_orgClientID);
			ps.setLong(2, System.currentTimeMillis());
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				d.packageHistoryID = rs.getLong(1);
				d.packageID = rs.getLong(2);
			}
		} finally {
			DatabaseManager.getInstance().freeConnection(cn);
		}
	}

	/**
	 * Checks one paying account (the client, or a reseller above childID) and adds its rate to
	 * the list: 0, or the cause code of the client or of the reseller.
	 */
	private int addAccount(ClientDTO client, long childID, String number, boolean free, boolean reseller,
			ArrayList<RateAndLeaseDetailsDTO> rates) {
		long accountID = client.getAccountID();
		if (client.isBlocked())
			return reseller ? DISCONNECT_CAUSE_RESELLER_ACCOUNT_BLOCKED : DISCONNECT_CAUSE_ACCOUNT_BLOCKED;
		// A limit of 0 or less means no limit; with limit 2 and 2 running calls the third is
		// refused.
		if (client.getMaxConcurrentCallLimit() > 0 && runningCalls(accountID) >= client.getMaxConcurrentCallLimit())
			return reseller ? DISCONNECT_CAUSE_RESELLER_CALL_LIMIT_EXCCEDED : DISCONNECT_CAUSE_CALL_LIMIT_EXCEEDED;
		// The balance check counts money already reserved for running calls; a free call skips it.
		if (!free && client.getTotalLimit() - getLeaseAmount(accountID) <= 0)
			return reseller ? DISCONNECT_CAUSE_RESELLER_BALANCE_ZERO_OR_NEGATIVE : DISCONNECT_CAUSE_BALANCE_ZERO_OR_NEGATIVE;
		RateDTO rate = free ? null : RateRepository.getInstance().getRate(client.getRatePlanID(), number);
		if (rate == null && !free)
			return reseller ? DISCONNECT_CAUSE_RESELLER_NO_RATE : DISCONNECT_CAUSE_RATE_NOT_FOUND;
		RateAndLeaseDetailsDTO dto = new RateAndLeaseDetailsDTO();
		dto.m_accountID = accountID;
		dto.m_childAccountID = childID;
		if (rate != null) {
			dto.m_rateID = rate.rateID;
			dto.m_DestCode = rate.destCode;
			dto.minInSecond = rate.minInSecond;
		} else {
			dto.m_rateID = -1;
		}
		rates.add(dto);
		// A free entry has rate -1, which affords Integer.MAX_VALUE seconds.
		if (getAffordableSeconds(dto) <= 0)
			return reseller ? DISCONNECT_CAUSE_RESELLER_INSUFFICIENT_BALANCE : DISCONNECT_CAUSE_INSUFFICIENT_BALANCE;
		return 0;
	}

	/**
	 * One route per registration of the called user (by the number dialled, else by its PIN);
	 * an app user with no registration is reached by push when it left a push URL.
	 */
	private void addRegisteredUserRoutes(Dialog d, String number, PinDTO terPin) {
		// Case-insensitive so the same user is not looked up twice.
		String[] users = number.equalsIgnoreCase(terPin.pinNO) ? new String[] { number } : new String[] { number, terPin.pinNO };
		for (String user : users) {
			ArrayList<RegistrationDTO> regs = Registrar.getInstance().getRegistrations(new ByteArray(user.getBytes()));
			if (regs == null || regs.size() == 0)
				continue;
			for (RegistrationDTO reg : regs) {
				RouteInfoDTO route = newRoute(user, terPin.pinAccountID, 0);
				route.TerminatingIP = reg.m_reqIP.getHostAddress();
				route.TerminatingPort = reg.m_reqPort;
				route.isEncoded = reg.isEncoded;
				route.isNewKey = reg.newKey;
				route.isDynamicKey = reg.dynamickey;
				route.byteSaverHeader = reg.byteSaverHeader;
				route.imei = reg.imei;
				d.m_Routes.add(route);
			}
			// The first name with any registration gives all the routes; the other is not tried.
			return;
		}
		// Push only when neither name is registered; looked up by the number, not the PIN.
		String pushURL = PushNotificationRepository.getInstance().getPushNotificationURLByUser(number);
		if (pushURL != null && pushURL.length() > 0) {
			RouteInfoDTO route = newRoute(number, terPin.pinAccountID, 0);
			route.pushURL = pushURL;
			d.m_Routes.add(route);
		}
	}

	/**
	 * The carrier routes, in route table order, whose carrier has a rate for the number: the
	 * carrier's rate gives the terminating destination code and rate.
	 */
	private void addCarrierRoutes(Dialog d, String number) {
		for (RouteDTO routeDTO : RouteRepository.getInstance().getRoutes()) {
			// Routes keep table order; a carrier with no rate for the number is skipped.
			RateDTO terRate = BillGenerator.getRate(routeDTO.m_clientAccountID, number);
			if (terRate == null)
				continue;
			String prefix = routeDTO.m_prefix == null ? "" : routeDTO.m_prefix;
			RouteInfoDTO route = newRoute(prefix + number, routeDTO.m_clientAccountID, routeDTO.m_routeID);
			route.TerminatingIP = routeDTO.m_ip;
			route.TerminatingPort = routeDTO.m_port;
			route.gatewayUserPassword = routeDTO.m_password;
			route.terPrefix = prefix;
			route.terDestCode = terRate.destCode;
			route.terRateID = terRate.rateID;
			d.m_Routes.add(route);
		}
	}

	private static RouteInfoDTO newRoute(String dialedNumber, long terAccountID, long routeID) {
		RouteInfoDTO route = new RouteInfoDTO();
		route.dialedNumber = dialedNumber;
		route.terminatingClientAccountID = terAccountID;
		route.routeID = routeID;
		route.protocolID = RouteInfoDTO.PROTOCOL_TYPE_SIP;
		return route;
	}

	private static int runningCalls(long accountID) {
		Integer calls = SIPProcessor.totalCallByClientID.get(accountID);
		return calls == null ? 0 : calls;
	}

	private static int getConfigurationValue(long key, int defaultValue) {
		try {
			return Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(key));
		} catch (Exception e) {
			return defaultValue;
		}
	}

	private static double getLeaseAmount(long accountID) {
		LeaseDTO lease = leaseAmountByAccountID.get(accountID);
		return lease == null ? 0 : lease.getLeaseAmount();
	}

	private static LeaseDTO getLease(long accountID) {
		// putIfAbsent then get, so concurrent callers share one LeaseDTO per account.
		leaseAmountByAccountID.putIfAbsent(accountID, new LeaseDTO());
		return leaseAmountByAccountID.get(accountID);
	}

	/**
	 * The price of the seconds, billed in whole pulses of the rate; a call without a rate is free.
	 */
	private static double getCost(long rateID, int seconds) {
		RateDTO rate = RateRepository.getInstance().getRateByID(rateID);
		return rate == null ? 0 : BillGenerator.getBilledAmount(rate, BillGenerator.getBilledDuration(rate, seconds));
	}

	/**
	 * The whole pulses that the account's balance and credit, less what is reserved for its
	 * running calls, still pay for at the rate.
	 */
	private static int getAffordableSeconds(RateAndLeaseDetailsDTO dto) {
		RateDTO rate = RateRepository.getInstance().getRateByID(dto.m_rateID);
		// No rate, or a price of 0 or less, affords any time.
		if (rate == null || rate.ratePerMin <= 0)
			return Integer.MAX_VALUE;
		ClientDTO client = ClientRepository.getInstance().getClient(dto.m_accountID);
		double available = client == null ? 0 : client.getTotalLimit() - getLeaseAmount(dto.m_accountID);
		int pulse = Math.max(rate.pulse, 1);
		// 10.00 available, 60-second minute, 2.00 per minute and 60-second pulse give 300 s; 0.50
		// gives 15 s, cut to 0 pulses. The 1e-9 keeps a product landing just below a whole value
		// from losing a second; a negative amount is clamped to 0 below.
		long seconds = (long) ((available + 1e-9) * rate.minInSecond / rate.ratePerMin) / pulse * pulse;
		return (int) Math.max(0, Math.min(Integer.MAX_VALUE, seconds));
	}

	private static int getLeaseSeconds(ArrayList<RateAndLeaseDetailsDTO> rates, int wanted) {
		int seconds = wanted;
		for (RateAndLeaseDetailsDTO dto : rates)
			seconds = Math.min(seconds, getAffordableSeconds(dto));
		return seconds;
	}

	/**
	 * The previous lease counts as spent; the price of the new one is reserved on every account.
	 */
	private static void reserveLease(ArrayList<RateAndLeaseDetailsDTO> rates, int seconds) {
		for (RateAndLeaseDetailsDTO dto : rates) {
			// Must come before m_LastLeaseAmount is overwritten, or the previous lease is lost
			// from the total.
			dto.m_AggregateBilledAmount += dto.m_LastLeaseAmount;
			dto.m_LastLeaseAmount = getCost(dto.m_rateID, seconds);
			// Held in the shared map until calculateBilledAmount gives back the unused part.
			getLease(dto.m_accountID).increaseLeaseAmount(dto.m_LastLeaseAmount);
		}
	}

	/**
	 * The next lease in seconds: what every paying account can still afford, at most
	 * leaseTimeAtonce; a free call (no rates) gets leaseTimeAtonce.
	 */
	public int getLeaseTimeForCall(Dialog dialog) {
		ArrayList<RateAndLeaseDetailsDTO> rates = rateInfoByOriginatingKey.get(dialog.orgTableKey);
		// No rate list means an unrated call.
		return rates == null ? ConfigurationConstants.leaseTimeAtonce : getLeaseSeconds(rates, ConfigurationConstants.leaseTimeAtonce);
	}

	/**
	 * Reserves the money of currentLeaseDuration seconds, shortening it to what the accounts can
	 * still afford (0 when nothing).
	 */
	public synchronized void calculateLeaseAmount(Dialog dialog, boolean checkChallenge) {
		ArrayList<RateAndLeaseDetailsDTO> rates = rateInfoByOriginatingKey.get(dialog.orgTableKey);
		if (rates == null)
			return;
		dialog.currentLeaseDuration = getLeaseSeconds(rates, dialog.currentLeaseDuration);
		// At 0 nothing is reserved and the previous lease stays in m_LastLeaseAmount.
		if (dialog.currentLeaseDuration > 0)
			reserveLease(rates, dialog.currentLeaseDuration);
	}

	/**
	 * Rates the connected time up to disconnectTime for every paying account, in whole pulses of
	 * its rate, and gives back what was reserved beyond the billed amount; the CDR writer debits
	 * the billed amount and releases the rest of the reservation.
	 */
	public synchronized void calculateBilledAmount(Dialog dialog, long disconnectTime) {
		ArrayList<RateAndLeaseDetailsDTO> rates = rateInfoByOriginatingKey.get(dialog.orgTableKey);
		if (rates == null)
			return;
		int seconds = BillGenerator.getCallDuration(dialog.m_connectTime, disconnectTime);
		for (RateAndLeaseDetailsDTO dto : rates) {
			RateDTO rate = RateRepository.getInstance().getRateByID(dto.m_rateID);
			// Without a rate the real seconds are kept and the amount is 0.
			dto.m_billedDuration = rate == null ? seconds : BillGenerator.getBilledDuration(rate, seconds);
			double billedAmount = rate == null ? 0 : BillGenerator.getBilledAmount(rate, dto.m_billedDuration);
			// Two leases of 1.00 leave 1.00 aggregate plus 1.00 last; billed 1.40 gives back 0.60.
			getLease(dto.m_accountID).decreaseLeaseAmount(dto.m_AggregateBilledAmount + dto.m_LastLeaseAmount - billedAmount);
			dto.m_AggregateBilledAmount = billedAmount;
			dto.m_LastLeaseAmount = 0;
		}
	}
}
