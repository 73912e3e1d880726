package sipmessageparser;

/**
 * The address of one SDP c= line; offsets index SIPDTO.m_data.
 */
public class SdpConnection
{
	/**
	 * Start of the address text in SIPDTO.m_data; m_AddressLength bytes long.
	 */
	public int m_Address;
	public int m_AddressLength;
}
