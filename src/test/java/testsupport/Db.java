package testsupport;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import databasemanager.DatabaseManager;

/**
 * Test access to the switch's database (config/database.cfg).
 */
public class Db
{
	public static int execute(String sql, Object... params) throws Exception
	{
		Connection cn = DatabaseManager.getInstance().getConnection();
		try (PreparedStatement ps = cn.prepareStatement(sql)) {
			// JDBC parameters count from 1.
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			return ps.executeUpdate();
		} finally {
			// The connection goes back to the pool in finally, also when the statement fails.
			DatabaseManager.getInstance().freeConnection(cn);
		}
	}

	/** The first column of the first row, or null. */
	public static Object value(String sql, Object... params) throws Exception
	{
		Connection cn = DatabaseManager.getInstance().getConnection();
		try (PreparedStatement ps = cn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getObject(1) : null;
			}
		} finally {
			DatabaseManager.getInstance().freeConnection(cn);
		}
	}

	/** The first column of the first row, or null, also when the query fails (a table of a period not made yet). */
	public static Object valueOrNull(String sql, Object... params)
	{
		try {
			return value(sql, params);
		} catch (Exception e) {
			return null;
		}
	}

	/** The first column of the first row as a number (a count), or 0 when there is none or the query fails. */
	public static long rows(String sql, Object... params)
	{
		Object value = valueOrNull(sql, params);
		// The first column must be numeric; any other value fails the cast.
		return value == null ? 0 : ((Number) value).longValue();
	}

	/** Marks the tables changed, as the program's writers do. */
	public static void touch(String... tables) throws Exception
	{
		// A table without a vbSequencer row stays unmarked, since the update matches nothing.
		for (String table : tables)
			execute("update vbSequencer set table_LastModificationTime = ? where table_name = ?", System.currentTimeMillis(), table);
	}

	/** Gives the numbered setting (vbConfiguration) the value and marks the table changed; returns the value it had, null for none. */
	public static Object setting(long key, String value) throws Exception
	{
		// Read before the replace, which overwrites the whole row.
		Object old = value("select cfgValue from vbConfiguration where cfgKey = ?", key);
		execute("replace into vbConfiguration(cfgKey, cfgValue, cfgLastModificationTime) values(?, ?, ?)", key, value, System.currentTimeMillis());
		touch("vbConfiguration");
		return old;
	}

	/** Gives the numbered setting back the value setting returned (null: no row) and marks the table changed. */
	public static void restoreSetting(long key, Object old) throws Exception
	{
		if (old == null)
			execute("delete from vbConfiguration where cfgKey = ?", key);
		else
			execute("update vbConfiguration set cfgValue = ?, cfgLastModificationTime = ? where cfgKey = ?", old, System.currentTimeMillis(), key);
		touch("vbConfiguration");
	}

	/** Waits up to ten seconds for the condition. */
	public static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 100; i++) {
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(100);
		}
		// One more check after the last sleep, so a condition met during it still counts; 100
		// polls of 100 ms make the ten seconds.
		return condition.getAsBoolean();
	}
}
