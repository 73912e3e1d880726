package util;

import java.security.SecureRandom;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Byte-level helpers of the SIP code: Call-ID, tag, branch and CSeq generation, decimal text
 * conversion, slices and comparisons.
 */
public class MessageUtil
{
	public static byte[] star = "*".getBytes();
	public static byte[] allZeroIP = "0.0.0.0".getBytes();

	private static final byte[] hexDigits = "0123456789abcdef".getBytes();
	private static final Random random = new SecureRandom();
	private static final AtomicLong counter = new AtomicLong();
	private static String callIDPrefix = "";

	/**
	 * Seeds the random part of generated Call-IDs; called once at start.
	 */
	public static void setRandomCallIDBytes()
	{
		// 48 random bits as hex, at most 12 characters, shared by every Call-ID of this process.
		callIDPrefix = Long.toHexString(random.nextLong() & 0xffffffffffffL);
		// The counter starts at a random value below 2^20.
		counter.set(random.nextInt(1 << 20));
	}

	private static String unique()
	{
		// Counter then a non-negative random int, both hex without padding or separator, so the
		// length varies.
		return Long.toHexString(counter.incrementAndGet()) + Integer.toHexString(random.nextInt() & 0x7fffffff);
	}

	public static byte[] pickCallID()
	{
		return (callIDPrefix + unique()).getBytes();
	}

	public static byte[] pickTag()
	{
		return unique().getBytes();
	}

	public static byte[] pickBranch()
	{
		// z9hG4bK is the SIP magic cookie that must open a branch value.
		return ("z9hG4bK" + unique()).getBytes();
	}

	public static byte[] pickCSeqNo()
	{
		// A starting CSeq from 1 to 10000.
		return Integer.toString(1 + random.nextInt(10000)).getBytes();
	}

	/**
	 * Decimal text plus one.
	 */
	public static byte[] nextByte(byte[] number)
	{
		// Text after the leading digits is dropped, so "12a" gives 13.
		return Long.toString(byteToLong(number) + 1).getBytes();
	}

	public static byte[] copy(byte[] src, int offset, int length)
	{
		byte[] b = new byte[length];
		System.arraycopy(src, offset, b, 0, length);
		return b;
	}

	public static boolean equals(byte[] a, int aOffset, int aLength, byte[] b, int bOffset, int bLength)
	{
		// Different lengths return false before any byte is compared.
		if (aLength != bLength)
			return false;
		for (int i = 0; i < aLength; i++) {
			if (a[aOffset + i] != b[bOffset + i])
				return false;
		}
		return true;
	}

	public static long byteToLong(byte[] b)
	{
		return byteToLong(b, 0, b.length);
	}

	/**
	 * Value of the decimal digits in b[offset..offset+length); a leading '-' negates, blanks are
	 * skipped and any other byte ends the number.
	 */
	public static long byteToLong(byte[] b, int offset, int length)
	{
		long value = 0;
		boolean negative = false;
		// Blanks are skipped anywhere, so "1 2" gives 12; a '-' after the first byte ends the
		// number, so "5-3" gives 5 and " -5" gives 0. An empty slice gives 0.
		for (int i = offset; i < offset + length; i++) {
			byte c = b[i];
			if (c >= '0' && c <= '9')
				value = value * 10 + (c - '0');
			else if (c == '-' && i == offset)
				negative = true;
			else if (c != ' ')
				break;
		}
		return negative ? -value : value;
	}

	public static byte[] intToByteString(int n)
	{
		return Integer.toString(n).getBytes();
	}

	/**
	 * Appends the lower-case hexadecimal text of the bytes.
	 */
	public static void toHex(byte[] digest, ByteArrayBuffer out)
	{
		// Two characters per byte, high nibble first; masking undoes sign extension, so byte -1
		// gives "ff".
		for (byte d : digest)
			out.append((char) hexDigits[(d >> 4) & 0x0f], (char) hexDigits[d & 0x0f]);
	}
}
