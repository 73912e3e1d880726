/*
 * Tests the package and call forward short codes of PIN 14000. shortCode dials a code and waits
 * for its confirmation prompt; a real call then checks the effect: a bought package's seconds are
 * used up, and a forwarded call reaches its target and is billed to the forwarder as well. start
 * seeds a second client, 14002, with its own PIN and balance and registers it from the phone's
 * socket, so calls from 14002 can be sent on that same socket. Dialogs are built by hand, copying
 * the To of each 200 into later requests.
 */
package messageprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import client.CallForwardRepository;
import clientpackage.PackageRepository;
import core.ConfigurationConstants;
import pin.PinRepository;
import testsupport.Db;
import testsupport.SwitchCall;

/**
 * The package (9923) and call forward (9922) short codes of PIN 14000 (SIP on 127.0.0.1:16400):
 * carrier 14001 takes the numbers 99140..., PIN 14002 calls from the phone's socket too.
 */
class ShortCodeTest
{
	static SwitchCall call;

	@BeforeAll
	static void start() throws Exception
	{
		call = new SwitchCall(16400, 14000, "99140", "");
		long now = System.currentTimeMillis();
		Db.execute("replace into vbClient(clAccountID, clCustomerID, clPassword, clRatePlanID, clLastModificationTime) values(14002, '14002', 'pw', 14002, ?)", now);
		Db.execute("replace into vbClientBalance(cbAccountID, cbBalance, cbLastModificationTime) values(14002, 100, ?)", now);
		Db.execute("replace into vbPin(pinAccountID, pinNO, pinFirstUseTime, pinLastModificationTime) values(14002, '14002', ?, ?)", now, now);
		// Package 14000 costs 3 and carries 600, the value pkgUnusedSeconds must show after
		// activation.
		Db.execute("replace into vbPackage(pkID, pkType, pkPrice, pkContent, pkValidityDays, pkLastModificationTime) values(14000, 2, 3, 600, 30, ?)", now);
		Db.touch("vbClient", "vbClientBalance", "vbPin", "vbPackage");
		// Waits until the switch has loaded the PIN and the package before any short code is
		// dialed.
		assertTrue(Db.waitFor(() -> PinRepository.getInstance().getPinByPinNO("14002") != null && PackageRepository.getInstance().getPackageDTOByID(14000) != null));
		call.register(call.phone, "14002", "Expires: 3600\r\n");
		ConfigurationConstants.callForwardedShortCode = "9922";
		ConfigurationConstants.packageDialingShortCode = "9923";
	}

	@Test
	void boughtPackagePaysTheCalls() throws Exception
	{
		// Resets the balance to 100 and removes old package rows, so the checks see 100 − 3 = 97
		// and a single history row.
		Db.execute("update vbClientBalance set cbBalance = 100 where cbAccountID = 14000");
		Db.execute("delete from vbPackageHistory where pkgAccountID = 14000");
		shortCode("992314000", "153=your-package-has-been-activated 121=1 ");
		assertEquals(97.0, Db.value("select cbBalance from vbClientBalance where cbAccountID = 14000"));
		assertEquals(600, Db.value("select pkgUnusedSeconds from vbPackageHistory where pkgAccountID = 14000"));

		String callID = "package-" + System.nanoTime();
		call.connect("991400001", callID);
		// The call stays up about 1.5 s so the package has talk time to charge; after the BYE the
		// unused seconds must drop below 600.
		Thread.sleep(1500);
		call.send(call.phone, call.request("BYE", "991400001", callID, 2, "", ""));
		call.send(call.gateway, call.response(SwitchCall.expect(call.gateway, "BYE "), "200 OK", ""));
		assertTrue(Db.waitFor(() -> 600 > ((Number) value("select pkgUnusedSeconds from vbPackageHistory where pkgAccountID = 14000")).intValue()));
	}

	@Test
	void forwardedCallReachesTheTargetAndTheForwarderPaysItsLeg() throws Exception
	{
		// 9922 followed by a number turns forwarding on to that number; 9922 alone turns it off at
		// the end.
		shortCode("9922991400001", "153=call-forwarding-activated 121=1 ");
		assertTrue(Db.waitFor(() -> "991400001".equals(CallForwardRepository.getInstance().getForwardedNumber(14000))));

		// 14002 calls 14000 and is put through to 991400001
		String callID = "forward-" + System.nanoTime();
		call.send(call.phone, fromCaller("INVITE", callID, 1, SwitchCall.SDP, "<sip:14000@127.0.0.1>"));
		String invite = SwitchCall.expect(call.gateway, "INVITE sip:991400001@");
		// 181 is the SIP answer that a call is being forwarded; the phone gets it while the
		// gateway is called.
		SwitchCall.expect(call.phone, "SIP/2.0 181", callID);
		call.send(call.gateway, call.response(invite, "200 OK", SwitchCall.SDP));
		// The To of the 200 carries the switch's tag, which the ACK and BYE must repeat to belong
		// to this dialog.
		String to = SwitchCall.header(SwitchCall.expect(call.phone, "SIP/2.0 200", callID), "To");
		call.send(call.phone, fromCaller("ACK", callID, 1, "", to));
		Thread.sleep(1500);
		call.send(call.phone, fromCaller("BYE", callID, 2, "", to));
		call.send(call.gateway, call.response(SwitchCall.expect(call.gateway, "BYE "), "200 OK", ""));
		// CDR tables are named by 30-day periods since the epoch, 2592000000 ms being 30 days, so
		// time 5184000000 ms falls in vbSuccessfulCDR_2.
		String table = "vbSuccessfulCDR_" + System.currentTimeMillis() / 2592000000L;
		// The forwarded call leaves one row per originating account, 14002 for its call and 14000
		// for the forwarded leg.
		String leg = "select orgBilledAmount from " + table + " where acctSessionID like '%" + callID + "%' and orgClientAccountID = ";
		assertTrue(Db.waitFor(() -> value(leg + 14000) != null && value(leg + 14002) != null));
		assertTrue(((Number) value(leg + 14000)).doubleValue() > 0);

		shortCode("9922", "153=call-forwarding-deactivated 121=1 ");
		assertTrue(Db.waitFor(() -> CallForwardRepository.getInstance().getForwardedNumber(14000) == null));
	}

	/** The phone dials the short code, hears the prompts and hangs up. */
	static void shortCode(String number, String prompts) throws Exception
	{
		String callID = "code-" + System.nanoTime();
		call.send(call.phone, call.request("INVITE", number, callID, 1, SwitchCall.SDP, ""));
		String to = SwitchCall.header(SwitchCall.expect(call.phone, "SIP/2.0 200", callID), "To");
		// The To header is replaced by the one of the 200, so the ACK and BYE carry the switch's
		// tag.
		call.send(call.phone, call.request("ACK", number, callID, 1, "", "").replaceFirst("\r\nTo: [^\r]*", "\r\nTo: " + to));
		call.mediaLine("15 ", prompts, 15);
		call.send(call.phone, call.request("BYE", number, callID, 2, "", "").replaceFirst("\r\nTo: [^\r]*", "\r\nTo: " + to));
	}

	/** A request of 14002 to 14000 in the call. */
	static String fromCaller(String method, String callID, int cseq, String body, String to)
	{
		// request builds a message from 14000, so From is rewritten to 14002 and To to the
		// dialog's To.
		return call.request(method, "14000", callID, cseq, body, "").replace("From: <sip:14000@", "From: <sip:14002@").replaceFirst("\r\nTo: [^\r]*", "\r\nTo: " + to);
	}

	static Object value(String sql)
	{
		// Wraps the checked exception so the query can run inside the lambdas given to Db.waitFor.
		try {
			return Db.value(sql);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
