package databasemanager;

/**
 * Pool of connections for the successful database (settings with the "successful." prefix in config/database.cfg).
 */
public class DatabaseManagerSuccessful extends DatabaseManager
{
	private static DatabaseManagerSuccessful instance = null;

	/**
	 * Its own singleton and pool, apart from DatabaseManager.getInstance(); keys with the
	 * "successful." prefix win over plain ones.
	 */
	private DatabaseManagerSuccessful()
	{
		super("successful.");
	}

	public static DatabaseManagerSuccessful getInstance()
	{
		if (instance == null)
			createInstance();
		return instance;
	}

	private static synchronized void createInstance()
	{
		if (instance == null)
			instance = new DatabaseManagerSuccessful();
	}
}
