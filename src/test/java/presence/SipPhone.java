package presence;

import java.net.DatagramSocket;
import java.net.InetAddress;

import core.ConfigurationConstants;
import factory.Responses;
import packetreceiver.UDPPacketReceiver;
import pin.PinRepository;
import registrar.Registrar;
import testsupport.Db;
import testsupport.SwitchCall;

/**
 * A phone on 127.0.0.1 played by a test, and the IM and presence parts of the switch started as
 * main starts them, receiving on 127.0.0.1:15700.
 */
public class SipPhone
{
	static final int SWITCH_PORT = 15700;
	static InetAddress loopback;
	private static boolean started;
	final String user;
	final int port;
	final DatagramSocket socket;

	/**
	 * Synchronized with the started flag, so test classes that each call it share one switch; the
	 * bind address and port are set before any thread starts.
	 */
	public static synchronized void startSwitch() throws Exception
	{
		if (started)
			return;
		started = true;
		loopback = InetAddress.getByName("127.0.0.1");
		Responses.init();
		ConfigurationConstants.orgBindIPStr = "127.0.0.1";
		ConfigurationConstants.orgBindIP = "127.0.0.1".getBytes();
		ConfigurationConstants.orgBindPort = ("" + SWITCH_PORT).getBytes();
		// Starts only threads still NEW, because a singleton may already run from another test
		// class and start would throw on it.
		for (Thread part : new Thread[] { ImAndPresenceRetransmitter.getInstance(), IMProcessor.getInstance(), Registrar.getInstance(),
				PushNotificationSenderThread.getInstance() }) {
			if (part.getState() == Thread.State.NEW)
				part.start();
		}
		new UDPPacketReceiver(new DatagramSocket(SWITCH_PORT, loopback)).start();
	}

	/** Accounts with these ids as PINs; their old messages and group events are dropped. */
	public static void accounts(int... ids) throws Exception
	{
		long now = System.currentTimeMillis();
		for (int id : ids) {
			Db.execute("replace into vbClient(clAccountID, clCustomerID, clPassword, clLastModificationTime) values(?, ?, 'pw', ?)", id, "" + id, now);
			Db.execute("replace into vbPin(pinAccountID, pinNO, pinLastModificationTime) values(?, ?, ?)", id, "" + id, now);
			// Old IMs and pending group chat notifications of each id are removed, so tests see
			// only their own.
			Db.execute("delete from vbIMMessageHistory where imhOrgClientID = ? or imhTerClientID = ?", id, id);
			Db.execute("delete from vbGroupChatPendingNotification where gcpnMemberID = ?", id);
		}
		Db.touch("vbClient", "vbPin");
		// Waits only for the last id's PIN, and does not check the result of waitFor.
		Db.waitFor(() -> PinRepository.getInstance().getPinByAccountID(ids[ids.length - 1]) != null);
	}

	public SipPhone(String user, int port) throws Exception
	{
		this.user = user;
		this.port = port;
		// The socket stays bound for the phone's whole life; a second phone on the same port could
		// not bind.
		socket = new DatagramSocket(port, loopback);
		// A 5 s timeout bounds each receive.
		socket.setSoTimeout(5000);
	}

	public String request(String method, String to, String callID, String headers, String body)
	{
		// Each request gets a new branch from nanoTime and a From tag built from the port; CSeq is
		// always 1, and Content-Length is the body's length in characters.
		return method + " sip:" + to + "@127.0.0.1:" + SWITCH_PORT + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + port + ";branch=z9hG4bK" + System.nanoTime()
				+ "\r\nFrom: <sip:" + user + "@127.0.0.1>;tag=f" + port + "\r\nTo: <sip:" + to + "@127.0.0.1>\r\nCall-ID: " + callID + "\r\nCSeq: 1 " + method
				+ "\r\n" + headers + "Content-Length: " + body.length() + "\r\n\r\n" + body;
	}

	public void send(String message) throws Exception
	{
		SwitchCall.send(socket, SWITCH_PORT, message);
	}

	/** Publishes the phone open and waits for the 200. */
	public void publish() throws Exception
	{
		send(request("PUBLISH", user, "pub" + port, "Event: presence\r\nExpires: 60\r\n",
				"<presence><tuple id=\"t\"><status><basic>open</basic></status></tuple></presence>"));
		receive("SIP/2.0 200", "PUBLISH");
	}

	/** The next message starting with the prefix and holding the texts; others are skipped. */
	public String receive(String prefix, String... texts) throws Exception
	{
		return SwitchCall.expect(socket, prefix, texts);
	}

	/** Answers a request 200 with its own headers. */
	public void ok(String request) throws Exception
	{
		// Keeps the request's headers from the first line break up to the blank line, dropping
		// Content-Length and Content-Type, so a MESSAGE with body hello is answered with its own
		// Via, From, To, Call-ID and CSeq plus Content-Length: 0.
		String head = request.substring(request.indexOf("\r\n"), request.indexOf("\r\n\r\n")).replaceAll("\r\nContent-(Length|Type):[^\r]*", "");
		send("SIP/2.0 200 OK" + head + "\r\nContent-Length: 0\r\n\r\n");
	}
}
