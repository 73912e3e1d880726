/*
 * Runs one prepaid call through the switch with setting 64 at 1 and checks that it ends when the
 * balance runs out and is billed for it. The balance and rate SwitchCall wrote are changed
 * afterwards, touched, and awaited in the caches before dialing; the old setting comes back in
 * finally.
 */
package timers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import billing.RateRepository;
import client.ClientRepository;
import testsupport.Db;
import testsupport.SwitchCall;

/**
 * A prepaid call of PIN 13001 with 90 to spend at 60 a minute, leases of one minute (key 64).
 */
class CallAuthorizationTimerTest
{
	@Test
	void leaseIsExtendedWhileTheBalanceLastsThenTheCallIsEndedAndBilled() throws Exception
	{
		Object lease = Db.setting(64, "1");
		try {
			SwitchCall call = new SwitchCall(16350, 13001, "0139901", "");
			Db.execute("update vbClientBalance set cbBalance = 90, cbLastModificationTime = ? where cbAccountID = 13001", System.currentTimeMillis());
			Db.execute("update vbRate set ratePerMin = 60, rateLastModificationTime = ? where rateID = 13001", System.currentTimeMillis());
			Db.touch("vbClientBalance");
			Db.touch("vbRate");
			// Dialing earlier could run on SwitchCall's balance of 100 and rate of 0.5 still held
			// in the caches.
			assertTrue(Db.waitFor(() -> ClientRepository.getInstance().getClient(13001).getBalance() == 90
					&& RateRepository.getInstance().getRateByID(13001).ratePerMin == 60));

			String callID = "lease-" + System.nanoTime();
			// The gateway's INVITE carries the terminating leg's own Call-ID, which is what the
			// BYE the gateway gets names.
			String terCallID = SwitchCall.header(call.connect("01399010001", callID), "Call-ID");
			long connected = System.currentTimeMillis();
			// the first lease (60 s) is followed by the 30 s still paid for, then the call ends
			call.gateway.setSoTimeout(100000);
			SwitchCall.expect(call.gateway, "BYE ", terCallID);
			long ended = System.currentTimeMillis() - connected;
			// 90 at 60 a minute buys 1.5 minutes, so 90 s, allowed two seconds either side.
			assertTrue(ended > 88000 && ended < 92000, "ended after " + ended);
			SwitchCall.expect(call.phone, "BYE ", callID);

			// The CDR table is per period: current milliseconds divided by 2592000000, the
			// milliseconds in 30 days.
			String table = "vbSuccessfulCDR_" + System.currentTimeMillis() / 2592000000L;
			assertTrue(Db.waitFor(() -> cdr(table, callID) != null));
			assertEquals(703, cdr(table, callID));
			double billed = ((Number) Db.value("select orgBilledAmount from " + table + " where acctSessionID like ?", "%" + callID + "%")).doubleValue();
			assertTrue(billed >= 90 && billed <= 91, "billed " + billed);
			assertTrue(Db.waitFor(() -> ClientRepository.getInstance().getClient(13001).getBalance() == 90 - billed));
		} finally {
			Db.restoreSetting(64, lease);
		}
	}

	/**
	 * The call's disconnect cause as an Integer, or null while its row or the period's table does
	 * not exist yet.
	 */
	static Object cdr(String table, String callID)
	{
		Object cause = Db.valueOrNull("select disconnectCauseCode from " + table + " where acctSessionID like ?", "%" + callID + "%");
		return cause == null ? null : ((Number) cause).intValue();
	}
}
