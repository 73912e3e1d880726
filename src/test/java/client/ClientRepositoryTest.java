/*
 * Writes client 1001 with a balance and a caller ID, then checks that ClientRepository and
 * CallerIDRepository return them after reloading and that the total limit follows a later balance
 * change.
 */
package client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import testsupport.Db;

class ClientRepositoryTest
{
	@Test
	void clientIsFoundByAccountAndCallerIDAfterReloadAndFollowsItsBalance() throws Exception
	{
		ClientRepository clients = ClientRepository.getInstance();
		CallerIDRepository callerIDs = CallerIDRepository.getInstance();
		long now = System.currentTimeMillis();
		// new values on every run, so that only a reload finds them
		String customerID = "c" + now, callerID = "88010" + now % 100000;
		Db.execute("replace into vbClient(clAccountID, clCustomerID, clCreditLimit, clLastModificationTime) values(1001, ?, 5, ?)", customerID, now);
		Db.execute("replace into vbClientBalance(cbAccountID, cbBalance, cbLastModificationTime) values(1001, 10, ?)", now);
		Db.execute("replace into vbCallerID(ciID, ciCallerIDCode, ciAccountID, ciLastModificationTime) values(1001, ?, 1001, ?)", callerID, now);
		Db.touch("vbClient");
		Db.touch("vbCallerID");

		assertTrue(Db.waitFor(() -> clients.getClient(1001) != null && customerID.equals(clients.getClient(1001).getCustomerID())
				&& callerIDs.getAccountID(callerID) == 1001));
		ClientDTO client = clients.getClient(1001);
		// Total limit is credit limit plus balance: 5 + 10 = 15.
		assertEquals(15.0, client.getTotalLimit());
		// The caller ID is also found starting from its account.
		assertEquals(callerID, callerIDs.getLastCallerID(1001));

		Db.execute("update vbClientBalance set cbBalance = 4, cbLastModificationTime = ? where cbAccountID = 1001", System.currentTimeMillis());
		Db.touch("vbClientBalance");
		// The ClientDTO fetched earlier is itself updated, to balance 4 and limit 5 + 4 = 9,
		// without calling getClient again.
		assertTrue(Db.waitFor(() -> client.getBalance() == 4.0 && client.getTotalLimit() == 9.0));
	}
}
