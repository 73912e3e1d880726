package sipmessageparser;

import java.util.ArrayList;

/**
 * One SDP m= block; offsets index SIPDTO.m_data.
 */
public class SdpMedia
{
	/** The media token: audio, video or message. */
	public int m_mediaType;
	public int m_mediaTypeLength;
	/**
	 * The port is kept as text by offset and length, not parsed to a number.
	 */
	public int m_mediaPort;
	public int m_mediaPortLength;
	/** {offset, length} of each payload type on the m= line. */
	public ArrayList<int[]> m_payloadList = new ArrayList<int[]>();
	/**
	 * Always created, so attribute lists can be filled without a null check.
	 */
	public SdpMediaAttribute m_SdpMediaAttribute = new SdpMediaAttribute();

	public static class SdpMediaAttribute
	{
		public boolean m_headerSdpMediaAttributeSendOnly;
		/** {payload offset, payload length, encoding offset, encoding length} of each a=rtpmap. */
		public ArrayList<int[]> m_headerSdpMediaAttributeRtpmap = new ArrayList<int[]>();
	}
}
