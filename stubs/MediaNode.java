/*
 * Stand-in for a media node (the RTP relay, prompt player and recorder the switch names in
 * mediaNode=ip:port). It relays no audio. It speaks the switch's UDP messages (util.MediaUtils:
 * u16 type, u16 total length, then u16 type / u16 length / value attributes):
 *  - a port request (1 audio/video, 31 file transfer, 101 one-leg IVR) is answered with
 *    4 (34 for 31): 8 = the call key as received, 9 / 10 = org / ter ports (10 is 0 for 101),
 *    4 / 6 = its own address;
 *  - a voicemail start (160) is answered with 160: 8 = key, 810 = its own address; as the recorder,
 *    it leaves a blank placeholder for the recording (163 = its file name) in the switch's
 *    voiceMailStoreLocation (config/server.cfg of its working directory, the switch's run directory);
 *  - every message it gets is printed on one line: "<type> <attr>=<value> ..." (two-byte values
 *    as numbers, printable values as text, others in hex), and every message it sends the same
 *    way after "sent ".
 * Commands on standard input act on the last call it was asked ports for:
 *    dtmf <digits>   one DTMF event (28, attr 29) per digit; '*' is 10, '#' 11
 *    stop            media stopped (3)
 *    qos             a QoS report (888)
 * Run: java stubs/MediaNode.java <ip:port>
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class MediaNode {
	static DatagramSocket socket;
	static String ip;
	static SocketAddress switchAddress;
	static byte[] lastKey;
	static int nextPort;
	static String voiceMailStore = "voicemail/";

	public static void main(String[] args) throws Exception {
		String[] ipAndPort = args[0].split(":");
		socket = new DatagramSocket(Integer.parseInt(ipAndPort[1]), InetAddress.getByName(ipAndPort[0]));
		ip = socket.getLocalAddress().getHostAddress();
		nextPort = socket.getLocalPort() + 2;
		Properties settings = new Properties();
		if (Files.exists(Path.of("config/server.cfg"))) {
			settings.load(Files.newBufferedReader(Path.of("config/server.cfg")));
		}
		voiceMailStore = settings.getProperty("voiceMailStoreLocation", voiceMailStore);
		Thread commands = new Thread(MediaNode::readCommands);
		commands.setDaemon(true);
		commands.start();
		System.out.println("media node on " + ip + ":" + socket.getLocalPort());
		byte[] data = new byte[2048];
		while (true) {
			DatagramPacket packet = new DatagramPacket(data, data.length);
			socket.receive(packet);
			switchAddress = packet.getSocketAddress();
			int type = u16(data, 0);
			byte[] key = attribute(data, packet.getLength(), 8);
			System.out.println(describe(data, packet.getLength()));
			if (key == null) {
				continue;
			}
			if (type == 1 || type == 31 || type == 101) {
				lastKey = key;
				int org = nextPort, ter = type == 101 ? 0 : nextPort + 2;
				nextPort = nextPort > 60000 ? socket.getLocalPort() + 2 : nextPort + 4;
				send(message(type == 31 ? 34 : 4, 8, key, 9, org, 10, ter, 4, ip, 6, ip));
			} else if (type == 160) {
				Path recording = Path.of(voiceMailStore + new String(attribute(data, packet.getLength(), 163)));
				Files.createDirectories(recording.toAbsolutePath().getParent());
				Files.write(recording, new byte[0]);
				send(message(160, 8, key, 810, ip));
			}
		}
	}

	static void readCommands() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			for (String command; (command = in.readLine()) != null; ) {
				String[] words = command.trim().split(" +");
				if (words[0].equals("dtmf")) {
					for (char digit : words[1].toCharArray()) {
						send(message(28, 8, lastKey, 29, digit == '*' ? 10 : digit == '#' ? 11 : digit - '0'));
					}
				} else if (words[0].equals("stop")) {
					send(message(3, 8, lastKey));
				} else if (words[0].equals("qos")) {
					send(message(888, 8, lastKey, 801, "4.2", 802, "90", 806, "0.5", 811, "4.1", 812, "88"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** type, then attribute / value pairs; a value is a byte[], a String or a two-byte int */
	static byte[] message(int type, Object... attributes) {
		byte[] out = new byte[2048];
		put(out, 0, type);
		int end = 4;
		for (int i = 0; i < attributes.length; i += 2) {
			Object value = attributes[i + 1];
			byte[] bytes = value instanceof byte[] ? (byte[]) value
					: value instanceof String ? ((String) value).getBytes() : new byte[] {(byte) ((int) value >> 8), (byte) (int) value};
			put(out, end, (int) attributes[i]);
			put(out, end + 2, bytes.length);
			System.arraycopy(bytes, 0, out, end + 4, bytes.length);
			end += 4 + bytes.length;
		}
		put(out, 2, end);
		return java.util.Arrays.copyOf(out, end);
	}

	static synchronized void send(byte[] message) throws Exception {
		socket.send(new DatagramPacket(message, message.length, switchAddress));
		System.out.println("sent " + describe(message, message.length));
	}

	/** "<type> <attr>=<value> ..." */
	static String describe(byte[] data, int end) {
		StringBuilder line = new StringBuilder().append(u16(data, 0));
		for (int offset = 4; offset + 4 <= end; offset += 4 + u16(data, offset + 2)) {
			line.append(' ').append(u16(data, offset)).append('=').append(text(data, offset + 4, u16(data, offset + 2)));
		}
		return line.toString();
	}

	/** the value of the first attribute of that type, or null */
	static byte[] attribute(byte[] data, int end, int type) {
		for (int offset = 4; offset + 4 <= end; offset += 4 + u16(data, offset + 2)) {
			if (u16(data, offset) == type) {
				return java.util.Arrays.copyOfRange(data, offset + 4, offset + 4 + u16(data, offset + 2));
			}
		}
		return null;
	}

	static int u16(byte[] b, int offset) {
		return ((b[offset] & 0xff) << 8) | (b[offset + 1] & 0xff);
	}

	static void put(byte[] b, int offset, int value) {
		b[offset] = (byte) (value >> 8);
		b[offset + 1] = (byte) value;
	}

	static String text(byte[] b, int offset, int length) {
		if (length == 2) {
			return Integer.toString(u16(b, offset));
		}
		boolean printable = true;
		StringBuilder hex = new StringBuilder();
		for (int i = offset; i < offset + length; i++) {
			printable &= b[i] > 32 && b[i] < 127;
			hex.append(String.format("%02x", b[i]));
		}
		return printable ? new String(b, offset, length) : hex.toString();
	}
}
