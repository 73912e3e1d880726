package messageprocessor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HexFormat;

import org.junit.jupiter.api.Test;

import testsupport.SwitchCall;

/**
 * PIN 10201 calls 70200001 and 70200002 at the gateway of carrier 10202 and merges the two calls
 * (SIP on 127.0.0.1:16050, the media node stand-in on 16080).
 */
class MergeTest
{
	@Test
	void aMergeOfTwoCallsAsksTheMediaNodeForAConference() throws Exception
	{
		SwitchCall call = new SwitchCall(16050, 10201, "7020", "");
		String first = "merge1-" + System.nanoTime(), second = "merge2-" + System.nanoTime();
		call.connect("70200001", first);
		call.connect("70200002", second);

		call.send(call.phone, call.request("MERGE", "70200001", first, 2, "", "Refer-To: <sip:70200002@127.0.0.1?Replaces=" + second + "%3Bfrom-tag%3D" + second
				+ ">\r\nReferred-By: <sip:10201@127.0.0.1>\r\n"));
		SwitchCall.expect(call.phone, "SIP/2.0 202", first);
		// a new conference (16) hosted by the first call's key (124), joined by the second's (8)
		String line;
		while (!(line = call.mediaOutput.readLine()).startsWith("16 "))
			;
		HexFormat hex = HexFormat.of();
		assertTrue(line.matches("16 124=\\S*" + hex.formatHex(first.getBytes()) + "\\S* 125=0 8=\\S*" + hex.formatHex(second.getBytes()) + "\\S* 126=1"), line);
	}
}
