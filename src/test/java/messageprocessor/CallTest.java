/*
 * Exercises whole calls of PIN 5001 through the switch. Setup adds clients, a rate, routes, a
 * black-listed address and two settings, then starts the switch with a silent media node on 15525
 * ahead of the working one. Every test dials through a 407 digest challenge (dial and challenged),
 * then plays the gateways' side over shared static sockets: answer and hang up with a CDR check,
 * cancel, busy failover, timeout, ring-wait expiry, and refusals. The settings are restored and
 * the black-list row is marked deleted after all tests.
 */
package messageprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import core.ConfigurationConstants;
import testsupport.Db;
import testsupport.SwitchCall;

/**
 * Calls through the switch (testsupport.SwitchCall, SIP on 127.0.0.1:15500) with two media nodes:
 * 15525, which never answers, and the media stand-in on 15530. The test plays the phone of PIN 5001
 * (15540, not registered) and the gateways of carriers 5002 and 5003 (routes 5001 and 5002 to 15541
 * and 15542, numbers 5599...) and 5004 (route 5003 to 15543, numbers 5598...).
 */
class CallTest
{
	static SwitchCall call;
	static DatagramSocket phone, gateway1, gateway2, gateway3;
	static DatagramSocket deadMediaNode;
	static Object authentication, ipCheck;

	@BeforeAll
	static void start() throws Exception
	{
		long now = System.currentTimeMillis();
		for (int account = 5003; account <= 5004; account++)
			SwitchCall.client(account, account == 5004 ? "5598" : "5599", now);
		// Charges 0.5 per minute for destinations starting 559 on rate plan 5001.
		Db.execute("replace into vbRate(rateID, rateRatePlanID, rateDestCode, ratePerMin, rateLastModificationTime) values(5005, 5001, '559', 0.5, ?)", now);
		for (int route = 5002; route <= 5003; route++)
			SwitchCall.route(route, route + 1, 15540 + route - 5000, now);
		Db.execute("replace into vbWhiteOrBlackListIps(wbId, wbIpWithCIDR, wbStartIP, wbEndIP, wbIPType, wbIsDeleted, wbLastModificationTime) values(5001, '127.0.0.2/32', 2130706434, 2130706434, 2, 0, ?)", now);
		// authentication on (35) and the black list refused (121)
		authentication = Db.setting(35, "1");
		ipCheck = Db.setting(121, "2");
		Db.touch("vbClientBalance", "vbRate", "vbRoute", "vbWhiteOrBlackListIps");

		call = new SwitchCall(15500, 5001, "5599", "mediaNode=127.0.0.1:15525;127.0.0.1:15530\nmediaProxyPublicIP=127.0.0.1;127.0.0.1\n");
		// Binds the first media node's port so its requests can be seen, but never answers them;
		// the 5 s timeout ends the wait if none comes.
		deadMediaNode = new DatagramSocket(15525, InetAddress.getLoopbackAddress());
		deadMediaNode.setSoTimeout(5000);
		phone = call.phone;
		gateway1 = call.gateway;
		gateway2 = SwitchCall.socket(15542);
		gateway3 = SwitchCall.socket(15543);
		// the phone calls unregistered, so its calls are challenged
		call.register(phone, "5001", "Expires: 0\r\n");
	}

	@AfterAll
	static void stop() throws Exception
	{
		Db.restoreSetting(35, authentication);
		Db.restoreSetting(121, ipCheck);
		Db.execute("update vbWhiteOrBlackListIps set wbIsDeleted = 1, wbLastModificationTime = ? where wbId = 5001", System.currentTimeMillis());
		Db.touch("vbWhiteOrBlackListIps");
	}

	@Test
	void challengedCallIsRoutedThroughTheMediaNodeAnsweredHungUpAndBilled() throws Exception
	{
		String callID = "call-" + System.nanoTime();
		String invite = dial("55990001", callID, gateway1);
		// the first node is asked first; after 400 ms without an answer the second one
		DatagramPacket unanswered = new DatagramPacket(new byte[2048], 2048);
		// Skips datagrams for other calls until one names this Call-ID; a timeout here fails the
		// test.
		do
			deadMediaNode.receive(unanswered);
		while (!new String(unanswered.getData(), 0, unanswered.getLength()).contains(callID));
		String portRequest = mediaLine("1 ", callID);
		assertTrue(portRequest.startsWith("1 4=127.0.0.1 5=15540 25=0 "), portRequest);
		// Of the two ports the switch reports, group 2 appears in the gateway's INVITE and group 1
		// in the phone's 200.
		Matcher ports = Pattern.compile("sent 4 8=\\S+ 9=(\\d+) 10=(\\d+) ").matcher(mediaLine("sent 4 ", callID));
		assertTrue(ports.find());
		assertTrue(invite.contains("c=IN IP4 127.0.0.1\r\n") && invite.contains("m=audio " + ports.group(2) + " "), invite);

		String terCallID = SwitchCall.header(invite, "Call-ID");
		call.send(gateway1, call.response(invite, "180 Ringing", ""));
		SwitchCall.expect(phone, "SIP/2.0 180", callID);
		// The gateway's media port 15560 must reach the media node in the next step.
		call.send(gateway1, call.response(invite, "200 OK", sdp(15560)));
		String ok = SwitchCall.expect(phone, "SIP/2.0 200", callID);
		assertTrue(ok.contains("m=audio " + ports.group(1) + " "), ok);
		SwitchCall.expect(gateway1, "ACK ", terCallID);
		assertTrue(mediaLine("2 ", callID).startsWith("2 7=15560 "));

		// The To taken from the 200 carries the gateway side's tag, so the ACK and BYE fall within
		// the dialog.
		call.send(phone, inDialog("ACK", "55990001", callID, 2, SwitchCall.header(ok, "To")));
		call.send(phone, inDialog("BYE", "55990001", callID, 3, SwitchCall.header(ok, "To")));
		String bye = SwitchCall.expect(gateway1, "BYE ", terCallID);
		call.send(gateway1, call.response(bye, "200 OK", ""));
		SwitchCall.expect(phone, "SIP/2.0 200", callID, "BYE");
		// Waits for the media node to be told the call ended.
		mediaLine("3 ", callID);
		// One table per 30-day period: 2592000000 ms = 30 × 86400000, so the suffix is the current
		// time divided by that period.
		String table = "vbSuccessfulCDR_" + System.currentTimeMillis() / 2592000000L;
		assertTrue(Db.waitFor(() -> cdr(table, callID) != null));
		assertEquals(700, ((Number) cdr(table, callID)).intValue());
	}

	@Test
	void cancelWhileRingingReachesTheGatewayAndEndsTheCall() throws Exception
	{
		String callID = "cancel-" + System.nanoTime();
		String invite = dial("55990002", callID, gateway1);
		call.send(gateway1, call.response(invite, "180 Ringing", ""));
		SwitchCall.expect(phone, "SIP/2.0 180", callID);
		call.send(phone, call.request("CANCEL", "55990002", callID, 2, "", ""));
		SwitchCall.expect(phone, "SIP/2.0 487", callID);
		SwitchCall.expect(gateway1, "CANCEL ", SwitchCall.header(invite, "Call-ID"));
	}

	@Test
	void busyFirstRouteFailsOverToTheSecond() throws Exception
	{
		String callID = "busy-" + System.nanoTime();
		String invite = dial("55990003", callID, gateway1);
		// After a 486 the switch itself ACKs the gateway, then tries the second route.
		call.send(gateway1, call.response(invite, "486 Busy Here", ""));
		SwitchCall.expect(gateway1, "ACK ", SwitchCall.header(invite, "Call-ID"));
		String second = SwitchCall.expect(gateway2, "INVITE sip:55990003@127.0.0.1:15542 ");
		call.send(gateway2, call.response(second, "486 Busy Here", ""));
		SwitchCall.expect(phone, "SIP/2.0 486", callID);
	}

	@Test
	void unansweredRouteTimesOut() throws Exception
	{
		String callID = "timeout-" + System.nanoTime();
		dial("55980001", callID, gateway3);
		// The timeout is longer than the default so the switch's 408 can arrive; finally puts 10 s
		// back.
		phone.setSoTimeout(20000);
		try {
			SwitchCall.expect(phone, "SIP/2.0 408", callID);
		} finally {
			phone.setSoTimeout(10000);
		}
	}

	@Test
	void ringingCallEndsWhenTheRingWaitIsOver() throws Exception
	{
		// longer than the ringing timer's 20 s period
		ConfigurationConstants.ringWaitTimeInMillis = 21000;
		String callID = "ringing-" + System.nanoTime();
		String invite = dial("55980002", callID, gateway3);
		call.send(gateway3, call.response(invite, "180 Ringing", ""));
		// The CANCEL comes after more than 21 s of ringing, so the gateway's wait is raised to 25
		// s.
		gateway3.setSoTimeout(25000);
		SwitchCall.expect(gateway3, "CANCEL ", SwitchCall.header(invite, "Call-ID"));
		SwitchCall.expect(phone, "SIP/2.0 480", callID);
	}

	@Test
	void callFromBlackListedAddressIsRefused() throws Exception
	{
		DatagramSocket stranger = new DatagramSocket(15544, InetAddress.getByName("127.0.0.2"));
		stranger.setSoTimeout(5000);
		call.send(stranger, call.request("INVITE", "55990004", "black-" + System.nanoTime(), 1, sdp(15541), ""));
		SwitchCall.expect(stranger, "SIP/2.0 603");
		stranger.close();
	}

	@Test
	void wrongPasswordIsForbiddenInTheAnswerToTheRequestThatCarriedIt() throws Exception
	{
		String callID = "forbidden-" + System.nanoTime();
		challenged("55990005", callID, "wrong");
		String forbidden = SwitchCall.expect(phone, "SIP/2.0 403", callID);
		// The 403 must echo the second INVITE, with CSeq 2 and the branch SwitchCall builds from
		// the Call-ID and CSeq.
		assertTrue(forbidden.contains("CSeq: 2 INVITE") && forbidden.contains("branch=z9hG4bK" + callID + "2\r\n"), forbidden);
	}

	/** INVITE, 407, ACK, INVITE with credentials; returns the INVITE the gateway gets. */
	static String dial(String number, String callID, DatagramSocket gateway) throws Exception
	{
		challenged(number, callID, "pw");
		return SwitchCall.expect(gateway, "INVITE sip:" + number + "@");
	}

	/** INVITE, 407, ACK, INVITE with the credentials of the password. */
	static void challenged(String number, String callID, String password) throws Exception
	{
		call.send(phone, call.request("INVITE", number, callID, 1, sdp(15540), ""));
		String challenge = SwitchCall.expect(phone, "SIP/2.0 407", callID);
		// The ACK for the 407 reuses CSeq 1 and the challenge's To, which carries its tag.
		call.send(phone, inDialog("ACK", number, callID, 1, SwitchCall.header(challenge, "To")));
		// The digest covers the request URI the INVITE is sent to, on the switch's port 15500.
		String credentials = SwitchCall.digest(challenge, "5001", password, "INVITE", "sip:" + number + "@127.0.0.1:15500");
		// A null means the challenge gave nothing to answer.
		assertNotNull(credentials, challenge);
		call.send(phone, call.request("INVITE", number, callID, 2, sdp(15540), "Proxy-Authorization: " + credentials + "\r\n"));
	}

	static String inDialog(String method, String number, String callID, int cseq, String to)
	{
		// Swaps the generated To header for the given one, keeping the rest of the request.
		return call.request(method, number, callID, cseq, "", "").replaceFirst("\r\nTo: [^\r]*", "\r\nTo: " + to);
	}

	static String sdp(int port)
	{
		return "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio " + port + " RTP/AVP 0 8\r\na=rtpmap:0 PCMU/8000\r\n";
	}

	static Object cdr(String table, String callID)
	{
		// The session ID contains the phone's Call-ID within a longer value, hence the LIKE
		// pattern.
		return Db.valueOrNull("select disconnectCauseCode from " + table + " where acctSessionID like ?", "%" + callID + "%");
	}

	/** The next line of the media stand-in that starts with the prefix and names the call. */
	static String mediaLine(String prefix, String callID) throws Exception
	{
		// The media node's lines name calls by the hex of their Call-ID, and the wait is limited
		// to 5.
		return call.mediaLine(prefix, HexFormat.of().formatHex(callID.getBytes()), 5);
	}
}
