package messageprocessor;
import billing.RouteInfoDTO;
import com.zenratix.utils.RadiusConfiguration;
import core.iTelSwitchApplication;

import factory.MessageFactory;

import java.net.DatagramPacket;

import org.apache.log4j.Logger;

import queuemanager.QueueManager;
import registrar.UserRepository;

import sipmessageparser.DeclareHeaderValue;
import sipmessageparser.RecordRoute;
import sipmessageparser.SIPDTO;

import state.Dialog;

import util.ByteArray;
import util.ByteArrayBuffer;
import util.MD5;
import util.MessageUtil;

public class SIPProcessorImpl extends SIPProcessor
{
	private static Logger		logger			= Logger.getLogger(SIPProcessorImpl.class);
	public SIPDTO				m_SipDTO;

	private byte[]				mediaProxyMessageBuffer;

	private ByteArrayBuffer		a1;
	private ByteArrayBuffer		a2;
	private ByteArrayBuffer		response;

	/**
	 * Sends a test INVITE on a cloned dialog under a fresh Call-ID, registered in m_TerTable so
	 * that replies find the clone and not the original dialog.
	 */
	public void testGateWay(Dialog p_Dialog, DatagramPacket p_packet, byte[] p_sdpBuffer, boolean deleteFromActiveCall)
	{
		p_Dialog.m_CurrentRoute = p_Dialog.m_CurrentRoute;

		RouteInfoDTO routeInfoDTO = p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute);
		// Sets the dialed number of the current route on the original dialog before cloning, so
		// the clone carries it too.
		p_Dialog.m_TerToUserName = routeInfoDTO.dialedNumber.getBytes();

		Dialog copyDialog = p_Dialog.clone();
		copyDialog.m_GateWayTest = true;
		copyDialog.m_TerCallID = new ByteArray(MessageUtil.pickCallID());
		
		QueueManager.m_TerTable.put(copyDialog.m_TerCallID, copyDialog);
		MessageFactory.getInstance().createInviteMessage(copyDialog, p_packet, p_sdpBuffer, null, false, DeclareHeaderValue.m_sdpAttributeSendRecv);
		copyDialog.m_CurState = Dialog.ProxyState.INVITE_SENT;
		copyDialog.updateTerClearingTimeState();
		iTelSwitchApplication.sendSignalMessage(p_Dialog.terSenderSocket, p_packet, p_Dialog.acctSessionID, (short) 3);

		// When deleteFromActiveCall is set, accounting is sent, then the original call is failed
		// with 408 and its RTP is stopped.
		sendAccounting(copyDialog, 2, 706, deleteFromActiveCall);
		if (deleteFromActiveCall)
		{
			p_Dialog.m_CurState = Dialog.ProxyState.CALL_FAILED;
			p_Dialog.updateOrgClearingTimeState();
			p_Dialog.updateTerClearingTimeState();
			stopRtpTrasmission(p_Dialog, this.mediaProxyMessageBuffer);
			sendErrorMessage(p_Dialog, 408, p_packet);
		}

	}

	/**
	 * Raises the ranking of the current route's gateway by one, capped at 5. It does this at most
	 * once per dialog through m_GateUpdated, and only for positive route IDs whose gateway already
	 * has an entry.
	 */
	private void increaseGateWayRanking(Dialog p_Dialog)
	{
		RouteInfoDTO routeInfoDTO = p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute);
		if (routeInfoDTO.routeID > 0)
		{
			Integer gateWayRanking = (Integer) QueueManager.m_GateWayTable.get(p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute).TerminatingIP);
			if (!p_Dialog.m_GateUpdated && (gateWayRanking != null) && (gateWayRanking.intValue() < 5))
			{
				int gRanking = gateWayRanking.intValue();
				gRanking++;
				QueueManager.m_GateWayTable.put(p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute).TerminatingIP, new Integer(gRanking));
				p_Dialog.m_GateUpdated = true;
			}
		}
	}

	/**
	 * Bounds check written as offset <= length(data) - length so the sum offset + length is never
	 * formed and cannot overflow. Example: data of 100 bytes, offset 90, length 10 passes; length
	 * 11 fails.
	 */
	private boolean isWithinMessage(int offset, int length)
	{
		return offset >= 0 && length >= 0 && offset <= m_SipDTO.m_data.length - length;
	}

	/**
	 * A zero or negative length means the parameter was absent, so it passes without a position
	 * check.
	 */
	private boolean isOptionalWithinMessage(int offset, int length)
	{
		return length <= 0 || isWithinMessage(offset, length);
	}

	boolean checkNonceAndDigestValidity()
	{
		// Nonce and response must be at least 2 bytes because the quotes around them are stripped
		// below. Every later slice of the header is taken from m_data, so all of them are checked
		// here before any copy.
		if (m_SipDTO.m_HeaderProxyAuthorization.m_AuthNonceLength < 2
				|| !isWithinMessage(m_SipDTO.m_HeaderProxyAuthorization.m_AuthNonce, m_SipDTO.m_HeaderProxyAuthorization.m_AuthNonceLength)
				|| m_SipDTO.m_HeaderProxyAuthorization.m_AuthResponseLength < 2
				|| !isWithinMessage(m_SipDTO.m_HeaderProxyAuthorization.m_AuthResponse, m_SipDTO.m_HeaderProxyAuthorization.m_AuthResponseLength)
				|| !isOptionalWithinMessage(m_SipDTO.m_HeaderProxyAuthorization.m_AuthUser, m_SipDTO.m_HeaderProxyAuthorization.m_AuthUserLength)
				|| !isOptionalWithinMessage(m_SipDTO.m_HeaderProxyAuthorization.m_AuthRealm, m_SipDTO.m_HeaderProxyAuthorization.m_AuthRealmLength)
				|| !isOptionalWithinMessage(m_SipDTO.m_HeaderProxyAuthorization.m_AuthUri, m_SipDTO.m_HeaderProxyAuthorization.m_AuthUriLength)
				|| !isOptionalWithinMessage(m_SipDTO.m_HeaderProxyAuthorization.m_AuthNc, m_SipDTO.m_HeaderProxyAuthorization.m_AuthNcLength)
				|| !isOptionalWithinMessage(m_SipDTO.m_HeaderProxyAuthorization.m_AuthCnonce, m_SipDTO.m_HeaderProxyAuthorization.m_AuthCnonceLength)
				|| !isOptionalWithinMessage(m_SipDTO.m_HeaderProxyAuthorization.m_AuthQop, m_SipDTO.m_HeaderProxyAuthorization.m_AuthQopLength))
		{
			logger.debug("Malformed Proxy-Authorization header");
			return false;
		}

		// check nonce
		byte[] nonce = MessageFactory.getNonce();
		// Offsets of +1 and -2 drop the surrounding quotes. A nonce of "abc" is stored with length
		// 5 and compared as the 3 bytes abc.
		if (MessageUtil.equals(nonce, 0, nonce.length, m_SipDTO.m_data, m_SipDTO.m_HeaderProxyAuthorization.m_AuthNonce + 1, m_SipDTO.m_HeaderProxyAuthorization.m_AuthNonceLength - 2) == false)
		{
			// The previous nonce is also accepted, so a client that was challenged just before the
			// nonce rotated still authenticates.
			nonce = MessageFactory.getOldNonce();
			if (MessageUtil.equals(nonce, 0, nonce.length, m_SipDTO.m_data, m_SipDTO.m_HeaderProxyAuthorization.m_AuthNonce + 1, m_SipDTO.m_HeaderProxyAuthorization.m_AuthNonceLength - 2) == false)
				return false;
		}
		
		// A length of 2 or less leaves no user name once the quotes are removed, so the request is
		// rejected before the password lookup.
		if(m_SipDTO.m_HeaderProxyAuthorization.m_AuthUserLength <= 2)
		{
			logger.debug("Got Auth User length 0:");
			return false;
		}

		ByteArray authUser = new ByteArray(m_SipDTO.m_data, m_SipDTO.m_HeaderProxyAuthorization.m_AuthUser + 1, m_SipDTO.m_HeaderProxyAuthorization.m_AuthUserLength - 2);
		ByteArray password = (ByteArray) UserRepository.getInstance().getPassword(authUser);

		if (password == null)
		{
			if (logger.isDebugEnabled())
				logger.debug("Auth user password is null ");
			return false;
		}

		// Configuration value 100 selects the order in which digest fields are joined. A missing
		// or unparsable value keeps 0.
		int md5Type = 0;
		try
		{
			md5Type = Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(100L));
		}
		catch (Exception ex)
		{
			// keep the default digest layout
		}

		// The first hash input is built in a1, which is reused and overwritten. This method is not
		// reentrant on one instance.
		a1.copy(authUser).append(':');
		// Layout 0 joins user:realm:password. Layout 1 joins user:password:realm. Any other value
		// hashes only "user:".
		if (md5Type == 0)
		{

			if (m_SipDTO.m_HeaderProxyAuthorization.m_AuthRealmLength > 2)
			{
				a1.append(m_SipDTO.m_data, m_SipDTO.m_HeaderProxyAuthorization.m_AuthRealm + 1, m_SipDTO.m_HeaderProxyAuthorization.m_AuthRealmLength - 2);
				a1.append(':');
			}
			if (password != null)
				a1.append(password);
		}
		else if (md5Type == 1)
		{

			if (password != null)
			{
				a1.append(password);
				a1.append(':');
			}

			if (m_SipDTO.m_HeaderProxyAuthorization.m_AuthRealmLength > 2)
				a1.append(m_SipDTO.m_data, m_SipDTO.m_HeaderProxyAuthorization.m_AuthRealm + 1, m_SipDTO.m_HeaderProxyAuthorization.m_AuthRealmLength - 2);
		}

		byte[] secretDigest = MD5.digest(a1);

		// a1 now holds the hex form of its own digest, which is reused as the first part of the
		// final hash input.
		a1.reset();
		MessageUtil.toHex(secretDigest, a1);

		a2.reset();

		// For layout 0 the second input is method:uri. For layout 1 it is uri:method. The method
		// is always INVITE.
		if (md5Type == 0)
		{
			a2.append(DeclareHeaderValue.m_methodInvite);
			if (m_SipDTO.m_HeaderProxyAuthorization.m_AuthUriLength > 2)
			{
				a2.append(':').append(m_SipDTO.m_data, m_SipDTO.m_HeaderProxyAuthorization.m_AuthUri + 1, m_SipDTO.m_HeaderProxyAuthorization.m_AuthUriLength - 2);
			}
		}
		else if (md5Type == 1)
		{
			if (m_SipDTO.m_HeaderProxyAuthorization.m_AuthUriLength > 2)
			{
				a2.append(m_SipDTO.m_data, m_SipDTO.m_HeaderProxyAuthorization.m_AuthUri + 1, m_SipDTO.m_HeaderProxyAuthorization.m_AuthUriLength - 2).append(':');
			}
			a2.append(DeclareHeaderValue.m_methodInvite);
		}

		byte[] a2Digest = MD5.digest(a2);

		a2.reset();
		MessageUtil.toHex(a2Digest, a2);

		response.reset();

		// Layout 0 hashes hex(a1):nonce[:nc][:cnonce]:qop:hex(a2). Layout 1 puts the a2 side first
		// and hex(a1) last.
		if (md5Type == 0)
		{
			a1.append(':');
			a1.append(m_SipDTO.m_data, m_SipDTO.m_HeaderProxyAuthorization.m_AuthNonce + 1, m_SipDTO.m_HeaderProxyAuthorization.m_AuthNonceLength - 2);

			if (m_SipDTO.m_HeaderProxyAuthorization.m_AuthQopLength > 0)
			{
				if (m_SipDTO.m_HeaderProxyAuthorization.m_AuthNcLength > 0)
				{
					a1.append(':');
					// nc and qop are appended without stripping because they are unquoted. cnonce
					// is quoted, so it is trimmed by one byte on each side.
					a1.append(m_SipDTO.m_data, m_SipDTO.m_HeaderProxyAuthorization.m_AuthNc, m_SipDTO.m_HeaderProxyAuthorization.m_AuthNcLength);
				}

				if (m_SipDTO.m_HeaderProxyAuthorization.m_AuthCnonceLength > 2)
				{
					a1.append(':');
					a1.append(m_SipDTO.m_data, m_SipDTO.m_HeaderProxyAuthorization.m_AuthCnonce + 1, m_SipDTO.m_HeaderProxyAuthorization.m_AuthCnonceLength - 2);
				}

				a1.append(':');
				a1.append(m_SipDTO.m_data, m_SipDTO.m_HeaderProxyAuthorization.m_AuthQop, m_SipDTO.m_HeaderProxyAuthorization.m_AuthQopLength);
			}

			// For an md5Type other than 0 or 1, neither branch writes response, so it stays empty
			// after the reset above.
			MessageUtil.toHex(MD5.digest(a1.append(':').append(a2)), response);
		}
		else if (md5Type == 1)
		{
			a2.append(':');
			a2.append(m_SipDTO.m_data, m_SipDTO.m_HeaderProxyAuthorization.m_AuthNonce + 1, m_SipDTO.m_HeaderProxyAuthorization.m_AuthNonceLength - 2);

			if (m_SipDTO.m_HeaderProxyAuthorization.m_AuthQopLength > 0)
			{
				if (m_SipDTO.m_HeaderProxyAuthorization.m_AuthNcLength > 0)
				{
					a2.append(':');
					a2.append(m_SipDTO.m_data, m_SipDTO.m_HeaderProxyAuthorization.m_AuthNc, m_SipDTO.m_HeaderProxyAuthorization.m_AuthNcLength);
				}

				if (m_SipDTO.m_HeaderProxyAuthorization.m_AuthCnonceLength > 2)
				{
					a2.append(':');
					a2.append(m_SipDTO.m_data, m_SipDTO.m_HeaderProxyAuthorization.m_AuthCnonce + 1, m_SipDTO.m_HeaderProxyAuthorization.m_AuthCnonceLength - 2);
				}

				a2.append(':');
				a2.append(m_SipDTO.m_data, m_SipDTO.m_HeaderProxyAuthorization.m_AuthQop, m_SipDTO.m_HeaderProxyAuthorization.m_AuthQopLength);
			}

			MessageUtil.toHex(MD5.digest(a2.append(':').append(a1)), response);
		}

		// The client response is compared without its quotes against the lowercase or uppercase
		// hex that toHex produces. The match is exact and case sensitive.
		ByteArray responseInMessage = new ByteArray(m_SipDTO.m_data, m_SipDTO.m_HeaderProxyAuthorization.m_AuthResponse + 1, m_SipDTO.m_HeaderProxyAuthorization.m_AuthResponseLength - 2);

		return response.equals(responseInMessage);
	}

	/**
	 * Chooses the request target for the terminating side. With no Record-Route, or with lr on the
	 * first route, the Contact user@host:port is used, falling back to the packet's source
	 * address. Otherwise the first route without its angle brackets is used.
	 */
	@Override
	public ByteArray getTerRequestURI(SIPDTO p_SIPDTO)
	{
		ByteArray retValue = new ByteArray();

		// The branch below appends host:port from the packet source when no Contact header was
		// parsed.
		if (p_SIPDTO.m_ListOfRecordRoute == null)
		{
			if (p_SIPDTO.m_HeaderContact.m_Header)
			{
				if (p_SIPDTO.m_HeaderContact.m_UserNameLength > 0)
					retValue.append(p_SIPDTO.m_data, p_SIPDTO.m_HeaderContact.m_UserName, p_SIPDTO.m_HeaderContact.m_UserNameLength).append('@');

				retValue.append(p_SIPDTO.m_data, p_SIPDTO.m_HeaderContact.m_UserHostName, p_SIPDTO.m_HeaderContact.m_UserHostNameLength);

				if (p_SIPDTO.m_HeaderContact.m_PortLength > 0)
					retValue.append(':').append(p_SIPDTO.m_data, p_SIPDTO.m_HeaderContact.m_Port, p_SIPDTO.m_HeaderContact.m_PortLength);
			}
			else
			{
				retValue.append(p_SIPDTO.m_IpAddress.getHostAddress().getBytes());
				retValue.append(':').append(p_SIPDTO.m_PortNo);
			}
		}
		else if (p_SIPDTO.m_ListOfRecordRoute.get(0).m_isLRfoundInFirstRoute)
		{
			if (logger.isDebugEnabled())
				logger.debug("lr found");
			if (p_SIPDTO.m_HeaderContact.m_Header)
			{
				logger.debug("Contact Header Found");
				if (p_SIPDTO.m_HeaderContact.m_UserNameLength > 0)
					retValue.append(p_SIPDTO.m_data, p_SIPDTO.m_HeaderContact.m_UserName, p_SIPDTO.m_HeaderContact.m_UserNameLength).append('@');

				retValue.append(p_SIPDTO.m_data, p_SIPDTO.m_HeaderContact.m_UserHostName, p_SIPDTO.m_HeaderContact.m_UserHostNameLength);

				if (p_SIPDTO.m_HeaderContact.m_PortLength > 0)
					retValue.append(':').append(p_SIPDTO.m_data, p_SIPDTO.m_HeaderContact.m_Port, p_SIPDTO.m_HeaderContact.m_PortLength);
			}
			else
			{
				retValue.append(p_SIPDTO.m_IpAddress.getHostAddress().getBytes());
				retValue.append(':').append(p_SIPDTO.m_PortNo);
			}
		}
		else
		{
			retValue.append(p_SIPDTO.m_data, p_SIPDTO.m_ListOfRecordRoute.get(0).m_startIndexOfFirstRoute + 1, p_SIPDTO.m_ListOfRecordRoute.get(0).m_firstRouteLength - 2);
		}

		return retValue;
	}

	/**
	 * Same choice for the originating side. Without a Contact it reuses the whole Contact header
	 * saved in the dialog's own SIPDTO, and in the first branch it keeps Contact parameters after
	 * ';'.
	 */
	public ByteArray getOrgRequestURI(Dialog transaction, SIPDTO p_SIPDTO)
	{
		ByteArray retValue = new ByteArray();
		if (p_SIPDTO.m_ListOfRecordRoute == null)
		{
			if (p_SIPDTO.m_HeaderContact.m_Header)
			{
				boolean addAtChar = false;
				if (p_SIPDTO.m_HeaderContact.m_UserNameLength > 0)
				{
					retValue.append(p_SIPDTO.m_data, p_SIPDTO.m_HeaderContact.m_UserName, p_SIPDTO.m_HeaderContact.m_UserNameLength);
					addAtChar = true;
				}
				if (p_SIPDTO.m_HeaderContact.m_UserHostNameLength > 0)
				{
					if (addAtChar)
						retValue.append('@');
					retValue.append(p_SIPDTO.m_data, p_SIPDTO.m_HeaderContact.m_UserHostName, p_SIPDTO.m_HeaderContact.m_UserHostNameLength);
					if (p_SIPDTO.m_HeaderContact.m_PortLength > 0)
						retValue.append(':').append(p_SIPDTO.m_data, p_SIPDTO.m_HeaderContact.m_Port, p_SIPDTO.m_HeaderContact.m_PortLength);
				}

				if (p_SIPDTO.m_HeaderContact.m_contactOtherParamLength > 0)
				{
					retValue.append(';');
					retValue.append(p_SIPDTO.m_data, p_SIPDTO.m_HeaderContact.m_contactOtherParam, p_SIPDTO.m_HeaderContact.m_contactOtherParamLength);

				}

			}
			else
			{
				retValue.append(transaction.m_SipDTO.m_data, transaction.m_SipDTO.m_HeaderContact.m_ContactHeader,
						transaction.m_SipDTO.m_HeaderContact.m_ContactHeaderLength);
			}
		}
		else if (p_SIPDTO.m_ListOfRecordRoute.get(0).m_isLRfoundInFirstRoute)
		{
			if (p_SIPDTO.m_HeaderContact.m_Header)
			{
				if (p_SIPDTO.m_HeaderContact.m_UserNameLength > 0)
					retValue.append(p_SIPDTO.m_data, p_SIPDTO.m_HeaderContact.m_UserName, p_SIPDTO.m_HeaderContact.m_UserNameLength).append('@');

				if (p_SIPDTO.m_HeaderContact.m_UserHostNameLength > 0)
				{
					retValue.append(p_SIPDTO.m_data, p_SIPDTO.m_HeaderContact.m_UserHostName, p_SIPDTO.m_HeaderContact.m_UserHostNameLength);

					if (p_SIPDTO.m_HeaderContact.m_PortLength > 0)
						retValue.append(':').append(p_SIPDTO.m_data, p_SIPDTO.m_HeaderContact.m_Port, p_SIPDTO.m_HeaderContact.m_PortLength);
				}

			}
			else
			{
				retValue.append(transaction.m_SipDTO.m_data, transaction.m_SipDTO.m_HeaderContact.m_ContactHeader,
						transaction.m_SipDTO.m_HeaderContact.m_ContactHeaderLength);
			}
		}
		else
		{
			retValue.append(p_SIPDTO.m_data, p_SIPDTO.m_ListOfRecordRoute.get(0).m_startIndexOfFirstRoute + 1, p_SIPDTO.m_ListOfRecordRoute.get(0).m_firstRouteLength - 2);
		}

		return retValue;
	}

	/**
	 * Builds one Route header that lists the record routes in received order, separated by commas.
	 * If the first route lacks lr, the Contact URI is appended as a final entry. Returns null when
	 * there are no routes.
	 */
	public static ByteArray getOrgRouteHeader(SIPDTO p_SIPDTO)
	{
		RecordRoute recordRoute;
		ByteArray retValue = null;
		if ((p_SIPDTO.m_ListOfRecordRoute != null) && (p_SIPDTO.m_ListOfRecordRoute.size() > 0))
		{
			retValue = new ByteArray();
			retValue.append(DeclareHeaderValue.m_Route).append(' ').append('<');

			for (int i = 0; i < p_SIPDTO.m_ListOfRecordRoute.size(); i++)
			{
				recordRoute = p_SIPDTO.m_ListOfRecordRoute.get(i);
				retValue.append(p_SIPDTO.m_data, recordRoute.m_routeStartIndex, recordRoute.m_routeLength).append('>');
				if (i < p_SIPDTO.m_ListOfRecordRoute.size() - 1)
				{
					retValue.append(',');
					retValue.append('<');
				}
			}

			if (p_SIPDTO.m_ListOfRecordRoute.get(0).m_isLRfoundInFirstRoute == false)
			{
				retValue.append(',').append('<').append(DeclareHeaderValue.m_Sip);

				if (p_SIPDTO.m_HeaderContact.m_UserNameLength > 0)
					retValue.append(p_SIPDTO.m_data, p_SIPDTO.m_HeaderContact.m_UserName, p_SIPDTO.m_HeaderContact.m_UserNameLength).append('@');

				retValue.append(p_SIPDTO.m_data, p_SIPDTO.m_HeaderContact.m_UserHostName, p_SIPDTO.m_HeaderContact.m_UserHostNameLength);

				// The port is appended unconditionally here, so an empty port still leaves a
				// trailing ':'.
				retValue.append(':').append(p_SIPDTO.m_data, p_SIPDTO.m_HeaderContact.m_Port, p_SIPDTO.m_HeaderContact.m_PortLength);

				retValue.append('>');
			}

			retValue.append('\r', '\n');
		}
		return retValue;
	}

	/**
	 * Emits one Route header line per record route in reverse order, last received first. Returns
	 * null if the list is null or the first route is 1 byte or shorter.
	 */
	public static ByteArray getRouteHeader(SIPDTO p_SIPDTO)
	{
		if (p_SIPDTO.m_ListOfRecordRoute == null)
			return null;
		ByteArray retValue = null;
		boolean lrInfirstRoute = false;

		// The list must hold at least one entry, because get(0) is read without a size check.
		if (p_SIPDTO.m_ListOfRecordRoute.get(0).m_routeLength > 1)
		{
			lrInfirstRoute = p_SIPDTO.m_ListOfRecordRoute.get(0).m_isLRfoundInFirstRoute;
			retValue = new ByteArray();

			int i = 0;
			for (i = p_SIPDTO.m_ListOfRecordRoute.size() - 1; i >= 0; i--)
			{
				retValue.append(DeclareHeaderValue.m_Route).append(' ');
				retValue.append('<');
				retValue.append(p_SIPDTO.m_data, p_SIPDTO.m_ListOfRecordRoute.get(i).m_routeStartIndex, p_SIPDTO.m_ListOfRecordRoute.get(i).m_routeLength).append('>');
				retValue.append('\r', '\n');
			}

			return retValue;
		}
		else
		{
			return retValue;
		}

	}

}
