package testsupport;

import static org.junit.jupiter.api.Assertions.assertNotNull;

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

import callroute.RouteRepository;
import core.ConfigurationConstants;
import core.iTelSwitchApplication;
import pin.PinRepository;

/**
 * A call through the switch started in this JVM as main starts it, with config/server.cfg moved to
 * ports base ... base+34 and the given settings; the media node stand-in (stubs/MediaNode.java) on
 * base+30. The test plays the phone of PIN `account` (base+40, registered) and the gateway of
 * carrier account+1 (base+41), reached by route `account` for the numbers starting destCode.
 */
public class SwitchCall
{
	public static final String SDP = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 16000 RTP/AVP 0\r\n";
	final int switchPort;
	final String user;
	String toTag = "";
	public final DatagramSocket phone, gateway;
	/** the media node stand-in: its commands (standard input) and the lines it prints (see mediaLine) */
	public final Process media;
	final LinkedBlockingQueue<String> mediaLines = new LinkedBlockingQueue<String>();

	public SwitchCall(int base, int account, String destCode, String settings) throws Exception
	{
		long now = System.currentTimeMillis();
		pinUser(account, destCode, now);
		client(account + 1, destCode, now);
		route(account, account + 1, base + 41, now);
		// The rows are written before the switch starts, so its first load includes them.
		Db.touch("vbClient", "vbClientBalance", "vbRate", "vbPin", "vbRoute");

		File config = File.createTempFile("server", ".cfg");
		config.deleteOnExit();
		// The switch takes ports base to base + 34; the given settings are appended last.
		Files.writeString(config.toPath(), Files.readString(Path.of("config/server.cfg")) + "\norgBindPort=" + base + "\nterBindPort=" + base + "\nmediaNode=127.0.0.1:"
				+ (base + 30) + "\nmediaListenPort=" + (base + 31) + "\nregistraionSenderBindPort=" + (base + 32) + "\nlocalConfigListeningPort=" + (base + 33)
				+ "\nheartBeatListenPort=" + (base + 34) + "\nwebSocketListenPort=0\n" + settings);
		ConfigurationConstants.configFile = config.getPath();
		media = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MediaNode.java", "127.0.0.1:" + (base + 30)).start();
		Runtime.getRuntime().addShutdownHook(new Thread(media::destroy));
		BufferedReader mediaOutput = new BufferedReader(new InputStreamReader(media.getInputStream()));
		mediaOutput.readLine();
		// As daemons, neither the reader nor the switch keeps the JVM from exiting.
		Thread reader = new Thread(() -> mediaOutput.lines().forEach(mediaLines::add));
		reader.setDaemon(true);
		reader.start();
		Thread main = new Thread(() -> iTelSwitchApplication.main(new String[0]));
		main.setDaemon(true);
		main.start();
		// Waits up to ten seconds for the original socket and for the PIN and route written above
		// to be loaded.
		Db.waitFor(() -> iTelSwitchApplication.orgSocket != null && PinRepository.getInstance().getPinByPinNO("" + account) != null
				&& RouteRepository.getInstance().getRouteDTOByID(account) != null);

		switchPort = base;
		user = "" + account;
		phone = socket(base + 40);
		gateway = socket(base + 41);
		// a registered phone is not challenged for its calls
		register(phone, user, "Expires: 3600\r\n");
	}

	/** REGISTER of the user (password pw) from the end point, with the digest when challenged; returns the answer. */
	public String register(DatagramSocket from, String name, String headers) throws Exception
	{
		String callID = "reg" + from.getLocalPort() + "-" + System.nanoTime();
		send(from, request("REGISTER", name, callID, 1, "", headers));
		String answer = expect(from, "SIP/2.0 ");
		// Only a 401 is answered with credentials; the digest uri must equal the request URI,
		// built here as request builds it.
		String credentials = answer.startsWith("SIP/2.0 401") ? digest(answer, name, "pw", "REGISTER", "sip:" + name + "@127.0.0.1:" + switchPort) : null;
		if (credentials == null)
			return answer;
		// Same Call-ID with CSeq 2, so the retry belongs to the challenged registration.
		send(from, request("REGISTER", name, callID, 2, "", headers + "Authorization: " + credentials + ", algorithm=MD5\r\n"));
		return expect(from, "SIP/2.0 ");
	}

	/** A request of the phone; but in a call's first INVITE, To carries the callee's tag. */
	public String request(String method, String number, String callID, int cseq, String body, String headers)
	{
		// The branch joins the call ID and CSeq, so each request of a call gets a new branch; the
		// From tag is the call ID.
		return method + " sip:" + number + "@127.0.0.1:" + switchPort + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + phone.getLocalPort() + ";branch=z9hG4bK" + callID
				+ cseq + "\r\nFrom: <sip:" + user + "@127.0.0.1>;tag=" + callID + "\r\nTo: <sip:" + number + "@127.0.0.1>" + (cseq == 1 && method.equals("INVITE") ? "" : toTag) + "\r\nCall-ID: " + callID + "\r\nCSeq: "
				+ cseq + " " + method + "\r\nContact: <sip:" + user + "@127.0.0.1:" + phone.getLocalPort() + ">\r\n" + headers
				+ "Content-Type: application/sdp\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
	}

	/** Dials the number, has the gateway answer and the phone acknowledge; returns the INVITE the gateway got. */
	public String connect(String number, String callID) throws Exception
	{
		return connect(number, callID, gateway);
	}

	/** Dials the number, has the end point answer (its Contact) and the phone acknowledge; returns the INVITE the end point got. */
	public String connect(String number, String callID, DatagramSocket at) throws Exception
	{
		send(phone, request("INVITE", number, callID, 1, SDP, ""));
		String invite = expect(at, "INVITE sip:" + number + "@");
		// The 200's Contact names the gateway's port; it is rewritten to the answering end point's
		// port so the switch sends the call's later requests there.
		send(at, response(invite, "200 OK", SDP).replace("@127.0.0.1:" + gateway.getLocalPort() + ">", "@127.0.0.1:" + at.getLocalPort() + ">"));
		toTag = header(expect(phone, "SIP/2.0 200", callID), "To").replaceAll(".*>", "");
		send(phone, request("ACK", number, callID, 1, "", ""));
		return invite;
	}

	/** The response of an end point to a request, with the request's Via, From, To (tagged), Call-ID and CSeq. */
	public String response(String request, String status, String body)
	{
		String to = header(request, "To");
		// A tag is added only when the request's To lacks one, so responses within a dialog keep
		// the tag already set.
		return "SIP/2.0 " + status + "\r\nVia: " + header(request, "Via") + "\r\nFrom: " + header(request, "From") + "\r\nTo: " + to + (to.contains("tag=") ? "" : ";tag=gw")
				+ "\r\nCall-ID: " + header(request, "Call-ID") + "\r\nCSeq: " + header(request, "CSeq") + "\r\nContact: <sip:gw@127.0.0.1:" + gateway.getLocalPort()
				+ ">\r\nContent-Type: application/sdp\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
	}

	public void send(DatagramSocket from, String message) throws Exception
	{
		send(from, switchPort, message);
	}

	/** The next line of the media node stand-in that starts with the prefix and holds the text, each line awaited up to the seconds. */
	public String mediaLine(String prefix, String text, int seconds) throws Exception
	{
		while (true) {
			// Non-matching lines are consumed; a line not arriving within the seconds fails the
			// test.
			String line = mediaLines.poll(seconds, TimeUnit.SECONDS);
			assertNotNull(line, prefix + text);
			if (line.startsWith(prefix) && line.contains(text))
				return line;
		}
	}

	/**
	 * A prepaid client (password pw, balance 100) whose rate plan, numbered as the client, rates
	 * the numbers starting destCode at 0.5 a minute.
	 */
	public static void client(int id, String destCode, long now) throws Exception
	{
		// The rate plan and the rate are numbered as the account.
		Db.execute("replace into vbClient(clAccountID, clCustomerID, clPassword, clRatePlanID, clLastModificationTime) values(?, ?, 'pw', ?, ?)", id, "" + id, id, now);
		Db.execute("replace into vbClientBalance(cbAccountID, cbBalance, cbLastModificationTime) values(?, 100, ?)", id, now);
		Db.execute("replace into vbRate(rateID, rateRatePlanID, rateDestCode, ratePerMin, rateLastModificationTime) values(?, ?, ?, 0.5, ?)", id, id, destCode, now);
	}

	/** The client, with the PIN id (its number) in use: a first registration would start a PIN's validity of 0 ms. */
	public static void pinUser(int id, String destCode, long now) throws Exception
	{
		client(id, destCode, now);
		// The PIN number is the ID as text.
		Db.execute("replace into vbPin(pinAccountID, pinNO, pinFirstUseTime, pinLastModificationTime) values(?, ?, ?, ?)", id, "" + id, now, now);
	}

	/** Route id to the gateway of the carrier on 127.0.0.1:port. */
	public static void route(int id, int carrier, int port, long now) throws Exception
	{
		Db.execute("replace into vbRoute(rtID, rtclAccountID, rtIP, rtPort, rtLastModificationTime) values(?, ?, '127.0.0.1', ?, ?)", id, carrier, port, now);
	}

	/** An end point on 127.0.0.1:port that waits up to ten seconds for a message. */
	public static DatagramSocket socket(int port) throws Exception
	{
		DatagramSocket socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
		socket.setSoTimeout(10000);
		return socket;
	}

	public static void send(DatagramSocket from, int port, String message) throws Exception
	{
		byte[] data = message.getBytes();
		from.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
	}

	/** The next message at the end point that starts with the text and holds the other texts; others are skipped. */
	public static String expect(DatagramSocket at, String start, String... texts) throws Exception
	{
		while (true) {
			// Messages longer than 4096 bytes are cut; receive throws SocketTimeoutException after
			// ten seconds without a message.
			DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
			at.receive(packet);
			String message = new String(packet.getData(), 0, packet.getLength());
			boolean all = message.startsWith(start);
			for (String text : texts)
				all &= message.contains(text);
			if (all)
				return message;
		}
	}

	public static String header(String message, String name)
	{
		// Requiring CRLF before the name keeps the start line out; only the first such header is
		// returned, up to its CR.
		Matcher m = Pattern.compile("\r\n" + name + ": ([^\r]*)").matcher(message);
		return m.find() ? m.group(1) : null;
	}

	/**
	 * The Digest credentials (without algorithm) answering the realm and nonce of the challenge
	 * for the user and password, or null when the message holds no challenge.
	 */
	public static String digest(String challenge, String user, String password, String method, String uri) throws Exception
	{
		// realm must come before nonce, separated by ", ".
		Matcher m = Pattern.compile("realm=\"([^\"]*)\", nonce=\"([^\"]*)\"").matcher(challenge);
		if (!m.find())
			return null;
		// The response is MD5(HA1:nonce:HA2), with HA1 = MD5(user:realm:password) and HA2 =
		// MD5(method:uri); no qop, cnonce or nc enter it.
		String response = md5(md5(user + ":" + m.group(1) + ":" + password) + ":" + m.group(2) + ":" + md5(method + ":" + uri));
		return "Digest username=\"" + user + "\", realm=\"" + m.group(1) + "\", nonce=\"" + m.group(2) + "\", uri=\"" + uri + "\", response=\"" + response + "\"";
	}

	public static String md5(String text) throws Exception
	{
		// Lowercase hex, over the bytes in the platform's default charset.
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes()));
	}
}
