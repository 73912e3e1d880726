package databasemanager;

/**
 * Pool of connections for the reseller database (settings with the "reseller." prefix in config/database.cfg).
 */
public class DatabaseManagerReseller extends DatabaseManager
{
	private static DatabaseManagerReseller instance = null;

	/**
	 * Its own singleton and pool, apart from DatabaseManager.getInstance(); keys with the
	 * "reseller." prefix win over plain ones.
	 */
	private DatabaseManagerReseller()
	{
		super("reseller.");
	}

	public static DatabaseManagerReseller getInstance()
	{
		if (instance == null)
			createInstance();
		return instance;
	}

	private static synchronized void createInstance()
	{
		if (instance == null)
			instance = new DatabaseManagerReseller();
	}
}
