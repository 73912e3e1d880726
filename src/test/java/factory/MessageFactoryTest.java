/*
 * Drives MessageFactory directly: each test parses a hand-written INVITE into a SIPDTO, builds a
 * Dialog by hand, and has the factory write a message into the shared DatagramPacket. sent() then
 * parses those bytes again, and the checks read fields back as offset and length pairs into the
 * parsed data. The static setup fixes the bind addresses before any message is built. Responses,
 * challenges, digest-authenticated INVITEs, CANCEL and BYE matching, and ByteSaver-encoded replies
 * are covered.
 */
package factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import billing.RouteInfoDTO;

import bytesaver.ByteSaver;

import core.ConfigurationConstants;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sipmessageparser.DeclareHeaderValue;
import sipmessageparser.SIPDTO;
import sipmessageparser.SdpMedia;

import state.Dialog;

import testsupport.SwitchCall;

import util.ByteArray;

class MessageFactoryTest
{
	/**
	 * Offers payload types 0 and 101, each with an rtpmap line; the 200 test counts both rtpmap
	 * lines.
	 */
	static final String SDP = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
			+ "m=audio 15110 RTP/AVP 0 101\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:101 telephone-event/8000\r\n";
	/**
	 * Two Via headers, a From tag and no To tag; Content-Length equals the SDP's character count,
	 * which for ASCII is also its byte count.
	 */
	static final String INVITE = "INVITE sip:8801711@127.0.0.1:15100 SIP/2.0\r\n"
			+ "Via: SIP/2.0/UDP 127.0.0.1:15102;branch=z9hG4bKtop\r\nVia: SIP/2.0/UDP 127.0.0.1:15109;branch=z9hG4bKlow\r\n"
			+ "From: <sip:1001@127.0.0.1>;tag=ft1\r\nTo: <sip:8801711@127.0.0.1>\r\nCall-ID: mf1@127.0.0.1\r\nCSeq: 101 INVITE\r\n"
			+ "Contact: <sip:1001@127.0.0.1:15102>\r\nContent-Type: application/sdp\r\nContent-Length: " + SDP.length() + "\r\n\r\n" + SDP;

	/**
	 * Output buffer that every factory call in a test writes into; it is also where the
	 * destination address and port are checked.
	 */
	final DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);

	@BeforeAll
	static void configure()
	{
		Responses.init();
		ConfigurationConstants.orgBindIP = ConfigurationConstants.terBindIP = "127.0.0.1".getBytes();
		ConfigurationConstants.orgBindPort = "15100".getBytes();
		ConfigurationConstants.terBindPort = "15101".getBytes();
	}

	static SIPDTO parse(byte[] data, int length)
	{
		SIPDTO sip = SIPDTO.getInstance();
		// Marks the message as received from loopback port 15102, the address responses are
		// expected to go back to.
		sip.init(data, length, InetAddress.getLoopbackAddress(), 15102, null, null, false);
		return sip;
	}

	static String text(SIPDTO sip, int offset, int length)
	{
		// Parsed headers store offsets into m_data, so values are read back by slicing the raw
		// bytes.
		return new String(sip.m_data, offset, length);
	}

	SIPDTO sent()
	{
		// Re-parses only the bytes the factory last wrote, using the packet's length.
		return parse(packet.getData(), packet.getLength());
	}

	/** A call from the INVITE, routed to a gateway on 15103, with media proxy ports on both legs. */
	static Dialog call(SIPDTO invite)
	{
		// The origin To tag and media proxy port 15120 are for the phone leg; the single route to
		// 15103, CSeq 7, branch and Call-ID ter1 are for the gateway leg.
		Dialog d = new Dialog(invite);
		d.m_orgToTag = "tt1".getBytes();
		d.m_OrgMediaProxyIP = d.m_TerMediaProxyIP = "127.0.0.1".getBytes();
		d.m_OrgMediaProxyPort = "15120".getBytes();
		d.m_TerMediaProxyPort = "15122".getBytes();
		RouteInfoDTO route = new RouteInfoDTO();
		route.TerminatingIP = "127.0.0.1";
		route.TerminatingPort = 15103;
		route.dialedNumber = "8801711";
		d.m_Routes = new Vector<RouteInfoDTO>();
		d.m_Routes.add(route);
		d.m_TerToUserName = route.dialedNumber.getBytes();
		d.m_TerFromUserName = "1001".getBytes();
		d.m_TerCallID = new ByteArray("ter1".getBytes());
		d.m_TerFromTag = "tf1".getBytes();
		d.m_TerBranch = "z9hG4bKter".getBytes();
		d.m_TerCSeq = "7".getBytes();
		return d;
	}

	@Test
	void responseToParsedInviteParsesBack() throws Exception
	{
		SIPDTO invite = parse(INVITE.getBytes(), INVITE.length());
		Dialog d = call(invite);
		// The 3000-byte array is the scratch buffer passed with the SDP direction.
		MessageFactory.getInstance().createResponseToOrg(invite, d, 200, packet, new byte[3000], DeclareHeaderValue.m_sdpAttributeSendRecv);
		SIPDTO ok = sent();
		assertEquals(200, ok.m_Status.m_statusName);
		assertEquals("mf1@127.0.0.1", text(ok, ok.m_HeaderCallId.m_StartIndex, ok.m_HeaderCallId.m_Length));
		assertEquals("ft1", text(ok, ok.m_HeaderFrom.m_Tag, ok.m_HeaderFrom.m_TagLength));
		assertEquals("tt1", text(ok, ok.m_HeaderTo.m_Tag, ok.m_HeaderTo.m_TagLength));
		assertEquals(2, ok.m_ListOfVia.size());
		assertEquals("z9hG4bKtop", text(ok, ok.m_ListOfVia.get(0).m_ParamBranch, ok.m_ListOfVia.get(0).m_ParamBranchLength));
		// The span runs from the start of the CSeq number to the end of the method, giving "101
		// INVITE".
		assertEquals("101 INVITE", text(ok, ok.m_HeaderCseq.m_CseqNo, ok.m_HeaderCseq.m_Method + ok.m_HeaderCseq.m_MethodLength - ok.m_HeaderCseq.m_CseqNo));
		SdpMedia audio = ok.m_SdpMessage.m_headerSdpMediaList.get(0);
		// The phone is given the origin media proxy port, not its own 15110.
		assertEquals("15120", text(ok, audio.m_mediaPort, audio.m_mediaPortLength));
		assertEquals(2, audio.m_SdpMediaAttribute.m_headerSdpMediaAttributeRtpmap.size());
		assertEquals(invite.m_IpAddress, packet.getAddress());
		assertEquals(15102, packet.getPort());

		// a CANCEL gets 487 for the INVITE it ends
		String cancel = INVITE.substring(0, INVITE.indexOf("Contact")).replace("INVITE", "CANCEL") + "Content-Length: 0\r\n\r\n";
		MessageFactory.getInstance().createResponseToOrg(parse(cancel.getBytes(), cancel.length()), d, 487, packet, null, null);
		SIPDTO terminated = sent();
		assertEquals(487, terminated.m_Status.m_statusName);
		// The 487 carries the INVITE's CSeq method, although it answers a CANCEL.
		assertEquals("INVITE", text(terminated, terminated.m_HeaderCseq.m_Method, terminated.m_HeaderCseq.m_MethodLength));
		assertEquals(0, terminated.m_ContentLength);
	}

	@Test
	void challengeCarriesRealmAndCurrentNonce()
	{
		MessageFactory.getInstance().createReponseMessage(parse(INVITE.getBytes(), INVITE.length()), 407, packet, null);
		SIPDTO challenge = sent();
		SIPDTO.AuthHeader auth = challenge.m_HeaderProxyAuthenticate;
		// Realm and nonce are quoted; +1 and -2 strip both quotes.
		assertEquals(new String(ConfigurationConstants.realm), text(challenge, auth.m_AuthRealm + 1, auth.m_AuthRealmLength - 2));
		assertEquals(new String(MessageFactory.getNonce()), text(challenge, auth.m_AuthNonce + 1, auth.m_AuthNonceLength - 2));
		// The challenge adds a To tag, which the INVITE lacked.
		assertTrue(challenge.m_HeaderTo.m_TagLength > 0);
	}

	@Test
	void inviteToRouteAnswersChallengeWithDigest() throws Exception
	{
		Dialog d = call(parse(INVITE.getBytes(), INVITE.length()));
		ProxyAuthorizationHeader auth = ProxyAuthorizationHeader.getInstance();
		auth.username = "gw".getBytes();
		auth.password = "pw".getBytes();
		auth.realm = "carrier".getBytes();
		auth.nonce = "n0nce".getBytes();
		// With qop=auth the digest also covers the nc and cnonce values the factory adds.
		auth.qop = "auth".getBytes();
		auth.headerType = 1;
		auth.uri = new ByteArray("sip:8801711@127.0.0.1:15103".getBytes());
		MessageFactory.getInstance().createInviteMessage(d, packet, new byte[3000], auth, false, DeclareHeaderValue.m_sdpAttributeSendRecv);
		assertEquals(15103, packet.getPort());
		SIPDTO invite = sent();
		SIPDTO.AuthHeader a = invite.m_HeaderProxyAuthorization;
		// RFC 2617 digest with qop: response = MD5(HA1:nonce:nc:cnonce:qop:HA2), where HA1 =
		// MD5(user:realm:password) and HA2 = MD5(method:uri).
		String ha1 = SwitchCall.md5("gw:carrier:pw"), ha2 = SwitchCall.md5("INVITE:sip:8801711@127.0.0.1:15103");
		String expected = SwitchCall.md5(ha1 + ":n0nce:" + text(invite, a.m_AuthNc, a.m_AuthNcLength) + ":"
				+ text(invite, a.m_AuthCnonce + 1, a.m_AuthCnonceLength - 2) + ":auth:" + ha2);
		assertEquals(expected, text(invite, a.m_AuthResponse + 1, a.m_AuthResponseLength - 2));
		assertEquals("8801711", text(invite, invite.m_HeaderRequestLine.m_UserName, invite.m_HeaderRequestLine.m_UserNameLength));
		SdpMedia audio = invite.m_SdpMessage.m_headerSdpMediaList.get(0);
		// The gateway is given the terminating media proxy port 15122.
		assertEquals("15122", text(invite, audio.m_mediaPort, audio.m_mediaPortLength));
	}

	@Test
	void cancelMatchesInviteAndByeIsNewRequestInDialog()
	{
		Dialog d = call(parse(INVITE.getBytes(), INVITE.length()));
		MessageFactory.getInstance().createInviteMessage(d, packet, new byte[3000], null, false, DeclareHeaderValue.m_sdpAttributeSendRecv);
		SIPDTO invite = sent();
		// RFC 3261 requires a CANCEL to repeat the INVITE's top Via branch, CSeq number and
		// request URI.
		MessageFactory.getInstance().createCANCELMessage(d, packet, null);
		SIPDTO cancel = sent();
		String branch = text(invite, invite.m_ListOfVia.get(0).m_ParamBranch, invite.m_ListOfVia.get(0).m_ParamBranchLength);
		assertEquals(branch, text(cancel, cancel.m_ListOfVia.get(0).m_ParamBranch, cancel.m_ListOfVia.get(0).m_ParamBranchLength));
		assertEquals("7", text(cancel, cancel.m_HeaderCseq.m_CseqNo, cancel.m_HeaderCseq.m_CseqNoLength));
		// substring(7) drops "INVITE " and "CANCEL ", both seven characters, leaving the request
		// URI and SIP version to compare.
		assertEquals(invite.toString().split("\r\n")[0].substring(7), cancel.toString().split("\r\n")[0].substring(7));

		// Sets the tag as though the gateway had answered, so the BYE is sent within the dialog.
		d.m_TerToTag = "gw1".getBytes();
		MessageFactory.getInstance().createRequest(DeclareHeaderValue.m_methodBye, d, packet, null, null, false, null);
		SIPDTO bye = sent();
		// A new request in the dialog takes the next CSeq: 7 becomes 8.
		assertEquals("8 BYE", text(bye, bye.m_HeaderCseq.m_CseqNo, bye.m_HeaderCseq.m_Method + bye.m_HeaderCseq.m_MethodLength - bye.m_HeaderCseq.m_CseqNo));
		assertEquals("gw1", text(bye, bye.m_HeaderTo.m_Tag, bye.m_HeaderTo.m_TagLength));
		assertEquals("ter1", text(bye, bye.m_HeaderCallId.m_StartIndex, bye.m_HeaderCallId.m_Length));
		assertNotEquals(branch, text(bye, bye.m_ListOfVia.get(0).m_ParamBranch, bye.m_ListOfVia.get(0).m_ParamBranchLength));
	}

	@Test
	void byteSaverClientIsAnsweredEncoded()
	{
		byte[] buffer = new byte[4096];
		System.arraycopy(INVITE.getBytes(), 0, buffer, 0, INVITE.length());
		// Encodes the INVITE in place, with the same array as source and destination, using the
		// configured ByteSaver header.
		int length = ByteSaver.getInstance().encode(buffer, 0, INVITE.length(), buffer, 0, ConfigurationConstants.byteSaverHeader, false);
		MessageFactory.getInstance().createReponseMessage(parse(buffer, length), 486, packet, null);
		// The reply to an encoded request must itself start with the ByteSaver header.
		assertTrue(ByteSaver.getInstance().isByteSaverSenderHeader(packet.getData(), 0));
		byte[] plain = new byte[4096];
		SIPDTO busy = parse(plain, ByteSaver.getInstance().decodeSentData(packet.getData(), 0, packet.getLength(), plain, 0, false));
		assertEquals(486, busy.m_Status.m_statusName);
		assertEquals("mf1@127.0.0.1", text(busy, busy.m_HeaderCallId.m_StartIndex, busy.m_HeaderCallId.m_Length));
	}
}
