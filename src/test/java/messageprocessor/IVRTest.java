/*
 * Drives the switch's IVR menus end to end. One shared SwitchCall plays the phone, the gateway and
 * the media node: each test sends SIP to the switch, waits for the media node lines that carry the
 * expected prompt names, and answers with DTMF over the media socket. start seeds the database
 * once and blocks until the switch's repositories return the new PIN and both mailboxes, so no
 * test races the reload. All helpers use the static call, so tests run one dialog at a time, and
 * each test sets the balance it reads before dialing.
 */
package messageprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

import client.ClientRepository;
import core.ConfigurationConstants;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import pin.PinRepository;
import testsupport.Db;
import testsupport.SwitchCall;
import voicemail.VoiceMailRepository;

/**
 * The IVR menus of PIN 9101 (SIP on 127.0.0.1:15900), whose digits the media node stand-in
 * sends: carrier 9102 takes the numbers 99577..., account 9103 is a recharge card (PIN 9103777),
 * 99599 an access number, and 9101's mailbox mails to an SMTP server on 127.0.0.1:15935.
 */
class IVRTest
{
	@RegisterExtension
	static GreenMailExtension smtp = new GreenMailExtension(new ServerSetup(15935, "127.0.0.1", "smtp"));
	/**
	 * Opened once in start and used by every test and helper; its phone, gateway and media sockets
	 * carry all the traffic.
	 */
	static SwitchCall call;

	@BeforeAll
	static void start() throws Exception
	{
		call = new SwitchCall(15900, 9101, "99577", "smtpPort=15935\nvoiceMailRecordingTime=1\n");
		// These timeouts bound each expect on the two sockets to 15 s, so a message that never
		// comes fails the test instead of hanging it.
		call.phone.setSoTimeout(15000);
		call.gateway.setSoTimeout(15000);
		long now = System.currentTimeMillis();
		// Every row written here gets now as its modification time; account 9101 is pointed at
		// currency 9100, whose names, dollars and cents, the balance prompts use.
		Db.execute("update vbClient set clIVRCurrency = 9100, clLastModificationTime = ? where clAccountID = 9101", now);
		Db.execute("replace into vbIVRCurrency values(9100, 'USD', '', 'dollars', 'cents')");
		// Account 9103 only holds the recharge card's balance and its PIN 9103777.
		Db.execute("replace into vbClient(clAccountID, clLastModificationTime) values(9103, ?)", now);
		Db.execute("replace into vbClientBalance(cbAccountID, cbLastModificationTime) values(9103, ?)", now);
		Db.execute("replace into vbPin(pinAccountID, pinNO, pinFirstUseTime, pinLastModificationTime) values(9103, '9103777', ?, ?)", now, now);
		// 99599 becomes an access number, the one callingCardCall dials.
		Db.execute("replace into vbDIDOutgoing(ogID, ogNO, ogType, ogLastModificationTime) values(9100, '99599', 1, ?)", now);
		Db.execute("replace into vbVmUser(vuID, vuAccountID, vuPassword, vuWhenToForwardToVoiceMail, vuForwardToEmail, vuEmailID, vuLastModificationTime)"
				+ " values(9101, 9101, '4321', 65536, 1, 'owner9101@localhost', ?)", now);
		// PIN 15001 is not registered; its mailbox takes its calls when it is unreachable
		Db.execute("replace into vbClient(clAccountID, clLastModificationTime) values(15001, ?)", now);
		Db.execute("replace into vbPin(pinAccountID, pinNO, pinFirstUseTime, pinLastModificationTime) values(15001, '15001', ?, ?)", now, now);
		Db.execute("replace into vbVmUser(vuID, vuAccountID, vuWhenToForwardToVoiceMail, vuLastModificationTime) values(15001, 15001, 256, ?)", now);
		// Old inbox rows and caller IDs are removed so the rows the voicemail tests look for come
		// from this run.
		Db.execute("delete from vbVmInbox where viReceiver in (9101, 15001)");
		Db.execute("delete from vbCallerID where ciAccountID = 9101");
		Db.touch("vbClient", "vbClientBalance", "vbPin", "vbIVRCurrency", "vbDIDOutgoing", "vbVmUser", "vbCallerID");
		// Polls until the card PIN and both mailboxes are loaded; without it the first call could
		// reach a switch that does not know them yet.
		assertTrue(Db.waitFor(() -> PinRepository.getInstance().getPinByPinNO("9103777") != null && VoiceMailRepository.getInstance().getVmuser(9101) != null
				&& VoiceMailRepository.getInstance().getVmuser(15001) != null));
		// Set after seeding; balanceIsAnnounced dials this number.
		ConfigurationConstants.ivrNumber = "9997";
	}

	@Test
	void balanceIsAnnounced() throws Exception
	{
		// 7.05 is spoken as 7 dollars and 5 cents, the whole and the fractional part as separate
		// numbers.
		balance(9101, 7.05);
		answered("9997", "balance");
		media("15 ", "153=your-balance-is 153=7 153=dollars 153=5 153=cents 121=1 ");
		bye("9997", "balance");
	}

	@Test
	void rechargeByPinMovesTheCardBalance() throws Exception
	{
		// After the card is used, 9101 holds 2 + 5 = 7 and the card account 0, which the
		// announcement and both queries check.
		balance(9101, 2);
		balance(9103, 5);
		answered(ConfigurationConstants.rechargeAccessNumber, "recharge");
		media("15 ", "153=enter-the-recharge-pin-number");
		// A PIN that does not exist gets the wrong-number prompt and then the PIN prompt again, so
		// the caller stays in the menu.
		dtmf("9999#");
		media("15 ", "153=you-dialed-wrong-number-pls-check-and-redial 153=enter-the-recharge-pin-number");
		dtmf("9103777#");
		media("15 ", "153=your-account-has-been-recharged 153=your-balance-is 153=7 153=dollars 121=1 ");
		assertEquals(7.0, Db.value("select cbBalance from vbClientBalance where cbAccountID = 9101"));
		assertEquals(0.0, Db.value("select cbBalance from vbClientBalance where cbAccountID = 9103"));
		bye(ConfigurationConstants.rechargeAccessNumber, "recharge");
	}

	@Test
	void callingCardCallReachesTheGatewayAndTheMenuRedials() throws Exception
	{
		balance(9101, 5);
		answered("99599", "card");
		media("15 ", "153=enter-your-pin-number");
		dtmf("9101#");
		media("15 ", "153=enter-the-number-you-wish-to-call");
		// 9957712 starts with carrier prefix 99577, so the switch routes it to the gateway, which
		// busy answers with 486.
		dtmf("9957712#");
		busy("9957712");
		media("15 ", "153=if-you-would-like-to-make-another-call-press-hash-key-twice 153=press-star-1-to-redial");
		// *1 redials the last number, so the gateway sees 9957712 again; ## then goes back to the
		// number prompt for a new number.
		dtmf("*1#");
		busy("9957712");
		media("15 ", "153=press-star-1-to-redial");
		dtmf("##");
		media("15 ", "153=enter-the-number-you-wish-to-call");
		dtmf("9957734#");
		busy("9957734");
		bye("99599", "card");
	}

	@Test
	void callbackRequestCallsTheCallerBackThenTheNumber() throws Exception
	{
		balance(9101, 5);
		answered(ConfigurationConstants.callBackRegistraionNumber, "callback");
		media("15 ", "153=enter-the-number-you-wish-to-call");
		dtmf("9957756#");
		media("15 ", "153=you-will-be-called-back-shortly 121=1 ");
		// The request is stored before the hang-up; after bye the switch calls 9101 back on the
		// phone, and once that leg answers it dials the stored number at the gateway.
		assertEquals("9957756", Db.value("select cbrDialNumber from vbCallBackRequest where cbrSrcClientID = 9101"));
		bye(ConfigurationConstants.callBackRegistraionNumber, "callback");
		call.send(call.phone, call.response(SwitchCall.expect(call.phone, "INVITE sip:9101@"), "200 OK", SwitchCall.SDP));
		busy("9957756");
	}

	@Test
	void unansweredCallLeavesAVoicemailThatIsMailedAndPlayedBack() throws Exception
	{
		// 9101 calls itself as 5551234, does not answer, and is left a message
		ConfigurationConstants.checkCallerIDfromPAssertedIdentity = true;
		call.send(call.phone, call.request("INVITE", "9101", "deposit", 1, SwitchCall.SDP, "P-Asserted-Identity: <sip:5551234@127.0.0.1>\r\n"));
		String invite = SwitchCall.expect(call.phone, "INVITE sip:9101@");
		// After the 480 from the called phone, the switch answers the INVITE itself with 200 and
		// the recording starts.
		call.send(call.phone, call.response(invite, "480 Temporarily Unavailable", ""));
		SwitchCall.expect(call.phone, "SIP/2.0 200", "deposit");
		call.send(call.phone, call.request("ACK", "9101", "deposit", 1, "", ""));
		// The media line with prefix 160 names the recording after 163=; that same name must reach
		// the inbox row and the mail attachment.
		Matcher recording = Pattern.compile(" 163=(\\S+) ").matcher(media("160 ", "153=file-before-recording-voice-mail 121=1 "));
		assertTrue(recording.find());
		String file = recording.group(1);
		// waitFor polls until the inbox row for receiver 9101 and sender 5551234 holds that file
		// name.
		assertTrue(Db.waitFor(() -> file.equals(value("select viFileName from vbVmInbox where viReceiver = 9101 and viSender = 5551234"))));
		assertTrue(smtp.waitForIncomingEmail(10000, 1));
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals("owner9101@localhost", mail.getAllRecipients()[0].toString());
		// The recording is the second body part of the multipart mail and carries the file's name.
		assertEquals(file, ((MimeMultipart) mail.getContent()).getBodyPart(1).getFileName());
		bye("9101", "deposit");

		// the caller hears the password prompt first, at once
		assertFalse(answered(ConfigurationConstants.voicemailShortCode, "retrieve").contains(" 153="));
		assertNotNull(call.mediaLine("15 ", "153=enter-your-voicemail-password", 2));
		// A wrong password gets the retry prompt; 4321 is the password seeded for mailbox 9101.
		dtmf("1111#");
		media("15 ", "153=invalid-password-please-try-again");
		dtmf("4321#");
		// The sender 5551234 is spoken digit by digit before the recording itself plays.
		media("15 ", "153=now_playing_voicemail_from 153=5 153=5 153=5 153=1 153=2 153=3 153=4 153=" + file + " 153=press-1-for-next-message");
		dtmf("1#");
		// After 1 there is no further message, and the read time in the row shows the message was
		// played.
		media("15 ", "153=no-more-messages 121=1 ");
		assertNotNull(Db.value("select viReadTime from vbVmInbox where viReceiver = 9101"));
		bye(ConfigurationConstants.voicemailShortCode, "retrieve");
	}

	@Test
	void callToAnUnreachableUserLeavesAVoicemail() throws Exception
	{
		// PIN 15001 has no registration, yet the switch answers the call itself, as answered
		// expects, and records for its mailbox.
		answered("15001", "unreachable");
		media("160 ", "153=file-before-recording-voice-mail");
		assertTrue(Db.waitFor(() -> value("select viFileName from vbVmInbox where viReceiver = 15001") != null));
		bye("15001", "unreachable");
	}

	static void balance(long account, double balance) throws Exception
	{
		// Writes the balance and waits until the client repository returns exactly that value, so
		// the next prompt uses it.
		Db.execute("update vbClientBalance set cbBalance = ?, cbLastModificationTime = ? where cbAccountID = ?", balance, System.currentTimeMillis(), account);
		Db.touch("vbClientBalance");
		assertTrue(Db.waitFor(() -> ClientRepository.getInstance().getClient(account).getBalance() == balance));
	}

	/** The phone calls the number the switch answers itself and acknowledges the answer; returns the media node's port request. */
	static String answered(String number, String callID) throws Exception
	{
		call.send(call.phone, call.request("INVITE", number, callID, 1, SwitchCall.SDP, ""));
		// The media node's port request carries the call ID in hex, e.g. "card" as 63617264, which
		// ties the request to this call.
		String request = media("1", HexFormat.of().formatHex(callID.getBytes()));
		SwitchCall.expect(call.phone, "SIP/2.0 200", callID);
		call.send(call.phone, call.request("ACK", number, callID, 1, "", ""));
		return request;
	}

	static void bye(String number, String callID) throws Exception
	{
		// CSeq 2 follows the INVITE and ACK, which both use 1 in the same dialog.
		call.send(call.phone, call.request("BYE", number, callID, 2, "", ""));
	}

	/** The gateway gets the call to the number and answers it busy. */
	static void busy(String number) throws Exception
	{
		call.send(call.gateway, call.response(SwitchCall.expect(call.gateway, "INVITE sip:" + number + "@"), "486 Busy Here", ""));
		// The switch must acknowledge the 486 itself, as SIP requires for a final error answer,
		// before the test goes on.
		SwitchCall.expect(call.gateway, "ACK");
	}

	static void dtmf(String digits) throws Exception
	{
		call.media.getOutputStream().write(("dtmf " + digits + "\n").getBytes());
		// The flush pushes the digits out before the test waits for the next prompt.
		call.media.getOutputStream().flush();
	}

	/** The next line the media node prints that starts with the prefix and holds the text. */
	static String media(String prefix, String text) throws Exception
	{
		return call.mediaLine(prefix, text, 15);
	}

	static Object value(String sql)
	{
		// Wraps the checked exception so the query can run inside the lambdas given to Db.waitFor.
		try {
			return Db.value(sql);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
