/*
 * Stands in for the outside Diameter credit-control server (RFC 6733 base protocol over TCP,
 * RFC 4006 credit control) that the switch uses when externalAuthType=2. It answers the
 * capabilities exchange, watchdog and disconnect requests, and every Credit-Control-Request with
 * DIAMETER_SUCCESS, granting the same number of seconds (CC-Time) to each initial and update
 * request. It prints one line per request received: "CCR type=T number=N used=U session=S".
 *
 * Run from the repository root: java stubs/DiameterCreditControlServer.java PORT [GRANTED_SECONDS]
 * (listens on 127.0.0.1; grants 60 seconds by default).
 */
import java.io.DataInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class DiameterCreditControlServer
{
	static int grantedSeconds = 60;

	public static void main(String[] args) throws Exception
	{
		if (args.length > 1)
			grantedSeconds = Integer.parseInt(args[1]);
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("listening on " + args[0]);
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	static void serve(Socket socket)
	{
		try (socket) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true) {
				byte[] header = new byte[20];
				in.readFully(header);
				byte[] request = new byte[ByteBuffer.wrap(header).getInt(0) & 0xffffff];
				System.arraycopy(header, 0, request, 0, 20);
				in.readFully(request, 20, request.length - 20);
				int command = ByteBuffer.wrap(request).getInt(4) & 0xffffff;
				ByteArrayOutputStream avps = new ByteArrayOutputStream();
				int session = find(request, 20, request.length, 263);
				if (session > 0)
					avps.write(request, session, pad(length(request, session)));
				// Every request is answered with Result-Code 2001 (DIAMETER_SUCCESS). A real RFC
				// 4006 server may also answer with other result codes.
				avps.writeBytes(avp(268, 2001));
				avps.writeBytes(avp(264, "ccs.localdomain".getBytes()));
				avps.writeBytes(avp(296, "localdomain".getBytes()));
				if (command == 257) {
					avps.writeBytes(avp(257, new byte[] { 0, 1, 127, 0, 0, 1 }));
					avps.writeBytes(avp(266, 0));
					avps.writeBytes(avp(269, "stand-in".getBytes()));
					avps.writeBytes(avp(258, 4));
				} else if (command == 272) {
					int type = intValue(request, find(request, 20, request.length, 416));
					int number = intValue(request, find(request, 20, request.length, 415));
					int usu = find(request, 20, request.length, 446);
					int used = usu < 0 ? 0 : intValue(request, find(request, usu + 8, usu + length(request, usu), 420));
					System.out.println("CCR type=" + type + " number=" + number + " used=" + used + " session="
							+ new String(request, session + 8, length(request, session) - 8, StandardCharsets.UTF_8));
					avps.writeBytes(avp(258, 4));
					avps.writeBytes(avp(416, type));
					avps.writeBytes(avp(415, number));
					// grantedSeconds is granted on every initial and update request whatever was
					// used, with no balance kept.
					if (type != 3)
						avps.writeBytes(avp(431, avp(420, grantedSeconds)));
				}
				byte[] body = avps.toByteArray();
				ByteBuffer answer = ByteBuffer.allocate(20 + body.length);
				answer.putInt((1 << 24) | answer.capacity());
				answer.putInt(ByteBuffer.wrap(request).getInt(4) & 0x7fffffff);
				answer.put(request, 8, 12).put(body);
				out.write(answer.array());
				if (command == 282)
					return;
			}
		} catch (Exception e) {
			// the switch closed the connection
		}
	}

	static byte[] avp(int code, byte[] data)
	{
		ByteBuffer buffer = ByteBuffer.allocate(pad(8 + data.length));
		buffer.putInt(code).putInt((0x40 << 24) | (8 + data.length)).put(data);
		return buffer.array();
	}

	static byte[] avp(int code, int value)
	{
		return avp(code, ByteBuffer.allocate(4).putInt(value).array());
	}

	static int find(byte[] message, int from, int to, int code)
	{
		for (int offset = from; offset + 8 <= to && length(message, offset) >= 8; offset += pad(length(message, offset))) {
			if (ByteBuffer.wrap(message).getInt(offset) == code)
				return offset;
		}
		return -1;
	}

	static int length(byte[] message, int offset)
	{
		return ByteBuffer.wrap(message).getInt(offset + 4) & 0xffffff;
	}

	static int pad(int length)
	{
		return (length + 3) & ~3;
	}

	static int intValue(byte[] message, int offset)
	{
		return ByteBuffer.wrap(message).getInt(offset + 8);
	}
}
