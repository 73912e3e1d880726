/*
 * Caches vbConfiguration key/value pairs and copies two of them into RadiusConfigurationConstants.
 * reload always reads the whole table whatever reloadAll says, builds a new map and swaps it in.
 * getConfigurationValue takes no lock, so it reads either the old map or the complete new one,
 * never a half-filled map.
 */
package com.zenratix.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import databasemanager.DatabaseManager;
import repository.Repository;
import repository.RepositoryManager;

/**
 * The numbered settings kept in the database (vbConfiguration: cfgKey, cfgValue), reloaded when
 * the table changes. Keys 121 and 122 also set RadiusConfigurationConstants.
 */
public class RadiusConfiguration implements Repository
{
	static Logger logger = Logger.getLogger(RadiusConfiguration.class);
	private static RadiusConfiguration radiusConfiguration = null;
	private String t_Name = "vbConfiguration";
	private ConcurrentHashMap<Long, String> valueByKey = new ConcurrentHashMap<Long, String>();

	private RadiusConfiguration()
	{
		RepositoryManager.getInstance().addRepository(this);
	}

	public static RadiusConfiguration getInstance()
	{
		if (radiusConfiguration == null)
			createInstance();
		return radiusConfiguration;
	}

	private static synchronized void createInstance()
	{
		if (radiusConfiguration == null)
			radiusConfiguration = new RadiusConfiguration();
	}

	public String getTableName()
	{
		return t_Name;
	}

	/**
	 * The stored value of the key, or null when it has none.
	 */
	public String getConfigurationValue(long key)
	{
		return valueByKey.get(key);
	}

	public synchronized void reload(boolean reloadAll)
	{
		Connection cn = null;
		try {
			cn = DatabaseManager.getInstance().getConnection();
			Statement stmt = cn.createStatement();
			ResultSet rs = stmt.executeQuery("select cfgKey, cfgValue from vbConfiguration");
			// Null values are skipped because ConcurrentHashMap rejects null values; all other
			// values are trimmed.
			ConcurrentHashMap<Long, String> values = new ConcurrentHashMap<Long, String>();
			while (rs.next()) {
				if (rs.getString(2) != null)
					values.put(rs.getLong(1), rs.getString(2).trim());
			}
			rs.close();
			stmt.close();
			valueByKey = values;
			// The constants are set after the swap so that intValue reads the new map. If reading
			// fails before the swap, the map and both constants keep their old values.
			RadiusConfigurationConstants.ipSecurityCheckValue = intValue(RadiusConfigurationConstants.IP_SECURITY_CHECK_KEY);
			RadiusConfigurationConstants.portabilityEnabled = intValue(RadiusConfigurationConstants.PORTABILITY_ENABLED_KEY);
		} catch (Exception e) {
			logger.fatal("Exception at loading configuration", e);
		} finally {
			DatabaseManager.getInstance().freeConnection(cn);
		}
	}

	private int intValue(long key)
	{
		try {
			// A missing or non-numeric value yields 0; for an absent key, Integer.parseInt(null)
			// throws NumberFormatException, which is caught here, and a value such as "abc" is
			// handled the same way.
			return Integer.parseInt(valueByKey.get(key));
		} catch (Exception e) {
			return 0;
		}
	}
}
