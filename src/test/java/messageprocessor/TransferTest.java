/*
 * Tests call transfer by REFER in both directions. Either the carrier's gateway, as the called
 * party, refers the caller to a new number, or the caller refers the registered called party to
 * another registered user. The test plays every party on its own socket and checks that after the
 * transfer a BYE from one side reaches the new partner's dialog, which shows the switch joined the
 * two remaining legs. start creates PINs 10102 to 10104 on carrier prefix 7010 and waits for
 * 10104.
 */
package messageprocessor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pin.PinRepository;
import testsupport.Db;
import testsupport.SwitchCall;

/**
 * PIN 10101 calls 70100001 at the gateway of carrier 10102 (PIN 10102 too), which transfers the
 * call to 70100002, or calls the registered PIN 10103 (16042) and transfers it to the registered
 * PIN 10104 (16043) (SIP on 127.0.0.1:16000).
 */
class TransferTest
{
	static SwitchCall call;

	@BeforeAll
	static void start() throws Exception
	{
		call = new SwitchCall(16000, 10101, "7010", "");
		long now = System.currentTimeMillis();
		for (int id = 10102; id <= 10104; id++)
			SwitchCall.pinUser(id, "7010", now);
		Db.touch("vbClient", "vbClientBalance", "vbRate", "vbPin");
		assertTrue(Db.waitFor(() -> PinRepository.getInstance().getPinByPinNO("10104") != null));
	}

	@Test
	void aBlindReferOfTheCalledPartyMovesTheCallToTheNewParty() throws Exception
	{
		String callID = "transfer-" + System.nanoTime();
		// connect returns the INVITE the gateway received; its Call-ID names the terminating leg
		// the REFER must arrive in.
		String invite = call.connect("70100001", callID);
		String terCallID = SwitchCall.header(invite, "Call-ID");

		// The gateway sends the REFER inside its own dialog, so From and To are the INVITE's To
		// and From swapped.
		call.send(call.gateway, "REFER sip:10101@127.0.0.1:16000 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:16041;branch=z9hG4bKrefer\r\nFrom: "
				+ SwitchCall.header(invite, "To") + ";tag=gw\r\nTo: " + SwitchCall.header(invite, "From") + "\r\nCall-ID: " + terCallID
				+ "\r\nCSeq: 2 REFER\r\nRefer-To: <sip:70100002@127.0.0.1>\r\nReferred-By: <sip:10102@127.0.0.1>\r\nContent-Length: 0\r\n\r\n");
		SwitchCall.expect(call.gateway, "SIP/2.0 202", terCallID);
		String transferred = SwitchCall.expect(call.gateway, "INVITE sip:70100002@");
		// unanswered, the INVITE is sent again
		SwitchCall.expect(call.gateway, "INVITE sip:70100002@", SwitchCall.header(transferred, "Call-ID"));
		// Answers the new INVITE with SDP for port 16002, which completes the new leg.
		call.send(call.gateway, call.response(transferred, "200 OK", "v=0\r\no=- 2 2 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 16002 RTP/AVP 0\r\n"));

		// the caller now talks to the new party
		call.send(call.phone, call.request("BYE", "70100001", callID, 2, "", ""));
		SwitchCall.expect(call.gateway, "BYE ", SwitchCall.header(transferred, "Call-ID"));
	}

	@Test
	void aBlindReferOfTheCallerToARegisteredUserConnectsTheCalledPartyToIt() throws Exception
	{
		DatagramSocket callee = SwitchCall.socket(16042), target = SwitchCall.socket(16043);
		call.register(callee, "10103", "Expires: 3600\r\n");
		call.register(target, "10104", "Expires: 3600\r\n");
		String callID = "refer-" + System.nanoTime();
		call.connect("10103", callID, callee);

		// CSeq 2 follows the INVITE sent by connect; Refer-To names the registered user 10104.
		call.send(call.phone, call.request("REFER", "10103", callID, 2, "", "Refer-To: <sip:10104@127.0.0.1>\r\nReferred-By: <sip:10101@127.0.0.1>\r\n"));
		SwitchCall.expect(call.phone, "SIP/2.0 202", callID);
		SwitchCall.expect(call.phone, "NOTIFY ", callID);
		String transferred = SwitchCall.expect(target, "INVITE sip:10104@");
		call.send(target, call.response(transferred, "200 OK", SwitchCall.SDP));
		// the transferor leaves; the called party and the new party stay connected
		call.send(call.phone, call.request("BYE", "10103", callID, 3, "", ""));
		SwitchCall.expect(call.phone, "SIP/2.0 200", callID, "CSeq: 3 BYE");
		// The target hangs up in its own dialog; the BYE reaching the callee's socket shows the
		// two are joined.
		call.send(target, "BYE sip:10103@127.0.0.1:16000 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:16043;branch=z9hG4bKbye\r\nFrom: "
				+ SwitchCall.header(transferred, "To") + ";tag=gw\r\nTo: " + SwitchCall.header(transferred, "From") + "\r\nCall-ID: "
				+ SwitchCall.header(transferred, "Call-ID") + "\r\nCSeq: 2 BYE\r\nContent-Length: 0\r\n\r\n");
		SwitchCall.expect(callee, "BYE ");
	}
}
