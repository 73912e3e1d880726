package databasemanager;

/**
 * Pool of connections for the pinProtector database (settings with the "pinProtector." prefix in config/database.cfg).
 */
public class DatabaseManagerPinProtector extends DatabaseManager
{
	private static DatabaseManagerPinProtector instance = null;

	/**
	 * Its own singleton and pool, apart from DatabaseManager.getInstance(); keys with the
	 * "pinProtector." prefix win over plain ones.
	 */
	private DatabaseManagerPinProtector()
	{
		super("pinProtector.");
	}

	public static DatabaseManagerPinProtector getInstance()
	{
		if (instance == null)
			createInstance();
		return instance;
	}

	private static synchronized void createInstance()
	{
		if (instance == null)
			instance = new DatabaseManagerPinProtector();
	}
}
