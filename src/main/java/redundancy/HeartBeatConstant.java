package redundancy;

import java.net.InetAddress;

/**
 * The node's redundancy state. MY_STATUS is 1 on the active node (and on a node with no peer);
 * only the active node sends signalling and media messages. The remote addresses name the
 * standby peer that receives copies of them.
 */
public class HeartBeatConstant
{
	/**
	 * 1 = active, 0 = standby.
	 */
	public static int MY_STATUS = 1;

	/**
	 * Null while the peer is unheard. HeartBeatManager sets the address and port before it, so a
	 * non-null IP means they are set.
	 */
	public static String remoteSignalingIP = null;
	public static int remoteSignalingPort = 0;
	public static InetAddress remoteSignalingIPAddress = null;

	public static String remoteMediaListenIP = null;
	public static int remoteMediaListenPort = 0;
	public static InetAddress remoteMediaListenIPAddress = null;
}
