/*
 * Seeds the database for users 8001 to 8003: a buddy row in each direction between 8001 and 8002,
 * a profile picture for 8001, and no device rows for 8001. It then starts the IM, WebSocket
 * message and E2E session threads and serves WebSocket clients on port 15800. Each test exchanges
 * JSON requests whose numeric "type" selects the operation and whose "sts" carries the status. The
 * tests cover login, presence, subscription, message delivery and storage, and key upload.
 */
package im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import core.ConfigurationConstants;
import im.e2e.E2ESessionHandler;
import io.netty.channel.EventLoopGroup;
import testsupport.Db;
import testsupport.WsClient;

/**
 * WebSocket clients on 127.0.0.1:15800 talk to the processors WebSocketServer starts (users
 * 8001-8003; 8001 and 8002 are buddies).
 */
class WebSocketClientsTest
{
	static EventLoopGroup group;

	@BeforeAll
	static void start() throws Exception
	{
		long now = System.currentTimeMillis();
		// Each buddy table gets one row, so either user appears in the other's list.
		Db.execute("replace into vbBuddyList_1(blID, blSubscriberID, blBuddyID, blBuddyStatus, blLastModificationTime) values(8001, 8001, 8002, 1, ?)", now);
		Db.execute("replace into vbBuddyList_2(blID, blSubscriberID, blBuddyID, blBuddyStatus, blLastModificationTime) values(8002, 8002, 8001, 1, ?)", now);
		// Clears earlier device rows, so the key-upload check reads only the row written in this
		// run.
		Db.execute("delete from userDevices where pinAccountID = 8001");
		Db.execute("replace into vbProfilePicture(ppAccountID, ppProfilePicture, ppHash) values(8001, 'picture8001', 'hash8001')");
		WsClient.users(8001, 8003);
		// Set before the processors start.
		ConfigurationConstants.orgBindIPStr = "127.0.0.1";

		IMProcessor.getInstance().start();
		WSMsgProcessor.getInstance().start();
		E2ESessionHandler.getInstance().start();
		group = WsClient.serve(15800);
	}

	@AfterAll
	static void stop()
	{
		// leaves the queues to the other tests of this JVM
		IMProcessor.getInstance().shutdown();
		WSMsgProcessor.getInstance().shutdown();
		E2ESessionHandler.getInstance().shutdown();
		// The threads are interrupted after shutdown, presumably to wake any that are blocked
		// waiting.
		for (Thread t : new Thread[] { IMProcessor.getInstance(), WSMsgProcessor.getInstance(), E2ESessionHandler.getInstance() })
			t.interrupt();
		group.shutdownGracefully();
	}

	static WsClient login(String user) throws Exception
	{
		return new WsClient(15800).login(user);
	}

	@Test
	void loginWithTheNonceAnswerSucceedsAndAWrongOneIsRefused() throws Exception
	{
		WsClient client = new WsClient(15800);
		// A login without an answer gets 401 and a nonce to answer with.
		JSONObject challenge = client.request("{\"type\":0,\"uid\":\"8003\"}");
		assertEquals(401L, challenge.get("sts"));
		String nonce = (String) challenge.get("nonce");
		assertEquals(403L, client.request(WsClient.login("8003", nonce, "pw8002")).get("sts"));
		assertEquals(401L, client.request(WsClient.login("8003", "stale", "pw8003")).get("sts"));
		// The same nonce still works after the failed attempts above, so a failure does not use it
		// up.
		assertEquals(200L, client.request(WsClient.login("8003", nonce, "pw8003")).get("sts"));
	}

	@Test
	void aBuddySeesTheOthersPresenceAndASubscriberItsStatus() throws Exception
	{
		WsClient a = login("8001"), b = login("8002");
		// b publishes presence first so it is online to receive a's update; ex 60 keeps it
		// available for the test.
		b.request("{\"type\":1,\"uid\":\"8002\",\"ex\":60}");
		a.request("{\"type\":1,\"uid\":\"8001\",\"ex\":60,\"av\":2,\"nt\":\"in a meeting\"}");
		// Presence arrives as a type 6 message whose body is an array of rows; only the first row
		// is read.
		JSONObject row = (JSONObject) ((JSONArray) b.next("type", 6).get("body")).get(0);
		assertEquals("8001", row.get("uid"));
		assertEquals("open", row.get("sts"));
		assertEquals("in a meeting", row.get("nt"));

		// Sent without awaiting a status; the answer is read as the next type 6 message, which
		// also carries the profile picture.
		b.socket.sendText("{\"type\":2,\"uid\":\"8002\",\"to\":\"8001\"}", true);
		row = (JSONObject) ((JSONArray) b.next("type", 6).get("body")).get(0);
		assertEquals("in a meeting", row.get("nt"));
		assertEquals("picture8001", row.get("pp"));

		// Publishing with ex 0 ends a's presence, and b is told it is closed.
		a.request("{\"type\":1,\"uid\":\"8001\",\"ex\":0}");
		row = (JSONObject) ((JSONArray) b.next("type", 6).get("body")).get(0);
		assertEquals("closed", row.get("sts"));
	}

	@Test
	void aMessageReachesTheOtherClientAndIsStored() throws Exception
	{
		WsClient a = login("8001"), b = login("8002");
		b.request("{\"type\":1,\"uid\":\"8002\",\"ex\":60}");
		String cid = "m8001-" + System.nanoTime();
		assertEquals(200L, a.request("{\"type\":100,\"uid\":\"8001\",\"to\":\"8002\",\"cid\":\"" + cid + "\",\"ts\":1000,\"sub\":\"IM\",\"body\":\"hello\"}").get("sts"));
		assertEquals("hello", b.next("cid", cid).get("body"));
		// Storage happens after delivery, so the history row is polled for until it appears.
		assertTrue(Db.waitFor(() -> stored("select imhMessage from vbIMMessageHistory where imhTerCallID = ? and imhOrgClientID = 8001 and imhTerClientID = 8002", cid, "hello")));
	}

	@Test
	void aKeyUploadIsStored() throws Exception
	{
		WsClient a = login("8001");
		assertEquals(200L, a.request("{\"type\":51,\"uid\":\"8001\",\"idk\":\"identity\",\"sig\":\"signature\",\"spk\":\"prekey\"}").get("sts"));
		// A device row is written for the uploader with the signed prekey from "spk".
		assertEquals("prekey", Db.value("select signedPreKey from userDevices where pinAccountID = 8001"));
	}

	static boolean stored(String sql, Object key, Object value)
	{
		try {
			// Comparing from the expected value means a missing row gives false rather than an
			// exception.
			return value.equals(Db.value(sql, key));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
