/*
 * Prices calls with BillGenerator against two rates of plan 1002, 880 at 0.6 a minute in 1 s
 * pulses and 88017 at 1.2 a minute in 6 s pulses, and checks how an unknown account is reported.
 * Configuration keys 26 and 36 are set for the test, and finally restores them from the values
 * Db.setting returned.
 */
package billing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import client.ClientRepository;
import com.zenratix.utils.RadiusConfiguration;
import testsupport.Db;

class BillGeneratorTest
{
	@Test
	void callIsBilledByLongestPrefixWithPulseAndRoundingAndMissingRateIsReported() throws Exception
	{
		ClientRepository.getInstance();
		RateRepository.getInstance();
		RadiusConfiguration configuration = RadiusConfiguration.getInstance();
		long now = System.currentTimeMillis();
		Db.execute("replace into vbClient(clAccountID, clCustomerID, clRatePlanID, clLastModificationTime) values(1002, 'c1002', 1002, ?)", now);
		Db.execute("replace into vbRate(rateID, rateRatePlanID, rateDestCode, ratePerMin, ratePulse, rateLastModificationTime) values(1002, 1002, '880', 0.6, 1, ?), (1003, 1002, '88017', 1.2, 6, ?)", now, now);
		Object floor = Db.setting(26, "0"), notRoundedUp = Db.setting(36, "600");
		Db.touch("vbClient");
		Db.touch("vbRate");
		try {
			// Waiting for the value of key 36 makes sure the configuration has reloaded before any
			// price is computed.
			assertTrue(Db.waitFor(() -> "600".equals(configuration.getConfigurationValue(36)) && ClientRepository.getInstance().getClient(1002) != null
					&& RateRepository.getInstance().getRateByID(1003) != null));
			BillGenerator generator = new BillGenerator();

			// 60.5 s: the 500 ms are under the 600 ms not rounded up, 60 s are 10 pulses of 6 s
			BillDTO bill = generator.getBillInformation(1002, 1002, "99#", "", "99#8801712345678", "8802345", -1, "127.0.0.1", 0, 60500, false);
			assertEquals("88017", bill.getOrgDestinationCode());
			assertEquals(1003, bill.getOrgRateID());
			assertEquals(60, bill.getOriginatingBillDuration());
			assertEquals(1.2, bill.getOriginatingBillAmount(), 1e-9);
			assertEquals("880", bill.getTerDestinationCode());
			assertEquals(60, bill.getTerminatingBillDuration());
			assertEquals(0.6, bill.getTerminatingBillAmount(), 1e-9);

			// 60.7 s are rounded up to 61 s, which are billed as 66 s
			bill = generator.getTerminatingBillInformation(1002, "", "8801712345678", 0, 60700, "127.0.0.1", -1);
			// 1.32 is 66 s at 0.02 a second.
			assertEquals(66, bill.getTerminatingBillDuration());
			assertEquals(1.32, bill.getTerminatingBillAmount(), 1e-9);

			bill = generator.getBillInformation(1002, 1999, "", "", "4412345", "4412345", -1, "127.0.0.1", 0, 1000);
			assertTrue(bill.isOriginatingMissing());
			assertTrue(bill.isTerminatingMissing());
			// Given 1002 as its last argument, the terminating price for the unknown account 1999
			// is found.
			assertFalse(generator.getTerminatingBillInformation(1999, "", "4412345", 0, 1000, "127.0.0.1", 1002).isTerminatingMissing());
		} finally {
			Db.restoreSetting(26, floor);
			Db.restoreSetting(36, notRoundedUp);
		}
	}
}
