/*
 * Asks SmsServerSpecific for an authentication reply for PIN user 551004 of account 1004, first as
 * a plain check and then, after doAuthenticationModification with a called number, as an
 * authorisation. The byte array code is an out-parameter that the reply overwrites, 0x03 going in
 * and 0x02 coming out.
 */
package com.zenratix.vendorspecific;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import billing.RateRepository;
import client.ClientRepository;
import com.zenratix.accounting.AccountingRequestDTO;
import pin.PinRepository;
import testsupport.Db;

class SmsServerSpecificTest
{
	@Test
	void knownUserIsAnsweredWithReturnCodeAndCreditAndAuthorisedForTheTimeItsBalanceBuys() throws Exception
	{
		PinRepository.getInstance();
		ClientRepository.getInstance();
		RateRepository.getInstance();
		long now = System.currentTimeMillis();
		Db.execute("replace into vbClient(clAccountID, clCustomerID, clRatePlanID, clLastModificationTime) values(1004, 'c1004', 1004, ?)", now);
		Db.execute("replace into vbClientBalance(cbAccountID, cbBalance, cbLastModificationTime) values(1004, 12.5, ?)", now);
		Db.execute("replace into vbPin(pinAccountID, pinNO, pinLastModificationTime) values(1004, '551004', ?)", now);
		// The plan's only rate, coded SMS880, is the one that prices 8801712345678 in the second
		// request.
		Db.execute("replace into vbRate(rateID, rateRatePlanID, rateDestCode, ratePerMin, rateLastModificationTime) values(1004, 1004, 'SMS880', 5, ?)", now);
		Db.touch("vbClient");
		Db.touch("vbPin");
		Db.touch("vbRate");
		assertTrue(Db.waitFor(() -> PinRepository.getInstance().getPinByPinNO("551004") != null && ClientRepository.getInstance().getClient(1004) != null
				&& RateRepository.getInstance().getRateByID(1004) != null));
		SmsServerSpecific sms = new SmsServerSpecific();

		AccountingRequestDTO request = new AccountingRequestDTO();
		request.User_Name = "551004";
		request.h323_remote_address = "127.0.0.1";
		byte[] code = { 0x03 };
		// ISO-8859-1 turns each reply byte into one char, so the attribute text can be searched.
		String attributes = new String(sms.getAuthenticationAuthorizationResponse(request, "127.0.0.1", new HashMap(), code), StandardCharsets.ISO_8859_1);
		assertEquals(0x02, code[0]);
		// The balance 12.5 is shown with two decimals.
		assertTrue(attributes.contains("h323-credit-amount=12.50"));
		assertTrue(attributes.contains("h323-return-code=0"));

		request.Called_Station_Id_In = "8801712345678";
		sms.doAuthenticationModification(request, "127.0.0.1", new HashMap());
		// Reset so that the second call's change to 0x02 can be seen.
		code[0] = 0x03;
		// 12.5 at 5 a minute buy 150 s: Session-Timeout (27)
		byte[] reply = sms.getAuthenticationAuthorizationResponse(request, "127.0.0.1", new HashMap(), code);
		assertEquals(0x02, code[0]);
		// The reply is a single attribute: type 27, length 6 and the 150 s as a four-byte
		// big-endian number.
		assertArrayEquals(new byte[] { 27, 6, 0, 0, 0, (byte) 150 }, reply);
	}
}
