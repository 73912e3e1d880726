package factory;

import billing.RouteInfoDTO;

import bytesaver.ByteSaver;

import core.ConfigurationConstants;
import core.iTelSwitchApplication;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

import packetreceiver.UDPPacketReceiver;

import sipmessageparser.DeclareHeaderValue;
import sipmessageparser.SIPDTO;
import sipmessageparser.SdpMedia;

import state.Dialog;

import util.ByteArray;
import util.ByteArrayBuffer;
import util.MD5;
import util.MessageUtil;

/**
 * Builds the SIP messages of the call processor into a DatagramPacket: data, length, address and
 * port. A response copies the Via, From, To and Record-Route lines of the request it answers and
 * goes back to that request's source. Requests on the terminating leg come from the dialog's
 * ter-leg state and go to the current route; requests on the originating leg come from the
 * originator's request kept in the dialog. A byte-saver peer gets the message encoded.
 */
public class MessageFactory
{
	private static MessageFactory messageFactory = null;

	/** A nonce is handed out for five minutes, then still accepted for five more as the old one. */
	private static final long NONCE_LIFETIME = 300000L;
	/**
	 * Both nonces start out equal, so before the first rotation getOldNonce gives the current
	 * nonce.
	 */
	private static byte[] nonce = MessageUtil.pickCallID();
	private static byte[] oldNonce = nonce;
	private static long nonceTime = System.currentTimeMillis();

	private static final byte[] RECORD_ROUTE = "Record-Route:".getBytes();
	private static final byte[] MAX_FORWARDS = "Max-Forwards: 70\r\n".getBytes();
	private static final byte[] RPORT = ";rport\r\n".getBytes();
	private static final byte[] PROXY_AUTHENTICATE = "Proxy-Authenticate: Digest realm=\"".getBytes();
	private static final byte[] NONCE = "\", nonce=\"".getBytes();
	private static final byte[] ALGORITHM = "\", algorithm=MD5\r\n".getBytes();
	private static final byte[] EVENT_REFER = "Event: refer\r\n".getBytes();
	private static final byte[] SIPFRAG = "message/sipfrag".getBytes();
	private static final byte[] SDP = "application/sdp".getBytes();
	private static final byte[] SDP_ORIGIN = "v=0\r\no=- ".getBytes();
	private static final byte[] IN_IP4 = " IN IP4 ".getBytes();
	private static final byte[] SDP_CONNECTION = "c=IN IP4 ".getBytes();
	private static final byte[] SDP_TIME = "t=0 0\r\n".getBytes();
	private static final byte[] SDP_PCMU = " RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n".getBytes();
	private static final byte[] RTPMAP = "a=rtpmap:".getBytes();

	public static MessageFactory getInstance()
	{
		if (messageFactory == null)
			createInstance();
		return messageFactory;
	}

	private static synchronized void createInstance()
	{
		if (messageFactory == null)
			messageFactory = new MessageFactory();
	}

	public static synchronized byte[] getNonce()
	{
		long now = System.currentTimeMillis();
		// Rotation is lazy and happens only here. With nonceTime 0, a call at 300001 rotates;
		// after a long idle spell the old nonce is whatever was current before it.
		if (now - nonceTime > NONCE_LIFETIME) {
			oldNonce = nonce;
			nonce = MessageUtil.pickCallID();
			nonceTime = now;
		}
		return nonce;
	}

	public static synchronized byte[] getOldNonce()
	{
		return oldNonce;
	}

	/**
	 * Response on the originating leg. When req is a response of the terminating side, it answers
	 * the originator's request kept in the dialog and gives the SDP media lines if it has any;
	 * otherwise a 183 or 200 to an INVITE carries SDP with the INVITE's media lines. The SDP points
	 * at the dialog's originating media address.
	 */
	public void createResponseToOrg(SIPDTO req, Dialog d, int code, DatagramPacket p, byte[] sdpBuf, byte[] sdpAttr)
	{
		// A status of 100 or more marks req as a terminating-side response. The reply then answers
		// the originator's request kept in the dialog.
		SIPDTO s = req.m_Status.m_statusName < 100 ? req : d.m_SipDTO;
		// A 100 carries no To tag. Every other response uses the dialog's one originating To tag.
		ByteArrayBuffer b = response(s, code, code == 100 ? null : orgToTag(d), p);
		// Only 101 to 299 responses carry a Contact.
		if (code > 100 && code < 300) {
			b.append(DeclareHeaderValue.m_headerContact).append(' ', '<');
			user(b, s.m_data, s.m_HeaderTo.m_UserName, s.m_HeaderTo.m_UserNameLength);
			orgAddress(b, d.orgSenderSocket);
			b.append('>', '\r', '\n');
		}
		boolean withSdp = sdpBuf != null && (req != s ? !req.m_SdpMessage.m_headerSdpMediaList.isEmpty()
				: (code == 183 || code == 200) && MessageUtil.equals(DeclareHeaderValue.m_methodInvite, 0,
						DeclareHeaderValue.m_methodInvite.length, s.m_data, s.m_HeaderCseq.m_Method, s.m_HeaderCseq.m_MethodLength));
		// sdp gives null when the dialog has no media address, and the response then goes out
		// without a body.
		end(b, SDP, withSdp ? sdp(sdpBuf, d.m_OrgMediaProxyIP, d.m_OrgMediaProxyPort, d.m_OrgVideoPort, req, sdpAttr) : null);
		reply(b, p, s);
	}

	/**
	 * Plain response to a request of the terminating side.
	 */
	public void createTERReponseMessage(SIPDTO req, int code, DatagramPacket p)
	{
		ByteArrayBuffer b = response(req, code, MessageUtil.pickTag(), p);
		end(b, null, null);
		reply(b, p, req);
	}

	/**
	 * Response to req's sender; a 407 challenges with the realm and the current nonce.
	 */
	public void createReponseMessage(SIPDTO req, int code, DatagramPacket p, Dialog d)
	{
		// Without a dialog, each call picks a fresh tag.
		ByteArrayBuffer b = response(req, code, d == null ? MessageUtil.pickTag() : orgToTag(d), p);
		if (code == 407)
			b.append(PROXY_AUTHENTICATE).append(ConfigurationConstants.realm).append(NONCE).append(getNonce()).append(ALGORITHM);
		end(b, null, null);
		reply(b, p, req);
	}

	/**
	 * Response to a hold, unhold or media-change re-INVITE; the 200 carries SDP toward the media
	 * address of the leg the re-INVITE came from.
	 */
	public void createHoldResponse(SIPDTO req, Dialog d, int code, boolean holdFromOrg, DatagramPacket p, byte[] sdpBuf, byte[] sdpAttr)
	{
		// Toward the terminating side, the switch's tag on that leg is its own From tag.
		ByteArrayBuffer b = response(req, code, holdFromOrg ? orgToTag(d) : d.m_TerFromTag, p);
		ByteArrayBuffer sdp = null;
		if (code == 200) {
			b.append(DeclareHeaderValue.m_headerContact).append(' ', '<');
			user(b, req.m_data, req.m_HeaderTo.m_UserName, req.m_HeaderTo.m_UserNameLength);
			if (holdFromOrg)
				orgAddress(b, d.orgSenderSocket);
			else
				b.append(d.terminatingSenderIP).append(':').append(d.terminatingSenderPort);
			b.append('>', '\r', '\n');
			if (sdpBuf != null)
				sdp = holdFromOrg ? sdp(sdpBuf, d.m_OrgMediaProxyIP, d.m_OrgMediaProxyPort, d.m_OrgVideoPort, req, sdpAttr)
						: sdp(sdpBuf, d.m_TerMediaProxyIP, d.m_TerMediaProxyPort, d.m_TerVideoPort, req, sdpAttr);
		}
		end(b, SDP, sdp);
		reply(b, p, req);
	}

	/**
	 * INVITE on the current route with the originator's media lines toward the terminating media
	 * address. A re-INVITE (the dialog has a To tag) takes the next CSeq; it and an INVITE with
	 * credentials are new transactions with a new branch.
	 */
	public void createInviteMessage(Dialog d, DatagramPacket p, byte[] sdpBuf, ProxyAuthorizationHeader auth, boolean hold, byte[] sdpAttr)
	{
		// Only a re-INVITE advances the CSeq. An INVITE with credentials keeps the number and
		// takes a new branch.
		if (d.m_TerToTag != null)
			d.m_TerCSeq = MessageUtil.nextByte(d.m_TerCSeq);
		if (d.m_TerToTag != null || auth != null)
			d.m_TerBranch = MessageUtil.pickBranch();
		// The branch and CSeq stay in the dialog because CANCEL and ACK on this route must reuse
		// them.
		ByteArrayBuffer b = terRequest(DeclareHeaderValue.m_methodInvite, d, p, d.m_TerBranch, d.m_TerCSeq, d.m_TerToTag);
		if (auth != null)
			authorization(b, auth);
		end(b, SDP, sdpBuf == null ? null : sdp(sdpBuf, d.m_TerMediaProxyIP, d.m_TerMediaProxyPort, d.m_TerVideoPort, d.m_SipDTO, sdpAttr));
		toRoute(b, p, d);
	}

	/**
	 * In-dialog BYE or NOTIFY on the terminating leg, with the next CSeq.
	 */
	public void createRequest(byte[] method, Dialog d, DatagramPacket p, byte[] sdpBuf, ProxyAuthorizationHeader auth, boolean hold, byte[] sdpAttr)
	{
		d.m_TerCSeq = MessageUtil.nextByte(d.m_TerCSeq);
		ByteArrayBuffer b = terRequest(method, d, p, MessageUtil.pickBranch(), d.m_TerCSeq, d.m_TerToTag);
		endRequest(b, method);
		toRoute(b, p, d);
	}

	/**
	 * CANCEL of the INVITE sent on the current route: same Request-URI, branch and CSeq number.
	 */
	public void createCANCELMessage(Dialog d, DatagramPacket p, byte[] sdpBuf)
	{
		// The CANCEL has no To tag and repeats the INVITE's branch and CSeq. It must be built
		// before a later INVITE changes them.
		ByteArrayBuffer b = terRequest(DeclareHeaderValue.m_methodCancel, d, p, d.m_TerBranch, d.m_TerCSeq, null);
		end(b, null, null);
		toRoute(b, p, d);
	}

	/**
	 * ACK of a final non-2xx response to the INVITE on the current route.
	 */
	public void createACKMessage(Dialog d, DatagramPacket p, byte[] sdpBuf)
	{
		ByteArrayBuffer b = terRequest(DeclareHeaderValue.m_methodAck, d, p, d.m_TerBranch, d.m_TerCSeq, d.m_TerToTag);
		end(b, null, null);
		toRoute(b, p, d);
	}

	/**
	 * ACK of a 200 to an INVITE, sent where the 200 came from.
	 */
	public void createACK_200OK(Dialog d, SIPDTO ok, DatagramPacket p, byte[] sdpBuf)
	{
		ByteArrayBuffer b = terRequest(DeclareHeaderValue.m_methodAck, d, p, d.m_TerBranch,
				MessageUtil.copy(ok.m_data, ok.m_HeaderCseq.m_CseqNo, ok.m_HeaderCseq.m_CseqNoLength),
				MessageUtil.copy(ok.m_data, ok.m_HeaderTo.m_Tag, ok.m_HeaderTo.m_TagLength));
		end(b, null, null);
		toRoute(b, p, d);
		// This has to come after toRoute, which addresses the route; here it is redirected to the
		// 200's source. The byte-saver settings stay those of the route.
		p.setAddress(ok.m_IpAddress);
		p.setPort(ok.m_PortNo);
	}

	/**
	 * Request to a device that answered outside the dialog (a clone device): From, To and CSeq
	 * number come from its response.
	 */
	public void createTerRequestWithoutDialog(SIPDTO resp, byte[] method, String ip, int port, ByteArray callId, byte[] fromTag, byte[] branch,
			DatagramPacket p)
	{
		// Every message is written into p's own buffer and overwrites what p held.
		ByteArrayBuffer b = new ByteArrayBuffer(p.getData());
		b.append(method).append(' ');
		user(b, resp.m_data, resp.m_HeaderTo.m_UserName, resp.m_HeaderTo.m_UserNameLength);
		b.append(ip.getBytes()).append(':').append(port).append(' ').append(DeclareHeaderValue.m_SipVersion).append('\r', '\n');
		b.append(DeclareHeaderValue.m_headerVia).append(' ').append(DeclareHeaderValue.m_SipVersionwithUDP).append(' ');
		b.append(ConfigurationConstants.terBindIP).append(':').append(ConfigurationConstants.terBindPort);
		branch(b, branch);
		copy(b, resp, "From", "f", DeclareHeaderValue.m_headerFrom, null);
		copy(b, resp, "To", "t", DeclareHeaderValue.m_headerTo, null);
		b.append(DeclareHeaderValue.m_headerCallId).append(' ').append(callId).append('\r', '\n');
		// The CSeq number comes from the device's response; the method is the one being sent.
		b.append(DeclareHeaderValue.m_headerCseq).append(' ').append(resp.m_data, resp.m_HeaderCseq.m_CseqNo, resp.m_HeaderCseq.m_CseqNoLength);
		b.append(' ').append(method).append('\r', '\n').append(MAX_FORWARDS);
		end(b, null, null);
		reply(b, p, resp);
	}

	public void createORG_BYE(byte[] method, Dialog d, DatagramPacket p)
	{
		createORG_Request(method, d, p, null, false, d.m_SipDTO);
	}

	/**
	 * In-dialog request to the originator: NOTIFY of a REFER, re-INVITE with s's media lines
	 * toward the originating media address, or ACK of the originator's 200 s. All but the ACK take
	 * the next CSeq.
	 */
	public void createORG_Request(byte[] method, Dialog d, DatagramPacket p, byte[] sdpBuf, boolean hold, SIPDTO s)
	{
		boolean ack = Arrays.equals(method, DeclareHeaderValue.m_methodAck);
		if (!ack)
			d.m_OrgCSeqNo = MessageUtil.nextByte(d.m_OrgCSeqNo);
		ByteArrayBuffer b = orgRequest(method, d, p, ack ? MessageUtil.copy(s.m_data, s.m_HeaderCseq.m_CseqNo, s.m_HeaderCseq.m_CseqNoLength) : d.m_OrgCSeqNo);
		// A held call gets sendonly, otherwise sendrecv.
		if (Arrays.equals(method, DeclareHeaderValue.m_methodInvite))
			end(b, SDP, sdpBuf == null ? null : sdp(sdpBuf, d.m_OrgMediaProxyIP, d.m_OrgMediaProxyPort, d.m_OrgVideoPort, s,
					hold ? DeclareHeaderValue.m_sdpAttributeSendOnly : DeclareHeaderValue.m_sdpAttributeSendRecv));
		else
			endRequest(b, method);
		// The Request-URI may be the Contact, but the packet goes to the source address of the
		// originator's request.
		reply(b, p, d.m_SipDTO);
	}

	/**
	 * Status line, then the Via, From, To (with toTag when it has none) and Record-Route lines,
	 * Call-ID and CSeq of s. A 487 answers the INVITE that a CANCEL ended.
	 */
	private static ByteArrayBuffer response(SIPDTO s, int code, byte[] toTag, DatagramPacket p)
	{
		ByteArrayBuffer b = new ByteArrayBuffer(p.getData());
		b.append(DeclareHeaderValue.m_SipVersion).append(' ').append(code).append(' ').append(Responses.response[code]).append('\r', '\n');
		copy(b, s, "Via", "v", DeclareHeaderValue.m_headerVia, null);
		copy(b, s, "From", "f", DeclareHeaderValue.m_headerFrom, null);
		// An existing To tag is kept; the given tag is added only when there is none.
		copy(b, s, "To", "t", DeclareHeaderValue.m_headerTo, s.m_HeaderTo.m_TagLength > 0 ? null : toTag);
		// Each Record-Route line is copied, in its order.
		copy(b, s, "Record-Route", null, RECORD_ROUTE, null);
		b.append(DeclareHeaderValue.m_headerCallId).append(' ').append(s.m_data, s.m_HeaderCallId.m_StartIndex, s.m_HeaderCallId.m_Length).append('\r', '\n');
		b.append(DeclareHeaderValue.m_headerCseq).append(' ').append(s.m_data, s.m_HeaderCseq.m_CseqNo, s.m_HeaderCseq.m_CseqNoLength).append(' ');
		// The CSeq number is copied from s, so the 487 names INVITE as the method.
		if (code == 487)
			b.append(DeclareHeaderValue.m_methodInvite);
		else
			b.append(s.m_data, s.m_HeaderCseq.m_Method, s.m_HeaderCseq.m_MethodLength);
		return b.append('\r', '\n');
	}

	/**
	 * Request line and headers of a request on the terminating leg. Until the 200 gives a target,
	 * the Request-URI is the dialed number at the route, as the To URI always is.
	 */
	private static ByteArrayBuffer terRequest(byte[] method, Dialog d, DatagramPacket p, byte[] branch, byte[] cseq, byte[] toTag)
	{
		// d.m_CurrentRoute must index m_Routes.
		RouteInfoDTO r = d.m_Routes.get(d.m_CurrentRoute);
		// the caller ID chosen for the route
		byte[] from = r.gatewayUserName != null && r.gatewayUserName.length() > 0 ? r.gatewayUserName.getBytes() : d.m_TerFromUserName;
		ByteArrayBuffer b = new ByteArrayBuffer(p.getData());
		b.append(method).append(' ');
		// A stored target wins over the dialed number at the route.
		if (d.m_terRequestURI != null)
			requestURI(b, d.m_terRequestURI);
		else
			terURI(b, d, r);
		b.append(' ').append(DeclareHeaderValue.m_SipVersion).append('\r', '\n');
		// Via follows directly, so this must hold whole header lines ending in CRLF.
		if (d.m_RoutesHeader != null)
			b.append(d.m_RoutesHeader);
		b.append(DeclareHeaderValue.m_headerVia).append(' ').append(DeclareHeaderValue.m_SipVersionwithUDP).append(' ');
		b.append(d.terminatingSenderIP).append(':').append(d.terminatingSenderPort);
		branch(b, branch);
		b.append(DeclareHeaderValue.m_headerFrom).append(' ', '<');
		user(b, from, 0, from.length);
		b.append(d.terminatingSenderIP).append(':').append(d.terminatingSenderPort).append('>', ';');
		b.append(DeclareHeaderValue.m_Tag).append('=').append(d.m_TerFromTag).append('\r', '\n');
		b.append(DeclareHeaderValue.m_headerTo).append(' ', '<');
		terURI(b, d, r);
		b.append('>');
		if (toTag != null)
			b.append(';').append(DeclareHeaderValue.m_Tag).append('=').append(toTag);
		b.append('\r', '\n').append(DeclareHeaderValue.m_headerCallId).append(' ').append(d.m_TerCallID).append('\r', '\n');
		b.append(DeclareHeaderValue.m_headerCseq).append(' ').append(cseq).append(' ').append(method).append('\r', '\n');
		b.append(DeclareHeaderValue.m_headerContact).append(' ', '<');
		user(b, from, 0, from.length);
		b.append(d.terminatingSenderIP).append(':').append(d.terminatingSenderPort).append('>', '\r', '\n');
		return b.append(MAX_FORWARDS);
	}

	/**
	 * The dialed number at the route; the port is left out when it is 5060, as in the digest URI.
	 */
	private static void terURI(ByteArrayBuffer b, Dialog d, RouteInfoDTO r)
	{
		b.append(DeclareHeaderValue.m_Sip).append(d.m_TerToUserName).append('@').append(r.TerminatingIP.getBytes());
		// Port 5080 gives sip:<number>@<ip>:5080, while 5060 gives no port.
		if (r.TerminatingPort != 5060)
			b.append(':').append(r.TerminatingPort);
	}

	/**
	 * Request line and headers of a request to the originator: From and To are the To and From
	 * of the originator's request, the target is the originator's Contact.
	 */
	private static ByteArrayBuffer orgRequest(byte[] method, Dialog d, DatagramPacket p, byte[] cseq)
	{
		SIPDTO s = d.m_SipDTO;
		ByteArrayBuffer b = new ByteArrayBuffer(p.getData());
		b.append(method).append(' ');
		// The target is the stored Request-URI first, then the originator's Contact, then the
		// source address of its request.
		if (d.m_orgRequestURI != null)
			requestURI(b, d.m_orgRequestURI);
		else if (s.m_HeaderContact.m_Header)
			b.append(s.m_data, s.m_HeaderContact.m_ContactHeader, s.m_HeaderContact.m_ContactHeaderLength);
		else
			b.append(DeclareHeaderValue.m_Sip).append(s.m_IpAddress.getHostAddress().getBytes()).append(':').append(s.m_PortNo);
		b.append(' ').append(DeclareHeaderValue.m_SipVersion).append('\r', '\n');
		// Like m_RoutesHeader, this must end in CRLF.
		if (d.m_OrgRoutesHeader != null)
			b.append(d.m_OrgRoutesHeader);
		b.append(DeclareHeaderValue.m_headerVia).append(' ').append(DeclareHeaderValue.m_SipVersionwithUDP).append(' ');
		orgAddress(b, d.orgSenderSocket);
		// Every request to the originator gets a fresh branch.
		branch(b, MessageUtil.pickBranch());
		// The originator's To becomes From, tagged with the same tag as the responses when it had
		// none, so the originator can match the dialog.
		copy(b, s, "To", "t", DeclareHeaderValue.m_headerFrom, s.m_HeaderTo.m_TagLength > 0 ? null : orgToTag(d));
		copy(b, s, "From", "f", DeclareHeaderValue.m_headerTo, null);
		b.append(DeclareHeaderValue.m_headerCallId).append(' ').append(s.m_data, s.m_HeaderCallId.m_StartIndex, s.m_HeaderCallId.m_Length).append('\r', '\n');
		b.append(DeclareHeaderValue.m_headerCseq).append(' ').append(cseq).append(' ').append(method).append('\r', '\n');
		b.append(DeclareHeaderValue.m_headerContact).append(' ', '<');
		user(b, s.m_data, s.m_HeaderTo.m_UserName, s.m_HeaderTo.m_UserNameLength);
		orgAddress(b, d.orgSenderSocket);
		b.append('>', '\r', '\n');
		return b.append(MAX_FORWARDS);
	}

	/**
	 * A NOTIFY of a REFER reports the transfer done and ends the subscription; other requests
	 * have no body.
	 */
	private static void endRequest(ByteArrayBuffer b, byte[] method)
	{
		if (!Arrays.equals(method, DeclareHeaderValue.m_methodNotify)) {
			end(b, null, null);
			return;
		}
		b.append(EVENT_REFER).append(DeclareHeaderValue.m_subscriptionState).append(' ').append(DeclareHeaderValue.m_subscriptionStatus[2]).append('\r', '\n');
		// The sipfrag status line must fit in these 64 bytes.
		ByteArrayBuffer body = new ByteArrayBuffer(new byte[64]);
		end(b, SIPFRAG, body.append(DeclareHeaderValue.m_SipVersion).append(' ').append(200).append(' ').append(Responses.response[200]).append('\r', '\n'));
	}

	/**
	 * Content-Type and Content-Length, the blank line and the body.
	 */
	private static void end(ByteArrayBuffer b, byte[] type, ByteArrayBuffer body)
	{
		if (body != null)
			b.append(DeclareHeaderValue.m_headerContentType).append(' ').append(type).append('\r', '\n');
		// Content-Type is written only with a body. Content-Length is always written (0 without a
		// body), and the blank line always ends the headers.
		b.append(DeclareHeaderValue.m_headerContentLength).append(' ').append(body == null ? 0 : body.length).append('\r', '\n').append('\r', '\n');
		if (body != null)
			b.append(body);
	}

	/**
	 * SDP in buf that points the peer at ip and the ports, with direction attr and the media lines
	 * and codecs of s (PCMU audio when s has none); null without an address. A media type with no
	 * port is refused with port 0.
	 */
	private static ByteArrayBuffer sdp(byte[] buf, byte[] ip, byte[] audioPort, byte[] videoPort, SIPDTO s, byte[] attr)
	{
		// Callers then send no body.
		if (ip == null || audioPort == null)
			return null;
		// The clock value serves as both session id and version, so each new SDP has a higher
		// version.
		byte[] version = Long.toString(System.currentTimeMillis()).getBytes();
		ByteArrayBuffer b = new ByteArrayBuffer(buf);
		b.append(SDP_ORIGIN).append(version).append(' ').append(version).append(IN_IP4).append(ip).append('\r', '\n');
		b.append('s', '=').append(iTelSwitchApplication.session).append('\r', '\n').append(SDP_CONNECTION).append(ip).append('\r', '\n');
		b.append(SDP_TIME).append('a', '=').append(attr).append('\r', '\n');
		// With no media lines in s, only a PCMU audio line is written and the loop adds nothing.
		if (s.m_SdpMessage.m_headerSdpMediaList.isEmpty())
			b.append('m', '=').append(DeclareHeaderValue.m_sdpMediaAudio).append(' ').append(audioPort).append(SDP_PCMU);
		for (SdpMedia m : s.m_SdpMessage.m_headerSdpMediaList) {
			byte[] type = MessageUtil.copy(s.m_data, m.m_mediaType, m.m_mediaTypeLength);
			// Video takes videoPort, audio and message take audioPort, and any other type, or
			// video without a video port, gets port 0.
			byte[] port = Arrays.equals(type, DeclareHeaderValue.m_sdpMediaVideo) ? videoPort
					: Arrays.equals(type, DeclareHeaderValue.m_sdpMediaAudio) || Arrays.equals(type, DeclareHeaderValue.m_sdpMediaMessage) ? audioPort : null;
			// the rest of the m= line after the port: transport and formats
			int rest = m.m_mediaPort;
			// This steps past the peer's port: for "m=audio 4000 RTP/AVP 0 8", rest stops at "
			// RTP/AVP 0 8", which follows the new port.
			while (rest < s.m_data.length && s.m_data[rest] != ' ')
				rest++;
			int end = eol(s.m_data, rest);
			b.append('m', '=').append(type).append(' ');
			if (port == null)
				b.append('0');
			else
				b.append(port);
			b.append(s.m_data, rest, end - rest).append('\r', '\n');
			// Only rtpmap lines are carried over. Each entry holds two offset and length pairs
			// into s.m_data.
			for (int[] rtpmap : m.m_SdpMediaAttribute.m_headerSdpMediaAttributeRtpmap)
				b.append(RTPMAP).append(s.m_data, rtpmap[0], rtpmap[1]).append(' ').append(s.m_data, rtpmap[2], rtpmap[3]).append('\r', '\n');
		}
		return b;
	}

	/**
	 * Proxy-Authorization (Authorization for a 401) with the RFC 2617 MD5 digest of the INVITE;
	 * qop=auth when the challenge offers it.
	 */
	private static void authorization(ByteArrayBuffer b, ProxyAuthorizationHeader auth)
	{
		String nonce = new String(auth.nonce);
		String ha1 = md5Hex(new String(auth.username) + ":" + new String(auth.realm) + ":" + new String(auth.password));
		// HA2 always uses INVITE because only createInviteMessage adds credentials.
		String ha2 = md5Hex(new String(DeclareHeaderValue.m_methodInvite) + ":" + auth.uri);
		// Spaces are removed and the list is wrapped in commas: "auth, auth-int" becomes
		// ",auth,auth-int," and matches, while "auth-int" alone does not.
		boolean qop = auth.qop != null && ("," + new String(auth.qop).replace(" ", "") + ",").contains(",auth,");
		String cnonce = new String(MessageUtil.pickTag());
		// The nonce count is always 1 and the cnonce is fresh on each call. Without qop the digest
		// is MD5(HA1:nonce:HA2).
		String response = md5Hex(ha1 + ":" + nonce + ":" + (qop ? "00000001:" + cnonce + ":auth:" : "") + ha2);
		// Header type 2 answers a 401 challenge.
		b.append(((auth.headerType == 2 ? "Authorization" : "Proxy-Authorization") + ": Digest username=\"" + new String(auth.username)
				+ "\", realm=\"" + new String(auth.realm) + "\", nonce=\"" + nonce + "\", uri=\"" + auth.uri + "\", response=\"" + response
				+ "\", algorithm=MD5" + (qop ? ", qop=auth, nc=00000001, cnonce=\"" + cnonce + "\"" : "") + "\r\n").getBytes());
	}

	public static String md5Hex(String text)
	{
		// This uses the platform's default charset.
		byte[] bytes = text.getBytes();
		ByteArrayBuffer in = new ByteArrayBuffer(bytes);
		// Setting the length makes the whole array the digest input. The 32 hex digits of the
		// digest fill the 32-byte buffer.
		in.length = bytes.length;
		ByteArrayBuffer hex = new ByteArrayBuffer(new byte[32]);
		MessageUtil.toHex(MD5.digest(in), hex);
		return hex.toString();
	}

	/**
	 * Appends, under the name out, the value of each header line of s named name or compact, with
	 * ";tag=" and tag when tag is not null.
	 */
	private static void copy(ByteArrayBuffer b, SIPDTO s, String name, String compact, byte[] out, byte[] tag)
	{
		byte[] data = s.m_data;
		// The start line is skipped. The scan stops at the blank line, so the body is never
		// searched.
		int i = next(data, eol(data, 0));
		while (i < data.length && data[i] != '\r' && data[i] != '\n') {
			int e = eol(data, i);
			int colon = i;
			while (colon < e && data[colon] != ':')
				colon++;
			String header = new String(data, i, colon - i).trim();
			// A line without a colon is skipped, and a null compact never matches. Every matching
			// line is copied, which keeps Via order.
			if (colon < e && (header.equalsIgnoreCase(name) || header.equalsIgnoreCase(compact))) {
				int value = colon + 1;
				while (value < e && data[value] == ' ')
					value++;
				// The value runs to the end of the line, so its parameters are kept and tag goes
				// after them.
				b.append(out).append(' ').append(data, value, e - value);
				if (tag != null)
					b.append(';').append(DeclareHeaderValue.m_Tag).append('=').append(tag);
				b.append('\r', '\n');
			}
			i = next(data, e);
		}
	}

	private static int eol(byte[] data, int i)
	{
		while (i < data.length && data[i] != '\r' && data[i] != '\n')
			i++;
		return i;
	}

	private static int next(byte[] data, int i)
	{
		// CRLF, a lone LF or a lone CR each end a line.
		if (i < data.length && data[i] == '\r')
			i++;
		if (i < data.length && data[i] == '\n')
			i++;
		return i;
	}

	/**
	 * "sip:" and, when there is one, the user and '@'.
	 */
	private static void user(ByteArrayBuffer b, byte[] data, int offset, int length)
	{
		b.append(DeclareHeaderValue.m_Sip);
		// With no user, the host follows "sip:" directly.
		if (length > 0)
			b.append(data, offset, length).append('@');
	}

	/**
	 * A stored request target, with "sip:" in front when it has no scheme.
	 */
	private static void requestURI(ByteArrayBuffer b, ByteArray uri)
	{
		String target = uri.toString();
		// The scheme check ignores case.
		if (!target.regionMatches(true, 0, "sip:", 0, 4) && !target.regionMatches(true, 0, "sips:", 0, 5))
			b.append(DeclareHeaderValue.m_Sip);
		b.append(uri);
	}

	private static void branch(ByteArrayBuffer b, byte[] branch)
	{
		b.append(';').append(DeclareHeaderValue.m_ViaParamBranch).append('=').append(branch).append(RPORT);
	}

	/**
	 * The switch's address on the originating leg: that of the socket the originator sent to.
	 */
	private static void orgAddress(ByteArrayBuffer b, DatagramSocket s)
	{
		// Any other socket uses the originating IP with its own local port.
		if (s != null && s == iTelSwitchApplication.terSocket)
			b.append(ConfigurationConstants.terBindIP).append(':').append(ConfigurationConstants.terBindPort);
		else if (s == null || s == iTelSwitchApplication.orgSocket)
			b.append(ConfigurationConstants.orgBindIP).append(':').append(ConfigurationConstants.orgBindPort);
		else
			b.append(ConfigurationConstants.orgBindIP).append(':').append(s.getLocalPort());
	}

	/**
	 * The switch's To tag toward the originator, picked at the first response that needs it.
	 */
	private static byte[] orgToTag(Dialog d)
	{
		// The tag is picked once and kept in the dialog, so all responses and requests toward the
		// originator carry the same tag.
		if (d.m_orgToTag == null)
			d.m_orgToTag = MessageUtil.pickTag();
		return d.m_orgToTag;
	}

	/**
	 * Addresses the message to the source of s, encoded when s came byte-saver encoded.
	 */
	private static void reply(ByteArrayBuffer b, DatagramPacket p, SIPDTO s)
	{
		// Encoding is used only when s arrived encoded. The key mode follows the socket it arrived
		// on.
		send(b, p, s.m_IpAddress, s.m_PortNo, s.m_byteSaver, ConfigurationConstants.byteSaverSenderHeader, s.m_byteSaver && dynamicKey(s.receiverSocket));
	}

	/**
	 * Addresses the message to the current route, encoded when the route talks byte-saver.
	 */
	private static void toRoute(ByteArrayBuffer b, DatagramPacket p, Dialog d)
	{
		RouteInfoDTO r = d.m_Routes.get(d.m_CurrentRoute);
		try {
			// getByName resolves a host name before sending.
			send(b, p, InetAddress.getByName(r.TerminatingIP), r.TerminatingPort, r.isEncoded, r.byteSaverHeader, r.isDynamicKey);
		} catch (UnknownHostException e) {
			// An unresolvable route throws unchecked. p's buffer holds the message by then, but
			// p's address is not set.
			throw new IllegalArgumentException("Unknown route address " + r.TerminatingIP, e);
		}
	}

	private static void send(ByteArrayBuffer b, DatagramPacket p, InetAddress address, int port, boolean encode, byte[] header, boolean dynamicKey)
	{
		// Encoding writes over b.arr in place, and p takes the encoded length.
		int length = encode ? ByteSaver.getInstance().encode(b.arr, 0, b.length, b.arr, 0, header, dynamicKey) : b.length;
		p.setData(b.arr, 0, length);
		p.setAddress(address);
		p.setPort(port);
	}

	/**
	 * Whether the socket is one of the dynamic-key receivers on orgPort+1..+20.
	 */
	private static boolean dynamicKey(DatagramSocket s)
	{
		// With no socket or no receiver list, there is no dynamic key.
		if (s != null && iTelSwitchApplication.udpReceiverThreadList != null) {
			for (UDPPacketReceiver receiver : iTelSwitchApplication.udpReceiverThreadList) {
				if (receiver.socket == s)
					return receiver.dynamicKey;
			}
		}
		return false;
	}
}
