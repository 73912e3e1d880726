package messageprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

import client.ClientRepository;
import core.ConfigurationConstants;
import core.iTelSwitchApplication;
import jakarta.mail.internet.MimeMultipart;
import pin.PinRepository;
import testsupport.Db;
import voicemail.VoiceMailRepository;

/**
 * The IVR menus end to end: the switch as core.iTelSwitchApplication.main starts it, with the
 * shipped configuration moved to ports 15900-15935; the media node stand-in (stubs/MediaNode.java)
 * on 15930, which prints what the switch asks it and sends the digits; phones 9101 and 9102 on
 * 15940 and 15941; a gateway on 15950 with a rate for 99577; an SMTP server on 15935.
 * Account 9103 is a recharge card (PIN 9103777).
 */
class IVRTest
{
	@RegisterExtension
	static GreenMailExtension smtp = new GreenMailExtension(new ServerSetup(15935, "127.0.0.1", "smtp"));
	static InetAddress loopback;
	static Process mediaNode;
	static Writer mediaInput;
	static LinkedBlockingQueue<String> mediaOutput = new LinkedBlockingQueue<String>();
	static File store;
	static Phone caller, owner;
	static DatagramSocket gateway;
	static final String SDP = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 16000 RTP/AVP 0\r\n";

	@BeforeAll
	static void start() throws Exception
	{
		loopback = InetAddress.getByName("127.0.0.1");
		long now = System.currentTimeMillis();
		for (int id = 9101; id <= 9104; id++) {
			Db.execute("replace into vbClient(clAccountID, clCustomerID, clPassword, clIVRCurrency, clRatePlanID, clLastModificationTime) values(?, ?, 'pw', 9100, 9100, ?)",
					id, "" + id, now);
			Db.execute("replace into vbClientBalance(cbAccountID, cbBalance, cbLastModificationTime) values(?, 5, ?)", id, now);
			Db.execute("replace into vbPin(pinAccountID, pinNO, pinFirstUseTime, pinLastModificationTime) values(?, ?, ?, ?)", id, id == 9103 ? "9103777" : "" + id, now, now);
		}
		Db.execute("replace into vbIVRCurrency values(9100, 'USD', '', 'dollars', 'cents')");
		Db.execute("replace into vbRate(rateID, rateRatePlanID, rateDestCode, ratePerMin, rateLastModificationTime) values(9100, 9100, '99577', 1, ?)", now);
		Db.execute("replace into vbRoute(rtID, rtclAccountID, rtIP, rtPort, rtLastModificationTime) values(9100, 9104, '127.0.0.1', 15950, ?)", now);
		Db.execute("replace into vbDIDOutgoing(ogID, ogNO, ogType, ogLastModificationTime) values(9100, '99599', 1, ?)", now);
		Db.execute("replace into vbVmUser(vuID, vuAccountID, vuPassword, vuWhenToForwardToVoiceMail, vuForwardToEmail, vuEmailID, vuLastModificationTime)"
				+ " values(9102, 9102, '4321', 65536, 1, 'owner9102@localhost', ?)", now);
		Db.execute("delete from vbVmInbox where viReceiver = 9102");
		Db.execute("delete from vbCallerID where ciAccountID = 9101");
		for (String table : new String[] { "vbClient", "vbClientBalance", "vbPin", "vbIVRCurrency", "vbRate", "vbRoute", "vbDIDOutgoing", "vbVmUser", "vbCallerID" })
			Db.touch(table);

		store = Files.createTempDirectory("voicemail").toFile();
		File config = File.createTempFile("server", ".cfg");
		Files.write(config.toPath(), (new String(Files.readAllBytes(Paths.get("config/server.cfg"))) + "\norgBindPort=15900\nterBindPort=15900\n"
				+ "mediaNode=127.0.0.1:15930\nmediaListenPort=15931\nregistraionSenderBindPort=15932\nlocalConfigListeningPort=15933\nheartBeatListenPort=15934\n"
				+ "webSocketListenPort=0\nsmtpPort=15935\nvoiceMailRecordingTime=1\nvoiceMailStoreLocation=" + store + "/\n").getBytes());
		ConfigurationConstants.configFile = config.getPath();
		Thread main = new Thread(() -> iTelSwitchApplication.main(new String[0]));
		main.setDaemon(true);
		main.start();
		mediaNode = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MediaNode.java", "127.0.0.1:15930").redirectErrorStream(true).start();
		mediaInput = new OutputStreamWriter(mediaNode.getOutputStream());
		Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(mediaNode.getInputStream())).lines().forEach(mediaOutput::add));
		reader.setDaemon(true);
		reader.start();
		media("media node on");
		assertTrue(Db.waitFor(() -> iTelSwitchApplication.orgSocket != null && ClientRepository.getInstance().getClient(9104) != null
				&& PinRepository.getInstance().getPinByPinNO("9103777") != null && VoiceMailRepository.getInstance().getVmuser(9102) != null));
		ConfigurationConstants.ivrNumber = "9997";
		gateway = new DatagramSocket(15950, loopback);
		gateway.setSoTimeout(15000);
		caller = new Phone("9101", 15940);
		owner = new Phone("9102", 15941);
	}

	@AfterAll
	static void stop()
	{
		mediaNode.destroy();
	}

	@Test
	void balanceIsAnnounced() throws Exception
	{
		balance(9101, 7.05);
		caller.call("9997", "balance");
		media("15 ", "153=your-balance-is 153=7 153=dollars 153=5 153=cents 121=1 ");
		caller.bye("9997", "balance");
	}

	@Test
	void rechargeByPinMovesTheCardBalance() throws Exception
	{
		balance(9101, 2);
		balance(9103, 5);
		caller.call(ConfigurationConstants.rechargeAccessNumber, "recharge");
		media("15 ", "153=enter-the-recharge-pin-number");
		dtmf("9999#");
		media("15 ", "153=you-dialed-wrong-number-pls-check-and-redial 153=enter-the-recharge-pin-number");
		dtmf("9103777#");
		media("15 ", "153=your-account-has-been-recharged 153=your-balance-is 153=7 153=dollars 121=1 ");
		assertEquals(7.0, Db.value("select cbBalance from vbClientBalance where cbAccountID = 9101"));
		assertEquals(0.0, Db.value("select cbBalance from vbClientBalance where cbAccountID = 9103"));
		caller.bye(ConfigurationConstants.rechargeAccessNumber, "recharge");
	}

	@Test
	void callingCardCallReachesTheGatewayAndTheMenuRedials() throws Exception
	{
		balance(9101, 5);
		caller.call("99599", "card");
		media("15 ", "153=enter-your-pin-number");
		dtmf("9101#");
		media("15 ", "153=enter-the-number-you-wish-to-call");
		dtmf("9957712#");
		String invite = receive(gateway, "INVITE sip:9957712@");
		reply(gateway, invite, "486 Busy Here");
		media("15 ", "153=if-you-would-like-to-make-another-call-press-hash-key-twice 153=press-star-1-to-redial");
		dtmf("*1#");
		reply(gateway, receive(gateway, "INVITE sip:9957712@"), "486 Busy Here");
		media("15 ", "153=press-star-1-to-redial");
		dtmf("##");
		media("15 ", "153=enter-the-number-you-wish-to-call");
		dtmf("9957734#");
		reply(gateway, receive(gateway, "INVITE sip:9957734@"), "486 Busy Here");
		caller.bye("99599", "card");
	}

	@Test
	void callbackRequestCallsTheCallerBackThenTheNumber() throws Exception
	{
		balance(9101, 5);
		caller.call(ConfigurationConstants.callBackRegistraionNumber, "callback");
		media("15 ", "153=enter-the-number-you-wish-to-call");
		dtmf("9957756#");
		media("15 ", "153=you-will-be-called-back-shortly 121=1 ");
		assertEquals("9957756", Db.value("select cbrDialNumber from vbCallBackRequest where cbrSrcClientID = 9101"));
		caller.bye(ConfigurationConstants.callBackRegistraionNumber, "callback");
		String invite = caller.receive("INVITE sip:9101@");
		answer(caller.socket, invite, "200 OK", SDP);
		reply(gateway, receive(gateway, "INVITE sip:9957756@"), "486 Busy Here");
	}

	@Test
	void unansweredCallLeavesAVoicemailThatIsMailedAndPlayedBack() throws Exception
	{
		caller.invite("9102", "deposit");
		answer(owner.socket, owner.receive("INVITE sip:9102@"), "480 Temporarily Unavailable", "");
		caller.answered("9102", "deposit");
		Matcher recording = Pattern.compile(" 163=(\\S+) ").matcher(media("160 ", "153=file-before-recording-voice-mail 121=1 "));
		assertTrue(recording.find());
		String file = recording.group(1);
		Files.write(new File(store, file).toPath(), new byte[] { 1, 2, 3 });
		assertTrue(Db.waitFor(() -> file.equals(value("select viFileName from vbVmInbox where viReceiver = 9102 and viSender = 9101"))));
		assertTrue(smtp.waitForIncomingEmail(10000, 1));
		assertEquals("owner9102@localhost", smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
		assertEquals(file, ((MimeMultipart) smtp.getReceivedMessages()[0].getContent()).getBodyPart(1).getFileName());
		caller.bye("9102", "deposit");

		owner.call(ConfigurationConstants.voicemailShortCode, "retrieve");
		media("15 ", "153=enter-your-voicemail-password");
		dtmf("1111#");
		media("15 ", "153=invalid-password-please-try-again");
		dtmf("4321#");
		media("15 ", "153=now_playing_voicemail_from", "153=" + file + " 153=press-1-for-next-message");
		dtmf("1#");
		media("15 ", "153=no-more-messages 121=1 ");
		assertNotNull(Db.value("select viReadTime from vbVmInbox where viReceiver = 9102"));
		owner.bye(ConfigurationConstants.voicemailShortCode, "retrieve");
	}

	static void balance(long account, double balance) throws Exception
	{
		Db.execute("update vbClientBalance set cbBalance = ?, cbLastModificationTime = ? where cbAccountID = ?", balance, System.currentTimeMillis(), account);
		Db.touch("vbClientBalance");
		assertTrue(Db.waitFor(() -> ClientRepository.getInstance().getClient(account).getBalance() == balance));
	}

	static Object value(String sql)
	{
		try {
			return Db.value(sql);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void dtmf(String digits) throws Exception
	{
		mediaInput.write("dtmf " + digits + "\n");
		mediaInput.flush();
	}

	/** The next line the media node prints that starts with the prefix and holds the texts. */
	static String media(String prefix, String... texts) throws Exception
	{
		while (true) {
			String line = mediaOutput.poll(15, TimeUnit.SECONDS);
			assertNotNull(line, prefix + String.join(" ", texts));
			if (line.startsWith(prefix) && java.util.Arrays.stream(texts).allMatch(line::contains))
				return line;
		}
	}

	static String receive(DatagramSocket socket, String prefix) throws Exception
	{
		while (true) {
			DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
			socket.receive(packet);
			String message = new String(packet.getData(), 0, packet.getLength());
			if (message.startsWith(prefix))
				return message;
		}
	}

	/** The gateway's final response to a request, and its ACK awaited. */
	static void reply(DatagramSocket socket, String request, String status) throws Exception
	{
		answer(socket, request, status, "");
		receive(socket, "ACK");
	}

	static void answer(DatagramSocket socket, String request, String status, String body) throws Exception
	{
		byte[] response = ("SIP/2.0 " + status + head(request).replaceFirst("(\r\nTo: [^\r]*)", "$1;tag=t" + socket.getLocalPort()) + "\r\nContact: <sip:t@127.0.0.1:"
				+ socket.getLocalPort() + ">\r\n" + content(body)).getBytes();
		socket.send(new DatagramPacket(response, response.length, loopback, 15900));
	}

	static String content(String body)
	{
		return (body.isEmpty() ? "" : "Content-Type: application/sdp\r\n") + "Content-Length: " + body.length() + "\r\n\r\n" + body;
	}

	/** The headers of a message without its first line, its body and its content headers. */
	static String head(String message)
	{
		return message.substring(message.indexOf("\r\n"), message.indexOf("\r\n\r\n")).replaceAll("\r\nContent-(Length|Type):[^\r]*", "");
	}

	/** A phone registered with the switch. */
	static class Phone
	{
		final String user;
		final int port;
		final DatagramSocket socket;

		Phone(String user, int port) throws Exception
		{
			this.user = user;
			this.port = port;
			socket = new DatagramSocket(port, loopback);
			socket.setSoTimeout(15000);
			send(request("REGISTER", user, "reg" + port, "Expires: 3600\r\n", ""));
			String challenge = receive("SIP/2.0");
			if (challenge.startsWith("SIP/2.0 200"))
				return;
			String realm = param(challenge, "realm"), nonce = param(challenge, "nonce"), uri = "sip:127.0.0.1:15900";
			String response = md5(md5(user + ":" + realm + ":pw") + ":" + nonce + ":" + md5("REGISTER:" + uri));
			send(request("REGISTER", user, "reg" + port, "Expires: 3600\r\nAuthorization: Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\""
					+ nonce + "\", uri=\"" + uri + "\", response=\"" + response + "\", algorithm=MD5\r\n", ""));
			receive("SIP/2.0 200");
		}

		String request(String method, String to, String callID, String headers, String body)
		{
			return method + " sip:" + to + "@127.0.0.1:15900 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + port + ";branch=z9hG4bK" + System.nanoTime() + "\r\nMax-Forwards: 70\r\nFrom: <sip:"
					+ user + "@127.0.0.1>;tag=f" + callID + "\r\nTo: <sip:" + to + "@127.0.0.1>" + toTag + "\r\nCall-ID: " + callID + "\r\nCSeq: " + (method.equals("BYE") ? 2 : 1)
					+ " " + method + "\r\nContact: <sip:" + user + "@127.0.0.1:" + port + ">\r\n" + headers + content(body);
		}

		String toTag = "";

		/** Calls the number, waits for the answer and acknowledges it. */
		void call(String number, String callID) throws Exception
		{
			invite(number, callID);
			answered(number, callID);
		}

		void invite(String number, String callID) throws Exception
		{
			toTag = "";
			send(request("INVITE", number, callID, "", SDP));
		}

		void answered(String number, String callID) throws Exception
		{
			toTag = ";tag=" + param(receive("SIP/2.0 200", "Call-ID: " + callID), "To: [^\r]*;tag", "[^;\r]*");
			send(request("ACK", number, callID, "", ""));
		}

		void bye(String number, String callID) throws Exception
		{
			send(request("BYE", number, callID, "", ""));
		}

		void send(String message) throws Exception
		{
			socket.send(new DatagramPacket(message.getBytes(), message.getBytes().length, loopback, 15900));
		}

		String receive(String prefix, String... texts) throws Exception
		{
			while (true) {
				String message = IVRTest.receive(socket, prefix);
				if (java.util.Arrays.stream(texts).allMatch(message::contains))
					return message;
			}
		}
	}

	static String param(String message, String name)
	{
		return param(message, name, "\"[^\"]*\"").replace("\"", "");
	}

	static String param(String message, String name, String value)
	{
		Matcher m = Pattern.compile(name + "=(" + value + ")").matcher(message);
		assertTrue(m.find(), message);
		return m.group(1);
	}

	static String md5(String text) throws Exception
	{
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
	}
}
