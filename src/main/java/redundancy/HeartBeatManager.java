package redundancy;

import core.ConfigurationConstants;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Exchanges UDP heartbeats (one byte: the sender's MY_STATUS) with the redundancy peer named in
 * the configuration file. A node without a peer is active. A primary is active while it runs; a
 * standby is active only while the peer's heartbeats are missing, and yields when an active
 * primary is heard again. While the peer is heard, the remote* fields of HeartBeatConstant name
 * it, so the active node copies its SIP and media messages to it.
 */
public class HeartBeatManager extends Thread
{
	static Logger logger = Logger.getLogger(HeartBeatManager.class);
	public static final int HEARTBEAT_INTERVAL = 1000;
	public static final int MISSED_HEARTBEATS = 3;

	private boolean running;
	private boolean standby;
	private DatagramSocket socket;
	private InetAddress peerAddress;
	private int peerPort;
	private String[] remoteSignaling;
	private String[] remoteMediaListen;
	private long lastHeartBeatTime;

	public HeartBeatManager() throws Exception
	{
		Properties prop = ConfigurationConstants.readConfigFile();
		String peer = prop.getProperty("remoteHeartBeatIPAndPort", "").trim();
		if (peer.length() == 0) {
			logger.debug("No redundancy peer configured: this node is active");
			HeartBeatConstant.MY_STATUS = 1;
			return;
		}
		// The value must be "ip:port"; without a ':' the constructor throws.
		String[] ipAndPort = peer.split(":");
		peerAddress = InetAddress.getByName(ipAndPort[0]);
		peerPort = Integer.parseInt(ipAndPort[1]);
		// Once a peer is configured, these two "ip:port" properties and heartBeatListenPort are
		// required.
		remoteSignaling = prop.getProperty("remoteSignalingIPAndPort").split(":");
		remoteMediaListen = prop.getProperty("remoteMediaListenIPAndPort").split(":");
		standby = prop.getProperty("redundancyRole", "primary").trim().equalsIgnoreCase("standby");
		HeartBeatConstant.MY_STATUS = standby ? 0 : 1;
		socket = new DatagramSocket(Integer.parseInt(prop.getProperty("heartBeatListenPort").trim()), InetAddress.getByName(ConfigurationConstants.orgBindIPStr));
		// The receive timeout is half the interval, so an idle peer cannot hold up the next
		// heartbeat by much.
		socket.setSoTimeout(HEARTBEAT_INTERVAL / 2);
		// Starting the clock now gives the peer 3 × 1000 ms to be heard before a standby takes
		// over.
		lastHeartBeatTime = System.currentTimeMillis();
		logger.debug("Heartbeat with " + peer + " as " + (standby ? "standby" : "primary"));
		setName("HeartBeatManager");
		running = true;
		start();
	}

	public void run()
	{
		byte[] data = new byte[16];
		DatagramPacket received = new DatagramPacket(data, data.length);
		long lastSentTime = 0;
		while (running) {
			try {
				long now = System.currentTimeMillis();
				if (now - lastSentTime >= HEARTBEAT_INTERVAL) {
					socket.send(new DatagramPacket(new byte[] { (byte) HeartBeatConstant.MY_STATUS }, 1, peerAddress, peerPort));
					lastSentTime = now;
				}
				try {
					socket.receive(received);
					// Only the source address is checked, not the port; the first byte is the
					// peer's MY_STATUS.
					if (received.getAddress().equals(peerAddress) && received.getLength() > 0)
						peerHeard(data[0]);
				} catch (SocketTimeoutException e) {
				}
				// The peer is gone once it has been silent for more than 3000 ms.
				if (System.currentTimeMillis() - lastHeartBeatTime > MISSED_HEARTBEATS * HEARTBEAT_INTERVAL) {
					// the peer is gone: copy nothing to it, and serve the calls here
					HeartBeatConstant.remoteSignalingIP = null;
					HeartBeatConstant.remoteMediaListenIP = null;
					if (HeartBeatConstant.MY_STATUS != 1) {
						logger.fatal("No heartbeat from the redundancy peer: this node becomes active");
						HeartBeatConstant.MY_STATUS = 1;
					}
				}
			} catch (Exception e) {
				// shutdown closes the socket, which makes receive throw; that exception is not
				// logged.
				if (running)
					logger.fatal("Exception in heartbeat", e);
			}
		}
	}

	private void peerHeard(int peerStatus) throws Exception
	{
		lastHeartBeatTime = System.currentTimeMillis();
		// The IP fields are set last, so code that tests them for non-null finds the address and
		// port already set.
		if (HeartBeatConstant.remoteSignalingIP == null) {
			logger.debug("Redundancy peer is up");
			HeartBeatConstant.remoteSignalingIPAddress = InetAddress.getByName(remoteSignaling[0]);
			HeartBeatConstant.remoteSignalingPort = Integer.parseInt(remoteSignaling[1]);
			HeartBeatConstant.remoteSignalingIP = remoteSignaling[0];
			HeartBeatConstant.remoteMediaListenIPAddress = InetAddress.getByName(remoteMediaListen[0]);
			HeartBeatConstant.remoteMediaListenPort = Integer.parseInt(remoteMediaListen[1]);
			HeartBeatConstant.remoteMediaListenIP = remoteMediaListen[0];
		}
		// A primary never yields. A standby yields only when it is active and the peer reports
		// that it is active too.
		if (standby && peerStatus == 1 && HeartBeatConstant.MY_STATUS == 1) {
			logger.fatal("The primary is active again: this node becomes standby");
			HeartBeatConstant.MY_STATUS = 0;
		}
	}

	public void shutdown()
	{
		running = false;
		if (socket != null)
			socket.close();
	}
}
