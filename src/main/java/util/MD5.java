/*
 * Returns the 16-byte MD5 of b.arr[offset..offset+length), turning the checked missing-algorithm
 * exception into an unchecked IllegalStateException.
 */
package util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a buffer's content, for digest authentication.
 */
public class MD5
{
	public static byte[] digest(ByteArrayBuffer b)
	{
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(b.arr, b.offset, b.length);
			return md.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
