package messageprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ObjectInputStream;
import java.net.DatagramSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HexFormat;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import core.ConfigurationConstants;
import core.iTelSwitchApplication;
import pin.PinRepository;
import testsupport.Db;
import testsupport.SwitchCall;

/**
 * PIN 10201 calls the registered PINs 10203 and 10204 (16092, 16093) and merges the two calls by SIP
 * (127.0.0.1:16050), or calls 70200001 and 70200002 at the gateway of carrier 10202 and merges them
 * through the peer service (registrar.RegistrationSender, 16082); 70200003 and 70200004 for a merge
 * refused while one call rings.
 */
class MergeTest
{
	static SwitchCall call;

	@BeforeAll
	static void start() throws Exception
	{
		call = new SwitchCall(16050, 10201, "7020", "");
	}

	/** The next request of the media node stand-in: a new conference (16) hosted by the first call's key (124), joined by the second's (8). */
	static void assertConferenceRequested(String first, String second)
	{
		// A conference request is type 16, with 125=0 after the host key and 126=1 after the leg
		// key.
		assertMediaRequest("16 ", first, " 125=0", second, " 126=1");
	}

	/** The next request of the media node stand-in of the type: the host's key (124), then the leg's (8). */
	static void assertMediaRequest(String type, String host, String between, String leg, String end)
	{
		// Runs in another thread and is aborted after 10 s, so a missing media line fails the test
		// instead of hanging it.
		String line = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> call.mediaLine(type, "", 10));
		HexFormat hex = HexFormat.of();
		// Keys appear hex-encoded inside the 124 and 8 values, for example "ab" as "6162", and \S*
		// allows other bytes around them. Hex digits need no regex escaping.
		assertTrue(line.matches(type + "124=\\S*" + hex.formatHex(host.getBytes()) + "\\S*" + between + " 8=\\S*" + hex.formatHex(leg.getBytes()) + "\\S*" + end), line);
	}

	@Test
	void aMergeOfTwoCallsToRegisteredUsersAsksTheMediaNodeForAConference() throws Exception
	{
		long now = System.currentTimeMillis();
		for (int id = 10203; id <= 10204; id++)
			SwitchCall.pinUser(id, "7020", now);
		Db.touch("vbClient", "vbClientBalance", "vbRate", "vbPin");
		// PinRepository is in-process, so the test waits until the reload after the touch has
		// reached the second user.
		assertTrue(Db.waitFor(() -> PinRepository.getInstance().getPinByPinNO("10204") != null));
		DatagramSocket callee1 = SwitchCall.socket(16092), callee2 = SwitchCall.socket(16093);
		call.register(callee1, "10203", "Expires: 3600\r\n");
		call.register(callee2, "10204", "Expires: 3600\r\n");
		String first = "merge1-" + System.nanoTime(), second = "merge2-" + System.nanoTime();
		call.connect("10203", first, callee1);
		call.connect("10204", second, callee2);
		// Refer-To names the second call by Call-ID and from-tag, with ';' and '=' URL-encoded as
		// %3B and %3D.
		call.send(call.phone, call.request("MERGE", "10203", first, 2, "", "Refer-To: <sip:10204@127.0.0.1?Replaces=" + second + "%3Bfrom-tag%3D" + second
				+ ">\r\nReferred-By: <sip:10201@127.0.0.1>\r\n"));
		SwitchCall.expect(call.phone, "SIP/2.0 202", first);
		assertConferenceRequested(first, second);
		// the caller leaves the participant leg; the BYE sent again is answered again
		for (int i = 0; i < 2; i++) {
			call.send(call.phone, call.request("BYE", "10204", second, 3, "", ""));
			SwitchCall.expect(call.phone, "SIP/2.0 200", second, "CSeq: 3 BYE");
		}
	}

	@Test
	void aPeerTakenOutOfTheConfiguredListIsRefusedAfterTheNextRead() throws Exception
	{
		Path config = Path.of(ConfigurationConstants.configFile);
		String settings = Files.readString(config);
		try {
			Files.writeString(config, settings + "\nregistrationReceiverIPList=127.0.0.2\n");
			iTelSwitchApplication.iTelSwitchApp.readConfigFromFile(config.toString());
			try (Socket peer = new Socket("127.0.0.1", 16082)) {
				peer.getOutputStream().write("{\"type\":7}".getBytes());
				assertEquals(-1, peer.getInputStream().read());
			}
		} finally {
			// Restoring and rereading the file in finally keeps the original peer list for the
			// other tests.
			Files.writeString(config, settings);
			iTelSwitchApplication.iTelSwitchApp.readConfigFromFile(config.toString());
		}
	}

	@Test
	void aPeerSwitchMergesTwoCalls() throws Exception
	{
		String first = "peer1-" + System.nanoTime(), second = "peer2-" + System.nanoTime();
		call.connect("70200001", first);
		call.connect("70200002", second);
		try (Socket peer = new Socket("127.0.0.1", 16082)) {
			// the request comes in two TCP segments
			peer.getOutputStream().write(("{\"type\":210,\"cid\":\"" + first + "\",\"ftag\":\"" + first + "\",\"uid\":\"10201\",\"calls\":[").getBytes());
			// The pause splits the JSON into two TCP segments, so the service must join them
			// before parsing.
			Thread.sleep(200);
			peer.getOutputStream().write(("{\"muid\":\"10201\",\"mcid\":\"" + second + "\",\"mftag\":\"" + second + "\"}]}").getBytes());
			// The reply arrives as a serialized Java object, a JSONObject whose sts is 200 on
			// success.
			assertEquals(200, ((JSONObject) new ObjectInputStream(peer.getInputStream()).readObject()).get("sts"));
		}
		assertConferenceRequested(first, second);
		// the peer stops the media of the second call: it leaves the conference
		try (Socket peer = new Socket("127.0.0.1", 16082)) {
			peer.getOutputStream().write(("{\"type\":213,\"cid\":\"" + second + "\",\"ftag\":\"" + second + "\",\"uid\":\"10201\"}").getBytes());
			assertEquals(200, ((JSONObject) new ObjectInputStream(peer.getInputStream()).readObject()).get("sts"));
		}
		// Type 117 with 127=0 and nothing after the leg key shows the second call leaving the
		// conference.
		assertMediaRequest("117 ", first, " 127=0", second, "");
	}

	@Test
	void aPeerMergeOfACallNotYetAnsweredIsRefusedAndTheOtherCallStillEndsAsACall() throws Exception
	{
		String ringing = "early1-" + System.nanoTime(), connected = "early2-" + System.nanoTime();
		// The Call-ID on the gateway side differs from the caller's, so it is taken from what
		// connect returns.
		String terCallID = SwitchCall.header(call.connect("70200004", connected), "Call-ID");
		call.send(call.phone, call.request("INVITE", "70200003", ringing, 1, SwitchCall.SDP, ""));
		SwitchCall.expect(call.gateway, "INVITE sip:70200003@");
		try (Socket peer = new Socket("127.0.0.1", 16082)) {
			peer.getOutputStream().write(("{\"type\":210,\"cid\":\"" + ringing + "\",\"ftag\":\"" + ringing + "\",\"uid\":\"10201\",\"calls\":[{\"muid\":\"10201\",\"mcid\":\""
					+ connected + "\",\"mftag\":\"" + connected + "\"}]}").getBytes());
			// The ringing call has no answer, so the merge is refused with sts 400.
			assertEquals(400, ((JSONObject) new ObjectInputStream(peer.getInputStream()).readObject()).get("sts"));
		}
		call.send(call.phone, call.request("BYE", "70200004", connected, 2, "", ""));
		// The connected call must still end normally, with a BYE reaching the gateway.
		SwitchCall.expect(call.gateway, "BYE ", terCallID);
	}
}
