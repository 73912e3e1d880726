package callroute;

import java.util.HashMap;

/**
 * A carrier route (vbRoute): the tech prefix sent to the carrier and the caller-ID translation
 * (incoming caller-ID prefix or "*" -> replacement prefix, '?' = random digit), and where it goes:
 * the carrier's account, the terminating address and the password for the carrier's challenge.
 */
public class RouteDTO {
	public long m_routeID;
	public long m_clientAccountID;
	public String m_ip;
	public int m_port;
	public String m_password;
	public String m_prefix;
	public int callerIDtranslationEnable;
	/**
	 * The key is an incoming caller-ID prefix or "*"; in the replacement, each '?' becomes a
	 * random digit.
	 */
	public HashMap<String, String> callerIDReplacementPrefixByIncomingPrefix;
}
