/*
 * Exercises group chat across three SIP phones that talk to the switch. Phone 7011 creates group
 * 7010 with a MESSAGE that carries action 1 and the member list as its body. Phone 7012 has
 * published, so it gets an action-0 notice with the same list, and its action-6 reply clears its
 * pending-notification row. Phone 7013 publishes only afterwards, then receives the notice and
 * keeps one pending row because it never answers. A MESSAGE addressed to 7010 is then fanned out
 * to both other members.
 */
package registrar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import presence.SipPhone;
import testsupport.Db;

/**
 * Group 7010 of 7011-7013 (phones on 15711-15713), through the switch on 15700.
 */
class GroupChatUpdaterImplementationTest
{
	@Test
	void aGroupCreatedByOneMemberReachesTheOthersAndTheirMessages() throws Exception
	{
		SipPhone.startSwitch();
		SipPhone.accounts(7011, 7012, 7013);
		// Rows from earlier runs are removed so the create request starts from a group that does
		// not exist.
		Db.execute("delete from vbGroupChat where gcID = 7010");
		Db.execute("delete from vbGroupChatDetails where gcdGroupId = 7010");
		SipPhone a = new SipPhone("7011", 15711), b = new SipPhone("7012", 15712), c = new SipPhone("7013", 15713);
		a.publish();
		b.publish();
		a.send(a.request("MESSAGE", "7011", "g" + System.nanoTime(), "X-Group-Action: 1\r\nX-Group-ID: 7010\r\nX-Group-Name: Team\r\nX-Time-Stamp: 5000\r\n",
				"7011,7012,7013"));
		a.receive("SIP/2.0 200", "MESSAGE");
		String created = b.receive("MESSAGE", "X-Group-ID: 7010");
		assertTrue(created.contains("From: <sip:7011@") && created.contains("X-Group-Action: 0") && created.contains("X-Group-Name: Team")
				&& created.endsWith("\r\n\r\n7011,7012,7013"), created);
		b.send(b.request("MESSAGE", "7011", "r" + System.nanoTime(), "X-Group-Action: 6\r\nX-Group-ID: 7010\r\nX-Time-Stamp: 5000\r\n", ""));
		b.receive("SIP/2.0 200", "MESSAGE");
		assertTrue(Db.waitFor(() -> pending(7012) == 0));

		c.publish();
		// The notice reaches 7013 only after it publishes, so creation left it queued for a member
		// that had not published.
		assertTrue(c.receive("MESSAGE", "X-Group-Action: 0").contains("X-Group-ID: 7010"));
		assertEquals(1, pending(7013));

		a.send(a.request("MESSAGE", "7010", "m" + System.nanoTime(), "X-Group-ID: 7010\r\n", "hello team"));
		assertTrue(b.receive("MESSAGE", "hello team").contains("X-Group-ID: 7010"));
		c.receive("MESSAGE", "hello team");
	}

	/**
	 * Counts the undeleted pending notifications of one member in group 7010. The checked
	 * exception is wrapped so the method can be called inside the lambda given to Db.waitFor.
	 */
	private static int pending(long member)
	{
		try {
			return ((Number) Db.value("select count(*) from vbGroupChatPendingNotification where gcpnGroupID = 7010 and gcpnMemberID = ? and gcpnIsDeleted = 0",
					member)).intValue();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
