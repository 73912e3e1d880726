/*
 * Builds, in init, a table from SIP status code to reason phrase as bytes; every code without a
 * listed phrase gets "Unknown", and response stays null until init runs.
 */
package factory;

import java.util.Arrays;

/**
 * SIP reason phrases indexed by status code. Every index up to 700 holds a phrase, so a status
 * relayed from a peer always has one.
 */
public class Responses
{
	/**
	 * Indexed by status code from 0 to 700; a code above 700 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static byte[][] response;

	private static final String[] PHRASES = { "100 Trying", "180 Ringing", "181 Call Is Being Forwarded", "182 Queued",
			"183 Session Progress", "200 OK", "202 Accepted", "300 Multiple Choices", "301 Moved Permanently",
			"302 Moved Temporarily", "305 Use Proxy", "380 Alternative Service", "400 Bad Request", "401 Unauthorized",
			"402 Payment Required", "403 Forbidden", "404 Not Found", "405 Method Not Allowed", "406 Not Acceptable",
			"407 Proxy Authentication Required", "408 Request Timeout", "410 Gone", "413 Request Entity Too Large",
			"414 Request-URI Too Long", "415 Unsupported Media Type", "416 Unsupported URI Scheme", "420 Bad Extension",
			"421 Extension Required", "423 Interval Too Brief", "480 Temporarily Unavailable",
			"481 Call/Transaction Does Not Exist", "482 Loop Detected", "483 Too Many Hops", "484 Address Incomplete",
			"485 Ambiguous", "486 Busy Here", "487 Request Terminated", "488 Not Acceptable Here", "491 Request Pending",
			"493 Undecipherable", "500 Server Internal Error", "501 Not Implemented", "502 Bad Gateway",
			"503 Service Unavailable", "504 Server Time-out", "505 Version Not Supported", "513 Message Too Large",
			"600 Busy Everywhere", "603 Decline", "604 Does Not Exist Anywhere", "606 Not Acceptable" };

	public static void init()
	{
		response = new byte[701][];
		// Every unlisted index refers to the same byte array, so its bytes must not be changed
		// through any one code.
		Arrays.fill(response, "Unknown".getBytes());
		// Each entry is split at fixed positions: "404 Not Found" gives index 404 and phrase "Not
		// Found", so every entry needs three digits and then one space.
		for (String phrase : PHRASES)
			response[Integer.parseInt(phrase.substring(0, 3))] = phrase.substring(4).getBytes();
	}
}
