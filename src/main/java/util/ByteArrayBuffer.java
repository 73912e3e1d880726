package util;

import org.apache.log4j.Logger;

/**
 * Fixed-capacity byte buffer over an array supplied by the caller. Content occupies arr[offset ..
 * offset+length), and nothing here grows the array.
 */
public class ByteArrayBuffer implements ByteArrayInterface
{
	public byte[] arr;
	public int offset;
	public int length;
	private int[] hashBuffer;
	static Logger logger = Logger.getLogger(ByteArrayBuffer.class);
	/**
	 * Creates a reusable ByteArrayBuffer.
	 * See <code>copy()</code> methods to fill the buffer.
	 */
	public ByteArrayBuffer(byte[] p_arr)
	{
		// The backing array is kept by reference, not copied, so the caller and this buffer share
		// it.
		if(p_arr == null)
			throw new IllegalArgumentException("Invalid Argument");
		
		this.arr = p_arr;
		this.offset = 0;
		this.length = 0;
	}

	/**
	 * Copies content of ByteArray or ByteArrayBuffer to this buffer,
	 * replacing any previous content.
	 */
	public ByteArrayBuffer copy(ByteArrayInterface b)
	{
		length = 0;
		offset = 0;
		return append(b);
	}

	/**
	 * Copies content of byte array to this buffer, replacing previous
	 * content. The complete array will be copied.
	 */
	public ByteArrayBuffer copy(byte[] b)
	{
		length = 0;
		offset = 0;
		return append(b);
	}
	/**
	 * Copies content of byte array to this buffer, replacing previous content.
	 * At offset and length bytes will be copied.
	 */
	public ByteArrayBuffer copy(byte[] p_arr, int p_offset, int p_length)
	{
		length = 0;
		offset = 0;
		return append(p_arr, p_offset, p_length);
	}
	

	/**
	 * Clears the buffer and sets offset to 0.
	 */
	public void reset()
	{
		length = 0;
		offset = 0;
	}
	

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		// The scratch array is reused across calls, so hashCode is not safe for concurrent
		// callers.
		if (hashBuffer == null)
			hashBuffer = new int[4];
		for (int i = 0; i < hashBuffer.length; i++)
			hashBuffer[i] = 0;
		for (int i = 0; i < length; i++)
			hashBuffer[i & 0x03] += arr[i + offset];
		return (hashBuffer[3] << 24) | (hashBuffer[2] << 16)
			| (hashBuffer[1] << 8) | hashBuffer[0];
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj)
	{
		// not same
		if (obj == null)
			return false;
		// if instance of ByteArrayBuffer
		if (obj instanceof ByteArrayBuffer) {
			ByteArrayBuffer other = (ByteArrayBuffer) obj;
			// Equality depends only on length and content; offsets and capacity may differ.
			if (length != other.length)
				return false;
			for (int i = 0; i < length; i++) {
				if (arr[offset + i] != other.arr[other.offset + i])
					return false;
			}
			return true;
		} 
		// if instance of ByteArray
		else if (obj instanceof ByteArray) {
			ByteArray other = (ByteArray) obj;
			if (length != other.length)
				return false;
			for (int i = 0; i < length; i++) {
				if (arr[offset + i] != other.arr[other.offset + i])
					return false;
			}
			return true;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		// Uses the platform default charset.
		return new String(arr, offset, length);
	}

	
	

	/*
	 * (non-Javadoc)
	 * 
	 * @see util.ByteArrayInterface#append(byte[])
	 */
	public ByteArrayBuffer append(byte a[])
	{
		return (a == null) ? this : append(a, 0, a.length);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see util.ByteArrayInterface#append(byte[], int, int)
	 */
	public ByteArrayBuffer append(byte a[], int offset1, int length1)
	{
		// Null, negative or out-of-range source arguments are ignored silently, leaving the buffer
		// unchanged.
		if ((a == null) || (offset1 < 0) || (length1 < 0)
			|| (offset1 + length1 > a.length))
			return this;
		// Capacity is measured from offset. With arr.length 10, offset 2 and length 5, at most 3
		// more bytes fit.
		if ((length + length1) > (arr.length - offset))
		{
			logger.debug("already added length:"+length+" new attribute length:"+length1+" array max allowed length:"+arr.length+" array offset:"+offset);
			// Logs from index 0, not from offset, so with a nonzero offset the logged text is not
			// the buffer content.
			logger.debug("Added String:"+new String(arr,0,length));
			throw new IllegalArgumentException(
				"Given Byte Array is larger than capacity");
		}
		System.arraycopy(a, offset1, arr, offset + length, length1);
		length += length1;
		return this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see util.ByteArrayInterface#append(util.ByteArrayInterface)
	 */
	public ByteArrayBuffer append(ByteArrayInterface p)
	{
		if (p instanceof ByteArrayBuffer) {
			ByteArrayBuffer a = (ByteArrayBuffer) p;
			return (a == null) ? this : append(a.arr, a.offset, a.length);
		} else if (p instanceof ByteArray) {
			ByteArray a = (ByteArray) p;
			return (a == null) ? this : append(a.arr, a.offset, a.length);
		}
		// Null and other implementations fail the instanceof checks and reach this throw, so the
		// null checks above never trigger.
		throw new IllegalArgumentException(
			"Invalid Argument");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see util.ByteArrayInterface#append(char)
	 */
	public ByteArrayBuffer append(char a)
	{
		// No capacity check here; overflow throws ArrayIndexOutOfBoundsException. Each char keeps
		// only its low 8 bits.
		arr[offset + length++] = (byte) a;
		return this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see util.ByteArrayInterface#append(char, char)
	 */
	public ByteArrayBuffer append(char a, char b)
	{
		// With one free slot the first byte is written and length advanced before the second write
		// throws.
		arr[offset + length++] = (byte) a;
		arr[offset + length++] = (byte) b;
		return this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see util.ByteArrayInterface#append(char, char, char)
	 */
	public ByteArrayBuffer append(char a, char b, char c)
	{
		arr[offset + length++] = (byte) a;
		arr[offset + length++] = (byte) b;
		arr[offset + length++] = (byte) c;
		return this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see util.ByteArrayInterface#append(char, char, char, char)
	 */
	public ByteArrayBuffer append(char a, char b, char c, char d)
	{
		arr[offset + length++] = (byte) a;
		arr[offset + length++] = (byte) b;
		arr[offset + length++] = (byte) c;
		arr[offset + length++] = (byte) d;
		return this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see util.ByteArrayInterface#append(int)
	 */
	public ByteArrayBuffer append(int n)
	{
		// Decimal text, e.g. -42 appends the three bytes '-','4','2', encoded with the platform
		// default charset.
		byte conLength[] = Integer.toString(n).getBytes();
		return append(conLength);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see util.ByteArrayInterface#getLength()
	 */
	public int getLength()
	{
		return length;
	}
}
