/*
 * Holds the IVR transitions of table vbIVRState in memory as a map from a "service|state|key"
 * string to its row, so a menu step is found without a query. reload reads every row into a fresh
 * map and swaps it in only when the whole read succeeds. The lookups and reload are synchronized,
 * so a lookup never sees a half-built map. The single instance registers itself with
 * RepositoryManager when it is created.
 */
package util;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

/**
 * The IVR menus (table vbIVRState), keyed by "service|state|key". The table is small and is read
 * in full on every reload.
 */
public class IVRStateRepository implements Repository {
	static Logger logger = Logger.getLogger(IVRStateRepository.class);
	private static IVRStateRepository ivrStateRepository = null;
	private String tableName = "vbIVRState";
	private HashMap<String, IVRStateDTO> stateByKey = new HashMap<String, IVRStateDTO>();

	private IVRStateRepository() {
		RepositoryManager.getInstance().addRepository(this);
	}

	public static IVRStateRepository getInstance() {
		if (ivrStateRepository == null) {
			createInstance();
		}
		return ivrStateRepository;
	}

	private static synchronized void createInstance() {
		// The check is repeated under the lock so that two first callers cannot both create and
		// register an instance.
		if (ivrStateRepository == null) {
			ivrStateRepository = new IVRStateRepository();
		}
	}

	public synchronized IVRStateDTO getIVRNextState(int serviceID, int state, String key) {
		return stateByKey.get(serviceID + "|" + state + "|" + key);
	}

	/**
	 * Looks a transition up by its "service|state|key" string.
	 */
	public synchronized IVRStateDTO getIVRNextState(String stateKey) {
		return stateByKey.get(stateKey);
	}

	public synchronized void reload(boolean reloadAll) {
		Connection cn = null;
		try {
			cn = DatabaseManager.getInstance().getConnection();
			Statement stmt = cn.createStatement();
			ResultSet rs = stmt.executeQuery("select imServiceID, imState, imKey, imNextState, imActionType, imFunctionName, imFileToPlay, imHasDTMFStream from vbIVRState");
			HashMap<String, IVRStateDTO> states = new HashMap<String, IVRStateDTO>();
			while (rs.next()) {
				IVRStateDTO dto = new IVRStateDTO();
				dto.nextState = rs.getInt(4);
				dto.actionType = rs.getInt(5);
				dto.exucuteFunctionName = rs.getInt(6);
				dto.fileToPlay = rs.getString(7);
				dto.imHasDTMFStream = rs.getInt(8);
				// The key is built the same way as in getIVRNextState: service 3, state 10 and key
				// "5" give "3|10|5". A later row with the same three values replaces an earlier
				// one.
				states.put(rs.getInt(1) + "|" + rs.getInt(2) + "|" + rs.getString(3), dto);
			}
			rs.close();
			stmt.close();
			stateByKey = states;
		} catch (Exception e) {
			logger.fatal("Exception at loading IVR states", e);
		} finally {
			DatabaseManager.getInstance().freeConnection(cn);
		}
	}

	public String getTableName() {
		return tableName;
	}
}
