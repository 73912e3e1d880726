/*
 * Converts dotted IPv4 text to its big-endian numeric value and back.
 */
package com.zenratix.utils;

/**
 * Dotted IPv4 text to and from its big-endian numeric value.
 */
public class IPConvert
{
	public static long stringToLong(String ip)
	{
		String[] parts = ip.trim().split("\\.");
		if (parts.length != 4)
			throw new IllegalArgumentException("not an IPv4 address: " + ip);
		long value = 0;
		for (String part : parts) {
			int b = Integer.parseInt(part);
			if (b < 0 || b > 255)
				throw new IllegalArgumentException("not an IPv4 address: " + ip);
			value = (value << 8) | b;
		}
		return value;
	}

	public static String longToString(long ip)
	{
		return ((ip >> 24) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 8) & 0xff) + "." + (ip & 0xff);
	}
}
