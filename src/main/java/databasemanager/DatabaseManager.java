package databasemanager;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Pool of connections to the main database. The settings come from config/database.cfg:
 * dbURL, dbUser, dbPassword and maxIdleConnections; the other pools (failed CDRs and logs,
 * successful CDRs, reseller CDRs, the PIN protector) read the same keys with their own prefix
 * (failed., successful., reseller., pinProtector.) and fall back to the plain keys.
 */
public class DatabaseManager
{
	static Logger logger = Logger.getLogger(DatabaseManager.class);
	public static final String configFile = "config/database.cfg";
	private static DatabaseManager databaseManager = null;

	private final LinkedList<Connection> freeConnections = new LinkedList<Connection>();
	private String url;
	private String user;
	private String password;
	private int maxIdleConnections;

	/**
	 * Subclasses pass a prefix to read their own keys: with "failed.", failed.dbURL is used, else
	 * dbURL. An unreadable file leaves url null, the password empty and 10 idle connections.
	 */
	protected DatabaseManager(String prefix)
	{
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(configFile)) {
			p.load(in);
		} catch (Exception e) {
			logger.fatal("Cannot read " + configFile, e);
		}
		url = p.getProperty(prefix + "dbURL", p.getProperty("dbURL"));
		user = p.getProperty(prefix + "dbUser", p.getProperty("dbUser"));
		password = p.getProperty(prefix + "dbPassword", p.getProperty("dbPassword", ""));
		// A non-numeric value throws NumberFormatException out of the constructor.
		maxIdleConnections = Integer.parseInt(p.getProperty(prefix + "maxIdleConnections", p.getProperty("maxIdleConnections", "10")).trim());
	}

	public static DatabaseManager getInstance()
	{
		if (databaseManager == null)
			createInstance();
		return databaseManager;
	}

	private static synchronized void createInstance()
	{
		if (databaseManager == null)
			databaseManager = new DatabaseManager("");
	}

	/**
	 * A pooled connection, or a new one; null when the database cannot be reached.
	 */
	public Connection getConnection()
	{
		// Pooled connections failing isValid are closed and skipped; an empty pool falls through
		// to a new connection.
		while (true) {
			Connection cn;
			// Only the poll holds the lock; the isValid check, up to 2 s, runs outside it.
			synchronized (freeConnections) {
				cn = freeConnections.poll();
			}
			if (cn == null)
				break;
			try {
				if (cn.isValid(2))
					return cn;
				cn.close();
			} catch (Exception e) {
			}
		}
		try {
			return DriverManager.getConnection(url, user, password);
		} catch (Exception e) {
			logger.fatal("Cannot connect to " + url, e);
			return null;
		}
	}

	public void freeConnection(Connection cn)
	{
		if (cn == null)
			return;
		synchronized (freeConnections) {
			// At most maxIdleConnections are kept idle; the rest are closed.
			if (freeConnections.size() < maxIdleConnections) {
				freeConnections.add(cn);
				return;
			}
		}
		try {
			cn.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Next primary key of the table, allocated from its vbSequencer row (created on first use).
	 */
	public long getNextSequenceId(String tableName) throws Exception
	{
		Connection cn = getConnection();
		if (cn == null)
			throw new Exception("no database connection");
		// last_insert_id(expr) stores the new value for this connection, and the select below
		// reads it, so both must run on the same cn. A new row starts at 0, so its first id is 1.
		try (PreparedStatement update = cn.prepareStatement("update vbSequencer set table_NextID = last_insert_id(table_NextID + 1) where table_name = ?")) {
			update.setString(1, tableName);
			if (update.executeUpdate() == 0) {
				// insert ignore lets a concurrent caller create the row first; the update is
				// repeated either way.
				try (PreparedStatement insert = cn.prepareStatement("insert ignore into vbSequencer(table_name, table_NextID, table_LastModificationTime) values(?, 0, 0)")) {
					insert.setString(1, tableName);
					insert.executeUpdate();
				}
				update.executeUpdate();
			}
			try (Statement stmt = cn.createStatement(); ResultSet rs = stmt.executeQuery("select last_insert_id()")) {
				rs.next();
				return rs.getLong(1);
			}
		} finally {
			freeConnection(cn);
		}
	}
}
