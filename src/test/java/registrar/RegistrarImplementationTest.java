/*
 * Runs the registrar with its UDP receiver as the application starts it, after seeding accounts
 * 3001-3004 and waiting until the repositories have loaded them. The tests then act as phones, an
 * external registrar and a registration peer over loopback. They cover digest challenge and
 * acceptance with and without qop, contact listing, history and packet logging, and expiry. They
 * also cover presence PUBLISH and SUBSCRIBE with their NOTIFYs, REGISTER forwarding over UDP and
 * TCP, and the registration table served to an allowed peer. All tests share the switch socket on
 * 15300 and the static configuration set in start, and each one uses its own phone ports.
 */
package registrar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ObjectInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import client.ClientRepository;
import core.ConfigurationConstants;
import core.iTelSwitchApplication;
import factory.Responses;
import packetreceiver.ExternalRegistrarReceiver;
import packetreceiver.TCPConnectionReceiver;
import packetreceiver.UDPPacketReceiver;
import pin.PinRepository;
import testsupport.Db;
import testsupport.SwitchCall;
import util.ByteArray;

/**
 * The registrar as main starts it: UDP receiver on 127.0.0.1:15300, the test playing the phones
 * (15301-15304), the external registrar (15310) and a registration peer (15320).
 */
class RegistrarImplementationTest
{
	/**
	 * Set once in start and used for every socket the tests bind.
	 */
	static InetAddress loopback;

	@BeforeAll
	static void start() throws Exception
	{
		long now = System.currentTimeMillis();
		for (int id = 3001; id <= 3004; id++) {
			// A replace lets reruns overwrite the rows; the passwords "pw" plus the ID are the
			// ones the digest helper later hashes.
			Db.execute("replace into vbClient(clAccountID, clCustomerID, clPassword, clMaxConcurrentCall, clLastModificationTime) values(?, ?, ?, 0, ?)", id, "" + id, "pw" + id, now);
			Db.execute("replace into vbPin(pinAccountID, pinNO, pinLastModificationTime) values(?, ?, ?)", id, "" + id, now);
		}
		// Touching the tables makes the repositories reload, and the wait keeps any test from
		// running before 3004, the last seeded row, is visible.
		Db.touch("vbClient");
		Db.touch("vbPin");
		assertTrue(Db.waitFor(() -> PinRepository.getInstance().getPinByPinNO("3004") != null && ClientRepository.getInstance().getClient(3004) != null));

		loopback = InetAddress.getByName("127.0.0.1");
		Responses.init();
		ConfigurationConstants.orgBindIPStr = "127.0.0.1";
		ConfigurationConstants.orgBindIP = "127.0.0.1".getBytes();
		ConfigurationConstants.orgBindPort = "15300".getBytes();
		ConfigurationConstants.realm = "test".getBytes();
		// With authentication on, a REGISTER without credentials is answered 401 with a realm and
		// nonce.
		ConfigurationConstants.doAuthentication = true;
		ConfigurationConstants.insertRegHistoryWithoutLocation = true;
		ConfigurationConstants.enableRegisterDebug = true;
		iTelSwitchApplication.orgPort = 15300;
		// One socket serves as both the originating and terminating socket, so every reply leaves
		// from 15300, where the phones send.
		iTelSwitchApplication.orgSocket = iTelSwitchApplication.terSocket = new DatagramSocket(15300, loopback);
		// The singleton may already have been started by another test class in this JVM.
		startOnce(Registrar.getInstance());
		new UDPPacketReceiver(iTelSwitchApplication.orgSocket).start();
	}

	/** Calls are challenged when doAuthentication is on: later tests get the default back. */
	@AfterAll
	static void stop()
	{
		ConfigurationConstants.doAuthentication = ConfigurationConstants.enableRegisterDebug = false;
	}

	@Test
	void registerIsChallengedThenAcceptedListedLoggedAndExpires() throws Exception
	{
		// The start time is the lower bound for the history and packet rows this test expects.
		long start = System.currentTimeMillis();
		DatagramSocket phone = socket(15301);
		String challenge = request(phone, register("3001", 15301, 1, null, 1), "SIP/2.0");
		assertTrue(challenge.startsWith("SIP/2.0 401"), challenge);
		// Expires is 1 second, so the registration can lapse within the test.
		String ok = request(phone, register("3001", 15301, 2, authorization("3001", "pw3001", challenge, true), 1), "SIP/2.0");
		assertTrue(ok.startsWith("SIP/2.0 200"), ok);
		assertTrue(ok.contains("Contact: <sip:3001@127.0.0.1:15301>;expires=1"), ok);
		ArrayList<RegistrationDTO> registrations = Registrar.getInstance().getRegistrations(new ByteArray("3001".getBytes()));
		assertEquals(15301, registrations.get(0).m_reqPort);
		// The %1$tY_%1$tm pattern puts the four-digit year and two-digit month of start into the
		// table name, so the test looks in the history table for the month in which it began.
		assertTrue(Db.waitFor(() -> Db.rows(String.format("select count(*) from vbRegistrationHistory_%1$tY_%1$tm where rghClientID = 3001 and rghTime >= ?", start), start) > 0));
		// 604800000 ms is one week, so the suffix counts whole weeks since the epoch; start =
		// 1,209,600,000 ms gives vbRegisterPacket_2. The Call-ID REGISTER15301 comes from message,
		// which joins the method and the port.
		assertTrue(Db.waitFor(() -> Db.rows("select count(*) from vbRegisterPacket_" + start / 604800000L + " where pktCallID = 'REGISTER15301' and pktType = 200 and pktTimeStamp >= ?", start) > 0));

		// The sleep passes the 1-second expiry before cleanup runs, so cleanup must drop the
		// contact and leave no entry for 3001.
		Thread.sleep(1100);
		Registrar.getInstance().cleanupExpiredRegistration();
		assertNull(Registrar.getInstance().getRegistrations(new ByteArray("3001".getBytes())));
	}

	@Test
	void digestWithoutQopIsCheckedAgainstThePassword() throws Exception
	{
		DatagramSocket phone = socket(15302);
		// Both answers reuse the nonce from this one challenge; a wrong password gets 403, the
		// right one 200.
		String challenge = request(phone, register("3002", 15302, 1, null, 60), "SIP/2.0");
		assertTrue(request(phone, register("3002", 15302, 2, authorization("3002", "wrong", challenge, false), 60), "SIP/2.0").startsWith("SIP/2.0 403"));
		assertTrue(request(phone, register("3002", 15302, 3, authorization("3002", "pw3002", challenge, false), 60), "SIP/2.0").startsWith("SIP/2.0 200"));
	}

	@Test
	void publishedStatusIsNotifiedToASubscribingBuddy() throws Exception
	{
		DatagramSocket phone = socket(15303), buddy = socket(15304);
		String pidf = "<?xml version=\"1.0\"?>\r\n<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"sip:3003@127.0.0.1\">\r\n"
				+ "<tuple id=\"t1\"><status><basic>open</basic></status><note>in a meeting</note></tuple></presence>";
		// 3003 publishes an open status with a note; the same document is the expected content of
		// the NOTIFY.
		assertTrue(request(phone, message("PUBLISH", "3003", "3003", 15303, 1, "Event: presence\r\nExpires: 60\r\nContent-Type: application/pidf+xml\r\n", pidf), "SIP/2.0")
				.startsWith("SIP/2.0 200"));
		// 3004 publishes its own presence before subscribing, with the entity changed to its own
		// number.
		assertTrue(request(buddy, message("PUBLISH", "3004", "3004", 15304, 1, "Event: presence\r\nExpires: 60\r\n", pidf.replace("3003", "3004")), "SIP/2.0")
				.startsWith("SIP/2.0 200"));
		assertTrue(request(buddy, message("SUBSCRIBE", "3004", "3003", 15304, 1, "Event: presence\r\nExpires: 60\r\n", ""), "SIP/2.0").startsWith("SIP/2.0 200"));
		String notify = receive(buddy, "NOTIFY");
		assertTrue(notify.contains("<basic>open</basic>") && notify.contains("<note>in a meeting</note>"), notify);
		assertTrue(notify.contains("From: <sip:3003@"), notify);

		// a new picture of 3003 reaches its buddy 3004 with 3003's status
		Db.execute("replace into vbBuddyList_3(blID, blSubscriberID, blBuddyID, blBuddyStatus, blLastModificationTime) values(3003, 3003, 3004, 1, ?)", System.currentTimeMillis());
		Db.touch("vbBuddyList_3");
		assertTrue(Db.waitFor(() -> buddy(3003, 3004)));
		// A new picture row with a fresh unique value must trigger a NOTIFY to 3004 that carries
		// both the picture name and 3003's open status.
		Db.execute("replace into vbProfilePicture values(3003, 'picture3003', ?, ?)", "h" + System.nanoTime(), System.currentTimeMillis());
		Db.touch("vbProfilePicture");
		notify = receive(buddy, "NOTIFY");
		assertTrue(notify.contains("<basic>open</basic>") && notify.contains("picture3003"), notify);

		// 3002, whose buddy is 3003, subscribes to all its buddies: "*"
		DatagramSocket all = socket(15308);
		Db.execute("replace into vbBuddyList_2(blID, blSubscriberID, blBuddyID, blBuddyStatus, blLastModificationTime) values(3002, 3002, 3003, 1, ?)", System.currentTimeMillis());
		Db.touch("vbBuddyList_2");
		assertTrue(Db.waitFor(() -> buddy(3002, 3003)));
		request(all, message("PUBLISH", "3002", "3002", 15308, 1, "Event: presence\r\nExpires: 60\r\nContent-Type: application/pidf+xml\r\n", pidf.replace("3003", "3002")), "SIP/2.0 200");
		// The request URI user "*" asks for all of 3002's buddies, and 3003 is the only one, so
		// the NOTIFY comes from 3003.
		request(all, message("SUBSCRIBE", "3002", "*", 15308, 1, "Event: presence\r\nExpires: 60\r\n", ""), "SIP/2.0 200");
		notify = receive(all, "NOTIFY");
		assertTrue(notify.contains("From: <sip:3003@") && notify.contains("<basic>open</basic>"), notify);
	}

	@Test
	void registerIsForwardedToTheExternalRegistrarAndItsAnswerRelayed() throws Exception
	{
		DatagramSocket external = socket(15310), phone = socket(15305);
		ConfigurationConstants.externalRegistrarIP = "127.0.0.1";
		ConfigurationConstants.externalRegistrarPort = 15310;
		// REGISTERs are forwarded from 15311, and the external registrar's answers come back to
		// the receiver started on that same socket.
		ConfigurationConstants.externalRegistrationSenderSocket = new DatagramSocket(15311, loopback);
		new ExternalRegistrarReceiver(ConfigurationConstants.externalRegistrationSenderSocket).start();
		new TCPConnectionReceiver(15306);
		// Forwarding stays on only for this test; the finally block turns it off again.
		ConfigurationConstants.forwardRegistrationToOtherServer = true;
		try (Socket tcpPhone = new Socket(loopback, 15306)) {
			send(phone, register("3002", 15305, 1, null, 60));
			answer(external, "Via: SIP/2.0/UDP 127.0.0.1:15305");
			String relayed = receive(phone, "SIP/2.0");
			// The relayed 200 must not carry the switch's own 15311 Via, so the switch removes it
			// before relaying.
			assertTrue(relayed.startsWith("SIP/2.0 200") && !relayed.contains("15311"), relayed);

			// The same REGISTER goes over TCP by rewriting the Via transport. The answer must then
			// come back on this connection with the TCP Via intact.
			tcpPhone.getOutputStream().write(register("3002", 15306, 2, null, 60).replace("UDP", "TCP").getBytes());
			answer(external, "Via: SIP/2.0/TCP 127.0.0.1:15306");
			byte[] data = new byte[2048];
			// A single read is taken to hold the whole short answer.
			relayed = new String(data, 0, tcpPhone.getInputStream().read(data));
			assertTrue(relayed.startsWith("SIP/2.0 200") && relayed.contains("SIP/2.0/TCP 127.0.0.1:15306"), relayed);
		} finally {
			ConfigurationConstants.forwardRegistrationToOtherServer = false;
		}
	}

	@Test
	void allowedPeerGetsTheRegistrationTable() throws Exception
	{
		DatagramSocket phone = socket(15307);
		String challenge = request(phone, register("3003", 15307, 1, null, 60), "SIP/2.0");
		// This registers 3003 from 15307, so the table the peer receives has a known entry.
		request(phone, register("3003", 15307, 2, authorization("3003", "pw3003", challenge, true), 60), "SIP/2.0 200");
		iTelSwitchApplication.regSenderBindPort = 15320;
		// Loopback is added to the allowed receiver addresses, so the first connection is served.
		iTelSwitchApplication.regReceiverIPInetAddress.add(loopback);
		startOnce(RegistrationSender.getInstance());

		try (Socket peer = new Socket(loopback, 15320)) {
			// A request of type 7 is answered with the registration map as a serialized Java
			// object, keyed by ByteArray.
			peer.getOutputStream().write("{\"type\":7}".getBytes());
			Map<?, ArrayList<RegistrationDTO>> table = (Map<?, ArrayList<RegistrationDTO>>) new ObjectInputStream(peer.getInputStream()).readObject();
			assertEquals(15307, table.get(new ByteArray("3003".getBytes())).get(0).m_reqPort);
		}
		try (Socket other = new Socket(loopback, 15320, InetAddress.getByName("127.0.0.2"), 0)) {
			other.getOutputStream().write("{\"type\":7}".getBytes());
			assertEquals(-1, other.getInputStream().read());
		}
	}

	/** The external registrar receives the REGISTER under the switch's Via and answers 200 to it. */
	private void answer(DatagramSocket external, String phoneVia) throws Exception
	{
		DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
		external.receive(packet);
		String forwarded = new String(packet.getData(), 0, packet.getLength());
		// The switch's own Via must come before the phone's Via, so responses can be routed back
		// through the switch.
		assertTrue(forwarded.startsWith("REGISTER") && forwarded.indexOf("Via: SIP/2.0/UDP 127.0.0.1:15311;branch=") < forwarded.indexOf(phoneVia), forwarded);
		// The header block, from the end of the start line to just before the blank line, is
		// copied into the 200, so Via, Call-ID and CSeq match the forwarded request.
		String head = forwarded.substring(forwarded.indexOf("\r\n"), forwarded.indexOf("\r\n\r\n"));
		byte[] ok = ("SIP/2.0 200 OK" + head + "\r\nContent-Length: 0\r\n\r\n").getBytes();
		// The reply goes to the datagram's source, which is the switch's sender socket.
		external.send(new DatagramPacket(ok, ok.length, packet.getSocketAddress()));
	}

	private static String register(String user, int port, int cseq, String authorization, int expires)
	{
		// The Contact uses the phone's own port, which the registrar then stores as m_reqPort; any
		// Authorization is added as the last header.
		return message("REGISTER", user, user, port, cseq, "Contact: <sip:" + user + "@127.0.0.1:" + port + ">\r\nExpires: " + expires + "\r\n"
				+ (authorization == null ? "" : authorization), "");
	}

	private static String message(String method, String from, String to, int port, int cseq, String headers, String body)
	{
		// The Call-ID is the method plus the port, such as REGISTER15301, so all requests of one
		// method from one phone share a dialog ID. Content-Length counts characters, which equals
		// bytes for these ASCII bodies.
		return method + " sip:" + to + "@127.0.0.1:15300 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + port + ";branch=z9hG4bK" + System.nanoTime() + "\r\nFrom: <sip:" + from
				+ "@127.0.0.1>;tag=f" + port + "\r\nTo: <sip:" + to + "@127.0.0.1>\r\nCall-ID: " + method + port + "\r\nCSeq: 1 " + method + "\r\n" + headers
				+ "Content-Length: " + body.length() + "\r\n\r\n" + body;
	}

	/** RFC 2617 digest answer to the challenge, with qop=auth or without. */
	private static String authorization(String user, String password, String challenge, boolean qop) throws Exception
	{
		String realm = param(challenge, "realm"), nonce = param(challenge, "nonce"), uri = "sip:127.0.0.1:15300";
		// With qop the middle part is nonce:nc:cnonce:qop, matching the nc, cnonce and qop values
		// put in the header.
		String middle = nonce + (qop ? ":00000001:c1:auth" : "");
		// The response is MD5(MD5(user:realm:password):middle:MD5(REGISTER:uri)); the uri hashed
		// here must match the uri parameter in the header.
		String response = SwitchCall.md5(SwitchCall.md5(user + ":" + realm + ":" + password) + ":" + middle + ":" + SwitchCall.md5("REGISTER:" + uri));
		return "Authorization: Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", response=\"" + response
				+ "\", algorithm=MD5" + (qop ? ", cnonce=\"c1\", qop=auth, nc=00000001" : "") + "\r\n";
	}

	private static String param(String challenge, String name)
	{
		// This takes the quoted value of the named parameter and fails the test if the challenge
		// lacks it.
		Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(challenge);
		assertTrue(m.find(), challenge);
		return m.group(1);
	}

	private static boolean buddy(long subscriber, long buddy)
	{
		// The result stays false until the repository has loaded a list for the subscriber that
		// contains the buddy; a missing list counts as false.
		java.util.HashMap<Long, presence.BuddyInfoDTO> buddies = presence.BuddyListRepository.getInstance().getBuddyListBySubscriberID(subscriber);
		return buddies != null && buddies.containsKey(buddy);
	}

	/** Other tests in this JVM may have started the singleton already. */
	private static void startOnce(Thread thread)
	{
		// A thread can be started only once, so a singleton that is already running is left as it
		// is.
		if (thread.getState() == Thread.State.NEW)
			thread.start();
	}

	private static DatagramSocket socket(int port) throws Exception
	{
		DatagramSocket socket = new DatagramSocket(port, loopback);
		// The 5-second timeout makes a missing answer fail the test instead of blocking it.
		socket.setSoTimeout(5000);
		return socket;
	}

	private static void send(DatagramSocket socket, String message) throws Exception
	{
		// Every request goes to the switch's port 15300.
		SwitchCall.send(socket, 15300, message);
	}

	private static String request(DatagramSocket socket, String message, String answerPrefix) throws Exception
	{
		send(socket, message);
		return receive(socket, answerPrefix);
	}

	/** The next message starting with the prefix; others (e.g. NOTIFYs of earlier runs) are skipped. */
	private static String receive(DatagramSocket socket, String prefix) throws Exception
	{
		return SwitchCall.expect(socket, prefix);
	}
}
