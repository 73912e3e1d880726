package util;

import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * Names and creates the per-period copies (base_<extension>) of log tables.
 */
public class TableExtensionProvider
{
	static Logger logger = Logger.getLogger(TableExtensionProvider.class);
	public static final long MILLIS_IN_DAY = 86400000L;

	/**
	 * The day number since the epoch.
	 */
	public static String getDailyExtension(long timeMillis)
	{
		// Integer division of epoch milliseconds, so days run in UTC; e.g. 86,400,000 gives "1".
		return String.valueOf(timeMillis / MILLIS_IN_DAY);
	}

	/**
	 * Creates base_extension like base when it is missing; true when the table now exists.
	 */
	public static boolean createTableIfDontExists(String baseTable, String extension, Statement stmt) throws Exception
	{
		// Names are joined into the SQL text, not bound, so they must be plain table names.
		String sql = "create table if not exists " + baseTable + "_" + extension + " like " + baseTable;
		logger.debug(sql);
		stmt.execute(sql);
		// Never false; a failure leaves as the exception from execute.
		return true;
	}
}
