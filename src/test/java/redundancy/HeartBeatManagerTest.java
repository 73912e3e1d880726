/*
 * Drives a standby redundancy node through takeover and hand-back over loopback UDP, with the test
 * acting as its primary peer. It writes a temporary config with the heartbeat ports, remote
 * addresses and the standby role, and points ConfigurationConstants.configFile at it before the
 * HeartBeatManager is built. The node starts with status 0 and sends heartbeats whose first byte
 * is 0. A one-byte 1 from the primary makes it learn the remote signaling and media addresses.
 * Silence then turns it to status 1 and clears the remote signaling IP, and a fresh 1 returns it
 * to 0.
 */
package redundancy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.jupiter.api.Test;

import core.ConfigurationConstants;
import testsupport.Db;

/**
 * A standby node (heartbeat on 127.0.0.1:15600) with the test as its primary peer (15601).
 */
class HeartBeatManagerTest
{
	@Test
	void standbyTakesOverWhenHeartbeatsStopAndYieldsWhenThePrimaryReturns() throws Exception
	{
		File config = File.createTempFile("server", ".cfg");
		try (FileWriter out = new FileWriter(config)) {
			// The later assertions expect the 15602 and 15603 ports parsed from these entries.
			out.write("heartBeatListenPort=15600\nremoteHeartBeatIPAndPort=127.0.0.1:15601\nremoteSignalingIPAndPort=127.0.0.1:15602\n"
					+ "remoteMediaListenIPAndPort=127.0.0.1:15603\nredundancyRole=standby\n");
		}
		// The configured path is static and shared by the JVM, so it is saved here and restored in
		// the finally block.
		String configFile = ConfigurationConstants.configFile;
		ConfigurationConstants.configFile = config.getPath();
		ConfigurationConstants.orgBindIPStr = "127.0.0.1";
		HeartBeatManager manager = null;
		// The primary socket is bound before the manager exists, so the standby's first heartbeat
		// to 15601 is not dropped on an unbound port.
		try (DatagramSocket primary = new DatagramSocket(15601, InetAddress.getByName("127.0.0.1"))) {
			manager = new HeartBeatManager();
			assertEquals(0, HeartBeatConstant.MY_STATUS);
			DatagramPacket heartbeat = new DatagramPacket(new byte[16], 16);
			primary.receive(heartbeat);
			assertEquals(0, heartbeat.getData()[0]);

			// A single byte of value 1, sent to the standby's listen port, announces a primary
			// that is active.
			DatagramPacket active = new DatagramPacket(new byte[] { 1 }, 1, InetAddress.getByName("127.0.0.1"), 15600);
			primary.send(active);
			assertTrue(Db.waitFor(() -> "127.0.0.1".equals(HeartBeatConstant.remoteSignalingIP)));
			assertEquals(15602, HeartBeatConstant.remoteSignalingPort);
			assertEquals(15603, HeartBeatConstant.remoteMediaListenPort);
			// While the primary keeps announcing itself, the standby stays at 0 even after
			// learning the peer addresses.
			assertEquals(0, HeartBeatConstant.MY_STATUS);

			// the primary goes silent: the standby serves, and copies nothing to it
			assertTrue(Db.waitFor(() -> HeartBeatConstant.MY_STATUS == 1));
			assertEquals(null, HeartBeatConstant.remoteSignalingIP);

			primary.send(active);
			assertTrue(Db.waitFor(() -> HeartBeatConstant.MY_STATUS == 0));
		} finally {
			if (manager != null)
				manager.shutdown();
			ConfigurationConstants.configFile = configFile;
			// Static redundancy state outlives the test in this JVM, so it is reset by hand
			// whether or not the assertions passed.
			HeartBeatConstant.MY_STATUS = 1;
			HeartBeatConstant.remoteSignalingIP = null;
			HeartBeatConstant.remoteMediaListenIP = null;
			config.delete();
		}
	}
}
