/*
 * Runs a Diameter credit-control server as a separate Java process on port 16185, granting 3
 * seconds per answer, and collects each request line it prints into a queue. The switch is
 * configured to ask that server for credit on calls of PIN 11011. The tests run in method-name
 * order, so the call test sees the initial, update and termination requests with request numbers
 * 0, 1 and 2. The refusal test then stops the server and expects the next call to get no grant.
 */
package externalDiameter.cca;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import testsupport.SwitchCall;

/**
 * With externalAuthType=2 the calls of PIN 11011 ask the Diameter stand-in
 * (stubs/DiameterCreditControlServer.java on 127.0.0.1:16185, granting 3 seconds) for credit.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class DiameterCreditControlCallTest
{
	/**
	 * Child process handle; it is destroyed by the shutdown hook and by the refusal test.
	 */
	static Process server;
	/**
	 * Printed server lines after the first, in arrival order; filled by the reader thread and
	 * drained by the tests with timed polls.
	 */
	static LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<String>();
	static SwitchCall call;

	@BeforeAll
	static void start() throws Exception
	{
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/DiameterCreditControlServer.java", "16185", "3").start();
		// Stops the child process when the JVM exits, even if the refusal test never runs.
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// Blocks until the server prints its first line, so it is listening before the switch is
		// configured; that line is not queued as a request.
		out.readLine();
		Thread reader = new Thread(() -> {
			try {
				out.lines().forEach(requests::add);
			} catch (Exception e) {
				// the stand-in was stopped
			}
		});
		// Daemon, so a reader blocked on the child's output never keeps the JVM alive.
		reader.setDaemon(true);
		reader.start();
		call = new SwitchCall(16150, 11011, "71102", "externalAuthType=2\ndiameterServerIPAndPort=127.0.0.1:16185\n");
	}

	@Test
	void callEndsWhenTheGrantedTimeIsUsedAndTheSessionIsTerminated() throws Exception
	{
		// The nanoTime suffix makes the Call-ID unique, so the session pattern below matches only
		// this call.
		String callID = "diameter-" + System.nanoTime();
		// connect returns the INVITE the gateway received; its Call-ID names the terminating leg,
		// which the switch's BYE will carry.
		String terCallID = SwitchCall.header(call.connect("711020001", callID), "Call-ID");
		long connected = System.currentTimeMillis();
		// poll returns null after 5 s, so a missing request fails the test with an exception
		// instead of hanging.
		assertTrue(requests.poll(5, TimeUnit.SECONDS).matches("CCR type=1 number=0 used=0 session=.*" + callID + ".*"));
		// the update grants 3 seconds more, too short for a lease: the call ends when the first grant is used
		assertTrue(requests.poll(5, TimeUnit.SECONDS).startsWith("CCR type=2 number=1 "));
		String bye = SwitchCall.expect(call.gateway, "BYE ", terCallID);
		long duration = System.currentTimeMillis() - connected;
		// With a 3 s grant the BYE should come about 3000 ms after connect; the window allows 2500
		// to 5000 ms.
		assertTrue(duration > 2500 && duration < 5000, "" + duration);
		call.send(call.gateway, call.response(bye, "200 OK", ""));
		bye = SwitchCall.expect(call.phone, "BYE ", callID);
		call.send(call.phone, call.response(bye, "200 OK", ""));
		// The termination request reports the whole 3 seconds used.
		assertTrue(requests.poll(5, TimeUnit.SECONDS).matches("CCR type=3 number=2 used=3 session=.*" + callID + ".*"));
	}

	@Test
	void withoutAGrantTheCallIsRefused() throws Exception
	{
		// runs last: with the server gone the initial request gets no grant
		server.destroy();
		// Waits for the process to exit, so the INVITE below cannot reach a live server.
		server.waitFor();
		String callID = "refused-" + System.nanoTime();
		call.send(call.phone, call.request("INVITE", "711020002", callID, 1, "", ""));
		SwitchCall.expect(call.phone, "SIP/2.0 403", callID);
	}
}
