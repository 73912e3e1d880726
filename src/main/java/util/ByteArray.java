/*
 * Keeps a byte slice arr[offset..offset+length) that the append calls grow, copying it into a
 * larger array starting at index 0 when the slice runs out of room. The wrapping constructors keep
 * the caller's array itself, so appends that still fit write into that array's bytes after the
 * slice. Because hashCode and equals depend only on the content, two slices with the same bytes
 * match as map keys, even against a ByteArrayBuffer.
 */
package util;

import java.io.Serializable;

/**
 * Growable byte sequence. Content occupies arr[offset .. offset+length); equality and hash code
 * depend on the content only, so a ByteArray is used as a map key (Call-IDs, state keys).
 */
public class ByteArray implements ByteArrayInterface, Serializable
{
	private static final long serialVersionUID = 1L;
	public byte[] arr;
	public int offset;
	public int length;

	public ByteArray()
	{
		this(32);
	}

	public ByteArray(int capacity)
	{
		arr = new byte[capacity > 0 ? capacity : 1];
		offset = 0;
		length = 0;
	}

	public ByteArray(byte[] a)
	{
		this(a, 0, a.length);
	}

	public ByteArray(byte[] a, int off, int len)
	{
		arr = a;
		offset = off;
		length = len;
	}

	private void ensureCapacity(int more)
	{
		if (offset + length + more <= arr.length)
			return;
		// The array grows to at least double the content plus 16: with length 10 and more 3, the
		// new array holds max(13, 36) = 36 bytes, and the old offset is dropped because the
		// content moves to index 0.
		byte[] n = new byte[Math.max(length + more, 2 * length + 16)];
		System.arraycopy(arr, offset, n, 0, length);
		arr = n;
		offset = 0;
	}

	public ByteArray append(byte[] a)
	{
		return (a == null) ? this : append(a, 0, a.length);
	}

	public ByteArray append(byte[] a, int off, int len)
	{
		// A null array, a negative offset, an empty length or a range past the end appends nothing
		// and returns this without an error.
		if (a == null || off < 0 || len <= 0 || off + len > a.length)
			return this;
		ensureCapacity(len);
		System.arraycopy(a, off, arr, offset + length, len);
		length += len;
		return this;
	}

	public ByteArray append(ByteArrayInterface p)
	{
		if (p instanceof ByteArray) {
			ByteArray a = (ByteArray) p;
			return append(a.arr, a.offset, a.length);
		} else if (p instanceof ByteArrayBuffer) {
			ByteArrayBuffer a = (ByteArrayBuffer) p;
			return append(a.arr, a.offset, a.length);
		}
		return this;
	}

	public ByteArray append(char a)
	{
		ensureCapacity(1);
		// Only the low 8 bits of the char are kept, so characters above 255 are truncated.
		arr[offset + length++] = (byte) a;
		return this;
	}

	public ByteArray append(char a, char b)
	{
		return append(a).append(b);
	}

	public ByteArray append(char a, char b, char c)
	{
		return append(a).append(b).append(c);
	}

	public ByteArray append(char a, char b, char c, char d)
	{
		return append(a).append(b).append(c).append(d);
	}

	public ByteArray append(int n)
	{
		return append(Integer.toString(n).getBytes());
	}

	/**
	 * Appends the raw bytes of an address (InetAddress.getAddress()).
	 */
	public ByteArray appendIPAddress(byte[] rawIp)
	{
		return append(rawIp);
	}

	public void reset()
	{
		length = 0;
		offset = 0;
	}

	public int getLength()
	{
		return length;
	}


	public int hashCode()
	{
		// Appending to a ByteArray after it is used as a map key changes this value, so the map
		// can no longer find that key.
		int h = 1;
		for (int i = 0; i < length; i++)
			h = 31 * h + arr[offset + i];
		return h;
	}

	public boolean equals(Object obj)
	{
		if (obj instanceof ByteArray) {
			ByteArray o = (ByteArray) obj;
			return MessageUtil.equals(arr, offset, length, o.arr, o.offset, o.length);
		} else if (obj instanceof ByteArrayBuffer) {
			ByteArrayBuffer o = (ByteArrayBuffer) obj;
			return MessageUtil.equals(arr, offset, length, o.arr, o.offset, o.length);
		}
		return false;
	}

	public String toString()
	{
		return new String(arr, offset, length);
	}
}
