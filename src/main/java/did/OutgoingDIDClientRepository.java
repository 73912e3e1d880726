/*
 * Caches rows of vbDIDOutgoingClient in memory and indexes them by the type of their DID; the
 * constructor registers the one instance with RepositoryManager. reload fetches either every
 * undeleted row or the rows changed since RepositoryManager.lastModifyTime. It keeps three maps in
 * step: all entries by row ID, forwarding-type entries as a list per DID ID, and other types keyed
 * by "didID;accountID". The DID type comes from OutgoingDIDRepository, so that repository must
 * already hold the DID when an entry is created; otherwise the entry sits only in the ID map.
 */
package did;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class OutgoingDIDClientRepository implements Repository {
    Logger logger = Logger.getLogger(OutgoingDIDClientRepository.class);
    static OutgoingDIDClientRepository outgoingDIDClientRepository = null;
    private String t_Name = "vbDIDOutgoingClient";
    /**
     * Holds every live entry, whether indexed or not, keyed by ogcID.
     */
    HashMap<Long, DIDOutgoingClientDTO> outgoingDIDClientDTOByID = null;
    HashMap<Long, ArrayList<DIDOutgoingClientDTO>> forwardNumbeMapbyDidID = null; // by forwarding type. id = outgoingDidID
    HashMap<String, DIDOutgoingClientDTO> multiplexMapByDidAndClientID = null; // by multiplex type. id = outgoingdidid + ; + outgoing_client_id;

    private OutgoingDIDClientRepository() {
        outgoingDIDClientDTOByID = new HashMap<>();
        forwardNumbeMapbyDidID = new HashMap<>();
        multiplexMapByDidAndClientID = new HashMap<>();
        RepositoryManager.getInstance().addRepository(this);
    }

    /**
     * Creates the single instance on first use. The synchronized helper checks for null again, so
     * concurrent first calls build only one instance.
     */
    public static OutgoingDIDClientRepository getInstance() {
        if (outgoingDIDClientRepository == null) {
            createClientBalanceRepository();
        }
        return outgoingDIDClientRepository;
    }

    private static synchronized void createClientBalanceRepository() {
        if (outgoingDIDClientRepository == null) {
            outgoingDIDClientRepository = new OutgoingDIDClientRepository();
        }
    }

    @Override
    public String getTableName() {
        return t_Name;
    }

    @Override
    public synchronized void reload(boolean realoadAll) {
        String sql = " select ogcID, ogcDIDID, ogcAccountID,ogcAssignedNumber,ogcStatus,ogcRateID,ogcIsDeleted from vbDIDOutgoingClient ";
        // Incremental loads include deleted rows so that removals reach the cache. A full load
        // only adds or updates entries.
        if (realoadAll == false) {
            sql += " where ogcLastModificationTime >= " + RepositoryManager.lastModifyTime;
        } else {
            sql += " where ogcIsDeleted=0";
        }
        Connection cn = null;
        Statement stmt = null;
        try {
            cn = DatabaseManager.getInstance().getConnection();
            stmt = cn.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next()) {
                long outgoingClientDIDID = rs.getLong(1);
                long didID = rs.getLong(2);
                long accountID = rs.getLong(3);
                boolean isDeleted = rs.getBoolean(7);

                DIDOutgoingClientDTO outgoingClientDTO = outgoingDIDClientDTOByID.get(outgoingClientDIDID);
                if (isDeleted) {
                    if (outgoingClientDTO != null) {
                        outgoingDIDClientDTOByID.remove(outgoingClientDIDID);
                        removeFromDIDIndexes(outgoingClientDTO);
                    }
                    continue;
                }
                // If the row has moved to another DID or account, its old index keys no longer
                // match. The entry is unindexed under its old didID and clientID, before those are
                // overwritten below, and a new DTO replaces it in the ID map.
                if (outgoingClientDTO != null && (outgoingClientDTO.didID != didID || outgoingClientDTO.clientID != accountID)) {
                    removeFromDIDIndexes(outgoingClientDTO);
                    outgoingClientDTO = null;
                }
                if (outgoingClientDTO == null) {
                    outgoingClientDTO = new DIDOutgoingClientDTO();
                    outgoingDIDClientDTOByID.put(outgoingClientDIDID, outgoingClientDTO);
                    DIDOutgoingDTO dto = OutgoingDIDRepository.getInstance().getDIDOutgoingDTOByDidID(didID);

                    // An entry whose DID is not in OutgoingDIDRepository goes into neither index.
                    if (dto != null) {
                        if (dto.didType == 0) { // forwarding type
                            ArrayList<DIDOutgoingClientDTO> list = forwardNumbeMapbyDidID.get(didID);
                            if (list == null) {
                                list = new ArrayList<>();
                                forwardNumbeMapbyDidID.put(didID, list);
                            }
                            list.add(outgoingClientDTO);
                        } else {
                            // Key example: DID 12 and account 345 give "12;345", the same format
                            // that getDIDOutgoingDTOByDidAndClientID builds.
                            multiplexMapByDidAndClientID.put(didID + ";" + accountID, outgoingClientDTO);
                        }
                    }
                }
                // Refreshes the fields of both new and existing entries.
                outgoingClientDTO.outgoingclienttableID = outgoingClientDIDID;
                outgoingClientDTO.didID=didID;
                outgoingClientDTO.clientID = accountID;
                outgoingClientDTO.assignedNumber = rs.getString(4);
                outgoingClientDTO.status = rs.getInt(5);
                outgoingClientDTO.rateID = rs.getLong(6);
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
     * Takes the entry out of the forwarding list of its DID and out of the multiplex map.
     */
    private void removeFromDIDIndexes(DIDOutgoingClientDTO outgoingClientDTO) {
        // Relies on the DTO's current didID and clientID, so callers must run it before those
        // fields change. An emptied list is dropped, so lookups return null rather than an empty
        // list.
        ArrayList<DIDOutgoingClientDTO> list = forwardNumbeMapbyDidID.get(outgoingClientDTO.didID);
        if (list != null) {
            list.remove(outgoingClientDTO);
            if (list.size() == 0) {
                forwardNumbeMapbyDidID.remove(outgoingClientDTO.didID);
            }
        }
        multiplexMapByDidAndClientID.remove(outgoingClientDTO.didID + ";" + outgoingClientDTO.clientID);
    }

    /**
     * Returns the cached list itself, not a copy, or null when the DID has no forwarding entries.
     */
    public synchronized ArrayList<DIDOutgoingClientDTO> getDIDOutgoingDTOByDidID(long didID) {
        return forwardNumbeMapbyDidID.get(didID);
    }

    public synchronized DIDOutgoingClientDTO getDIDOutgoingDTOByDidAndClientID(long didId, long clientID) {
        String key = didId + ";" + clientID;
        return multiplexMapByDidAndClientID.get(key);
    }
}
