/*
 * Runs one daemon thread, started when the singleton is first created, that every RELOAD_INTERVAL
 * ms reads each table's time from vbSequencer and reloads each registered repository whose time
 * differs from the one last seen. addRepository and run share repositories and
 * seenModificationTime under the repositories lock. lastModifyTime is set only after a cycle in
 * which every reload succeeded, so a failed table is retried from the older bound.
 */
package repository;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

import databasemanager.DatabaseManager;

/**
 * Keeps the registered repositories current: a background thread reloads, by changes only, each
 * repository whose vbSequencer.table_LastModificationTime moved. Reloads read the rows changed
 * since lastModifyTime.
 */
public class RepositoryManager extends Thread
{
	static Logger logger = Logger.getLogger(RepositoryManager.class);
	private static RepositoryManager repositoryManager = null;
	public static final long RELOAD_INTERVAL = 2000L;
	// a writer stamps its row before it bumps vbSequencer, so reloads look back past the last cycle
	private static final long LOOK_BACK = 5000L;

	public static long lastModifyTime = System.currentTimeMillis();

	private final ArrayList<Repository> repositories = new ArrayList<Repository>();
	private final HashMap<Repository, Long> seenModificationTime = new HashMap<Repository, Long>();

	private RepositoryManager()
	{
		setName("RepositoryManager");
		setDaemon(true);
		start();
	}

	public static RepositoryManager getInstance()
	{
		if (repositoryManager == null)
			createInstance();
		return repositoryManager;
	}

	private static synchronized void createInstance()
	{
		if (repositoryManager == null)
			repositoryManager = new RepositoryManager();
	}

	public void addRepository(Repository r)
	{
		addRepository(r, true);
	}

	/**
	 * Registers the repository; with loadNow it is loaded in full first.
	 */
	public void addRepository(Repository r, boolean loadNow)
	{
		// The time is read before the full load, so a change made during the load leaves a
		// different time in vbSequencer and the next cycle reloads it; a table without a row
		// starts at 0.
		Long seen = readModificationTimes().get(r.getTableName());
		if (loadNow)
			r.reload(true);
		synchronized (repositories) {
			repositories.add(r);
			seenModificationTime.put(r, seen == null ? 0L : seen);
		}
	}

	private HashMap<String, Long> readModificationTimes()
	{
		HashMap<String, Long> times = new HashMap<String, Long>();
		Connection cn = null;
		try {
			cn = DatabaseManager.getInstance().getConnection();
			Statement stmt = cn.createStatement();
			ResultSet rs = stmt.executeQuery("select table_name, table_LastModificationTime from vbSequencer");
			while (rs.next())
				times.put(rs.getString(1), rs.getLong(2));
			rs.close();
			stmt.close();
		} catch (Exception e) {
			logger.fatal("Exception at reading vbSequencer", e);
		} finally {
			DatabaseManager.getInstance().freeConnection(cn);
		}
		return times;
	}

	public void run()
	{
		while (true) {
			try {
				Thread.sleep(RELOAD_INTERVAL);
				long cycleStart = System.currentTimeMillis();
				HashMap<String, Long> times = readModificationTimes();
				ArrayList<Repository> changed = new ArrayList<Repository>();
				synchronized (repositories) {
					for (Repository r : repositories) {
						Long time = times.get(r.getTableName());
						// A table missing from vbSequencer is skipped; any differing time, earlier
						// or later, counts as a change.
						if (time != null && time.longValue() != seenModificationTime.get(r).longValue()) {
							seenModificationTime.put(r, time);
							changed.add(r);
						}
					}
				}
				boolean failed = false;
				for (Repository r : changed) {
					try {
						// Reloads run outside the lock, so a slow reload does not block
						// addRepository.
						r.reload(false);
					} catch (Exception e) {
						logger.fatal("Exception at reloading " + r.getTableName(), e);
						failed = true;
						synchronized (repositories) {
							// The next cycle that finds the table's row sees a difference and
							// reloads it again, unless the stored time is itself Long.MIN_VALUE.
							seenModificationTime.put(r, Long.MIN_VALUE);
						}
					}
				}
				// The cycle start is taken before vbSequencer is read, then moved back by
				// LOOK_BACK: a cycle starting at 10000 sets 5000, so rows stamped just before
				// their bump are still read.
				if (!failed)
					lastModifyTime = cycleStart - LOOK_BACK;
			} catch (Throwable t) {
				logger.fatal("Exception in RepositoryManager", t);
			}
		}
	}
}
