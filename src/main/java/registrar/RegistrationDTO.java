/*
 * Holds one registered contact of a user: the user name, the address and port it registered from,
 * and its expiry in milliseconds. It also carries key, location and push-notification details. Two
 * entries are equal when user, IP and port match, so a re-registration from the same address
 * matches the existing entry.
 */
package registrar;

import core.ConfigurationConstants;

import java.io.Serializable;
import java.net.DatagramSocket;
import java.net.InetAddress;

import util.ByteArray;

public class RegistrationDTO implements Serializable
{
	private static final long serialVersionUID = -8927114847274373292L;
	public ByteArray m_reqUser;
	public InetAddress m_reqIP;
	public int m_reqPort;
	public long m_reqExpireTimeInMS;
	public boolean isEncoded;
	public long m_reqTime;
	public int m_notifySeq=1;
	public boolean newKey;
	public byte[] byteSaverHeader = ConfigurationConstants.byteSaverHeader;
	
	public boolean dynamickey = false;

	public long latitude;
	public long longitude;
	
	/*Push Notification */
	public String originalSrcIP;
	public int orginalSrcPort;	
	public String pushURL;
	public String imei;
	/**
	 * Marked transient, so the socket is left out when the object is serialized, for instance
	 * inside the registrations map RegistrationSender writes, and is null on the receiving side.
	 */
	public transient DatagramSocket receivedSocket;
	public boolean isWebDialer = false;

	public RegistrationDTO(ByteArray user, InetAddress IP, int port,long expireTimeInMS)
	{
		m_reqUser = user;
		m_reqIP = IP;
		m_reqPort = port;
		isEncoded = false;
		newKey = false;
		m_reqExpireTimeInMS = expireTimeInMS;
	}

	@Override
	public String toString()
	{
		String out = "";
		out += "\nm_reqUser = " + m_reqUser;
		out += "\nm_reqIP = " + m_reqIP;
		out += "\nm_reqPort = " + m_reqPort;
		out += "\nm_reqExpireTimeInMS = " + m_reqExpireTimeInMS;

		return (out);
	}

	@Override
	public boolean equals(Object obj)
	{
		RegistrationDTO dto = (RegistrationDTO) obj;

		// Expiry, key, location and push fields are not compared, so entries that differ only in
		// those count as equal.
		if (m_reqUser.equals(dto.m_reqUser) && m_reqIP.equals(dto.m_reqIP) && m_reqPort == dto.m_reqPort)
		{
			return (true);
		}

		return (false);
	}
}
