package messageprocessor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import pin.PinRepository;
import testsupport.Db;
import testsupport.SwitchCall;

/**
 * PIN 10101 calls 70100001 at the gateway of carrier 10102 (PIN 10102 too), which transfers the
 * call to 70100002 (SIP on 127.0.0.1:16000).
 */
class TransferTest
{
	@Test
	void aBlindReferOfTheCalledPartyMovesTheCallToTheNewParty() throws Exception
	{
		SwitchCall call = new SwitchCall(16000, 10101, "7010", "");
		Db.execute("replace into vbPin(pinAccountID, pinNO, pinLastModificationTime) values(10102, '10102', ?)", System.currentTimeMillis());
		Db.touch("vbPin");
		assertTrue(Db.waitFor(() -> PinRepository.getInstance().getPinByPinNO("10102") != null));
		String callID = "transfer-" + System.nanoTime();
		String invite = call.connect("70100001", callID);
		String terCallID = SwitchCall.header(invite, "Call-ID");

		call.send(call.gateway, "REFER sip:10101@127.0.0.1:16000 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:16041;branch=z9hG4bKrefer\r\nFrom: "
				+ SwitchCall.header(invite, "To") + ";tag=gw\r\nTo: " + SwitchCall.header(invite, "From") + "\r\nCall-ID: " + terCallID
				+ "\r\nCSeq: 2 REFER\r\nRefer-To: <sip:70100002@127.0.0.1>\r\nReferred-By: <sip:10102@127.0.0.1>\r\nContent-Length: 0\r\n\r\n");
		SwitchCall.expect(call.gateway, "SIP/2.0 202", terCallID);
		String transferred = SwitchCall.expect(call.gateway, "INVITE sip:70100002@");
		// unanswered, the INVITE is sent again
		SwitchCall.expect(call.gateway, "INVITE sip:70100002@", SwitchCall.header(transferred, "Call-ID"));
		call.send(call.gateway, call.response(transferred, "200 OK", "v=0\r\no=- 2 2 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 16002 RTP/AVP 0\r\n"));

		// the caller now talks to the new party
		call.send(call.phone, call.request("BYE", "70100001", callID, 2, "", ""));
		SwitchCall.expect(call.gateway, "BYE ", SwitchCall.header(transferred, "Call-ID"));
	}
}
