package util;

/**
 * Messages between the switch and the media nodes: a big-endian header [u16 type][u16 total length,
 * header included] followed by attributes [u16 type][u16 value length][value].
 */
public class MediaUtils
{
	public static int twoByteToInt(byte[] b, int offset)
	{
		// The 0xff masks stop sign extension, so bytes 0x01 0x90 read as 400.
		return ((b[offset] & 0xff) << 8) | (b[offset + 1] & 0xff);
	}

	private static void intToTwoByte(int value, byte[] b, int offset)
	{
		// Only the low 16 bits are kept; larger values wrap.
		b[offset] = (byte) (value >> 8);
		b[offset + 1] = (byte) value;
	}

	/**
	 * Length field 4 means header only; addAttribute writes the next attribute there.
	 */
	public static int prepareMessage(byte[] buffer, int messageType)
	{
		intToTwoByte(messageType, buffer, 0);
		intToTwoByte(4, buffer, 2);
		return 4;
	}

	/**
	 * Appends an attribute at the end of the message and returns the new message length.
	 */
	public static int addAttribute(int type, byte[] src, int offset, int length, byte[] buffer)
	{
		// The length field is also the write position, so the buffer must have been started by
		// prepareMessage. E.g. a header plus one 2-byte attribute gives 4 + 4 + 2 = 10.
		int end = twoByteToInt(buffer, 2);
		intToTwoByte(type, buffer, end);
		intToTwoByte(length, buffer, end + 2);
		System.arraycopy(src, offset, buffer, end + 4, length);
		end += 4 + length;
		intToTwoByte(end, buffer, 2);
		return end;
	}

	/**
	 * Appends a two-byte value.
	 */
	public static int addAttribute(int type, int value, byte[] buffer)
	{
		byte[] v = new byte[2];
		intToTwoByte(value, v, 0);
		return addAttribute(type, v, 0, 2, buffer);
	}

	public static int addAttribute(int type, String value, byte[] buffer)
	{
		byte[] v = value.getBytes();
		return addAttribute(type, v, 0, v.length, buffer);
	}
}
