/*
 * Checks that IVRLanguageRepository loads row 901 on first use and returns the new suffix after
 * the row is changed and the table touched.
 */
package repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import ivr.IVRLanguageRepository;
import testsupport.Db;

class RepositoryManagerTest
{
	@Test
	void registeredRepositoryIsLoadedAndReloadedWhenItsTableChanges() throws Exception
	{
		Db.execute("replace into vbIVRLanguage(ivrLgID, ivrLgName) values(901, 'en')");
		IVRLanguageRepository repository = IVRLanguageRepository.getInstance();
		assertEquals("en", new String(repository.getLanguageSuffixByID(901)));

		Db.execute("update vbIVRLanguage set ivrLgName = 'bn' where ivrLgID = 901");
		Db.touch("vbIVRLanguage");
		// The reload is not synchronous, so the test polls until the repository returns "bn".
		assertTrue(Db.waitFor(() -> "bn".equals(new String(repository.getLanguageSuffixByID(901)))));
	}
}
