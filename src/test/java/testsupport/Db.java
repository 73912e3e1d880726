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
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			return ps.executeUpdate();
		} finally {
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

	/** Marks the table changed, as the program's writers do. */
	public static void touch(String table) throws Exception
	{
		execute("update vbSequencer set table_LastModificationTime = ? where table_name = ?", System.currentTimeMillis(), table);
	}

	/** Waits up to ten seconds for the condition. */
	public static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 100; i++) {
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(100);
		}
		return condition.getAsBoolean();
	}
}
