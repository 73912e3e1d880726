package factory;

import util.ByteArray;

/**
 * The credentials and challenge that MessageFactory.createInviteMessage answers with a digest.
 * One shared object: the caller fills every field just before the INVITE is built.
 */
public class ProxyAuthorizationHeader
{
	private static ProxyAuthorizationHeader proxyAuthorizationHeader = null;

	public byte[] username;
	public byte[] password;
	public byte[] nonce;
	public byte[] realm;
	public byte[] qop;
	/** 1: answer to Proxy-Authenticate (407), 2: answer to WWW-Authenticate (401). */
	public int headerType;
	public ByteArray uri;

	public static ProxyAuthorizationHeader getInstance()
	{
		// The unlocked check skips the lock once the instance exists; createInstance checks again
		// under the lock, so two first callers still get one shared object.
		if (proxyAuthorizationHeader == null)
			createInstance();
		return proxyAuthorizationHeader;
	}

	private static synchronized void createInstance()
	{
		if (proxyAuthorizationHeader == null)
			proxyAuthorizationHeader = new ProxyAuthorizationHeader();
	}
}
