/*
 * Feeds accounting records to ActiveCall's queue and watches the vbActiveCall table. A setup
 * followed by a start with a connect time fills acConnectTime, and a stop removes the row.
 * RunningCallDropThread removes a row whose connect time is still 0 a minute after setup.
 */
package billing;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.zenratix.accounting.AccountingRequestDTO;
import core.ConfigurationConstants;
import testsupport.Db;

class ActiveCallTest
{
	static Object connectTime(String session)
	{
		// Returning the exception instead of throwing keeps the waitFor predicates from failing on
		// a query error; an exception never equals the expected value and is not null, so the wait
		// just goes on.
		try {
			return Db.value("select acConnectTime from vbActiveCall where acSessionID = ?", session);
		} catch (Exception e) {
			return e;
		}
	}

	@Test
	void callIsListedFromSetupUntilStop() throws Exception
	{
		AccountingRequestDTO setup = new AccountingRequestDTO();
		setup.Acct_Status_Type = 3;
		setup.Acct_Session_Id = "2006-" + System.nanoTime();
		setup.Called_Station_Id_In = "88017102006";
		setup.orgClientAccountID = 2006;
		setup.h323_setup_time = System.currentTimeMillis();
		ActiveCall.getInstance().activeCallDTO.offer(setup);
		// Clones keep the session ID, so all three records refer to the same row.
		AccountingRequestDTO start = setup.clone();
		start.Acct_Status_Type = 1;
		start.h323_connect_time = setup.h323_setup_time + 1000;
		ActiveCall.getInstance().activeCallDTO.offer(start);
		assertTrue(Db.waitFor(() -> Long.valueOf(start.h323_connect_time).equals(connectTime(setup.Acct_Session_Id))));

		AccountingRequestDTO stop = setup.clone();
		stop.Acct_Status_Type = 2;
		ActiveCall.getInstance().activeCallDTO.offer(stop);
		assertTrue(Db.waitFor(() -> connectTime(setup.Acct_Session_Id) == null));
	}

	@Test
	void callWithoutDialogIsDroppedAfterAMinute() throws Exception
	{
		ConfigurationConstants.orgBindIPStr = "127.0.0.1";
		String session = "2007-" + System.nanoTime();
		// Setup lies 61 s in the past with connect time 0, and the NAS address matches the
		// orgBindIPStr set above.
		Db.execute("insert into vbActiveCall(acSessionID, acCalledNumber, acNasIPAddress, acSetupTime, acConnectTime) values(?, '88017102007', '127.0.0.1', ?, 0)", session, System.currentTimeMillis() - 61000);
		RunningCallDropThread.getInstance().start();
		assertTrue(Db.waitFor(() -> connectTime(session) == null));
	}
}
