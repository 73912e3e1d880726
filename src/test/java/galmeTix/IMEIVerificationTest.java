package galmeTix;

import org.junit.jupiter.api.Test;

import testsupport.Db;
import testsupport.SwitchCall;

/**
 * With imeiVerification=yes, calls of PIN 13401 from a device whose IMEI (X-IMEI) is not allowed
 * are refused; a master IMEI (vbMasterIMEI) may call, and so may one vbGalmeTix lists for 13401.
 */
class IMEIVerificationTest
{
	@Test
	void callFromADeviceNotAllowedIsRefusedAndFromAnAllowedOneRouted() throws Exception
	{
		// the switch keeps X-IMEI only with multiterminality (key 120, read at start)
		Object multiterminality = Db.setting(120, "1");
		// insert ignore keeps a row an earlier run left behind. This master IMEI is the one the
		// second INVITE sends, and vbGalmeTix does not list it.
		Db.execute("insert ignore into vbMasterIMEI values ('350000000013401')");
		// PIN 13401 lists IMEI ...13402. The row for 13402 lists ...13403, which the last INVITE
		// then sends from 13401.
		Db.execute("replace into vbGalmeTix values (13401, '13401', '350000000013402', 0), (13402, '13402', '350000000013403', 0)");
		try {
			SwitchCall call = new SwitchCall(16300, 13401, "0139941", "imeiVerification=yes\n");
			// Each refused INVITE gets its own Call-ID, so the expected 403 can only match the
			// answer to that request.
			String refused = "imei-" + System.nanoTime();
			call.send(call.phone, call.request("INVITE", "01399410001", refused, 1, SwitchCall.SDP, "X-IMEI: 350000000013499\r\n"));
			SwitchCall.expect(call.phone, "SIP/2.0 403", refused);
			call.send(call.phone, call.request("INVITE", "01399410002", "imei-" + System.nanoTime(), 1, SwitchCall.SDP, "X-IMEI: 350000000013401\r\n"));
			SwitchCall.expect(call.gateway, "INVITE sip:01399410002@");
			// an IMEI that vbGalmeTix lists for the caller's number may call, one listed for another number may not
			call.send(call.phone, call.request("INVITE", "01399410003", "imei-" + System.nanoTime(), 1, SwitchCall.SDP, "X-IMEI: 350000000013402\r\n"));
			SwitchCall.expect(call.gateway, "INVITE sip:01399410003@");
			String other = "imei-" + System.nanoTime();
			call.send(call.phone, call.request("INVITE", "01399410004", other, 1, SwitchCall.SDP, "X-IMEI: 350000000013403\r\n"));
			SwitchCall.expect(call.phone, "SIP/2.0 403", other);
		} finally {
			// Runs even when an expectation fails, so later tests find key 120 as it was.
			Db.restoreSetting(120, multiterminality);
		}
	}
}
