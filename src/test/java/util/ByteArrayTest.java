/*
 * Checks that ByteArrays holding the same bytes, however they are built, are equal map keys.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

class ByteArrayTest
{
	@Test
	void everyConstructorFindsTheSameMapEntry()
	{
		HashMap<ByteArray, String> calls = new HashMap<ByteArray, String>();
		calls.put(new ByteArray("abc@host".getBytes()), "call");

		byte[] packet = "Call-ID: abc@host\r\n".getBytes();
		// Offset 9 skips "Call-ID: " and length 8 takes exactly "abc@host", leaving out the line
		// end.
		assertEquals("call", calls.get(new ByteArray(packet, 9, 8)));
		assertEquals("call", calls.get(new ByteArray(2).append("abc".getBytes()).append('@').append("host".getBytes())));
		assertEquals("call", calls.get(new ByteArray().append("abc@host".getBytes())));
	}
}
