package messageprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.Db;

/**
 * Calls through the switch started as a program (core.iTelSwitchApplication in a temporary run
 * directory, SIP on 127.0.0.1:15500) with two media nodes: 15525, which never answers, and the
 * media stand-in (stubs/MediaNode.java) on 15522. The test plays the phone of PIN 5001 (15530) and the gateways of carriers 5002 and 5003 (routes 5001
 * and 5002 to 15531 and 15532, numbers 5599...) and 5004 (route 5003 to 15533, numbers 5598...).
 */
class CallTest
{
	static Process node, media;
	static final LinkedBlockingQueue<String> mediaLines = new LinkedBlockingQueue<String>();
	static Sip phone, gateway1, gateway2, gateway3;
	static DatagramSocket deadMediaNode;
	static Object[] oldConfiguration = new Object[2];

	@BeforeAll
	static void start() throws Exception
	{
		long now = System.currentTimeMillis();
		for (int account = 5001; account <= 5004; account++) {
			Db.execute("replace into vbClient(clAccountID, clCustomerID, clPassword, clRatePlanID, clLastModificationTime) values(?, ?, 'pw5001', ?, ?)", account, "c" + account, account, now);
			Db.execute("replace into vbClientBalance(cbAccountID, cbBalance, cbLastModificationTime) values(?, 100, ?)", account, now);
			Db.execute("replace into vbRate(rateID, rateRatePlanID, rateDestCode, ratePerMin, rateLastModificationTime) values(?, ?, ?, 0.5, ?)", account, account, account == 5001 ? "559" : account == 5004 ? "5598" : "5599", now);
		}
		Db.execute("replace into vbPin(pinAccountID, pinNO, pinLastModificationTime) values(5001, '5001', ?)", now);
		for (int route = 5001; route <= 5003; route++)
			Db.execute("replace into vbRoute(rtID, rtclAccountID, rtIP, rtPort, rtLastModificationTime) values(?, ?, '127.0.0.1', ?, ?)", route, route + 1, 15530 + route - 5000, now);
		Db.execute("replace into vbWhiteOrBlackListIps(wbId, wbIpWithCIDR, wbStartIP, wbEndIP, wbIPType, wbIsDeleted, wbLastModificationTime) values(5001, '127.0.0.2/32', 2130706434, 2130706434, 2, 0, ?)", now);
		// authentication on (35) and the black list refused (121)
		long[] keys = { 35, 121 };
		for (int i = 0; i < keys.length; i++) {
			oldConfiguration[i] = Db.value("select cfgValue from vbConfiguration where cfgKey = ?", keys[i]);
			Db.execute("replace into vbConfiguration(cfgKey, cfgValue, cfgLastModificationTime) values(?, ?, ?)", keys[i], i == 0 ? "1" : "2", now);
		}
		for (String table : new String[] { "vbClient", "vbClientBalance", "vbRate", "vbPin", "vbRoute", "vbWhiteOrBlackListIps", "vbConfiguration" })
			Db.touch(table);

		Path run = Files.createTempDirectory("call-test");
		Files.createDirectory(run.resolve("config"));
		Files.copy(Path.of("config/database.cfg"), run.resolve("config/database.cfg"));
		Files.createSymbolicLink(run.resolve("SignalingProxy.so"), Path.of("SignalingProxy.so").toAbsolutePath());
		Files.writeString(run.resolve("log4j.properties"), "log4j.rootLogger=INFO, file\nlog4j.appender.file=org.apache.log4j.FileAppender\n"
				+ "log4j.appender.file.File=switch.log\nlog4j.appender.file.layout=org.apache.log4j.PatternLayout\n");
		Files.writeString(run.resolve("config/server.cfg"), "orgBindIP=127.0.0.1\norgBindPort=15500\nterBindIP=127.0.0.1\nterBindPort=15500\n"
				+ "mediaNode=127.0.0.1:15525;127.0.0.1:15522\nmediaListenIP=127.0.0.1\nmediaListenPort=15521\nregistraionSenderBindPort=15523\n"
				+ "localConfigListeningPort=15524\nwebSocketListenPort=0\nexternalAuthType=0\n");
		String java = System.getProperty("java.home") + "/bin/java";
		ProcessBuilder builder = new ProcessBuilder(java, "-cp", new File("target/classes").getAbsolutePath() + ":" + new File("target/lib").getAbsolutePath() + "/*",
				"core.iTelSwitchApplication").directory(run.toFile()).redirectErrorStream(true);
		builder.environment().put("PATH", new File("stubs/bin").getAbsolutePath() + ":" + System.getenv("PATH"));
		node = builder.start();
		BufferedReader out = new BufferedReader(new InputStreamReader(node.getInputStream()));
		String line = out.readLine();
		while (line != null && !line.contains("started successfully"))
			line = out.readLine();
		assertNotNull(line, "the switch did not start");
		media = new ProcessBuilder(java, "stubs/MediaNode.java", "127.0.0.1:15522").redirectErrorStream(true).start();
		BufferedReader mediaOut = new BufferedReader(new InputStreamReader(media.getInputStream()));
		assertTrue(mediaOut.readLine().startsWith("media node on"));
		Thread reader = new Thread(() -> mediaOut.lines().forEach(mediaLines::offer));
		reader.setDaemon(true);
		reader.start();

		deadMediaNode = new DatagramSocket(15525, InetAddress.getByName("127.0.0.1"));
		deadMediaNode.setSoTimeout(5000);
		phone = new Sip("127.0.0.1", 15530);
		gateway1 = new Sip("127.0.0.1", 15531);
		gateway2 = new Sip("127.0.0.1", 15532);
		gateway3 = new Sip("127.0.0.1", 15533);
	}

	@AfterAll
	static void stop() throws Exception
	{
		node.destroy();
		media.destroy();
		if (!node.waitFor(10, TimeUnit.SECONDS))
			node.destroyForcibly();
		long[] keys = { 35, 121 };
		for (int i = 0; i < keys.length; i++) {
			if (oldConfiguration[i] == null)
				Db.execute("delete from vbConfiguration where cfgKey = ?", keys[i]);
			else
				Db.execute("update vbConfiguration set cfgValue = ?, cfgLastModificationTime = ? where cfgKey = ?", oldConfiguration[i], System.currentTimeMillis(), keys[i]);
		}
		Db.execute("update vbWhiteOrBlackListIps set wbIsDeleted = 1, wbLastModificationTime = ? where wbId = 5001", System.currentTimeMillis());
		Db.touch("vbConfiguration");
		Db.touch("vbWhiteOrBlackListIps");
	}

	@Test
	void challengedCallIsRoutedThroughTheMediaNodeAnsweredHungUpAndBilled() throws Exception
	{
		String callID = "call-" + System.nanoTime();
		String invite = dial("55990001", callID, gateway1);
		// the first node is asked first; after 400 ms without an answer the second one
		DatagramPacket unanswered = new DatagramPacket(new byte[2048], 2048);
		do
			deadMediaNode.receive(unanswered);
		while (!new String(unanswered.getData(), 0, unanswered.getLength()).contains(callID));
		String portRequest = mediaLine("1 ", callID);
		assertTrue(portRequest.startsWith("1 4=127.0.0.1 5=15540 25=0 "), portRequest);
		Matcher ports = Pattern.compile("sent 4 8=\\S+ 9=(\\d+) 10=(\\d+) ").matcher(mediaLine("sent 4 ", callID));
		assertTrue(ports.find());
		assertTrue(invite.contains("c=IN IP4 127.0.0.1\r\n") && invite.contains("m=audio " + ports.group(2) + " "), invite);

		String terCallID = Sip.header(invite, "Call-ID");
		gateway1.send(gateway1.response(invite, "180 Ringing", ""));
		phone.expect("SIP/2.0 180", callID);
		gateway1.send(gateway1.response(invite, "200 OK", sdp(15560)));
		String ok = phone.expect("SIP/2.0 200", callID);
		assertTrue(ok.contains("m=audio " + ports.group(1) + " "), ok);
		gateway1.expect("ACK ", terCallID);
		assertTrue(mediaLine("2 ", callID).startsWith("2 7=15560 "));

		phone.send(phone.inDialog("ACK", "55990001", callID, 2, Sip.header(ok, "To")));
		phone.send(phone.inDialog("BYE", "55990001", callID, 3, Sip.header(ok, "To")));
		String bye = gateway1.expect("BYE ", terCallID);
		gateway1.send(gateway1.response(bye, "200 OK", ""));
		phone.expect("SIP/2.0 200", callID, "BYE");
		mediaLine("3 ", callID);
		String table = "vbSuccessfulCDR_" + System.currentTimeMillis() / 2592000000L;
		assertTrue(Db.waitFor(() -> cdr(table, callID) != null));
		assertEquals(700, ((Number) cdr(table, callID)).intValue());
	}

	@Test
	void cancelWhileRingingReachesTheGatewayAndEndsTheCall() throws Exception
	{
		String callID = "cancel-" + System.nanoTime();
		String invite = dial("55990002", callID, gateway1);
		gateway1.send(gateway1.response(invite, "180 Ringing", ""));
		phone.expect("SIP/2.0 180", callID);
		phone.send(phone.request("CANCEL", "55990002", callID, 2, ""));
		phone.expect("SIP/2.0 487", callID);
		gateway1.expect("CANCEL ", Sip.header(invite, "Call-ID"));
	}

	@Test
	void busyFirstRouteFailsOverToTheSecond() throws Exception
	{
		String callID = "busy-" + System.nanoTime();
		String invite = dial("55990003", callID, gateway1);
		gateway1.send(gateway1.response(invite, "486 Busy Here", ""));
		gateway1.expect("ACK ", Sip.header(invite, "Call-ID"));
		String second = gateway2.expect("INVITE sip:55990003@127.0.0.1:15532 ");
		gateway2.send(gateway2.response(second, "486 Busy Here", ""));
		phone.expect("SIP/2.0 486", callID);
	}

	@Test
	void unansweredRouteTimesOut() throws Exception
	{
		String callID = "timeout-" + System.nanoTime();
		dial("55980001", callID, gateway3);
		phone.socket.setSoTimeout(20000);
		try {
			phone.expect("SIP/2.0 408", callID);
		} finally {
			phone.socket.setSoTimeout(5000);
		}
	}

	@Test
	void callFromBlackListedAddressIsRefused() throws Exception
	{
		Sip stranger = new Sip("127.0.0.2", 15534);
		stranger.send(stranger.request("INVITE", "55990004", "black-" + System.nanoTime(), 1, sdp(15541)));
		stranger.expect("SIP/2.0 603");
		stranger.socket.close();
	}

	/** INVITE, 407, ACK, INVITE with credentials; returns the INVITE the gateway gets. */
	static String dial(String number, String callID, Sip gateway) throws Exception
	{
		phone.send(phone.request("INVITE", number, callID, 1, sdp(15540)));
		String challenge = phone.expect("SIP/2.0 407", callID);
		phone.send(phone.inDialog("ACK", number, callID, 1, Sip.header(challenge, "To")));
		Matcher m = Pattern.compile("realm=\"([^\"]*)\", nonce=\"([^\"]*)\"").matcher(challenge);
		assertTrue(m.find(), challenge);
		String uri = "sip:" + number + "@127.0.0.1:15500";
		String response = md5(md5("5001:" + m.group(1) + ":pw5001") + ":" + m.group(2) + ":" + md5("INVITE:" + uri));
		phone.send(phone.request("INVITE", number, callID, 2, sdp(15540)).replace("Content-Type", "Proxy-Authorization: Digest username=\"5001\", realm=\""
				+ m.group(1) + "\", nonce=\"" + m.group(2) + "\", uri=\"" + uri + "\", response=\"" + response + "\"\r\nContent-Type"));
		return gateway.expect("INVITE sip:" + number + "@");
	}

	static String md5(String text) throws Exception
	{
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes()));
	}

	static String sdp(int port)
	{
		return "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio " + port + " RTP/AVP 0 8\r\na=rtpmap:0 PCMU/8000\r\n";
	}

	static Object cdr(String table, String callID)
	{
		try {
			return Db.value("select disconnectCauseCode from " + table + " where acctSessionID like ?", "%" + callID + "%");
		} catch (Exception e) {
			return null;
		}
	}

	/** The next line of the media stand-in that starts with the prefix and names the call. */
	static String mediaLine(String prefix, String callID) throws Exception
	{
		String key = HexFormat.of().formatHex(callID.getBytes());
		for (String line = mediaLines.poll(5, TimeUnit.SECONDS); line != null; line = mediaLines.poll(5, TimeUnit.SECONDS)) {
			if (line.startsWith(prefix) && line.contains(key))
				return line;
		}
		throw new AssertionError("no media message " + prefix);
	}

	/** A UDP SIP end point on the address; the switch is 127.0.0.1:15500. */
	static class Sip
	{
		final DatagramSocket socket;
		final String address;

		Sip(String ip, int port) throws Exception
		{
			socket = new DatagramSocket(port, InetAddress.getByName(ip));
			socket.setSoTimeout(5000);
			address = ip + ":" + port;
		}

		String request(String method, String number, String callID, int cseq, String body)
		{
			return method + " sip:" + number + "@127.0.0.1:15500 SIP/2.0\r\nVia: SIP/2.0/UDP " + address + ";branch=z9hG4bK" + callID + cseq + "\r\nFrom: <sip:5001@127.0.0.1>;tag="
					+ callID + "\r\nTo: <sip:" + number + "@127.0.0.1>\r\nCall-ID: " + callID + "\r\nCSeq: " + cseq + " " + method + "\r\nContact: <sip:5001@" + address
					+ ">\r\nContent-Type: application/sdp\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
		}

		String inDialog(String method, String number, String callID, int cseq, String to)
		{
			return request(method, number, callID, cseq, "").replaceFirst("\r\nTo: [^\r]*", "\r\nTo: " + to);
		}

		/** The response to a request, with its Via, From, To (tagged), Call-ID and CSeq. */
		String response(String request, String status, String body)
		{
			String to = header(request, "To");
			return "SIP/2.0 " + status + "\r\nVia: " + header(request, "Via") + "\r\nFrom: " + header(request, "From") + "\r\nTo: " + to + (to.contains("tag=") ? "" : ";tag=gw")
					+ "\r\nCall-ID: " + header(request, "Call-ID") + "\r\nCSeq: " + header(request, "CSeq") + "\r\nContact: <sip:gw@" + address
					+ ">\r\nContent-Type: application/sdp\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
		}

		void send(String message) throws Exception
		{
			socket.send(new DatagramPacket(message.getBytes(), message.length(), InetAddress.getByName("127.0.0.1"), 15500));
		}

		/** The next message that starts with the text and holds the other texts; others are skipped. */
		String expect(String start, String... texts) throws Exception
		{
			while (true) {
				DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
				socket.receive(packet);
				String message = new String(packet.getData(), 0, packet.getLength());
				boolean all = message.startsWith(start);
				for (String text : texts)
					all &= message.contains(text);
				if (all)
					return message;
			}
		}

		static String header(String message, String name)
		{
			Matcher m = Pattern.compile("\r\n" + name + ": ([^\r]*)").matcher(message);
			assertNotNull(m.find() ? m.group(1) : null, name);
			return m.group(1);
		}
	}
}
