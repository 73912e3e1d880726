/*
 * Resolves PIN users to accounts with AccountingAuthenticationUtil: a known PIN gives its account
 * and an unknown one -1, while authorising gives -1 for an unknown user and -2 for a known account
 * without balance.
 */
package com.zenratix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import client.ClientRepository;
import pin.PinRepository;
import testsupport.Db;

class AccountingAuthenticationUtilTest
{
	@Test
	void originatingAccountOfPinUserIsResolvedAndUnknownUserRefused() throws Exception
	{
		PinRepository.getInstance();
		ClientRepository.getInstance();
		long now = System.currentTimeMillis();
		Db.execute("replace into vbClient(clAccountID, clCustomerID, clLastModificationTime) values(1003, 'c1003', ?)", now);
		// No vbClientBalance row is written for 1003.
		Db.execute("replace into vbPin(pinAccountID, pinNO, pinLastModificationTime) values(1003, 'PIN1003', ?)", now);
		Db.touch("vbClient");
		Db.touch("vbPin");
		// The wait looks the PIN up in lower case, so PinRepository matches 'PIN1003' regardless
		// of case.
		assertTrue(Db.waitFor(() -> PinRepository.getInstance().getPinByPinNO("pin1003") != null && ClientRepository.getInstance().getClient(1003) != null));

		assertEquals(1003, AccountingAuthenticationUtil.getOrginatingClientIdFromPIN("PIN1003"));
		assertEquals(-1, AccountingAuthenticationUtil.getOrginatingClientIdFromPIN("nosuchpin1999"));
		assertEquals(-1, AccountingAuthenticationUtil.authorizeOriginatingClient("nosuchpin1999", "880", null, null, "127.0.0.1", "127.0.0.1", new HashMap()));
		// an account with nothing to spend
		assertEquals(-2, AccountingAuthenticationUtil.authorizeOriginatingClient("PIN1003", "880", null, null, "127.0.0.1", "127.0.0.1", new HashMap()));
	}
}
