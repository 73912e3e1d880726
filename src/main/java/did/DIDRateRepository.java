/*
 * Caches vbDIDRate rows by drID as rate type and cost, and refreshes the cache when
 * RepositoryManager calls reload. A full reload reads every row not deleted; an incremental one
 * reads the rows changed since RepositoryManager.lastModifyTime. reload and getDIDRateByID are
 * synchronized on the instance, so a lookup never sees the map mid-update.
 */
package did;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class DIDRateRepository implements Repository {

    Logger logger = Logger.getLogger(DIDRateRepository.class);
    static DIDRateRepository didRateRepository = null;
    private String t_Name = "vbDIDRate";
    HashMap<Long, DidRateDTO> didRateByID = new HashMap<>();

    private DIDRateRepository() {
        // Registering in the constructor puts the single instance on RepositoryManager's reload
        // list as soon as getInstance is first called.
        RepositoryManager.getInstance().addRepository(this);
    }

    public static DIDRateRepository getInstance() {
        if (didRateRepository == null) {
            createDIDRateRepository();
        }
        return didRateRepository;
    }

    /**
     * Checked again inside the synchronized method, so threads racing in getInstance create only
     * one instance.
     */
    private static synchronized void createDIDRateRepository() {
        if (didRateRepository == null) {
            didRateRepository = new DIDRateRepository();
        }
    }

    @Override
    public String getTableName() {
        return t_Name;
    }

    @Override
    public synchronized void reload(boolean reloadAll) {
        String sql = "select drID, drType, drCost, drIsDeleted from vbDIDRate where "
                + (reloadAll ? "drIsDeleted = 0" : "drLastModificationTime >= ?");
        Connection cn = null;
        try {
            cn = DatabaseManager.getInstance().getConnection();
            PreparedStatement ps = cn.prepareStatement(sql);
            // Incremental reloads bind the last modification time; full reloads have no parameter.
            if (!reloadAll) {
                ps.setLong(1, RepositoryManager.lastModifyTime);
            }
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                // Deleted rows appear only in incremental reloads and drop their cached entry; the
                // full query filters them out.
                if (rs.getBoolean(4)) {
                    didRateByID.remove(rs.getLong(1));
                    continue;
                }
                DidRateDTO dto = new DidRateDTO();
                dto.rateType = rs.getInt(2);
                dto.cost = rs.getDouble(3);
                didRateByID.put(rs.getLong(1), dto);
            }
            rs.close();
            ps.close();
        } catch (Exception ee) {
            logger.fatal("Exception at loading DID Rate Repository", ee);
        } finally {
            // The connection goes back to the pool on every path; a failed getConnection gives
            // null, which freeConnection ignores.
            DatabaseManager.getInstance().freeConnection(cn);
        }
    }

    public synchronized DidRateDTO getDIDRateByID(long rateID) {
        return didRateByID.get(rateID);
    }
}
