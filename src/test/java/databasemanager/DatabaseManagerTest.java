/*
 * Two threads each take 50 IDs from the vbTestSequence sequence; a set of exactly 100 means no ID
 * was handed out twice.
 */
package databasemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

class DatabaseManagerTest
{
	@Test
	void concurrentCallersGetDistinctIds() throws Exception
	{
		Set<Long> ids = ConcurrentHashMap.newKeySet();
		Runnable take = () -> {
			for (int i = 0; i < 50; i++) {
				try {
					ids.add(DatabaseManager.getInstance().getNextSequenceId("vbTestSequence"));
				} catch (Exception e) {
					// Runnable cannot throw checked exceptions, so the failure is wrapped and ends
					// that thread, leaving the set short.
					throw new RuntimeException(e);
				}
			}
		};
		Thread a = new Thread(take), b = new Thread(take);
		a.start();
		b.start();
		a.join();
		b.join();
		assertEquals(100, ids.size());
	}
}
