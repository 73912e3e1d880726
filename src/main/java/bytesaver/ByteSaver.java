package bytesaver;

import core.ConfigurationConstants;

import java.util.Random;

import util.MessageUtil;

/**
 * Byte-saver framing of SIP for clients that disguise it as HTTP. A packet is a header
 * (byteSaverHeader from clients, the given sender header from the switch) followed by the
 * message XORed with the signalingKeys bytes, key index restarting at 0 after the header.
 * Dynamic-key packets (clients on orgPort+1..+20) carry an inner layer under that XOR:
 * byteSaverHeader, one random non-zero byte r, then the message XORed with (key byte ^ r).
 */
public class ByteSaver
{
	private static ByteSaver byteSaver;
	private Random random = new Random();

	public static ByteSaver getInstance()
	{
		if (byteSaver == null)
			createInstance();
		return byteSaver;
	}

	private static synchronized void createInstance()
	{
		if (byteSaver == null)
			byteSaver = new ByteSaver();
	}

	public boolean isByteSaverHeader(byte[] data, int offset)
	{
		return startsWith(data, offset, ConfigurationConstants.byteSaverHeader);
	}

	public boolean isByteSaverSenderHeader(byte[] data, int offset)
	{
		return startsWith(data, offset, ConfigurationConstants.byteSaverSenderHeader);
	}

	private static boolean startsWith(byte[] data, int offset, byte[] header)
	{
		// The length is checked first, so a short packet is not read past its end.
		return data.length - offset >= header.length && MessageUtil.equals(data, offset, header.length, header, 0, header.length);
	}

	/**
	 * Encodes src into dst (which may be the same array) behind header; returns the new length.
	 */
	public int encode(byte[] src, int offset, int length, byte[] dst, int dstOffset, byte[] header, boolean dynamicKey)
	{
		// dst needs room for length + header.length, and with dynamicKey another
		// byteSaverHeader.length + 1 bytes.
		if (dynamicKey) {
			byte[] inner = ConfigurationConstants.byteSaverHeader;
			// r is in 1..255 and never 0, so the inner layer always changes the key stream.
			byte r = (byte) (1 + random.nextInt(255));
			// The inner layer is written first at its final place, after room for the inner header
			// and r.
			xor(src, offset, length, dst, dstOffset + inner.length + 1, r);
			System.arraycopy(inner, 0, dst, dstOffset, inner.length);
			dst[dstOffset + inner.length] = r;
			// From here the whole inner packet in dst is the input of the outer layer.
			src = dst;
			offset = dstOffset;
			length += inner.length + 1;
		}
		// r = 0 leaves only the key, whose index restarts at 0 after the header.
		xor(src, offset, length, dst, dstOffset + header.length, (byte) 0);
		System.arraycopy(header, 0, dst, dstOffset, header.length);
		return length + header.length;
	}

	public int encodeWithDynamickey(byte[] buffer, int length)
	{
		// Encodes in place, so buffer needs spare room after length, as set out for encode.
		return encode(buffer, 0, length, buffer, 0, ConfigurationConstants.byteSaverSenderHeader, true);
	}

	/**
	 * Decodes a packet the switch sent (behind byteSaverSenderHeader); secondPass also removes
	 * the dynamic-key layer. Returns the decoded length.
	 */
	public int decodeSentData(byte[] src, int offset, int length, byte[] dst, int dstOffset, boolean secondPass)
	{
		return decode(src, offset, length, dst, dstOffset, ConfigurationConstants.byteSaverSenderHeader.length, secondPass);
	}

	/**
	 * Decodes a packet a client sent (behind byteSaverHeader); with dynamicKey the dynamic-key
	 * layer is removed too. Returns the decoded length.
	 */
	public int decode(byte[] src, int offset, int length, byte[] dst, int dstOffset, boolean dynamicKey)
	{
		return decode(src, offset, length, dst, dstOffset, ConfigurationConstants.byteSaverHeader.length, dynamicKey);
	}

	private int decode(byte[] src, int offset, int length, byte[] dst, int dstOffset, int headerLength, boolean dynamicKey)
	{
		// The outer layer is removed first; from here length no longer counts the header.
		length = xor(src, offset + headerLength, length - headerLength, dst, dstOffset, (byte) 0);
		int inner = ConfigurationConstants.byteSaverHeader.length;
		// The inner layer is removed only when the result starts with byteSaverHeader; otherwise
		// only the outer layer comes off. The byte after that header is r.
		if (dynamicKey && length > inner && isByteSaverHeader(dst, dstOffset))
			length = xor(dst, dstOffset + inner + 1, length - inner - 1, dst, dstOffset, dst[dstOffset + inner]);
		return length;
	}

	/**
	 * Copies src to dst XORing each byte with the key byte (cycled from index 0) and r.
	 */
	private static int xor(byte[] src, int offset, int length, byte[] dst, int dstOffset, byte r)
	{
		byte[] key = ConfigurationConstants.byteSaverKeys;
		// arraycopy copies as if through a temporary array, so src and dst may overlap; encode and
		// decode in place rely on this.
		System.arraycopy(src, offset, dst, dstOffset, length);
		for (int i = 0; i < length; i++)
			dst[dstOffset + i] ^= key[i % key.length] ^ r;
		return length;
	}
}
