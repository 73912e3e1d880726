package messageprocessor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import testsupport.SwitchCall;

/**
 * Hold and unhold of a connected call of PIN 13101 through the media node: the switch answers
 * the re-INVITE itself, a=recvonly to a hold (a=sendonly or c=0.0.0.0), a=sendrecv to the unhold.
 */
class HoldTest
{
	static String sdp(String address, String direction)
	{
		return "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 " + address + "\r\nt=0 0\r\nm=audio 16000 RTP/AVP 0\r\na=" + direction + "\r\n";
	}

	@Test
	void holdFromEitherSideIsAnsweredRecvonlyAndUnholdSendrecv() throws Exception
	{
		SwitchCall call = new SwitchCall(16300, 13101, "0139911", "");
		String callID = "hold-" + System.nanoTime();
		String invite = call.connect("01399110001", callID);

		// A re-INVITE in the same dialog with CSeq 2. Matching the 200 by CSeq keeps it apart from
		// the answer to the first INVITE.
		call.send(call.phone, call.request("INVITE", "01399110001", callID, 2, sdp("127.0.0.1", "sendonly"), ""));
		assertTrue(SwitchCall.expect(call.phone, "SIP/2.0 200", "CSeq: 2 INVITE").contains("a=recvonly\r\n"));
		call.send(call.phone, call.request("ACK", "01399110001", callID, 2, "", ""));
		call.send(call.phone, call.request("INVITE", "01399110001", callID, 3, sdp("127.0.0.1", "sendrecv"), ""));
		assertTrue(SwitchCall.expect(call.phone, "SIP/2.0 200", "CSeq: 3 INVITE").contains("a=sendrecv\r\n"));
		call.send(call.phone, call.request("ACK", "01399110001", callID, 3, "", ""));

		// the gateway holds with an all-zero address, then takes the call back
		assertTrue(reInvite(call, invite, 7, "0.0.0.0").contains("a=recvonly\r\n"));
		assertTrue(reInvite(call, invite, 8, "127.0.0.1").contains("a=sendrecv\r\n"));
	}

	/** A re-INVITE of the gateway in the call whose INVITE it got; returns the switch's 200. */
	static String reInvite(SwitchCall call, String invite, int cseq, String address) throws Exception
	{
		String body = sdp(address, "sendrecv");
		// Coming from the other side, the gateway swaps the INVITE's From and To. The branch holds
		// the CSeq to stay unique per request.
		call.send(call.gateway, "INVITE sip:13101@127.0.0.1:16300 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:16341;branch=z9hG4bKgw" + cseq + "\r\nFrom: "
				+ SwitchCall.header(invite, "To") + ";tag=gw\r\nTo: " + SwitchCall.header(invite, "From") + "\r\nCall-ID: " + SwitchCall.header(invite, "Call-ID")
				+ "\r\nCSeq: " + cseq + " INVITE\r\nContent-Type: application/sdp\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
		return SwitchCall.expect(call.gateway, "SIP/2.0 200", "CSeq: " + cseq + " INVITE");
	}
}
