/*
 * Checks that RadiusConfiguration returns a stored value with its surrounding spaces trimmed and
 * null for a key absent from vbConfiguration.
 */
package com.zenratix.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import testsupport.Db;

class RadiusConfigurationTest
{
	@Test
	void returnsStoredValueAndNullForMissingKey() throws Exception
	{
		Db.execute("replace into vbConfiguration(cfgKey, cfgValue) values(9001, ' 42 ')");
		Db.execute("delete from vbConfiguration where cfgKey = 9002");
		Db.touch("vbConfiguration");
		RadiusConfiguration configuration = RadiusConfiguration.getInstance();
		// The result of the wait is not checked; the assertion after it reports a value that never
		// arrived.
		Db.waitFor(() -> configuration.getConfigurationValue(9001L) != null);
		assertEquals("42", configuration.getConfigurationValue(9001L));
		assertNull(configuration.getConfigurationValue(9002L));
	}
}
