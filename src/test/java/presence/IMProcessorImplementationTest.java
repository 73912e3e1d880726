/*
 * Tests SIP MESSAGE handling through the switch that SipPhone starts: delivery and status reports
 * to an online user, push and storage for an offline one, refusal of an unknown one, and NOTIFY
 * retransmission. Each phone binds its own port and none is closed, so every test uses fresh
 * ports. Delivery states are read through count from vbIMMessageHistory, keyed by the Call-ID of
 * the message the recipient received.
 */
package presence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.Db;
import testsupport.SwitchCall;

/**
 * SIP MESSAGE between phones 7001-7005 (ports 15701-15706) through the switch on 15700.
 */
class IMProcessorImplementationTest
{
	@BeforeAll
	static void start() throws Exception
	{
		SipPhone.startSwitch();
		SipPhone.accounts(7001, 7002, 7003, 7004, 7005);
	}

	@Test
	void messageToAnOnlineUserIsDeliveredStoredReportedDeliveredThenSeenAndInTheHistory() throws Exception
	{
		SipPhone a = new SipPhone("7001", 15701), b = new SipPhone("7002", 15702);
		a.publish();
		b.publish();
		// Call-IDs from nanoTime keep the rows of earlier runs apart.
		a.send(a.request("MESSAGE", "7002", "m" + System.nanoTime(), "X-Time-Stamp: 1000\r\n", "hello"));
		a.receive("SIP/2.0 200", "MESSAGE");
		String message = b.receive("MESSAGE", "hello");
		assertTrue(message.contains("From: <sip:7001@") && message.contains("X-Time-Stamp: 1000"), message);
		String terCallID = SwitchCall.header(message, "Call-ID");
		b.ok(message);
		// The report to the sender carries X-IM-Status 1, comes from 7002 and repeats the original
		// timestamp 1000.
		a.ok(a.receive("MESSAGE", "X-IM-Status: 1", "From: <sip:7002@", "X-Time-Stamp: 1000"));
		assertTrue(Db.waitFor(() -> status(terCallID) == IMProcessor.STATUS_ACKNOWLEDGED));

		// The read report is sent under the delivered message's Call-ID, the same key the history
		// row is checked by.
		b.send(b.request("MESSAGE", "7001", terCallID, "X-IM-Status: 4\r\n", ""));
		b.receive("SIP/2.0 200", terCallID);
		a.ok(a.receive("MESSAGE", "X-IM-Status: 4", "From: <sip:7002@", "X-Time-Stamp: 1000"));
		assertTrue(Db.waitFor(() -> status(terCallID) == IMProcessor.STATUS_READ_ACKNOWLEDGED));

		// A history request returns the stored message, again under its Call-ID, now with status
		// 5.
		b.send(b.request("MESSAGE", "7001", "h" + System.nanoTime(), "X-IM-History: 0\r\n", ""));
		assertTrue(b.receive("MESSAGE", "Call-ID: " + terCallID).contains("X-IM-Status: 5"));
	}

	@Test
	void messageToAnOfflineUserIsPushedStoredAndDeliveredAfterItsNextPublish() throws Exception
	{
		// The push URL row must be loaded before the message is sent; 7003 does not publish until
		// later, so it is offline.
		Db.execute("replace into vbPushNotificationURL(pnID, pnUserName, pnURL, pnLastModificationTime) values(7003, '7003', 'FT;IOS;t7003', ?)", System.currentTimeMillis());
		Db.touch("vbPushNotificationURL");
		assertTrue(Db.waitFor(() -> PushNotificationRepository.getInstance().getPushNotificationURLByUser("7003") != null));
		SipPhone a = new SipPhone("7001", 15703), c = new SipPhone("7003", 15704);
		a.publish();
		// The unique text lets the log and history counts find only this run's rows.
		String text = "later" + System.nanoTime();
		a.send(a.request("MESSAGE", "7003", "m" + System.nanoTime(), "X-Time-Stamp: 2000\r\n", text));
		a.receive("SIP/2.0 200", "MESSAGE");
		assertTrue(Db.waitFor(() -> count("select count(*) from vbPushNotificationLog where pnToUser = '7003' and pnMessage = ?", text) == 1));
		assertEquals(1, count("select count(*) from vbIMMessageHistory where imhTerClientID = 7003 and imhDeliveryStatus = 0 and imhMessage = ?", text));

		// Publishing brings 7003 online, and the stored message is delivered to it then.
		c.publish();
		c.ok(c.receive("MESSAGE", text));
		a.ok(a.receive("MESSAGE", "X-IM-Status: 1", "From: <sip:7003@", "X-Time-Stamp: 2000"));
	}

	@Test
	void anUnknownRecipientIsRefused() throws Exception
	{
		SipPhone a = new SipPhone("7001", 15705);
		a.send(a.request("MESSAGE", "7999", "m" + System.nanoTime(), "", "nobody"));
		a.receive("SIP/2.0 404", "MESSAGE");
	}

	@Test
	void anUnansweredNotifyIsRetransmitted() throws Exception
	{
		SipPhone d = new SipPhone("7004", 15706), e = new SipPhone("7005", 15707);
		d.publish();
		e.publish();
		// e subscribes to d's presence and never answers the NOTIFY, so the same Call-ID must
		// arrive a second time.
		e.send(e.request("SUBSCRIBE", "7004", "s" + System.nanoTime(), "Event: presence\r\nExpires: 60\r\n", ""));
		String callID = SwitchCall.header(e.receive("NOTIFY", "sip:7004@"), "Call-ID");
		e.receive("NOTIFY", "Call-ID: " + callID);
	}

	static int status(String terCallID)
	{
		return count("select imhDeliveryStatus from vbIMMessageHistory where imhTerCallID = ?", terCallID);
	}

	static int count(String sql, Object... params)
	{
		try {
			Object value = Db.value(sql, params);
			// A query that finds no row gives -1, so a waitFor on a status stays false until the
			// row exists.
			return value == null ? -1 : ((Number) value).intValue();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
