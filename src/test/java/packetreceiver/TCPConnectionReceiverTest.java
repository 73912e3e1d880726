/*
 * Checks that the TCP listener hands SIP to the same register queue as the other transports and
 * keeps each connection for the answer. A REGISTER written on a socket is taken from the queue and
 * answered through its messageReceiver, and a connection the client half-closes is closed by the
 * switch. Each test shuts its receiver down in finally so the port is freed.
 */
package packetreceiver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import queuemanager.QueueManager;

import sipmessageparser.SIPDTO;

class TCPConnectionReceiverTest
{
	@Test
	void registerOverTcpReachesTheRegistrarAndIsAnsweredOnTheConnection() throws Exception
	{
		TCPConnectionReceiver receiver = new TCPConnectionReceiver(15050);
		try (Socket socket = new Socket("127.0.0.1", 15050))
		{
			socket.getOutputStream().write(("REGISTER sip:127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/TCP 127.0.0.1:15051;branch=z9hG4bKt\r\n"
					+ "From: <sip:1001@127.0.0.1>;tag=t1\r\nTo: <sip:1001@127.0.0.1>\r\nCall-ID: tcp-15050\r\nCSeq: 1 REGISTER\r\n\r\n").getBytes());
			SIPDTO sip;
			// Other REGISTERs may already be queued, so it polls until its own Call-ID; if none
			// arrives within 5 s, poll returns null and the test fails.
			do
				sip = QueueManager.m_RegisterQueue.poll(5, TimeUnit.SECONDS);
			while (!sip.toString().contains("tcp-15050"));
			assertNull(sip.receiverSocket);

			byte[] answer = "SIP/2.0 200 OK\r\nVia: SIP/2.0/UDP 127.0.0.1:15051;branch=z9hG4bKt\r\n\r\n".getBytes();
			// The answer goes out with Via UDP but is read back with Via TCP; "UDP" and "TCP" have
			// the same length, so exactly answer.length bytes arrive.
			sip.messageReceiver.send(answer, answer.length, null, (short) 2);
			byte[] read = new byte[answer.length];
			socket.setSoTimeout(5000);
			assertEquals(read.length, socket.getInputStream().readNBytes(read, 0, read.length));
			assertTrue(new String(read).contains("Via: SIP/2.0/TCP"));
		}
		finally
		{
			receiver.shutdown();
		}
	}

	@Test
	void aConnectionTheClientClosesIsClosedByTheSwitch() throws Exception
	{
		TCPConnectionReceiver receiver = new TCPConnectionReceiver(15052);
		try (Socket socket = new Socket("127.0.0.1", 15052))
		{
			// shutdownOutput ends the stream while the socket can still read; read returning -1
			// shows the switch closed its side.
			socket.shutdownOutput();
			socket.setSoTimeout(5000);
			assertEquals(-1, socket.getInputStream().read());
		}
		finally
		{
			receiver.shutdown();
		}
	}
}
