/*
 * Declares the append calls that ByteArray and ByteArrayBuffer share, each returning a
 * ByteArrayInterface so calls can chain, plus getLength for the number of bytes written so far.
 */
package util;

/**
 * Common append contract of the growable ByteArray and the fixed-capacity ByteArrayBuffer.
 */
public interface ByteArrayInterface
{
	public ByteArrayInterface append(byte[] a);

	public ByteArrayInterface append(byte[] a, int offset, int length);

	public ByteArrayInterface append(ByteArrayInterface a);

	public ByteArrayInterface append(char a);

	public ByteArrayInterface append(char a, char b);

	public ByteArrayInterface append(char a, char b, char c);

	public ByteArrayInterface append(char a, char b, char c, char d);

	public ByteArrayInterface append(int n);

	public int getLength();
}
