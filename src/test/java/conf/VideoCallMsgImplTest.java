package conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.security.MessageDigest;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import WebSocketServer.HTTPInitializer;
import client.ClientRepository;
import core.ConfigurationConstants;
import im.WSMsgProcessor;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import testsupport.Db;

/**
 * WebSocket clients on 127.0.0.1:16095 (users 10001, 10002) hold a conference of group 10500.
 */
class VideoCallMsgImplTest
{
	@BeforeAll
	static void start() throws Exception
	{
		long now = System.currentTimeMillis();
		for (int id = 10001; id <= 10002; id++) {
			Db.execute("replace into vbClient(clAccountID, clPassword, clLastModificationTime) values(?, ?, ?)", id, "pw" + id, now);
			Db.execute("replace into vbPin(pinAccountID, pinNO, pinLastModificationTime) values(?, ?, ?)", id, "" + id, now);
		}
		Db.execute("update vbConfCall set ccCallEndTime = 1 where ccGroupID = 10500 and ccCallEndTime = 0");
		Db.touch("vbClient");
		Db.touch("vbPin");
		assertTrue(Db.waitFor(() -> ClientRepository.getInstance().getClient(10002) != null));
		ConfigurationConstants.orgBindIPStr = "127.0.0.1";
		WSMsgProcessor.getInstance().start();
		VideoCallMsg.getInstance().start();
		new ServerBootstrap().group(new NioEventLoopGroup(1)).channel(NioServerSocketChannel.class).childHandler(new HTTPInitializer()).bind("127.0.0.1", 16095).sync();
	}

	static class Client implements WebSocket.Listener
	{
		LinkedBlockingQueue<JSONObject> received = new LinkedBlockingQueue<JSONObject>();
		StringBuilder text = new StringBuilder();
		WebSocket socket;

		/** Logs the user in and publishes its device. */
		Client(String user) throws Exception
		{
			socket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:16095/"), this).get(10, TimeUnit.SECONDS);
			String nonce = (String) request("{\"type\":0,\"uid\":\"" + user + "\"}").get("nonce");
			String answer = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest((user + ":" + nonce + ":pw" + user).getBytes())));
			assertEquals(200L, request("{\"type\":0,\"uid\":\"" + user + "\",\"nonce\":\"" + nonce + "\",\"pass\":\"" + answer + "\"}").get("sts"));
			assertEquals(200L, request("{\"type\":1,\"uid\":\"" + user + "\",\"ex\":60}").get("sts"));
		}

		@Override
		public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last)
		{
			text.append(data);
			if (last) {
				received.add((JSONObject) JSONValue.parse(text.toString()));
				text.setLength(0);
			}
			webSocket.request(1);
			return null;
		}

		/** The next frame whose key has the value. */
		JSONObject next(String key, Object value) throws Exception
		{
			for (JSONObject frame; (frame = received.poll(10, TimeUnit.SECONDS)) != null;) {
				if (String.valueOf(value).equals(String.valueOf(frame.get(key))))
					return frame;
			}
			throw new AssertionError("no frame with " + key + "=" + value);
		}

		/** Sends the request and returns the reply to its type. */
		JSONObject request(String json) throws Exception
		{
			socket.sendText(json, true).get(10, TimeUnit.SECONDS);
			return next("rType", ((JSONObject) JSONValue.parse(json)).get("type"));
		}
	}

	@Test
	void aConferenceIsJoinedAndLeftByAnotherAndEnds() throws Exception
	{
		Client a = new Client("10001"), b = new Client("10002");
		assertEquals(200L, a.request("{\"type\":200,\"uid\":\"10001\",\"gid\":10500,\"mem\":[\"10002\"],\"video\":1}").get("sts"));
		assertEquals("10001", b.next("type", 201).get("from"));
		assertEquals(200L, b.request("{\"type\":203,\"uid\":\"10002\",\"gid\":10500,\"video\":1}").get("sts"));
		assertEquals(203L, a.next("type", 206).get("notifyType"));
		assertEquals(200L, b.request("{\"type\":204,\"uid\":\"10002\",\"gid\":10500}").get("sts"));
		assertEquals(204L, a.next("type", 206).get("notifyType"));
		assertEquals(205L, a.next("type", 206).get("notifyType"));

		Object conf = Db.value("select max(ccID) from vbConfCall where ccGroupID = 10500 and ccInitiatorID = 10001");
		assertTrue((Long) Db.value("select ccCallEndTime from vbConfCall where ccID = ?", conf) >= (Long) Db.value("select ccCallStartTime from vbConfCall where ccID = ?", conf));
		assertTrue((Long) Db.value("select ccCallStartTime from vbConfCall where ccID = ?", conf) > 0);
		assertEquals(2, Db.value("select ccdMemberStatus from vbConfCallDetails where ccdConfID = ? and ccdMemberID = 10002 and ccdMemberJoinedType = 1", conf));
		assertEquals(2, Db.value("select ccdMemberStatus from vbConfCallDetails where ccdConfID = ? and ccdMemberID = 10001", conf));
	}
}
