/*
 * Round-trips a SIP REGISTER through ByteSaver: encoded as a client sends it and decoded by
 * SIPDTO.init, then encoded as the switch sends it and decoded by decodeSentData, each with and
 * without a dynamic key.
 */
package bytesaver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import core.ConfigurationConstants;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

import sipmessageparser.SIPDTO;

class ByteSaverTest
{
	static final String REGISTER = "REGISTER sip:127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:15040;branch=z9hG4bKb\r\n"
			+ "From: <sip:1001@127.0.0.1>;tag=b1\r\nTo: <sip:1001@127.0.0.1>\r\nCall-ID: bs1\r\nCSeq: 1 REGISTER\r\nContent-Length: 0\r\n\r\n";

	/** A client packet: the client encodes as the switch does, behind byteSaverHeader. */
	static SIPDTO receive(boolean dynamicKey)
	{
		byte[] buffer = new byte[2048];
		byte[] plain = REGISTER.getBytes();
		System.arraycopy(plain, 0, buffer, 0, plain.length);
		// Encodes in place, since source and target are the same buffer at offset 0; the returned
		// length is that of the encoded packet.
		int length = ByteSaver.getInstance().encode(buffer, 0, plain.length, buffer, 0, ConfigurationConstants.byteSaverHeader, dynamicKey);
		// Proves the packet is really encoded before init sees it.
		assertFalse(new String(buffer, 0, length).contains("REGISTER"));
		SIPDTO sip = SIPDTO.getInstance();
		sip.init(buffer, length, InetAddress.getLoopbackAddress(), 15040, null, null, dynamicKey);
		return sip;
	}

	@Test
	void encodedRequestDecodesInInit()
	{
		for (boolean dynamicKey : new boolean[] { false, true })
		{
			SIPDTO sip = receive(dynamicKey);
			assertTrue(sip.m_byteSaver);
			assertEquals(REGISTER, sip.toString());
			// The Call-ID header indexes point into the decoded bytes held in m_data.
			assertEquals("bs1", new String(sip.m_data, sip.m_HeaderCallId.m_StartIndex, sip.m_HeaderCallId.m_Length));
		}
	}

	/** The way sendSignalMessage logs what the switch sent: one pass, and a second for a dynamic key. */
	@Test
	void sentDataDecodesForTheLog()
	{
		ByteSaver saver = ByteSaver.getInstance();
		byte[] plain = REGISTER.getBytes();
		byte[] packet = new byte[2048];
		byte[] decoded = new byte[2048];

		System.arraycopy(plain, 0, packet, 0, plain.length);
		int length = saver.encode(packet, 0, plain.length, packet, 0, ConfigurationConstants.byteSaverSenderHeader, false);
		assertTrue(saver.isByteSaverSenderHeader(packet, 0));
		int decodedLength = saver.decodeSentData(packet, 0, length, decoded, 0, false);
		// A static-key sender packet decodes in one pass to the plain text, with no
		// byteSaverHeader left in front.
		assertFalse(saver.isByteSaverHeader(decoded, 0));
		assertEquals(REGISTER, new String(decoded, 0, decodedLength));

		System.arraycopy(plain, 0, packet, 0, plain.length);
		length = saver.encodeWithDynamickey(packet, plain.length);
		assertTrue(saver.isByteSaverSenderHeader(packet, 0));
		// With false the dynamic-key packet decodes only to an inner packet behind
		// byteSaverHeader; with true the same call on the original packet yields the plain text.
		saver.decodeSentData(packet, 0, length, decoded, 0, false);
		assertTrue(saver.isByteSaverHeader(decoded, 0));
		decodedLength = saver.decodeSentData(packet, 0, length, decoded, 0, true);
		assertEquals(REGISTER, new String(decoded, 0, decodedLength));
	}
}
