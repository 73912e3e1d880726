/*
 * Runs a TinyRadius accounting server in this JVM on loopback port 16135 and records every
 * Accounting-Request it receives into a queue. A call of PIN 11001 is connected, held for 2.5 s,
 * and hung up by the phone, with the switch's BYE answered by the gateway. Afterwards the test
 * expects a Start and then a Stop for the terminating leg's Call-ID.
 */
package externalRadius.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.tinyradius.packet.AccountingRequest;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusException;
import org.tinyradius.util.RadiusServer;

import testsupport.SwitchCall;

/**
 * With externalAuthType=1 a call of PIN 11001 to a gateway is reported to the RADIUS server
 * (TinyRadius's, on 127.0.0.1:16135): Accounting-Request Start when it connects, Stop with its
 * duration when it ends.
 */
class RadiusAccountingCallTest
{
	@Test
	void connectedCallIsReportedAtStartAndStop() throws Exception
	{
		// Written by the RADIUS server's thread and read by the test thread, hence a blocking
		// queue.
		LinkedBlockingQueue<AccountingRequest> received = new LinkedBlockingQueue<AccountingRequest>();
		RadiusServer server = new RadiusServer() {
			// Must equal the radiusSharedSecret given to the switch below.
			public String getSharedSecret(InetSocketAddress client)
			{
				return "secret11001";
			}

			// Only accounting is served, so no user password is needed.
			public String getUserPassword(String userName)
			{
				return null;
			}

			public RadiusPacket accountingRequestReceived(AccountingRequest request, InetSocketAddress client) throws RadiusException
			{
				received.add(request);
				// Records the request, then lets the base class build the normal
				// Accounting-Response.
				return super.accountingRequestReceived(request, client);
			}
		};
		server.setListenAddress(InetAddress.getLoopbackAddress());
		server.setAcctPort(16135);
		// In TinyRadius, start(listenAuth, listenAcct): only the accounting port is opened.
		server.start(false, true);
		SwitchCall call = new SwitchCall(16100, 11001, "71101", "externalAuthType=1\nradiusAcctPort=16135\nradiusSharedSecret=secret11001\n");
		String callID = "radius-" + System.nanoTime();
		String terCallID = SwitchCall.header(call.connect("711010001", callID), "Call-ID");
		// Leaves about 2.5 s of connected time, which the Stop below is expected to report as 2
		// whole seconds.
		Thread.sleep(2500);
		call.send(call.phone, call.request("BYE", "711010001", callID, 2, "", ""));
		String bye = SwitchCall.expect(call.gateway, "BYE ", terCallID);
		call.send(call.gateway, call.response(bye, "200 OK", ""));

		// A null from a timed-out poll makes the assertions fail with an exception.
		AccountingRequest start = received.poll(10, TimeUnit.SECONDS);
		assertEquals(AccountingRequest.ACCT_STATUS_TYPE_START, start.getAcctStatusType());
		// The session is identified by the terminating leg's Call-ID, not the phone's.
		assertEquals(terCallID, start.getAttributeValue("Acct-Session-Id"));
		assertEquals("711010001", start.getAttributeValue("Called-Station-Id"));
		AccountingRequest stop = received.poll(10, TimeUnit.SECONDS);
		assertEquals(AccountingRequest.ACCT_STATUS_TYPE_STOP, stop.getAcctStatusType());
		assertEquals(terCallID, stop.getAttributeValue("Acct-Session-Id"));
		assertEquals("2", stop.getAttributeValue("Acct-Session-Time"));
		// Reached only when every assertion passes.
		server.stop();
	}
}

