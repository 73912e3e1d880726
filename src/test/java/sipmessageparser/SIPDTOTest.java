/*
 * Tests the SIP parser. SIPDTO.init scans a byte buffer and records most headers as offset and
 * length pairs into m_data, which text() turns back into strings. The tests cover an INVITE with
 * SDP, a REGISTER with digest credentials, 407 and 401 challenges, Record-Route, REFER with
 * Replaces, and MERGE. They also check the original-source trailer a standby reads and random or
 * truncated input.
 */
package sipmessageparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.Random;

import org.junit.jupiter.api.Test;

class SIPDTOTest
{
	static SIPDTO parse(String message)
	{
		// The buffer is larger than the message and the real length is passed, so parsing must
		// stop at that length rather than at the end of the array.
		byte[] buffer = new byte[4096];
		byte[] bytes = message.getBytes();
		System.arraycopy(bytes, 0, buffer, 0, bytes.length);
		SIPDTO sip = SIPDTO.getInstance();
		sip.init(buffer, bytes.length, InetAddress.getLoopbackAddress(), 15001, null, null, false);
		return sip;
	}

	static String text(SIPDTO sip, int offset, int length)
	{
		// Any offset field is an index into m_data, the buffer given to init.
		return new String(sip.m_data, offset, length);
	}

	/**
	 * Two media sections: audio with payloads 0, 18 and 101 and two rtpmaps, and video with one
	 * rtpmap and sendonly, which belongs to the video section only.
	 */
	static final String SDP = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
			+ "m=audio 15010 RTP/AVP 0 18 101\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:18 G729/8000\r\n"
			+ "m=video 15012 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=sendonly\r\n";

	static final String INVITE = "INVITE sip:8801711@127.0.0.1:15000 SIP/2.0\r\n"
			+ "Via: SIP/2.0/UDP 127.0.0.1:15001;branch=z9hG4bKtop;rport, SIP/2.0/UDP 127.0.0.1:15002;branch=z9hG4bKlow\r\n"
			+ "From: \"Alice\" <sip:1001@127.0.0.1>;tag=ft1\r\n"
			+ "To: <sip:8801711@127.0.0.1>\r\n"
			+ "Call-ID: abc@127.0.0.1\r\n"
			+ "CSeq: 101 INVITE\r\n"
			+ "Contact: <sip:1001@127.0.0.1:15001;transport=udp>;expires=60\r\n"
			+ "P-Asserted-Identity: <tel:+8801555;cpc=x>\r\n"
			+ "Diversion: <tel:5551234>;reason=unconditional\r\n"
			+ "User-Agent: TestPhone 1.0\r\n"
			+ "X-IMEI: 356938035643809\r\n"
			+ "X-Record: yes\r\n"
			+ "X-Voice-Param: 20\r\n"
			+ "Content-Type: application/sdp\r\n"
			+ "Content-Length: " + SDP.length() + "\r\n\r\n" + SDP;

	@Test
	void inviteWithSdp()
	{
		SIPDTO sip = parse(INVITE);
		assertEquals(SIPStatus.INVITE, sip.m_Status.m_statusName);
		assertEquals("8801711", text(sip, sip.m_HeaderRequestLine.m_UserName, sip.m_HeaderRequestLine.m_UserNameLength));
		assertEquals(2, sip.m_ListOfVia.size());
		assertEquals("z9hG4bKtop", text(sip, sip.m_ListOfVia.get(0).m_ParamBranch, sip.m_ListOfVia.get(0).m_ParamBranchLength));
		assertEquals("1001", text(sip, sip.m_HeaderFrom.m_UserName, sip.m_HeaderFrom.m_UserNameLength));
		assertEquals("ft1", text(sip, sip.m_HeaderFrom.m_Tag, sip.m_HeaderFrom.m_TagLength));
		assertEquals("8801711", text(sip, sip.m_HeaderTo.m_UserName, sip.m_HeaderTo.m_UserNameLength));
		// A To header without a tag leaves the tag length at 0.
		assertEquals(0, sip.m_HeaderTo.m_TagLength);
		assertEquals("abc@127.0.0.1", text(sip, sip.m_HeaderCallId.m_StartIndex, sip.m_HeaderCallId.m_Length));
		assertEquals("101", text(sip, sip.m_HeaderCseq.m_CseqNo, sip.m_HeaderCseq.m_CseqNoLength));
		assertEquals("INVITE", text(sip, sip.m_HeaderCseq.m_Method, sip.m_HeaderCseq.m_MethodLength));
		SIPDTO.ContactHeader contact = sip.m_HeaderContact;
		assertTrue(contact.m_Header);
		// The other-parameters part covers only what follows the port inside the angle brackets;
		// ;expires outside the brackets is not part of it.
		assertEquals("1001@127.0.0.1:15001;transport=udp", text(sip, contact.m_UserName, contact.m_UserNameLength) + "@"
				+ text(sip, contact.m_UserHostName, contact.m_UserHostNameLength) + ":" + text(sip, contact.m_Port, contact.m_PortLength) + ";"
				+ text(sip, contact.m_contactOtherParam, contact.m_contactOtherParamLength));
		// The contact span is the URI without its angle brackets.
		assertEquals("sip:1001@127.0.0.1:15001;transport=udp", text(sip, contact.m_ContactHeader, contact.m_ContactHeaderLength));
		// For a tel: URI the user part stops before the ;cpc parameter.
		assertEquals("+8801555", text(sip, sip.m_PAssertedIdentityHeader.m_UserName, sip.m_PAssertedIdentityHeader.m_UserNameLength));
		assertEquals("<tel:5551234>;reason=unconditional", text(sip, sip.m_HeaderDiversion.m_StartIndex, sip.m_HeaderDiversion.m_Length));
		assertEquals("TestPhone 1.0", text(sip, sip.m_HeaderUserAgent.m_StartIndex, sip.m_HeaderUserAgent.m_Length));
		// The X- headers are converted to fields: the IMEI and voice parameter as strings, and
		// "yes" in X-Record as true.
		assertEquals("356938035643809", sip.m_imeiNumber);
		assertTrue(sip.recordCall);
		assertEquals("20", sip.bsVoiceParam);
		assertEquals(SDP.length(), sip.m_ContentLength);
		// Headers absent from the message leave their fields null.
		assertNull(sip.m_ListOfRecordRoute);
		assertNull(sip.m_HeaderProxyAuthorization);

		assertEquals(1, sip.m_SdpMessage.m_headerSdpConnectionList.size());
		SdpConnection connection = sip.m_SdpMessage.m_headerSdpConnectionList.get(0);
		assertEquals("127.0.0.1", text(sip, connection.m_Address, connection.m_AddressLength));
		assertEquals(2, sip.m_SdpMessage.m_headerSdpMediaList.size());
		SdpMedia audio = sip.m_SdpMessage.m_headerSdpMediaList.get(0);
		assertEquals("audio", text(sip, audio.m_mediaType, audio.m_mediaTypeLength));
		assertEquals("15010", text(sip, audio.m_mediaPort, audio.m_mediaPortLength));
		assertEquals(3, audio.m_payloadList.size());
		// Each payload entry is an [offset, length] pair; the third is 101.
		assertEquals("101", text(sip, audio.m_payloadList.get(2)[0], audio.m_payloadList.get(2)[1]));
		// Each rtpmap entry holds four ints: the payload's offset and length, then the encoding's
		// offset and length; index 1 is the G729 line.
		int[] rtpmap = audio.m_SdpMediaAttribute.m_headerSdpMediaAttributeRtpmap.get(1);
		assertEquals("18 G729/8000", text(sip, rtpmap[0], rtpmap[1]) + " " + text(sip, rtpmap[2], rtpmap[3]));
		// sendonly follows the video m= line, so the audio section keeps false.
		assertFalse(audio.m_SdpMediaAttribute.m_headerSdpMediaAttributeSendOnly);
		// m_SdpMedia is the video section here, the last one in the body.
		assertEquals("video", text(sip, sip.m_SdpMedia.m_mediaType, sip.m_SdpMedia.m_mediaTypeLength));
		assertTrue(sip.m_SdpMedia.m_SdpMediaAttribute.m_headerSdpMediaAttributeSendOnly);
	}

	@Test
	void registerWithAuthorization()
	{
		SIPDTO sip = parse("REGISTER sip:127.0.0.1 SIP/2.0\r\n"
				+ "Via: SIP/2.0/UDP 127.0.0.1:15001;branch=z9hG4bKreg\r\n"
				+ "From: <sip:1001@127.0.0.1>;tag=r1\r\nTo: <sip:1001@127.0.0.1>\r\nCall-ID: reg1\r\nCSeq: 2 REGISTER\r\n"
				+ "Contact: <sip:1001@127.0.0.1:15001>;expires=60\r\n"
				+ "Authorization: Digest username=\"1001\", realm=\"127.0.0.1\", nonce=\"n0nce\", uri=\"sip:127.0.0.1\", "
				+ "response=\"0123abcd\", algorithm=MD5, cnonce=\"c1\", qop=auth, nc=00000001\r\n"
				+ "Content-Length: 0\r\n\r\n");
		assertEquals(SIPStatus.REGISTER, sip.m_Status.m_statusName);
		assertEquals(0, sip.m_HeaderRequestLine.m_UserNameLength);
		SIPDTO.AuthHeader auth = sip.m_HeaderProxyAuthorization;
		// The Authorization header lands in m_HeaderProxyAuthorization. Quoted values are stored
		// with their quotes, so +1 and -2 remove them, while qop and nc are unquoted and read as
		// they are.
		assertEquals("1001", text(sip, auth.m_AuthUser + 1, auth.m_AuthUserLength - 2));
		assertEquals("127.0.0.1", text(sip, auth.m_AuthRealm + 1, auth.m_AuthRealmLength - 2));
		assertEquals("n0nce", text(sip, auth.m_AuthNonce + 1, auth.m_AuthNonceLength - 2));
		assertEquals("sip:127.0.0.1", text(sip, auth.m_AuthUri + 1, auth.m_AuthUriLength - 2));
		assertEquals("0123abcd", text(sip, auth.m_AuthResponse + 1, auth.m_AuthResponseLength - 2));
		assertEquals("c1", text(sip, auth.m_AuthCnonce + 1, auth.m_AuthCnonceLength - 2));
		assertEquals("auth", text(sip, auth.m_AuthQop, auth.m_AuthQopLength));
		assertEquals("00000001", text(sip, auth.m_AuthNc, auth.m_AuthNcLength));
		assertEquals("15001", text(sip, sip.m_HeaderContact.m_Port, sip.m_HeaderContact.m_PortLength));
		assertEquals(0, sip.m_ContentLength);
		// With no body the media list is empty, not null.
		assertTrue(sip.m_SdpMessage.m_headerSdpMediaList.isEmpty());
	}

	@Test
	void challengesAndRecordRoute()
	{
		String head = "Via: SIP/2.0/UDP 127.0.0.1:15000;branch=z9hG4bKi\r\nFrom: <sip:1001@127.0.0.1>;tag=ft1\r\n"
				+ "To: <sip:8801711@127.0.0.1>;tag=tt2\r\nCall-ID: ter1\r\nCSeq: 1 INVITE\r\n";
		SIPDTO sip = parse("SIP/2.0 407 Proxy Authentication Required\r\n" + head
				+ "Proxy-Authenticate: Digest realm=\"gw\", nonce=\"abc,def\", qop=\"auth\"\r\nContent-Length: 0\r\n\r\n");
		// For a response, m_statusName holds the numeric status code.
		assertEquals(407, sip.m_Status.m_statusName);
		// The comma inside the quoted nonce must not end the parameter.
		assertEquals("abc,def", text(sip, sip.m_HeaderProxyAuthenticate.m_AuthNonce + 1, sip.m_HeaderProxyAuthenticate.m_AuthNonceLength - 2));
		assertEquals("gw", text(sip, sip.m_HeaderProxyAuthenticate.m_AuthRealm + 1, sip.m_HeaderProxyAuthenticate.m_AuthRealmLength - 2));
		assertEquals("auth", text(sip, sip.m_HeaderProxyAuthenticate.m_AuthQop, sip.m_HeaderProxyAuthenticate.m_AuthQopLength));
		// A 407 fills only the Proxy-Authenticate fields.
		assertNull(sip.m_HeaderWWWAuthenticate);

		sip = parse("SIP/2.0 401 Unauthorized\r\n" + head + "WWW-Authenticate: Digest realm=\"gw\", nonce=\"xyz\"\r\n\r\n");
		assertEquals("xyz", text(sip, sip.m_HeaderWWWAuthenticate.m_AuthNonce + 1, sip.m_HeaderWWWAuthenticate.m_AuthNonceLength - 2));

		sip = parse("SIP/2.0 200 OK\r\n" + head + "Record-Route: <sip:127.0.0.1:15020;lr>, <sip:127.0.0.1:15021>\r\n"
				+ "Record-Route: <sip:127.0.0.1:15022;lr;transport=udp>\r\nContact: <sip:8801711@127.0.0.1:15030>\r\nContent-Length: 0\r\n\r\n");
		assertEquals(200, sip.m_Status.m_statusName);
		assertEquals("tt2", text(sip, sip.m_HeaderTo.m_Tag, sip.m_HeaderTo.m_TagLength));
		// Two Record-Route headers, the first with two comma-separated routes, give three entries
		// in order.
		assertEquals(3, sip.m_ListOfRecordRoute.size());
		RecordRoute first = sip.m_ListOfRecordRoute.get(0);
		assertTrue(first.m_isLRfoundInFirstRoute);
		assertEquals("sip:127.0.0.1:15020;lr", text(sip, first.m_routeStartIndex, first.m_routeLength));
		// The first-route start points at the '<', so +1 and -2 trim both brackets, leaving the
		// same text as the route span.
		assertEquals("sip:127.0.0.1:15020;lr", text(sip, first.m_startIndexOfFirstRoute + 1, first.m_firstRouteLength - 2));
		assertFalse(sip.m_ListOfRecordRoute.get(1).m_isLRfoundInFirstRoute);
		RecordRoute last = sip.m_ListOfRecordRoute.get(2);
		assertEquals("sip:127.0.0.1:15022;lr;transport=udp", text(sip, last.m_routeStartIndex, last.m_routeLength));
		assertEquals("127.0.0.1", text(sip, sip.m_HeaderContact.m_UserHostName, sip.m_HeaderContact.m_UserHostNameLength));
	}

	@Test
	void attendedTransferRefer()
	{
		SIPDTO sip = parse("REFER sip:1002@127.0.0.1:15000 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:15001;branch=z9hG4bKr\r\n"
				+ "From: <sip:1001@127.0.0.1>;tag=ft1\r\nTo: <sip:1002@127.0.0.1>;tag=tt1\r\nCall-ID: c1\r\nCSeq: 3 REFER\r\n"
				+ "Refer-To: <sip:1003@127.0.0.1?Replaces=x+y%40127.0.0.1%3Bto-tag%3Dt9%3Bfrom-tag%3Df9>\r\n"
				+ "Referred-By: <sip:1001@127.0.0.1>\r\n\r\n");
		assertEquals(SIPStatus.REFER, sip.m_Status.m_statusName);
		assertEquals("1003", text(sip, sip.m_HeaderReferTo.m_UserName, sip.m_HeaderReferTo.m_UserNameLength));
		// The Replaces value is percent-decoded, with %40 becoming '@', %3B ';' and %3D '='. The
		// call ID is the text before the first ';', and the '+' is kept rather than read as a
		// space.
		assertEquals("x+y@127.0.0.1", sip.m_HeaderReferTo.referedCallID);
		assertEquals("f9", sip.m_HeaderReferTo.referedFromTag);
		assertEquals("1001", text(sip, sip.m_HeaderReferedBy.m_UserName, sip.m_HeaderReferedBy.m_UserNameLength));

		sip = parse("MERGE sip:1002@127.0.0.1 SIP/2.0\r\nCall-ID: c2\r\nRefer-To: <sip:1004@127.0.0.1>\r\n\r\n");
		assertEquals(SIPStatus.MERGE, sip.m_Status.m_statusName);
		// Without Replaces in Refer-To, no referred call ID is set.
		assertNull(sip.m_HeaderReferTo.referedCallID);
	}

	@Test
	void standbyReadsTheOriginalSource()
	{
		// The trailer follows the SDP body, outside Content-Length. The parser takes the original
		// source from it, leaves it out of toString, and does not read it as SDP.
		String trailer = DeclareHeaderValue.orgSrcIpAndPortStr + "127.0.0.2:15003\r\n";
		SIPDTO sip = parse(INVITE + trailer);
		assertEquals("127.0.0.2", sip.orgSrcIP);
		assertEquals(15003, sip.orgSrcPort);
		assertEquals(INVITE, sip.toString());
		assertEquals(2, sip.m_SdpMessage.m_headerSdpMediaList.size());

		// Without the trailer, the original source falls back to the address and port passed to
		// init.
		sip = parse(INVITE);
		assertEquals("127.0.0.1", sip.orgSrcIP);
		assertEquals(15001, sip.orgSrcPort);
	}

	@Test
	void garbageDoesNotThrow()
	{
		byte[] garbage = new byte[2048];
		// The fixed seed gives the same bytes on every run, so a failure can be repeated.
		new Random(7).nextBytes(garbage);
		// The lengths include empty input, one byte, and the whole buffer.
		for (int length : new int[] { 0, 1, 101, 2048 })
		{
			SIPDTO sip = SIPDTO.getInstance();
			sip.init(garbage, length, InetAddress.getLoopbackAddress(), 15001, null, null, true);
			assertEquals(SIPStatus.UNKNOWN, sip.m_Status.m_statusName);
		}
		// These are cut-off inputs: a bare method, a bare status-line prefix, and a message in
		// which every header stops mid-value and the declared length does not match the body.
		for (String text : new String[] { "INVITE", "SIP/2.0 ", "INVITE sip:\r\nVia: ;branch\r\nFrom: <sip:\r\nContact: <\r\nCSeq: 1\r\n"
				+ "Record-Route: <sip:x\r\nAuthorization: Digest nonce=\"\r\nRefer-To: <sip:a?Replaces=%zz>\r\nContent-Length: 9\r\n\r\nv=0\r\nm=a\r\nc=IN" })
		{
			SIPDTO sip = parse(text);
			// None of these inputs has a Call-ID, so its length must stay at most 0; reaching this
			// check also shows the parse did not throw.
			assertTrue(sip.m_HeaderCallId.m_Length <= 0);
		}
	}
}
