/*
 * Checks push for calls to an app user who is offline. 13203 registers with an X-Push-URL, which
 * must be stored, then unregisters, so the INVITE from 13201 can only be pushed. The log row for
 * the call must carry the stored URL and a Call-ID that begins with the test's, and a second row
 * of another type must follow while nobody answers.
 */
package presence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramSocket;

import org.junit.jupiter.api.Test;

import pin.PinRepository;
import testsupport.Db;
import testsupport.SwitchCall;

/**
 * PIN 13201 calls the app user 13203, who registered with a push URL from 16342 and went offline:
 * the call, and later the missed call, are written to vbPushNotificationLog.
 */
class PushCallTest
{
	@Test
	void callToAnOfflineAppUserIsPushedThenReportedMissed() throws Exception
	{
		long now = System.currentTimeMillis();
		Db.execute("replace into vbClient(clAccountID, clPassword, clLastModificationTime) values(13203, 'pw', ?)", now);
		Db.execute("replace into vbPin(pinAccountID, pinNO, pinFirstUseTime, pinLastModificationTime) values(13203, '13203', ?, ?)", now, now);
		// Removes an old URL so the later wait shows the registration stored it.
		Db.execute("delete from vbPushNotificationURL where pnUserName = '13203'");
		SwitchCall call = new SwitchCall(16300, 13201, "0139921", "");
		assertTrue(Db.waitFor(() -> PinRepository.getInstance().getPinByPinNO("13203") != null));

		DatagramSocket app = SwitchCall.socket(16342);
		assertTrue(call.register(app, "13203", "Expires: 3600\r\nX-Push-URL: FT;IOS;token13203\r\n").startsWith("SIP/2.0 200"));
		assertTrue(Db.waitFor(() -> Db.valueOrNull("select pnURL from vbPushNotificationURL where pnUserName = '13203'") != null));
		// Expires 0 removes the registration and leaves only the push URL.
		assertTrue(call.register(app, "13203", "Expires: 0\r\n").startsWith("SIP/2.0 200"));

		String callID = "push-" + System.nanoTime();
		call.send(call.phone, call.request("INVITE", "13203", callID, 1, SwitchCall.SDP, ""));
		// The terminating Call-ID is matched by prefix, since it begins with the Call-ID the phone
		// sent.
		String log = "select pnURL from vbPushNotificationLog where pnToUser = '13203' and pnFromUser = '13201' and pnType = 0 and pnTerCallID like '" + callID + "%'";
		assertTrue(Db.waitFor(() -> Db.valueOrNull(log) != null));
		assertEquals("FT;IOS;token13203", Db.value(log));
		// unanswered, it is reported as missed (PinTimer)
		assertTrue(Db.waitFor(() -> Db.valueOrNull(log.replace("pnType = 0", "pnType = 7")) != null));
	}
}
