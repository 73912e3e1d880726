/*
 * Turns one SIP datagram or TCP message into offsets. init() fills the source fields, lets
 * readOrgSource cut off a trailer, byte-saver decodes or copies the rest into m_data, then parse()
 * walks the start line, each header line (handed by name to parseHeader and its helpers) and, when
 * the body starts with "v=", the SDP. The scanning helpers indexOf, eol, uriEnd and paramEnd
 * return their end bound instead of -1 when nothing is found, and the parsers read a result equal
 * to that bound as absent. An exception stops parsing where it happens; init() catches it, so
 * fields set before it stay set.
 */
package sipmessageparser;

import bytesaver.ByteSaver;

import core.ConfigurationConstants;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import packetreceiver.TCPMessageReceiver;

import util.MessageUtil;

/**
 * One received SIP message. init() copies (and byte-saver decodes) the packet into m_data and
 * records where each header value lies in it; every offset below indexes m_data and a length of
 * 0 means absent. init() never throws: what cannot be parsed stays empty.
 */
public class SIPDTO
{
	private static Logger logger = Logger.getLogger(SIPDTO.class);

	public byte[] m_data = new byte[0];
	public SIPStatus m_Status = new SIPStatus();
	public InetAddress m_IpAddress;
	public int m_PortNo;
	/** The socket the packet came in on; null over TCP. */
	public DatagramSocket receiverSocket;
	/** The TCP connection the message came in on; null over UDP. */
	public TCPMessageReceiver messageReceiver;
	/** The first sender: the packet source, or on the standby the source the active node reports. */
	public String orgSrcIP;
	public int orgSrcPort;
	public boolean m_byteSaver;
	public long queuePushTime;

	public UserHeader m_HeaderRequestLine = new UserHeader();
	public ArrayList<Via> m_ListOfVia = new ArrayList<Via>();
	public NameAddrHeader m_HeaderFrom = new NameAddrHeader();
	public NameAddrHeader m_HeaderTo = new NameAddrHeader();
	public Header m_HeaderCallId = new Header();
	public CSeqHeader m_HeaderCseq = new CSeqHeader();
	public ContactHeader m_HeaderContact = new ContactHeader();
	/** null when the message has no Record-Route. */
	public ArrayList<RecordRoute> m_ListOfRecordRoute;
	/** Proxy-Authorization or Authorization; null if absent. */
	public AuthHeader m_HeaderProxyAuthorization;
	public AuthHeader m_HeaderProxyAuthenticate;
	public AuthHeader m_HeaderWWWAuthenticate;
	public ReferToHeader m_HeaderReferTo = new ReferToHeader();
	public UserHeader m_HeaderReferedBy = new UserHeader();
	public UserHeader m_PAssertedIdentityHeader;
	public Header m_HeaderDiversion;
	public Header m_HeaderUserAgent = new Header();
	public Header m_HeaderXiTelSwitchPlusAdditionalToList;
	public int m_ContentLength;
	public String m_imeiNumber;
	public String bsVoiceParam;
	/**
	 * Starts at the configured default; an X-Record header replaces it.
	 */
	public boolean recordCall = ConfigurationConstants.recordMedia;
	/** Written by the call processor (video codec name). */
	public String itelInfo;
	public SdpMessage m_SdpMessage = new SdpMessage();
	/** The last m= block of the SDP. */
	public SdpMedia m_SdpMedia;

	public static class Header
	{
		public int m_StartIndex;
		public int m_Length;
	}

	/** A URI's user part. */
	public static class UserHeader
	{
		public int m_UserName;
		public int m_UserNameLength;
	}

	public static class NameAddrHeader extends UserHeader
	{
		/** The tag value, without "tag=". */
		public int m_Tag;
		public int m_TagLength;
	}

	public static class ContactHeader extends UserHeader
	{
		public boolean m_Header;
		public int m_UserHostName;
		public int m_UserHostNameLength;
		public int m_Port;
		public int m_PortLength;
		/** URI parameters after the first ';'. */
		public int m_contactOtherParam;
		public int m_contactOtherParamLength;
		/** The whole URI, scheme included. */
		public int m_ContactHeader;
		public int m_ContactHeaderLength;
	}

	public static class ReferToHeader extends UserHeader
	{
		/** From the Replaces of an attended transfer; null for a blind one. */
		public String referedCallID;
		public String referedFromTag;
	}

	public static class CSeqHeader
	{
		public int m_CseqNo;
		public int m_CseqNoLength;
		public int m_Method;
		public int m_MethodLength;
	}

	/**
	 * Digest parameters. User, realm, nonce, uri, response and cnonce include their quotes; nc
	 * and qop do not.
	 */
	public static class AuthHeader
	{
		public int m_AuthUser, m_AuthUserLength;
		public int m_AuthRealm, m_AuthRealmLength;
		public int m_AuthNonce, m_AuthNonceLength;
		public int m_AuthUri, m_AuthUriLength;
		public int m_AuthResponse, m_AuthResponseLength;
		public int m_AuthCnonce, m_AuthCnonceLength;
		public int m_AuthNc, m_AuthNcLength;
		public int m_AuthQop, m_AuthQopLength;
	}

	public static class SdpMessage
	{
		public ArrayList<SdpConnection> m_headerSdpConnectionList = new ArrayList<SdpConnection>();
		public ArrayList<SdpMedia> m_headerSdpMediaList = new ArrayList<SdpMedia>();
	}

	/**
	 * A new, empty message for each packet: the result is queued and may be kept by a dialog.
	 */
	public static SIPDTO getInstance()
	{
		return new SIPDTO();
	}

	public void init(byte[] data, int length, InetAddress srcIp, int srcPort, DatagramSocket socket, TCPMessageReceiver tcpReceiver,
			boolean dynamicKey)
	{
		m_IpAddress = srcIp;
		m_PortNo = srcPort;
		receiverSocket = socket;
		messageReceiver = tcpReceiver;
		// Defaults to the packet source; readOrgSource overwrites both when a trailer is present.
		orgSrcIP = srcIp.getHostAddress();
		orgSrcPort = srcPort;
		try
		{
			// The trailer is plain text after the possibly encoded datagram, so it is cut off
			// before decoding and never reaches the parser.
			length = readOrgSource(data, length);
			ByteSaver byteSaver = ByteSaver.getInstance();
			if (length > ConfigurationConstants.byteSaverHeader.length && byteSaver.isByteSaverHeader(data, 0))
			{
				byte[] decoded = new byte[length];
				// The buffer is sized to the input length; the decoder's return value bounds the
				// copy.
				m_data = MessageUtil.copy(decoded, 0, byteSaver.decode(data, 0, length, decoded, 0, dynamicKey));
				m_byteSaver = true;
			}
			else
				m_data = MessageUtil.copy(data, 0, length);
			parse();
		}
		catch (Exception e)
		{
			logger.debug("Unparsable SIP message from " + orgSrcIP + ":" + orgSrcPort, e);
		}
	}

	/**
	 * Reads the original source line the active node appends to a copied datagram, and returns
	 * the datagram length without it.
	 */
	private int readOrgSource(byte[] data, int length)
	{
		byte[] prefix = DeclareHeaderValue.orgSrcIpAndPortStr.getBytes();
		// Tries at most 50 start positions, from the last one where the prefix fits: for length
		// 600 and the 11-byte prefix, i runs from 589 down to 540.
		for (int i = length - prefix.length; i >= 0 && i > length - prefix.length - 50; i--)
		{
			if (MessageUtil.equals(data, i, prefix.length, prefix, 0, prefix.length))
			{
				String source = new String(data, i + prefix.length, length - i - prefix.length).trim();
				// Splitting at the last ':' keeps an IPv6 address whole; a bad port throws before
				// m_data is filled, so init leaves the message empty.
				orgSrcIP = source.substring(0, source.lastIndexOf(':'));
				orgSrcPort = Integer.parseInt(source.substring(source.lastIndexOf(':') + 1));
				return i;
			}
		}
		return length;
	}

	private void parse() throws Exception
	{
		int end = eol(0);
		parseStartLine(end);
		int pos = skipEol(end);
		while (pos < m_data.length)
		{
			end = eol(pos);
			// An empty line ends the headers.
			if (end == pos)
				break;
			int colon = indexOf(':', pos, end);
			// Lines with no colon, or one at their start, are skipped.
			if (colon > pos)
			{
				int value = skipBlanks(colon + 1, end);
				parseHeader(new String(m_data, pos, colon - pos).trim(), value, trimEnd(value, end));
			}
			pos = skipEol(end);
		}
		pos = skipEol(pos);
		// Content-Length is clipped to the data: body at 400, length 200, 550 bytes of data gives
		// bodyEnd 550; absent or 0 means the rest of the data.
		int bodyEnd = m_ContentLength > 0 ? Math.min(m_data.length, pos + m_ContentLength) : m_data.length;
		if (pos + 2 <= bodyEnd && m_data[pos] == 'v' && m_data[pos + 1] == '=')
			parseSdp(pos, bodyEnd);
	}

	private void parseStartLine(int end)
	{
		int space = indexOf(' ', 0, end);
		String first = new String(m_data, 0, space);
		if (first.startsWith("SIP/"))
		{
			// Codes outside 100..699 leave m_statusName unchanged.
			int status = (int) MessageUtil.byteToLong(m_data, space + 1, end - space - 1);
			if (status >= 100 && status < 700)
				m_Status.m_statusName = status;
			return;
		}
		// An unknown method leaves m_statusName unchanged.
		for (int i = 0; i < SIPStatus.METHODS.length; i++)
		{
			if (SIPStatus.METHODS[i].equals(first))
				m_Status.m_statusName = i;
		}
		// The request URI runs from the first blank to the second, or to the end of the line.
		int uriEnd = indexOf(' ', space + 1, end);
		parseUser(m_HeaderRequestLine, space + 1, uriEnd);
	}

	private void parseHeader(String name, int s, int e) throws Exception
	{
		if (is(name, "Via", "v"))
		{
			// One Via per comma-separated value; when no comma is left, indexOf returns e and i
			// becomes e + 1, ending the loop. A value without branch is still added, with zero
			// offsets.
			for (int i = s; i < e; i = indexOf(',', i, e) + 1)
			{
				Via via = new Via();
				int value = param("branch", i, indexOf(',', i, e));
				if (value >= 0)
				{
					via.m_ParamBranch = value;
					via.m_ParamBranchLength = paramEnd(value, e) - value;
				}
				m_ListOfVia.add(via);
			}
		}
		else if (is(name, "From", "f"))
			parseNameAddr(m_HeaderFrom, s, e);
		else if (is(name, "To", "t"))
			parseNameAddr(m_HeaderTo, s, e);
		else if (is(name, "Call-ID", "i"))
			m_HeaderCallId = header(s, e);
		else if (is(name, "CSeq", null))
		{
			// With no blank, space is e and the method length is 0.
			int space = indexOf(' ', s, e);
			m_HeaderCseq.m_CseqNo = s;
			m_HeaderCseq.m_CseqNoLength = space - s;
			m_HeaderCseq.m_Method = skipBlanks(space, e);
			m_HeaderCseq.m_MethodLength = e - m_HeaderCseq.m_Method;
		}
		else if (is(name, "Contact", "m") && !m_HeaderContact.m_Header)
			parseContact(s, e);
		else if (is(name, "Record-Route", null))
		{
			// Each '<' starts one route; a missing '>' makes close e.
			for (int i = indexOf('<', s, e); i < e; i = indexOf('<', i + 1, e))
			{
				RecordRoute route = new RecordRoute();
				int close = indexOf('>', i, e);
				route.m_startIndexOfFirstRoute = i;
				route.m_firstRouteLength = close + 1 - i;
				route.m_routeStartIndex = i + 1;
				route.m_routeLength = close - i - 1;
				// lr is searched inside the URI only.
				route.m_isLRfoundInFirstRoute = param("lr", i + 1, close) >= 0;
				if (m_ListOfRecordRoute == null)
					m_ListOfRecordRoute = new ArrayList<RecordRoute>();
				m_ListOfRecordRoute.add(route);
			}
		}
		else if (is(name, "Proxy-Authorization", "Authorization"))
			m_HeaderProxyAuthorization = parseAuth(s, e);
		else if (is(name, "Proxy-Authenticate", null))
			m_HeaderProxyAuthenticate = parseAuth(s, e);
		else if (is(name, "WWW-Authenticate", null))
			m_HeaderWWWAuthenticate = parseAuth(s, e);
		else if (is(name, "Refer-To", "r"))
			parseReferTo(s, e);
		else if (is(name, "Referred-By", "b"))
			parseNameAddr(m_HeaderReferedBy, s, e);
		else if (is(name, "P-Asserted-Identity", null))
			parseNameAddr(m_PAssertedIdentityHeader = new UserHeader(), s, e);
		else if (is(name, "Diversion", null))
			m_HeaderDiversion = header(s, e);
		else if (is(name, "User-Agent", null))
			m_HeaderUserAgent = header(s, e);
		else if (is(name, "Content-Length", "l"))
			m_ContentLength = (int) MessageUtil.byteToLong(m_data, s, e - s);
		else if (is(name + ":", new String(DeclareHeaderValue.m_HeaderXiTelIMEI), null))
			m_imeiNumber = new String(m_data, s, e - s);
		else if (is(name, DeclareHeaderValue.additionalToListHeader, null))
			m_HeaderXiTelSwitchPlusAdditionalToList = header(s, e);
		else if (is(name, DeclareHeaderValue.recordHeader, null))
			recordCall = is(new String(m_data, s, e - s), "yes", "1");
		else if (is(name, DeclareHeaderValue.voiceParamHeader, null))
			bsVoiceParam = new String(m_data, s, e - s);
	}

	private static boolean is(String name, String a, String b)
	{
		// equalsIgnoreCase(null) is false, so a null b means a single accepted name.
		return name.equalsIgnoreCase(a) || name.equalsIgnoreCase(b);
	}

	private Header header(int s, int e)
	{
		Header header = new Header();
		header.m_StartIndex = s;
		header.m_Length = e - s;
		return header;
	}

	/**
	 * Start of the URI of a name-addr or addr-spec value in [s,e); the end is uriEnd(start, e).
	 */
	private int uriStart(int s, int e)
	{
		int open = indexOf('<', s, e);
		return open < e ? open + 1 : s;
	}

	private int uriEnd(int start, int e)
	{
		// A URI opened by '<' ends at '>'; a bare URI ends at ';', ',', a blank or '>'.
		if (start > 0 && m_data[start - 1] == '<')
			return indexOf('>', start, e);
		int end = start;
		while (end < e && m_data[end] != ';' && m_data[end] != ',' && m_data[end] != ' ' && m_data[end] != '>')
			end++;
		return end;
	}

	/**
	 * The user part of a URI in [s,e): the number of a tel: URI, else what comes before '@'.
	 */
	private void parseUser(UserHeader header, int s, int e)
	{
		// "sip:bob@h" from 0 gives colon 3, '@' 7, user at 4 with length 3; "tel:+123;x" has no
		// '@', so the user ends at ';'. Any other URI without '@' leaves the fields at 0.
		int colon = indexOf(':', s, e);
		int at = indexOf('@', colon, e);
		if (at == e)
		{
			if (colon == e || !new String(m_data, s, colon - s).equalsIgnoreCase("tel"))
				return;
			at = uriEnd(colon + 1, e);
		}
		header.m_UserName = colon + 1;
		header.m_UserNameLength = at - colon - 1;
	}

	private void parseNameAddr(UserHeader header, int s, int e)
	{
		int uri = uriStart(s, e);
		int uriEnd = uriEnd(uri, e);
		parseUser(header, uri, uriEnd);
		if (header instanceof NameAddrHeader)
		{
			// The tag is searched after the URI so URI parameters are not taken for it; plain
			// UserHeader values get no tag.
			int tag = param("tag", uriEnd, e);
			if (tag >= 0)
			{
				((NameAddrHeader) header).m_Tag = tag;
				((NameAddrHeader) header).m_TagLength = paramEnd(tag, e) - tag;
			}
		}
	}

	private void parseContact(int s, int e)
	{
		ContactHeader contact = m_HeaderContact;
		contact.m_Header = true;
		int uri = uriStart(s, e);
		int uriEnd = uriEnd(uri, e);
		contact.m_ContactHeader = uri;
		contact.m_ContactHeaderLength = uriEnd - uri;
		parseUser(contact, uri, uriEnd);
		// The host follows the '@' when a user was found, else the scheme colon.
		int host = contact.m_UserNameLength > 0 ? contact.m_UserName + contact.m_UserNameLength + 1 : indexOf(':', uri, uriEnd) + 1;
		if (host > uriEnd)
			return;
		int params = indexOf(';', host, uriEnd);
		int hostEnd = indexOf('?', host, params);
		// For a bracketed host the port colon is searched after ']': "sip:u@[::1]:5060" gives host
		// "[::1]" and port "5060".
		int port = indexOf(':', host < hostEnd && m_data[host] == '[' ? indexOf(']', host, hostEnd) : host, hostEnd);
		contact.m_UserHostName = host;
		contact.m_UserHostNameLength = Math.min(port, hostEnd) - host;
		if (port < hostEnd)
		{
			contact.m_Port = port + 1;
			contact.m_PortLength = hostEnd - port - 1;
		}
		// Parameters run to the end of the URI.
		if (params < uriEnd)
		{
			contact.m_contactOtherParam = params + 1;
			contact.m_contactOtherParamLength = uriEnd - params - 1;
		}
	}

	/**
	 * Refer-To user, and for an attended transfer the call id and from-tag of its Replaces
	 * ("Replaces=callid%3Bto-tag%3Dx%3Bfrom-tag%3Dy").
	 */
	private void parseReferTo(int s, int e) throws Exception
	{
		int uri = uriStart(s, e);
		int uriEnd = uriEnd(uri, e);
		parseUser(m_HeaderReferTo, uri, uriEnd);
		String value = new String(m_data, uri, uriEnd - uri);
		int replaces = value.toLowerCase().indexOf("replaces=");
		if (replaces < 0)
			return;
		// Takes the text after "replaces=" up to the first '&' and turns '+' into "%2B" so
		// decoding keeps a plus. "abc%40h%3Bto-tag%3D1%3Bfrom-tag%3D2" becomes
		// "abc@h;to-tag=1;from-tag=2", giving call id abc@h and from-tag 2. A decoding error
		// propagates to init and ends the parse.
		String[] parts = URLDecoder.decode(value.substring(replaces + 9).split("&")[0].replace("+", "%2B"), "UTF-8").split(";");
		m_HeaderReferTo.referedCallID = parts[0].trim();
		for (String part : parts)
		{
			if (part.trim().toLowerCase().startsWith("from-tag="))
				m_HeaderReferTo.referedFromTag = part.trim().substring(9);
		}
	}

	private AuthHeader parseAuth(int s, int e)
	{
		AuthHeader auth = new AuthHeader();
		// Skips the scheme word before the first blank.
		int i = indexOf(' ', s, e);
		while (i < e)
		{
			while (i < e && (m_data[i] == ' ' || m_data[i] == ','))
				i++;
			int nameStart = i;
			while (i < e && m_data[i] != '=' && m_data[i] != ',')
				i++;
			// A name without '=' is dropped; the next pass steps over its comma.
			if (i >= e || m_data[i] != '=')
				continue;
			String name = new String(m_data, nameStart, i - nameStart).trim().toLowerCase();
			int value = skipBlanks(i + 1, e);
			i = value;
			// A quoted value runs through its closing quote, or to e if it has none; an unquoted
			// one runs to the next comma.
			if (i < e && m_data[i] == '"')
				i = Math.min(indexOf('"', i + 1, e) + 1, e);
			else
				i = indexOf(',', i, e);
			int length = trimEnd(value, i) - value;
			if (name.equals("username")) { auth.m_AuthUser = value; auth.m_AuthUserLength = length; }
			else if (name.equals("realm")) { auth.m_AuthRealm = value; auth.m_AuthRealmLength = length; }
			else if (name.equals("nonce")) { auth.m_AuthNonce = value; auth.m_AuthNonceLength = length; }
			else if (name.equals("uri")) { auth.m_AuthUri = value; auth.m_AuthUriLength = length; }
			else if (name.equals("response")) { auth.m_AuthResponse = value; auth.m_AuthResponseLength = length; }
			else if (name.equals("cnonce")) { auth.m_AuthCnonce = value; auth.m_AuthCnonceLength = length; }
			else if (length >= 2 && m_data[value] == '"')
			{
				value++;
				length -= 2;
			}
			if (name.equals("nc")) { auth.m_AuthNc = value; auth.m_AuthNcLength = length; }
			else if (name.equals("qop")) { auth.m_AuthQop = value; auth.m_AuthQopLength = length; }
		}
		return auth;
	}

	private void parseSdp(int pos, int bodyEnd)
	{
		while (pos < bodyEnd)
		{
			// Lines are clipped at bodyEnd, so bytes past Content-Length are not read.
			int end = Math.min(eol(pos), bodyEnd);
			if (end - pos > 2 && m_data[pos + 1] == '=')
			{
				byte type = m_data[pos];
				int value = pos + 2;
				if (type == 'c')
				{
					SdpConnection connection = new SdpConnection();
					connection.m_Address = skipBlanks(indexOf(' ', indexOf(' ', value, end) + 1, end), end);
					connection.m_AddressLength = indexOf(' ', connection.m_Address, end) - connection.m_Address;
					m_SdpMessage.m_headerSdpConnectionList.add(connection);
				}
				else if (type == 'm')
				{
					m_SdpMedia = new SdpMedia();
					// "m=audio 4000/2 RTP/AVP 0 8" gives type audio, port 4000 (cut at '/'), and
					// payloads 0 and 8 as {start, length} pairs.
					int port = indexOf(' ', value, end) + 1;
					int transport = indexOf(' ', port, end) + 1;
					m_SdpMedia.m_mediaType = value;
					m_SdpMedia.m_mediaTypeLength = port - 1 - value;
					m_SdpMedia.m_mediaPort = port;
					m_SdpMedia.m_mediaPortLength = indexOf('/', port, transport - 1) - port;
					for (int i = indexOf(' ', transport, end) + 1; i < end; i = indexOf(' ', i, end) + 1)
					{
						// Skips the empty field between two adjacent blanks.
						if (m_data[i] != ' ')
							m_SdpMedia.m_payloadList.add(new int[] { i, indexOf(' ', i, end) - i });
					}
					m_SdpMessage.m_headerSdpMediaList.add(m_SdpMedia);
				}
				else if (type == 'a' && m_SdpMedia != null)
				{
					String attribute = new String(m_data, value, end - value);
					if (attribute.startsWith("rtpmap:"))
					{
						int space = indexOf(' ', value + 7, end);
						int encoding = skipBlanks(space, end);
						// "a=rtpmap:0 PCMU/8000" stores {start and length of 0, start and length
						// of PCMU/8000}.
						m_SdpMedia.m_SdpMediaAttribute.m_headerSdpMediaAttributeRtpmap.add(new int[] { value + 7, space - value - 7, encoding, end - encoding });
					}
					else if (attribute.equals("sendonly"))
						m_SdpMedia.m_SdpMediaAttribute.m_headerSdpMediaAttributeSendOnly = true;
				}
			}
			pos = skipEol(end);
		}
	}

	/**
	 * Index just after ";name" (at its '=' if it has a value) in [s,e), or -1.
	 */
	private int param(String name, int s, int e)
	{
		for (int i = indexOf(';', s, e); i < e; i = indexOf(';', i + 1, e))
		{
			int start = skipBlanks(i + 1, e);
			int after = start + name.length();
			// The name must be followed by the end, '=', ';', a blank or '>', so ";tagx=1" does
			// not match tag; ";tag=1" returns the index of 1, ";lr" the index after it.
			if (after <= e && new String(m_data, start, name.length()).equalsIgnoreCase(name)
					&& (after == e || m_data[after] == '=' || m_data[after] == ';' || m_data[after] == ' ' || m_data[after] == '>'))
				return after < e && m_data[after] == '=' ? after + 1 : after;
		}
		return -1;
	}

	private int paramEnd(int value, int e)
	{
		int end = value;
		while (end < e && m_data[end] != ';' && m_data[end] != ',' && m_data[end] != '>' && m_data[end] != ' ')
			end++;
		return end;
	}

	/** Index of c in [s,e), or e. */
	private int indexOf(char c, int s, int e)
	{
		while (s < e && m_data[s] != c)
			s++;
		return s;
	}

	private int eol(int s)
	{
		while (s < m_data.length && m_data[s] != '\r' && m_data[s] != '\n')
			s++;
		return s;
	}

	private int skipEol(int i)
	{
		// Accepts CRLF, a lone LF or a lone CR as a line end.
		if (i < m_data.length && m_data[i] == '\r')
			i++;
		if (i < m_data.length && m_data[i] == '\n')
			i++;
		return i;
	}

	private int skipBlanks(int i, int e)
	{
		while (i < e && (m_data[i] == ' ' || m_data[i] == '\t'))
			i++;
		return i;
	}

	private int trimEnd(int s, int e)
	{
		while (e > s && (m_data[e - 1] == ' ' || m_data[e - 1] == '\t'))
			e--;
		return e;
	}

	public String toString()
	{
		// Uses the platform charset and shows the decoded text when byte saver was used.
		return new String(m_data);
	}
}
