/*
 * Keeps vbRoute in memory for routing, refreshed by RepositoryManager through reload. A full
 * reload loads every non-deleted row, and an incremental one applies rows changed since
 * RepositoryManager.lastModifyTime. Deleted routes are removed, and changed ones are replaced by a
 * freshly built RouteDTO. Lookups and reload share the instance lock.
 */
package callroute;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

import databasemanager.DatabaseManager;
import repository.Repository;
import repository.RepositoryManager;

/**
 * Carrier routes by route ID (vbRoute). rtCallerIDTranslation holds the translation entries as
 * "prefix:replacement" separated by ';', e.g. "88:0;*:99?".
 */
public class RouteRepository implements Repository {
	static Logger logger = Logger.getLogger(RouteRepository.class);
	private static RouteRepository routeRepository = null;
	private String t_Name = "vbRoute";
	/**
	 * This is a TreeMap, so getRoutes lists routes in ascending route ID.
	 */
	private TreeMap<Long, RouteDTO> routeByID = new TreeMap<Long, RouteDTO>();

	private RouteRepository() {
		RepositoryManager.getInstance().addRepository(this);
	}

	public static RouteRepository getInstance() {
		if (routeRepository == null)
			createInstance();
		return routeRepository;
	}

	private static synchronized void createInstance() {
		if (routeRepository == null)
			routeRepository = new RouteRepository();
	}

	public String getTableName() {
		return t_Name;
	}

	public synchronized void reload(boolean reloadAll) {
		String sql = "select rtID, rtPrefix, rtCallerIDTranslationEnable, rtCallerIDTranslation, rtIsDeleted, rtclAccountID, rtIP, rtPort, rtPassword from vbRoute where "
				+ (reloadAll ? "rtIsDeleted = 0" : "rtLastModificationTime >= ?");
		Connection cn = null;
		try {
			cn = DatabaseManager.getInstance().getConnection();
			PreparedStatement ps = cn.prepareStatement(sql);
			if (!reloadAll)
				ps.setLong(1, RepositoryManager.lastModifyTime);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				if (rs.getBoolean(5)) {
					routeByID.remove(rs.getLong(1));
					continue;
				}
				RouteDTO dto = new RouteDTO();
				dto.m_routeID = rs.getLong(1);
				dto.m_clientAccountID = rs.getLong(6);
				dto.m_ip = rs.getString(7);
				dto.m_port = rs.getInt(8);
				dto.m_password = rs.getString(9);
				dto.m_prefix = rs.getString(2);
				dto.callerIDtranslationEnable = rs.getInt(3);
				// The translation map is always created, so it is empty rather than null when the
				// column is null.
				dto.callerIDReplacementPrefixByIncomingPrefix = new HashMap<String, String>();
				String translation = rs.getString(4);
				if (translation != null) {
					// Each entry is split at its first ':', so "88:0;*:99?" gives 88 -> 0 and * ->
					// 99?. An entry with no ':' or an empty prefix is skipped, and a repeated
					// prefix keeps its last replacement.
					for (String entry : translation.split(";")) {
						int colon = entry.indexOf(':');
						if (colon > 0)
							dto.callerIDReplacementPrefixByIncomingPrefix.put(entry.substring(0, colon), entry.substring(colon + 1));
					}
				}
				routeByID.put(rs.getLong(1), dto);
			}
			rs.close();
			ps.close();
		} catch (Exception e) {
			logger.fatal("Exception at loading routes", e);
		} finally {
			DatabaseManager.getInstance().freeConnection(cn);
		}
	}

	/**
	 * The live routes in route ID order.
	 */
	public synchronized ArrayList<RouteDTO> getRoutes() {
		// Returns a new list so callers can iterate after the lock is released. The RouteDTO
		// objects in it are the same ones held in the map.
		return new ArrayList<RouteDTO>(routeByID.values());
	}

	public synchronized RouteDTO getRouteDTOByID(long routeID) {
		return routeByID.get(routeID);
	}
}
