package testsupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import WebSocketServer.HTTPInitializer;
import client.ClientRepository;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import pin.PinRepository;

/**
 * A WebSocket client of the switch (JSON text frames) on 127.0.0.1, and the switch's WebSocket
 * server (WebSocketServer.HTTPInitializer) started in this JVM.
 */
public class WsClient implements WebSocket.Listener
{
	/**
	 * Holds whole frames only; text gathers the fragments of the frame being received until its
	 * last part arrives.
	 */
	final LinkedBlockingQueue<JSONObject> received = new LinkedBlockingQueue<JSONObject>();
	final StringBuilder text = new StringBuilder();
	public final WebSocket socket;

	/** The users first ... last: accounts with their ids as PINs and the passwords pw<id>, once the caches hold them. */
	public static void users(int first, int last) throws Exception
	{
		long now = System.currentTimeMillis();
		for (int id = first; id <= last; id++) {
			Db.execute("replace into vbClient(clAccountID, clPassword, clLastModificationTime) values(?, ?, ?)", id, "pw" + id, now);
			Db.execute("replace into vbPin(pinAccountID, pinNO, pinLastModificationTime) values(?, ?, ?)", id, "" + id, now);
		}
		Db.touch("vbClient", "vbPin");
		// Only the last id is awaited, and its rows are written last. If first > last nothing is
		// written, and the wait for last may fail.
		assertTrue(Db.waitFor(() -> PinRepository.getInstance().getPinByPinNO("" + last) != null && ClientRepository.getInstance().getClient(last) != null));
	}

	/** The WebSocket server on 127.0.0.1:port; returns its event loop. */
	public static EventLoopGroup serve(int port) throws Exception
	{
		EventLoopGroup group = new NioEventLoopGroup(1);
		// sync() blocks until the port is bound, so clients can connect once this returns. A bind
		// failure throws here.
		new ServerBootstrap().group(group).channel(NioServerSocketChannel.class).childHandler(new HTTPInitializer()).bind("127.0.0.1", port).sync();
		return group;
	}

	public WsClient(int port) throws Exception
	{
		socket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + port + "/"), this).get(10, TimeUnit.SECONDS);
	}

	@Override
	public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last)
	{
		text.append(data);
		if (last) {
			received.add((JSONObject) JSONValue.parse(text.toString()));
			text.setLength(0);
		}
		// Asks for the next message. Returning null lets the WebSocket reuse data at once, which
		// is fine because it has already been copied into text.
		webSocket.request(1);
		return null;
	}

	/** The next frame whose key has the value. */
	public JSONObject next(String key, Object value) throws Exception
	{
		// Frames that don't match are consumed and dropped. The wait gives up only after 10 s with
		// no frame at all.
		for (JSONObject frame; (frame = received.poll(10, TimeUnit.SECONDS)) != null;) {
			// Compared as strings, because json-simple yields Long for numbers, so an Integer 0
			// still matches a parsed 0.
			if (String.valueOf(value).equals(String.valueOf(frame.get(key))))
				return frame;
		}
		throw new AssertionError("no frame with " + key + "=" + value);
	}

	/** Sends the request and returns the reply to its type. */
	public JSONObject request(String json) throws Exception
	{
		socket.sendText(json, true).get(10, TimeUnit.SECONDS);
		// Replies carry the request's type as rType, e.g. a type 0 login is answered with rType 0.
		return next("rType", ((JSONObject) JSONValue.parse(json)).get("type"));
	}

	/** The login request of the user answering the nonce with the password. */
	public static String login(String user, String nonce, String password) throws Exception
	{
		// The user and nonce are inserted as they are, so they must hold no quote or backslash.
		// pass is md5("user:nonce:password").
		return "{\"type\":0,\"uid\":\"" + user + "\",\"nonce\":\"" + nonce + "\",\"pass\":\"" + SwitchCall.md5(user + ":" + nonce + ":" + password) + "\"}";
	}

	/** Logs the user in with the password pw<user>. */
	public WsClient login(String user) throws Exception
	{
		String nonce = (String) request("{\"type\":0,\"uid\":\"" + user + "\"}").get("nonce");
		// 200L, not 200, because json-simple parses the status as a Long.
		assertEquals(200L, request(login(user, nonce, "pw" + user)).get("sts"));
		return this;
	}
}
