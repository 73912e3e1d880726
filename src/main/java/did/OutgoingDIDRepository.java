/*
 * Caches the vbDIDOutgoing table in memory, indexing each DID both by its ID and by its number.
 * reload, either full or limited to rows changed since RepositoryManager.lastModifyTime, adds new
 * DIDs and drops deleted ones from both maps. When a DID's number changes, it re-keys the number
 * map, then refreshes the DTO's fields. OutgoingDIDClientRepository reads didType from here when
 * it indexes its own entries.
 */
package did;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class OutgoingDIDRepository implements Repository {

    Logger logger = Logger.getLogger(OutgoingDIDRepository.class);
    static OutgoingDIDRepository outgoingDIDRepository = null;
    private String t_Name = "vbDIDOutgoing";
    HashMap<Long, DIDOutgoingDTO> outgoingDTOByDIDID = null;
    HashMap<String, DIDOutgoingDTO> outgoingDTOByDIDNo = null;

    private OutgoingDIDRepository() {
        outgoingDTOByDIDID = new HashMap<>();
        outgoingDTOByDIDNo = new HashMap<>();
        RepositoryManager.getInstance().addRepository(this);
    }

    /**
     * Creates the single instance on first use. The synchronized helper checks for null again, so
     * concurrent first calls build only one instance.
     */
    public static OutgoingDIDRepository getInstance() {
        if (outgoingDIDRepository == null) {
            createClientBalanceRepository();
        }
        return outgoingDIDRepository;
    }

    private static synchronized void createClientBalanceRepository() {
        if (outgoingDIDRepository == null) {
            outgoingDIDRepository = new OutgoingDIDRepository();
        }
    }

    @Override
    public String getTableName() {
        return t_Name;
    }

    @Override
    public synchronized void reload(boolean realoadAll) {
        String sql = " select ogID, ogNO, ogType,ogBuyingRateID,ogIsDeleted,ogAddedBy,ogIsAssigned from vbDIDOutgoing ";
        // A full load skips deleted rows, while an incremental load includes them so that
        // deletions can remove cached DIDs.
        if (realoadAll == false) {
            sql += " where ogLastModificationTime >= " + RepositoryManager.lastModifyTime;
        } else {
            sql += " where ogIsDeleted=0";
        }
        Connection cn = null;
        Statement stmt = null;
        try {
            cn = DatabaseManager.getInstance().getConnection();
            stmt = cn.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next()) {
                long didID = rs.getLong(1);

                boolean isDeleted = rs.getBoolean(5);
                String didNo = rs.getString(2);

                DIDOutgoingDTO outgoingDTO = outgoingDTOByDIDID.get(didID);
                // A deleted row for a DID that is not cached is skipped, so it never enters either
                // map.
                if (outgoingDTO == null) {
                    if (isDeleted) {
                        continue;
                    }
                    outgoingDTO = new DIDOutgoingDTO();
                    outgoingDTOByDIDID.put(didID, outgoingDTO);
                    outgoingDTOByDIDNo.put(didNo, outgoingDTO);
                } else {

                    // The removal uses the cached didNo, which still holds the old number because
                    // the fields are only overwritten below.
                    if (isDeleted) {
                        outgoingDTOByDIDID.remove(didID);
                        outgoingDTOByDIDNo.remove(outgoingDTO.didNo);
                        continue;
                    }
                    // When the number changes, the old key is dropped and the new one points to
                    // the same DTO, so both maps keep sharing one object.
                    if (!didNo.equals(outgoingDTO.didNo)) {
                        outgoingDTOByDIDNo.remove(outgoingDTO.didNo);
                        outgoingDTOByDIDNo.put(didNo, outgoingDTO);
                    }
                }
                outgoingDTO.didID = didID;
                outgoingDTO.didNo = didNo;
                outgoingDTO.didType = rs.getInt(3);

                outgoingDTO.buyingRateID = rs.getLong(4);
                outgoingDTO.addedBy = rs.getLong(6);
                outgoingDTO.isAssigned = rs.getInt(7);
            }
            rs.close();
        } catch (Exception ee) {
            logger.fatal("Exception at loading DID Rate Repository", ee);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                }
            }
            if (cn != null) {
                try {
                    DatabaseManager.getInstance().freeConnection(cn);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns null when the number is unknown or its DID has been deleted.
     */
    public synchronized DIDOutgoingDTO getDIDOutgoingDTOByDidNo(String didNo) {
        return outgoingDTOByDIDNo.get(didNo);
    }

    public synchronized DIDOutgoingDTO getDIDOutgoingDTOByDidID(long didID) {
        return outgoingDTOByDIDID.get(didID);
    }

}
