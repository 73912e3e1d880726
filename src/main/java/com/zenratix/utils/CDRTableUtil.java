package com.zenratix.utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * Creates the per-period copy base_<extension> of a CDR or log table.
 */
public class CDRTableUtil
{
	static Logger logger = Logger.getLogger(CDRTableUtil.class);

	/**
	 * Creates base_extension like base; true when it was created now, false when it already
	 * existed.
	 */
	public static boolean createTableIfDontExists(String baseTable, String extension, Statement stmt) throws Exception
	{
		// Example: base "vbCDR" with extension "2" gives "vbCDR_2".
		String table = baseTable + "_" + extension;
		// Looks only in the current schema, through information_schema.
		PreparedStatement ps = stmt.getConnection().prepareStatement("select 1 from information_schema.tables where table_schema = database() and table_name = ?");
		ps.setString(1, table);
		ResultSet rs = ps.executeQuery();
		boolean exists = rs.next();
		ps.close();
		if (exists)
			return false;
		logger.debug("creating table " + table);
		// Both names are pasted into the statement, so they must be plain table names. LIKE copies
		// the columns and indexes of base, not its rows.
		stmt.execute("create table " + table + " like " + baseTable);
		return true;
	}
}
