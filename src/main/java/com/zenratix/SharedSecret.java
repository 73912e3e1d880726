/*
 * Maps a switch node's "ip:port" address to its vbSharedSecret ID. reload builds that key from
 * ssIP and ssPort for every row it reads, then removes or replaces the entry. getSharedSecretDTO
 * builds its key the same way, so it matches only when given the same IP text and port. Access to
 * the map goes through the instance lock.
 */
package com.zenratix;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import org.apache.log4j.Logger;

import databasemanager.DatabaseManager;
import repository.Repository;
import repository.RepositoryManager;

/**
 * The switch nodes (vbSharedSecret) by "ip:port"; the switch finds its own ID at start.
 */
public class SharedSecret implements Repository {
	static Logger logger = Logger.getLogger(SharedSecret.class);
	private static SharedSecret sharedSecret = null;
	private String t_Name = "vbSharedSecret";
	private HashMap<String, SharedSecretDTO> sharedSecretByAddress = new HashMap<String, SharedSecretDTO>();

	private SharedSecret() {
		RepositoryManager.getInstance().addRepository(this);
	}

	public static SharedSecret getInstance() {
		if (sharedSecret == null)
			createInstance();
		return sharedSecret;
	}

	private static synchronized void createInstance() {
		if (sharedSecret == null)
			sharedSecret = new SharedSecret();
	}

	public String getTableName() {
		return t_Name;
	}

	public synchronized void reload(boolean reloadAll) {
		String sql = "select ssID, ssIP, ssPort, ssIsDeleted from vbSharedSecret where "
				+ (reloadAll ? "ssIsDeleted = 0" : "ssLastModificationTime >= ?");
		Connection cn = null;
		try {
			cn = DatabaseManager.getInstance().getConnection();
			PreparedStatement ps = cn.prepareStatement(sql);
			if (!reloadAll)
				ps.setLong(1, RepositoryManager.lastModifyTime);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				String address = rs.getString(2) + ":" + rs.getInt(3);
				if (rs.getBoolean(4)) {
					sharedSecretByAddress.remove(address);
					continue;
				}
				// A new DTO replaces any earlier one under the same address, so a DTO handed out
				// before keeps the old ID.
				SharedSecretDTO dto = new SharedSecretDTO();
				dto.sharedSecretID = rs.getLong(1);
				sharedSecretByAddress.put(address, dto);
			}
			rs.close();
			ps.close();
		} catch (Exception e) {
			logger.fatal("Exception at loading shared secrets", e);
		} finally {
			DatabaseManager.getInstance().freeConnection(cn);
		}
	}

	public synchronized SharedSecretDTO getSharedSecretDTO(String ip, int port) {
		// The key format must match the one reload builds; the result is null when no live node
		// has that address.
		return sharedSecretByAddress.get(ip + ":" + port);
	}
}
