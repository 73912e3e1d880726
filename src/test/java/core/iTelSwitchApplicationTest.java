package core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.SwitchCall.digest;
import static testsupport.SwitchCall.expect;
import static testsupport.SwitchCall.header;
import static testsupport.SwitchCall.send;
import static testsupport.SwitchCall.socket;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import bytesaver.ByteSaver;
import testsupport.Db;
import util.MediaUtils;

/**
 * The program as its operator runs it: core.iTelSwitchApplication as a child process in a
 * temporary run directory with a loopback configuration, the media-node stand-in
 * (stubs/MediaNode.java on 16225) and the iptables stand-ins of stubs/bin first on PATH. SIP on
 * 127.0.0.1:16200, byte-saver receivers on 16201-16220; the test plays the phones of PINs 12001
 * and 12002 (16226-16229). The redundancy pair: active node on 16230, standby on 16260.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class iTelSwitchApplicationTest
{
	/**
	 * Destination address for the raw DatagramPackets built by hand in the byte-saver and standby
	 * tests.
	 */
	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	static final String BLOCK_RULE = "-A INPUT -p udp -s 127.0.0.99 -j DROP";

	@TempDir
	static Path runs;
	/**
	 * Every child process started, so stop() can kill them even when a test fails.
	 */
	static final ArrayList<Process> processes = new ArrayList<Process>();
	/**
	 * media is kept so tests can write commands to its input; node is the main switch, ended by
	 * the last test.
	 */
	static Process media, node;

	@BeforeAll
	static void start() throws Exception
	{
		// replace into lets a rerun overwrite rows left by an earlier run; the password pw+id is
		// the one register() uses to answer a digest challenge.
		long now = System.currentTimeMillis();
		for (int id = 12001; id <= 12002; id++) {
			Db.execute("replace into vbClient(clAccountID, clPassword, clLastModificationTime) values(?, ?, ?)", id, "pw" + id, now);
			Db.execute("replace into vbPin(pinAccountID, pinNO, pinFirstUseTime, pinLastModificationTime) values(?, ?, ?, ?)", id, "" + id, now, now);
		}
		media = new ProcessBuilder(java(), "stubs/MediaNode.java", "127.0.0.1:16225").redirectErrorStream(true)
				.redirectOutput(runs.resolve("media.txt").toFile()).start();
		processes.add(media);
		waitFor(runs.resolve("media.txt"), "media node on");
		// the packet log (setting 20) and the black-list check (121) are on for the switch started now
		Object packetLog = Db.setting(20, "1"), ipCheck = Db.setting(121, "2");
		// the node's host already holds more rules than a pipe's buffer takes
		StringBuilder rules = new StringBuilder();
		// 2000 distinct addresses: i / 250 is the third octet (0 to 7) and i % 250 the fourth, so
		// i = 251 gives 10.0.1.1.
		for (int i = 0; i < 2000; i++)
			rules.append("-A INPUT -p udp -s 10.0." + i / 250 + "." + i % 250 + " -j DROP\n");
		// Creates node/ before start() does; the later createDirectories on node/config succeeds
		// because an existing parent is allowed.
		Files.writeString(Files.createDirectories(runs.resolve("node")).resolve("iptables.rules"), rules);
		try {
			node = start("node", 16200);
		} finally {
			Db.restoreSetting(20, packetLog);
			Db.restoreSetting(121, ipCheck);
		}
	}

	@AfterAll
	static void stop() throws Exception
	{
		// destroyForcibly has no effect on a process that has already exited, such as node after
		// the last test.
		processes.forEach(Process::destroyForcibly);
		// Rows 12001 and 12002 are the ones blackListChangeReachesIptables writes; the table is
		// touched as after every other change.
		Db.execute("update vbWhiteOrBlackListIps set wbIsDeleted = 1, wbLastModificationTime = ? where wbId in (12001, 12002)", System.currentTimeMillis());
		Db.touch("vbWhiteOrBlackListIps");
	}

	@Test
	void registeredPhoneCallsAnotherThatAnswersAndTheCallIsRecorded() throws Exception
	{
		DatagramSocket caller = socket(16226), callee = socket(16227);
		register(caller, "12001", 16200);
		register(callee, "12002", 16200);
		// The nanoTime suffix makes the Call-ID unique to this run, so the like queries below find
		// only this call's rows.
		String callID = "e2e" + System.nanoTime(), sdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
				+ "m=audio 40000 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n";
		send(caller, 16200, request("INVITE", "sip:12002@127.0.0.1:16200", "12001", "<sip:12002@127.0.0.1>", 16226, callID, 1,
				"Content-Type: application/sdp\r\n", sdp));
		String invite = expect(callee, "INVITE");
		// The callee's 200 carries its own Contact; response() copies the routing headers of the
		// relayed INVITE and tags To.
		send(callee, 16200, response(invite, "200 OK", "Contact: <sip:12002@127.0.0.1:16227>\r\nContent-Type: application/sdp\r\n", sdp));
		String ok = expect(caller, "SIP/2.0 200");
		// ACK and BYE go to the Contact of the switch's 200 with the angle brackets stripped, and
		// they carry its tagged To so they match the dialog.
		String contact = header(ok, "Contact").replaceAll("[<>]", ""), to = header(ok, "To");
		send(caller, 16200, request("ACK", contact, "12001", to, 16226, callID, 1, "", ""));
		expect(callee, "ACK");
		media.getOutputStream().write("qos\n".getBytes());
		media.getOutputStream().flush();
		send(caller, 16200, request("BYE", contact, "12001", to, 16226, callID, 2, "", ""));
		send(callee, 16200, response(expect(callee, "BYE"), "200 OK", "", ""));
		expect(caller, "SIP/2.0 200");

		long now = System.currentTimeMillis();
		String like = "%" + callID + "%";
		// Table suffixes count periods since the epoch: now / 2592000000 (30 days in ms) for CDRs
		// and now / 86400000 (one day) for packets. For example, now = 1700000000000 gives CDR
		// table 655 and packet table 19675.
		assertTrue(Db.waitFor(() -> Db.rows("select count(*) from vbSuccessfulCDR_" + now / 2592000000L
				+ " where acctSessionID like ? and callingStationID = '12001' and calledStationID = '12002'", like) == 1));
		assertTrue(Db.waitFor(() -> Db.rows("select count(*) from vbMediaDetails where mdCallID like ?", like) == 1));
		assertTrue(Db.waitFor(() -> Db.rows("select count(*) from vbPacket_" + now / 86400000L + " where pktCallID like ?", like) > 0));
	}

	@Test
	void byteSaverReceiverAnswersAnEncodedRequestEncoded() throws Exception
	{
		DatagramSocket phone = socket(16228);
		String callID = "bs" + System.nanoTime();
		// data is 4096 bytes and holds the plain request first; encode then writes the encoded
		// form over it in the same buffer and returns its length.
		byte[] data = new byte[4096], plain = request("REGISTER", "sip:127.0.0.1:16201", "12001", "<sip:12001@127.0.0.1>", 16228, callID, 1, "", "").getBytes();
		System.arraycopy(plain, 0, data, 0, plain.length);
		int length = ByteSaver.getInstance().encode(data, 0, plain.length, data, 0, ConfigurationConstants.byteSaverHeader, true);
		// 16201 is the first byte-saver receiver.
		phone.send(new DatagramPacket(data, length, LOOPBACK, 16201));
		DatagramPacket answer = new DatagramPacket(data, data.length);
		phone.receive(answer);
		// The answer overwrote data, so it must itself start with the byte-saver sender header
		// before it is decoded into a separate buffer.
		assertTrue(ByteSaver.getInstance().isByteSaverSenderHeader(data, 0));
		byte[] decoded = new byte[4096];
		String text = new String(decoded, 0, ByteSaver.getInstance().decodeSentData(data, 0, answer.getLength(), decoded, 0, true));
		assertTrue(text.startsWith("SIP/2.0 ") && text.contains("Call-ID: " + callID), text);
	}

	@Test
	void blackListChangeReachesIptables() throws Exception
	{
		// the list is loaded on the first request checked against it
		DatagramSocket phone = socket(16229);
		// The first checked request makes the switch load the list, so the later table changes
		// arrive as updates.
		send(phone, 16200, request("REGISTER", "sip:127.0.0.1:16200", "12002", "<sip:12002@127.0.0.1>", 16229, "bl" + System.nanoTime(), 1, "", ""));
		expect(phone, "SIP/2.0");
		Path rules = runs.resolve("node/iptables.rules");
		Db.execute("replace into vbWhiteOrBlackListIps(wbId, wbIpWithCIDR, wbStartIP, wbEndIP, wbIPType, wbIsDeleted, wbLastModificationTime) "
				+ "values(12001, '127.0.0.99/32', 2130706531, 2130706531, 2, 0, ?)", System.currentTimeMillis());
		Db.touch("vbWhiteOrBlackListIps");
		assertTrue(Db.waitFor(() -> read(rules).contains(BLOCK_RULE)));
		// Switching the same row to type 1 must remove the DROP rule.
		Db.execute("update vbWhiteOrBlackListIps set wbIPType = 1, wbLastModificationTime = ? where wbId = 12001", System.currentTimeMillis());
		Db.touch("vbWhiteOrBlackListIps");
		assertTrue(Db.waitFor(() -> !read(rules).contains(BLOCK_RULE)));
		// a black range whose row is deleted is unblocked
		Db.execute("replace into vbWhiteOrBlackListIps(wbId, wbIpWithCIDR, wbStartIP, wbEndIP, wbIPType, wbIsDeleted, wbLastModificationTime) "
				+ "values(12002, '127.0.0.6-127.0.0.7', 2130706438, 2130706439, 2, 0, ?)", System.currentTimeMillis());
		Db.touch("vbWhiteOrBlackListIps");
		String rangeRule = BLOCK_RULE.replace("127.0.0.99", "127.0.0.7");
		assertTrue(Db.waitFor(() -> read(rules).contains(rangeRule)));
		Db.execute("update vbWhiteOrBlackListIps set wbIsDeleted = 1, wbLastModificationTime = ? where wbId = 12002", System.currentTimeMillis());
		Db.touch("vbWhiteOrBlackListIps");
		assertTrue(Db.waitFor(() -> !read(rules).contains(rangeRule)));
	}

	/**
	 * Runs after every unordered test, because those default to a lower order than
	 * Integer.MAX_VALUE.
	 */
	@Test
	@Order(Integer.MAX_VALUE)
	void termSignalShutsTheSwitchDown() throws Exception
	{
		// destroy() asks for normal termination, so the switch can run its shutdown path, exit
		// with 0 and log its message.
		node.destroy();
		assertTrue(node.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, node.exitValue());
		assertTrue(read(runs.resolve("node/out.txt")).contains("shutting down successfully"));
	}

	@Test
	void standbyGetsTheActiveNodesCopiesAndTakesOverWhenItStops() throws Exception
	{
		// Each node's remote settings name the other's ports, following org+24 for heartbeats and
		// org+21 for media. Active on 16230 listens on 16254 and 16251, and standby on 16260 on
		// 16284 and 16281.
		Process active = start("active", 16230, "remoteHeartBeatIPAndPort=127.0.0.1:16284", "remoteSignalingIPAndPort=127.0.0.1:16260",
				"remoteMediaListenIPAndPort=127.0.0.1:16281");
		start("standby", 16260, "remoteHeartBeatIPAndPort=127.0.0.1:16254", "remoteSignalingIPAndPort=127.0.0.1:16230",
				"remoteMediaListenIPAndPort=127.0.0.1:16251", "redundancyRole=standby");
		// A fixed pause before the first checks.
		Thread.sleep(2000);
		DatagramSocket phone = socket(16290);
		phone.setSoTimeout(1000);
		// a QoS report to the active node is stored by it, and by the standby from the copy
		String key = "standby" + System.nanoTime();
		byte[] report = new byte[256];
		// Report type 888, with attribute 8 holding the key that becomes mdCallID; the last
		// addAttribute returns the total length, which is used as the packet length.
		MediaUtils.prepareMessage(report, 888);
		MediaUtils.addAttribute(8, key, report);
		phone.send(new DatagramPacket(report, MediaUtils.addAttribute(801, "4.2", report), LOOPBACK, 16251));
		// 16251 is the active node's media port, so a second row can only come from the standby's
		// copy.
		assertTrue(Db.waitFor(() -> Db.rows("select count(*) from vbMediaDetails where mdCallID = ?", key) == 2));

		String register = request("REGISTER", "sip:127.0.0.1:16260", "12001", "<sip:12001@127.0.0.1>", 16290, "standby" + key, 1, "", "");
		send(phone, 16260, register);
		// While the active node runs, the standby leaves SIP unanswered, and the 1 s timeout turns
		// that silence into SocketTimeoutException.
		assertThrows(SocketTimeoutException.class, () -> expect(phone, "SIP/2.0"));
		// 12002 registers only through the active node
		DatagramSocket callee = socket(16291);
		register(callee, "12002", 16230);
		active.destroy();
		assertTrue(active.waitFor(30, TimeUnit.SECONDS));
		String answer = null;
		// Up to 10 tries of 1 s each for the standby to start answering after the active node
		// exits.
		for (int i = 0; i < 10 && answer == null; i++) {
			send(phone, 16260, register);
			try {
				answer = expect(phone, "SIP/2.0");
			} catch (SocketTimeoutException e) {
			}
		}
		assertNotNull(answer);
		// the standby that took over reaches 12002 where the active node registered it
		phone.setSoTimeout(10000);
		register(phone, "12001", 16260);
		send(phone, 16260, request("INVITE", "sip:12002@127.0.0.1:16260", "12001", "<sip:12002@127.0.0.1>", 16290, "standby-call" + key, 1,
				"Content-Type: application/sdp\r\n", "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 40000 RTP/AVP 0\r\n"));
		// The callee registered only at 16230, so this INVITE proves the standby holds that
		// registration.
		expect(callee, "INVITE");
	}

	/**
	 * Starts the switch in runs/name with SIP on org and its other ports after the byte-saver
	 * receivers: media messages org+21, registration peers org+22, module values org+23,
	 * heartbeats org+24.
	 */
	static Process start(String name, int org, String... settings) throws Exception
	{
		// createDirectories returns runs/name/config, and its parent is the run directory.
		Path dir = Files.createDirectories(runs.resolve(name + "/config")).getParent();
		Files.copy(Path.of("config/database.cfg"), dir.resolve("config/database.cfg"));
		Files.copy(Path.of("log4j.properties"), dir.resolve("log4j.properties"));
		// The native library is linked into the working directory rather than copied.
		Files.createSymbolicLink(dir.resolve("SignalingProxy.so"), Path.of("SignalingProxy.so").toAbsolutePath());
		// Key names are written as the switch reads them. With org 16200, the ports are 16221,
		// 16222, 16223 and 16224. Extra settings become further lines; with none, the file ends
		// with an empty line.
		Files.writeString(dir.resolve("config/server.cfg"), String.join("\n", "orgBindIP=127.0.0.1", "orgBindPort=" + org, "terBindIP=127.0.0.1",
				"terBindPort=" + org, "signalingPublicIP=127.0.0.1", "mediaNode=127.0.0.1:16225", "mediaProxyPublicIP=127.0.0.1",
				"mediaListenIP=127.0.0.1", "mediaListenPort=" + (org + 21), "registraionSenderBindPort=" + (org + 22),
				"localConfigListeningPort=" + (org + 23), "heartBeatListenPort=" + (org + 24), "webSocketListenPort=0", String.join("\n", settings)));
		ProcessBuilder builder = new ProcessBuilder(java(), "-cp", Path.of("target/classes").toAbsolutePath() + ":" + Path.of("target/lib").toAbsolutePath()
				+ "/*", "core.iTelSwitchApplication").directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile());
		builder.environment().put("PATH", Path.of("stubs/bin").toAbsolutePath() + ":" + System.getenv("PATH"));
		Process process = builder.start();
		processes.add(process);
		// Returns only after the log shows startup; otherwise waitFor fails the test after about
		// 60 s.
		waitFor(dir.resolve("out.txt"), "started successfully");
		return process;
	}

	static String java()
	{
		// Children run on the same JDK as the test.
		return Path.of(System.getProperty("java.home"), "bin", "java").toString();
	}

	static void waitFor(Path file, String text) throws Exception
	{
		// At most 600 polls 100 ms apart (about 60 s); the final assert puts the whole file in its
		// message.
		for (int i = 0; i < 600 && !read(file).contains(text); i++)
			Thread.sleep(100);
		assertTrue(read(file).contains(text), file + ": " + read(file));
	}

	static String read(Path file)
	{
		// Any read failure, such as a log not yet created, counts as empty text, so pollers simply
		// retry.
		try {
			return new String(Files.readAllBytes(file));
		} catch (Exception e) {
			return "";
		}
	}

	/** Registers the user from the phone at the switch on 127.0.0.1:switchPort. */
	static void register(DatagramSocket phone, String user, int switchPort) throws Exception
	{
		int port = phone.getLocalPort();
		String uri = "sip:127.0.0.1:" + switchPort, to = "<sip:" + user + "@127.0.0.1>";
		// Call-ID "reg" + port ties both attempts, and every re-registration from the same phone,
		// to one registration.
		send(phone, switchPort, request("REGISTER", uri, user, to, port, "reg" + port, 1, "Expires: 300\r\n", ""));
		String answer = expect(phone, "SIP/2.0");
		// A 401 is answered once with a digest over the pw+user password and CSeq 2; any other
		// first answer must already be a 200.
		String credentials = answer.startsWith("SIP/2.0 401") ? digest(answer, user, "pw" + user, "REGISTER", uri) : null;
		if (credentials != null) {
			send(phone, switchPort, request("REGISTER", uri, user, to, port, "reg" + port, 2, "Expires: 300\r\nAuthorization: " + credentials + ", algorithm=MD5\r\n", ""));
			answer = expect(phone, "SIP/2.0");
		}
		assertTrue(answer.startsWith("SIP/2.0 200"), answer);
	}

	/** A request of the phone on port; to is the value of its To header. */
	static String request(String method, String uri, String from, String to, int port, String callID, int cseq, String headers, String body)
	{
		// The Via branch is fresh on every call, the From tag is the phone's port, and
		// Content-Length counts chars, which equals bytes for the ASCII bodies used here.
		return method + " " + uri + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + port + ";branch=z9hG4bK" + System.nanoTime() + "\r\nFrom: <sip:" + from
				+ "@127.0.0.1>;tag=" + port + "\r\nTo: " + to + "\r\nCall-ID: " + callID + "\r\nCSeq: " + cseq + " " + method + "\r\nContact: <sip:"
				+ from + "@127.0.0.1:" + port + ">\r\n" + headers + "Content-Length: " + body.length() + "\r\n\r\n" + body;
	}

	/** A phone's answer to a request: its Via, From, To (tagged), Call-ID and CSeq. */
	static String response(String request, String status, String headers, String body)
	{
		// Copies only Via, From, Call-ID and CSeq and tags To with ;tag=callee if it has no tag;
		// all other request headers are dropped.
		StringBuilder answer = new StringBuilder("SIP/2.0 " + status + "\r\n");
		for (String line : request.split("\r\n")) {
			if (line.matches("(Via|From|Call-ID|CSeq): .*"))
				answer.append(line).append("\r\n");
			else if (line.startsWith("To: "))
				answer.append(line).append(line.contains("tag=") ? "" : ";tag=callee").append("\r\n");
		}
		return answer + headers + "Content-Length: " + body.length() + "\r\n\r\n" + body;
	}
}
