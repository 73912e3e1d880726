/*
 * Holds package types by package ID from vbPackage, with the instance registered with
 * RepositoryManager when it is created. reload reads all live packages, or only the rows changed
 * since RepositoryManager.lastModifyTime, then replaces each changed package's DTO and removes
 * deleted ones. getPackageDTOByID reads the same map under the instance lock.
 */
package clientpackage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import org.apache.log4j.Logger;

import databasemanager.DatabaseManager;
import repository.Repository;
import repository.RepositoryManager;

/**
 * Packages by package ID (vbPackage).
 */
public class PackageRepository implements Repository {
	static Logger logger = Logger.getLogger(PackageRepository.class);
	private static PackageRepository packageRepository = null;
	private String t_Name = "vbPackage";
	private HashMap<Long, PackageDTO> packageByID = new HashMap<Long, PackageDTO>();

	private PackageRepository() {
		RepositoryManager.getInstance().addRepository(this);
	}

	public static PackageRepository getInstance() {
		if (packageRepository == null)
			createInstance();
		return packageRepository;
	}

	private static synchronized void createInstance() {
		if (packageRepository == null)
			packageRepository = new PackageRepository();
	}

	public String getTableName() {
		return t_Name;
	}

	public synchronized void reload(boolean reloadAll) {
		String sql = "select pkID, pkType, pkIsDeleted from vbPackage where "
				+ (reloadAll ? "pkIsDeleted = 0" : "pkLastModificationTime >= ?");
		Connection cn = null;
		try {
			cn = DatabaseManager.getInstance().getConnection();
			PreparedStatement ps = cn.prepareStatement(sql);
			if (!reloadAll)
				ps.setLong(1, RepositoryManager.lastModifyTime);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				if (rs.getBoolean(3)) {
					packageByID.remove(rs.getLong(1));
					continue;
				}
				// Each row gets a new DTO that replaces the old one, so a caller still holding an
				// earlier PackageDTO keeps the old type.
				PackageDTO dto = new PackageDTO();
				dto.packageType = rs.getInt(2);
				packageByID.put(rs.getLong(1), dto);
			}
			rs.close();
			ps.close();
		} catch (Exception e) {
			logger.fatal("Exception at loading packages", e);
		} finally {
			DatabaseManager.getInstance().freeConnection(cn);
		}
	}

	public synchronized PackageDTO getPackageDTOByID(long packageID) {
		// Returns null for an unknown or deleted package ID.
		return packageByID.get(packageID);
	}
}
