package im;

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

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import WebSocketServer.HTTPInitializer;
import client.ClientRepository;
import core.ConfigurationConstants;
import im.e2e.E2ESessionHandler;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import pin.PinRepository;
import testsupport.Db;

/**
 * WebSocket clients on 127.0.0.1:15800 talk to the processors WebSocketServer_2 starts (users
 * 8001-8003; 8001 and 8002 are buddies).
 */
class WebSocketClientsTest
{
	static EventLoopGroup group;

	@BeforeAll
	static void start() throws Exception
	{
		long now = System.currentTimeMillis();
		for (int id = 8001; id <= 8003; id++) {
			Db.execute("replace into vbClient(clAccountID, clPassword, clLastModificationTime) values(?, ?, ?)", id, "pw" + id, now);
			Db.execute("replace into vbPin(pinAccountID, pinNO, pinLastModificationTime) values(?, ?, ?)", id, "" + id, now);
		}
		Db.execute("replace into vbBuddyList_1(blID, blSubscriberID, blBuddyID, blBuddyStatus, blLastModificationTime) values(8001, 8001, 8002, 1, ?)", now);
		Db.execute("replace into vbBuddyList_2(blID, blSubscriberID, blBuddyID, blBuddyStatus, blLastModificationTime) values(8002, 8002, 8001, 1, ?)", now);
		Db.execute("delete from userDevices where pinAccountID = 8001");
		Db.execute("replace into vbProfilePicture(ppAccountID, ppProfilePicture, ppHash) values(8001, 'picture8001', 'hash8001')");
		Db.touch("vbClient");
		Db.touch("vbPin");
		assertTrue(Db.waitFor(() -> PinRepository.getInstance().getPinByPinNO("8003") != null && ClientRepository.getInstance().getClient(8003) != null));
		ConfigurationConstants.orgBindIPStr = "127.0.0.1";

		IMProcessor.getInstance().start();
		WSMsgProcessor.getInstance().start();
		E2ESessionHandler.getInstance().start();
		group = new NioEventLoopGroup(1);
		new ServerBootstrap().group(group).channel(NioServerSocketChannel.class).childHandler(new HTTPInitializer()).bind("127.0.0.1", 15800).sync();
	}

	@AfterAll
	static void stop()
	{
		// leaves the queues to the other tests of this JVM
		IMProcessor.getInstance().shutdown();
		WSMsgProcessor.getInstance().shutdown();
		E2ESessionHandler.getInstance().shutdown();
		for (Thread t : new Thread[] { IMProcessor.getInstance(), WSMsgProcessor.getInstance(), E2ESessionHandler.getInstance() })
			t.interrupt();
		group.shutdownGracefully();
	}

	static class Client implements WebSocket.Listener
	{
		LinkedBlockingQueue<JSONObject> received = new LinkedBlockingQueue<JSONObject>();
		StringBuilder text = new StringBuilder();
		WebSocket socket;

		Client() throws Exception
		{
			socket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:15800/"), this).get(10, TimeUnit.SECONDS);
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

	static String login(String user, String nonce, String password) throws Exception
	{
		String answer = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest((user + ":" + nonce + ":" + password).getBytes())));
		return "{\"type\":0,\"uid\":\"" + user + "\",\"nonce\":\"" + nonce + "\",\"pass\":\"" + answer + "\"}";
	}

	static Client login(String user) throws Exception
	{
		Client client = new Client();
		String nonce = (String) client.request("{\"type\":0,\"uid\":\"" + user + "\"}").get("nonce");
		assertEquals(200L, client.request(login(user, nonce, "pw" + user)).get("sts"));
		return client;
	}

	@Test
	void loginWithTheNonceAnswerSucceedsAndAWrongOneIsRefused() throws Exception
	{
		Client client = new Client();
		JSONObject challenge = client.request("{\"type\":0,\"uid\":\"8003\"}");
		assertEquals(401L, challenge.get("sts"));
		String nonce = (String) challenge.get("nonce");
		assertEquals(403L, client.request(login("8003", nonce, "pw8002")).get("sts"));
		assertEquals(401L, client.request(login("8003", "stale", "pw8003")).get("sts"));
		assertEquals(200L, client.request(login("8003", nonce, "pw8003")).get("sts"));
	}

	@Test
	void aBuddySeesTheOthersPresenceAndASubscriberItsStatus() throws Exception
	{
		Client a = login("8001"), b = login("8002");
		b.request("{\"type\":1,\"uid\":\"8002\",\"ex\":60}");
		a.request("{\"type\":1,\"uid\":\"8001\",\"ex\":60,\"av\":2,\"nt\":\"in a meeting\"}");
		JSONObject row = (JSONObject) ((JSONArray) b.next("type", 6).get("body")).get(0);
		assertEquals("8001", row.get("uid"));
		assertEquals("open", row.get("sts"));
		assertEquals("in a meeting", row.get("nt"));

		b.socket.sendText("{\"type\":2,\"uid\":\"8002\",\"to\":\"8001\"}", true);
		row = (JSONObject) ((JSONArray) b.next("type", 6).get("body")).get(0);
		assertEquals("in a meeting", row.get("nt"));
		assertEquals("picture8001", row.get("pp"));

		a.request("{\"type\":1,\"uid\":\"8001\",\"ex\":0}");
		row = (JSONObject) ((JSONArray) b.next("type", 6).get("body")).get(0);
		assertEquals("closed", row.get("sts"));
	}

	@Test
	void aMessageReachesTheOtherClientAndIsStored() throws Exception
	{
		Client a = login("8001"), b = login("8002");
		b.request("{\"type\":1,\"uid\":\"8002\",\"ex\":60}");
		String cid = "m8001-" + System.nanoTime();
		assertEquals(200L, a.request("{\"type\":100,\"uid\":\"8001\",\"to\":\"8002\",\"cid\":\"" + cid + "\",\"ts\":1000,\"sub\":\"IM\",\"body\":\"hello\"}").get("sts"));
		assertEquals("hello", b.next("cid", cid).get("body"));
		assertTrue(Db.waitFor(() -> stored("select imhMessage from vbIMMessageHistory where imhTerCallID = ? and imhOrgClientID = 8001 and imhTerClientID = 8002", cid, "hello")));
	}

	@Test
	void aKeyUploadIsStored() throws Exception
	{
		Client a = login("8001");
		assertEquals(200L, a.request("{\"type\":51,\"uid\":\"8001\",\"idk\":\"identity\",\"sig\":\"signature\",\"spk\":\"prekey\"}").get("sts"));
		assertEquals("prekey", Db.value("select signedPreKey from userDevices where pinAccountID = 8001"));
	}

	static boolean stored(String sql, Object key, Object value)
	{
		try {
			return value.equals(Db.value(sql, key));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
