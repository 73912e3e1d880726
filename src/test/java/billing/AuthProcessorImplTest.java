/*
 * Drives AuthProcessorImpl through authorisation, leases and billing against rows it writes
 * itself. The accounts are written once, then the test waits until the client, rate and route
 * repositories all show them. Each test builds a Dialog with call and reads the reserved amount
 * from the static leaseAmountByAccountID map. release clears that map after every test, so leases
 * do not add up across tests. leaseTimeAtonce is 420 s for the whole class and is put back
 * afterwards.
 */
package billing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import callroute.RouteRepository;
import client.ClientRepository;
import com.zenratix.accounting.RateAndLeaseDetailsDTO;
import core.ConfigurationConstants;
import state.Dialog;
import testsupport.Db;
import util.ByteArray;

/**
 * Authorisation, leases and billing of calls to 4499...: client 4001 (balance 10, 0.6 per 60 s in
 * pulses of 7 s), client 4003 with nothing to spend, client 4004 with no rate for 4499, client
 * 4005 blocked, carrier 4002 reached by route 4001.
 */
class AuthProcessorImplTest
{
	static final AuthProcessorImpl auth = new AuthProcessorImpl();
	/**
	 * Read when the class is loaded, before accounts changes it, so restore can put back the
	 * configured value.
	 */
	static final int leaseTimeAtonce = ConfigurationConstants.leaseTimeAtonce;

	@BeforeAll
	static void accounts() throws Exception
	{
		ConfigurationConstants.leaseTimeAtonce = 420;
		long now = System.currentTimeMillis();
		for (long account = 4001; account <= 4005; account++) {
			// Only 4005 is blocked; each account gets a rate plan numbered like itself.
			Db.execute("replace into vbClient(clAccountID, clCustomerID, clRatePlanID, clBlocked, clLastModificationTime) values(?, ?, ?, ?, ?)", account, "c" + account, account, account == 4005, now);
			Db.execute("replace into vbClientBalance(cbAccountID, cbBalance, cbLastModificationTime) values(?, ?, ?)", account, account == 4003 ? 0 : 10, now);
			// Each plan holds one rate at 0.6 per 60 s in 7 s pulses, that is 0.01 a second and
			// 0.07 a pulse; 4004's rate is for 5599, so its 4499 call finds none.
			Db.execute("replace into vbRate(rateID, rateRatePlanID, rateDestCode, ratePerMin, rateMinInSecond, ratePulse, rateLastModificationTime) values(?, ?, ?, 0.6, 60, 7, ?)", account, account, account == 4004 ? "5599" : "4499", now);
		}
		Db.execute("replace into vbRoute(rtID, rtclAccountID, rtPrefix, rtIP, rtPort, rtLastModificationTime) values(4001, 4002, '9#', '127.0.0.1', 15400, ?)", now);
		Db.touch("vbClient");
		Db.touch("vbRate");
		Db.touch("vbRoute");
		assertTrue(Db.waitFor(() -> ClientRepository.getInstance().getClient(4005) != null && RateRepository.getInstance().getRateByID(4004) != null
				&& RouteRepository.getInstance().getRouteDTOByID(4001) != null));
	}

	@AfterAll
	static void restore()
	{
		ConfigurationConstants.leaseTimeAtonce = leaseTimeAtonce;
	}

	@AfterEach
	void release()
	{
		for (long account = 4001; account <= 4004; account++)
			AuthProcessor.leaseAmountByAccountID.remove(account);
	}

	static Dialog call(long account, String number)
	{
		Dialog d = new Dialog(null);
		d.m_orgClientID = account;
		d.m_orgDialedNumber = number;
		d.m_ORGIpAddress = "127.0.0.1";
		// A distinct key per account and number, which also keys rateInfoByOriginatingKey.
		d.orgTableKey = new ByteArray(("auth-test-" + account + number).getBytes());
		return d;
	}

	static double lease(long account)
	{
		return AuthProcessor.leaseAmountByAccountID.get(account).getLeaseAmount();
	}

	@Test
	void authorisedCallGetsCarrierRouteRatesAndFirstLease() throws Exception
	{
		Dialog d = call(4001, "4499004001");
		auth.checkAuthorization(d);
		assertEquals(1, d.authResult);
		RouteInfoDTO route = d.m_Routes.stream().filter(r -> r.routeID == 4001).findFirst().get();
		assertEquals("9#4499004001", route.dialedNumber);
		assertEquals("127.0.0.1", route.TerminatingIP);
		assertEquals(15400, route.TerminatingPort);
		assertEquals(4002, route.terminatingClientAccountID);
		// Rate 4002 is the carrier's own, as its plan number equals its account number.
		assertEquals(4002, route.terRateID);
		assertEquals(0, d.m_Forwards.size());

		// Removed so the entry does not stay behind in the static map.
		ArrayList<RateAndLeaseDetailsDTO> rates = AuthProcessor.rateInfoByOriginatingKey.remove(d.orgTableKey);
		assertEquals(4001, rates.get(0).m_rateID);
		// 420 s (60 pulses) at 0.01 per second are reserved
		assertEquals(420, d.currentLeaseDuration);
		// actualDuration is the lease in milliseconds: 420 × 1000.
		assertEquals(420000, d.actualDuration);
		assertEquals(4.2, lease(4001), 1e-9);
	}

	@Test
	void blockedClientOrClientWithoutBalanceOrRateIsRefused()
	{
		Dialog d = call(4005, "4499004005");
		auth.checkAuthorization(d);
		assertEquals(AuthProcessor.DISCONNECT_CAUSE_ACCOUNT_BLOCKED, d.authResult);

		d = call(4003, "4499004003");
		auth.checkAuthorization(d);
		assertEquals(AuthProcessor.DISCONNECT_CAUSE_BALANCE_ZERO_OR_NEGATIVE, d.authResult);

		d = call(4004, "4499004004");
		auth.checkAuthorization(d);
		assertEquals(AuthProcessor.DISCONNECT_CAUSE_RATE_NOT_FOUND, d.authResult);
		assertEquals("4499004004", d.authAndRoutingNumber);
		assertTrue(d.authFailedReason.startsWith(AuthProcessor.DISCONNECT_REASON_RATE_NOT_FOUND));
		// A refused call leaves no rate entry behind.
		assertNull(AuthProcessor.rateInfoByOriginatingKey.get(d.orgTableKey));
	}

	@Test
	void leaseShrinksWithBalanceAndCallIsBilledByPulse() throws Exception
	{
		Dialog d = call(4001, "4499204001");
		auth.checkAuthorization(d);
		assertEquals(1, d.authResult);
		double firstLease = lease(4001);
		try {
			// With balance 10 and 4.2 already leased, the remaining 5.8 still covers the full 420
			// s.
			assertEquals(420, auth.getLeaseTimeForCall(d));
			// 6.0 less the first lease of 4.2 buys 180 s, 175 s in whole pulses
			Db.execute("update vbClientBalance set cbBalance = 6, cbLastModificationTime = ? where cbAccountID = 4001", System.currentTimeMillis());
			Db.touch("vbClientBalance");
			assertTrue(Db.waitFor(() -> ClientRepository.getInstance().getClient(4001).getBalance() == 6));
			assertEquals(175, auth.getLeaseTimeForCall(d));
			d.currentLeaseDuration = 420;
			// Reserves only the shorter time, so the lease grows by 175 s × 0.01 = 1.75 to 5.95.
			auth.calculateLeaseAmount(d, false);
			assertEquals(175, d.currentLeaseDuration);
			assertEquals(firstLease + 1.75, lease(4001), 1e-9);
			// Balance 6 less 5.95 leaves 0.05, less than one 0.07 pulse, so no time remains.
			assertEquals(0, auth.getLeaseTimeForCall(d));

			// 60 s connected are 9 pulses of 7 s; what was reserved beyond 0.63 is given back
			d.m_connectTime = 1000000;
			auth.calculateBilledAmount(d, 1060000);
			RateAndLeaseDetailsDTO rate = AuthProcessor.rateInfoByOriginatingKey.get(d.orgTableKey).get(0);
			assertEquals(63, rate.m_billedDuration);
			assertEquals(0.63, rate.m_AggregateBilledAmount, 1e-9);
			// The lease now equals the billed amount alone, so both earlier reservations of 4.2
			// and 1.75 were released.
			assertEquals(0.63, lease(4001), 1e-9);
		} finally {
			// Runs even when an assertion fails: the rate entry is dropped and the balance set
			// back to 10, waiting until the repository shows it.
			AuthProcessor.rateInfoByOriginatingKey.remove(d.orgTableKey);
			Db.execute("update vbClientBalance set cbBalance = 10, cbLastModificationTime = ? where cbAccountID = 4001", System.currentTimeMillis());
			Db.touch("vbClientBalance");
			assertTrue(Db.waitFor(() -> ClientRepository.getInstance().getClient(4001).getBalance() == 10));
		}
	}
}
