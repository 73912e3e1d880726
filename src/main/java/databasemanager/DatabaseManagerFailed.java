package databasemanager;

/**
 * Pool of connections for the failed database (settings with the "failed." prefix in config/database.cfg).
 */
public class DatabaseManagerFailed extends DatabaseManager
{
	private static DatabaseManagerFailed instance = null;

	/**
	 * Its own singleton and pool, apart from DatabaseManager.getInstance(), reading keys with the
	 * "failed." prefix first.
	 */
	private DatabaseManagerFailed()
	{
		super("failed.");
	}

	public static DatabaseManagerFailed getInstance()
	{
		if (instance == null)
			createInstance();
		return instance;
	}

	private static synchronized void createInstance()
	{
		if (instance == null)
			instance = new DatabaseManagerFailed();
	}
}
