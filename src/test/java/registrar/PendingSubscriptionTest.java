/*
 * Checks that a presence subscription to a number with no account becomes a buddy pair once that
 * number signs up. PIN 13301 subscribes to 13303, gets 200, and a row appears in
 * vbPendingSubscriberList_3. The test then writes client and PIN rows for 13303, touches the
 * tables and waits for PinRepository to load the PIN. It registers 13303 from a fresh socket and
 * expects buddy rows in both directions.
 */
package registrar;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramSocket;

import org.junit.jupiter.api.Test;

import pin.PinRepository;
import testsupport.Db;
import testsupport.SwitchCall;

/**
 * PIN 13301 subscribes to 13303, a number with no account yet; 13303 signs up (a new PIN's first
 * REGISTER, from 16342) and the two become buddies.
 */
class PendingSubscriptionTest
{
	@Test
	void pendingSubscriptionBecomesABuddyOnSignUp() throws Exception
	{
		// Earlier runs leave the PIN, the pending row and the buddy rows behind, so all of them
		// are cleared first.
		Db.execute("delete from vbPin where pinAccountID = 13303");
		Db.execute("delete from vbPendingSubscriberList_3 where slPinNO = '13303'");
		for (String table : new String[] { "vbBuddyList_1", "vbBuddyList_3" })
			Db.execute("delete from " + table + " where blSubscriberID in (13301, 13303)");
		SwitchCall call = new SwitchCall(16300, 13301, "0139931", "");

		call.send(call.phone, call.request("SUBSCRIBE", "13303", "sub-" + System.nanoTime(), 1, "", "Event: presence\r\nExpires: 3600\r\n"));
		SwitchCall.expect(call.phone, "SIP/2.0 200");
		assertTrue(Db.waitFor(() -> Db.rows("select count(*) from vbPendingSubscriberList_3 where slPinNO = '13303' and slSubscriberID = 13301") == 1));

		long now = System.currentTimeMillis();
		Db.execute("replace into vbClient(clAccountID, clPassword, clLastModificationTime) values(13303, 'pw', ?)", now);
		Db.execute("insert into vbPin(pinAccountID, pinNO, pinFirstUseTime, pinLastModificationTime) values(13303, '13303', ?, ?)", now, now);
		Db.touch("vbClient");
		Db.touch("vbPin");
		// The REGISTER is sent only after the repository has reloaded, so the switch handles it
		// with the new PIN known.
		assertTrue(Db.waitFor(() -> PinRepository.getInstance().getPinByPinNO("13303") != null));
		DatagramSocket app = SwitchCall.socket(16342);
		assertTrue(call.register(app, "13303", "Expires: 3600\r\n").startsWith("SIP/2.0 200"));
		// Both directions must appear: 13303 lists 13301 in vbBuddyList_3, and 13301 lists 13303
		// in vbBuddyList_1.
		assertTrue(Db.waitFor(() -> Db.rows("select count(*) from vbBuddyList_3 where blSubscriberID = 13303 and blBuddyID = 13301") == 1
				&& Db.rows("select count(*) from vbBuddyList_1 where blSubscriberID = 13301 and blBuddyID = 13303") == 1));
	}
}
