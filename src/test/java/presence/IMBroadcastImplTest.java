/*
 * Runs the IM broadcaster against one online phone: 7021 publishes, a broadcast row due now and a
 * history row for 7021 are written, and starting IMBroadcast sends the content as a SIP MESSAGE
 * from the stored caller ID. The phone's 200 must then set the recipient's delivery status and
 * mark the broadcast as sent.
 */
package presence;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import testsupport.Db;

/**
 * Broadcast 7020 from the caller ID "Operator" to 7021 (phone on 15721).
 */
class IMBroadcastImplTest
{
	@Test
	void aBroadcastRowReachesItsRecipients() throws Exception
	{
		SipPhone.startSwitch();
		SipPhone.accounts(7021);
		SipPhone phone = new SipPhone("7021", 15721);
		phone.publish();
		long now = System.currentTimeMillis();
		Db.execute("delete from vbIMBroadCastInfo where imbciID = 7020");
		Db.execute("delete from vbIMBroadCastHistory where imbchIMBroadCastInfoID = 7020");
		// The content is stored percent-encoded, Offer%20today, and must arrive decoded as Offer
		// today.
		Db.execute("insert into vbIMBroadCastInfo(imbciID, imbciFromCallerID, imbciMessageContent, imbciSendingTime, imbciExpireTime) values(7020, 'Operator', 'Offer%20today', ?, ?)",
				now - 1000, now + 60000);
		Db.execute("insert into vbIMBroadCastHistory(imbchIMBroadCastInfoID, imbchTerClientID) values(7020, 7021)");
		IMBroadcast.getInstance().start();

		String message = phone.receive("MESSAGE", "Offer today");
		assertTrue(message.contains("From: <sip:Operator@"), message);
		phone.ok(message);
		assertTrue(Db.waitFor(() -> IMProcessorImplementationTest.count("select count(*) from vbIMBroadCastHistory where imbchIMBroadCastInfoID = 7020 and imbchDeliveryStatus = 1") == 1
				&& IMProcessorImplementationTest.count("select imbciBroadcastState from vbIMBroadCastInfo where imbciID = 7020") == IMBroadcast.BROADCAST_STATE_SENT));
	}
}
