/*
 * Starts the WebSocket message and video-call processors behind a server, runs one conference
 * through its opening, invitation, join and leave messages, and checks the conference and member
 * rows written to the database.
 */
package conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import core.ConfigurationConstants;
import im.WSMsgProcessor;
import testsupport.Db;
import testsupport.WsClient;

/**
 * WebSocket clients on 127.0.0.1:16095 (users 10001, 10002) hold a conference of group 10500.
 */
class VideoCallMsgImplTest
{
	@BeforeAll
	static void start() throws Exception
	{
		WsClient.users(10001, 10002);
		// Closes conferences of group 10500 left open by earlier runs, by giving them an end time
		// of 1.
		Db.execute("update vbConfCall set ccCallEndTime = 1 where ccGroupID = 10500 and ccCallEndTime = 0");
		ConfigurationConstants.orgBindIPStr = "127.0.0.1";
		WSMsgProcessor.getInstance().start();
		VideoCallMsg.getInstance().start();
		WsClient.serve(16095);
	}

	/** Logs the user in and publishes its device. */
	static WsClient client(String user) throws Exception
	{
		WsClient client = new WsClient(16095).login(user);
		// Type 1 with ex 60 is the publish request; sts 200 means it was accepted.
		assertEquals(200L, client.request("{\"type\":1,\"uid\":\"" + user + "\",\"ex\":60}").get("sts"));
		return client;
	}

	@Test
	void aConferenceIsJoinedAndLeftByAnotherAndEnds() throws Exception
	{
		WsClient a = client("10001"), b = client("10002");
		// Type 200 opens the conference with 10002 as member, who then receives a type 201 message
		// from 10001.
		assertEquals(200L, a.request("{\"type\":200,\"uid\":\"10001\",\"gid\":10500,\"mem\":[\"10002\"],\"video\":1}").get("sts"));
		assertEquals("10001", b.next("type", 201).get("from"));
		assertEquals(200L, b.request("{\"type\":203,\"uid\":\"10002\",\"gid\":10500,\"video\":1}").get("sts"));
		assertEquals(203L, a.next("type", 206).get("notifyType"));
		assertEquals(200L, b.request("{\"type\":204,\"uid\":\"10002\",\"gid\":10500}").get("sts"));
		// After the leave, 10001 gets two type 206 notices, notifyType 204 and then 205.
		assertEquals(204L, a.next("type", 206).get("notifyType"));
		assertEquals(205L, a.next("type", 206).get("notifyType"));

		// The newest conference of group 10500 started by 10001 is the one just held.
		Object conf = Db.value("select max(ccID) from vbConfCall where ccGroupID = 10500 and ccInitiatorID = 10001");
		assertTrue((Long) Db.value("select ccCallEndTime from vbConfCall where ccID = ?", conf) >= (Long) Db.value("select ccCallStartTime from vbConfCall where ccID = ?", conf));
		assertTrue((Long) Db.value("select ccCallStartTime from vbConfCall where ccID = ?", conf) > 0);
		// Member status 2 is checked for both sides, the joined member picked out by
		// ccdMemberJoinedType 1.
		assertEquals(2, Db.value("select ccdMemberStatus from vbConfCallDetails where ccdConfID = ? and ccdMemberID = 10002 and ccdMemberJoinedType = 1", conf));
		assertEquals(2, Db.value("select ccdMemberStatus from vbConfCallDetails where ccdConfID = ? and ccdMemberID = 10001", conf));
	}
}
