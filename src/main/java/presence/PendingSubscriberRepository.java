/*
 * Caches, by pin number, the subscriber IDs listed as pending in vbPendingSubscriberList, for
 * lookup through getSubscriberListByUsername. The single instance is created lazily and registers
 * itself with RepositoryManager when first built. reload either rebuilds from undeleted rows or
 * applies rows changed since RepositoryManager.lastModifyTime, adding or removing IDs. Both reload
 * and the lookup synchronize on the instance, so readers never see the map mid-update.
 */
package presence;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class PendingSubscriberRepository implements Repository {
    static Logger logger = Logger.getLogger(PendingSubscriberRepository.class);

    private static PendingSubscriberRepository pendingSubscriberRepository;

    /**
     * Pin number to subscriber IDs; a key stays only while its list is non-empty, since a deletion
     * that empties a list also drops the key.
     */
    private HashMap<String, ArrayList<Long>> subsriberListByPinNO;

    String tableName = "vbPendingSubscriberList";

    private PendingSubscriberRepository() {
        // Load factor 1 lets the table fill to its full capacity before it resizes.
        subsriberListByPinNO = new HashMap<String, ArrayList<Long>>(10, 1);
        RepositoryManager.getInstance().addRepository(this);
    }

    public static PendingSubscriberRepository getInstance() {
        if (pendingSubscriberRepository == null) {
            createPendingSubscriberRepository();
        }
        return pendingSubscriberRepository;
    }

    /**
     * Re-checking inside the synchronized method ensures that racing first callers build and
     * register only one instance.
     */
    private static synchronized void createPendingSubscriberRepository() {
        if (pendingSubscriberRepository == null) {
            pendingSubscriberRepository = new PendingSubscriberRepository();
        }
    }

    public synchronized void reload(boolean reloadAll) {
        String sql = null;
        // A full load needs only live rows; an incremental load also reads deleted rows so their
        // removals can be applied to the cache.
        if (reloadAll) {
            sql = "select slID, slPinNO,slSubscriberID,slIsDeleted,slLastModificationTime from vbPendingSubscriberList where slIsDeleted=0;";
        } else {
            sql = new StringBuilder().append("select slID, slPinNO,slSubscriberID,slIsDeleted,slLastModificationTime from vbPendingSubscriberList where slLastModificationTime>=").append(RepositoryManager.lastModifyTime).toString();
        }
        Connection connection = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            connection = DatabaseManager.getInstance().getConnection();
            stmt = connection.createStatement();
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                String pinNo = rs.getString(2);
                long subscirberID = rs.getLong(3);
                boolean isDeleted = rs.getBoolean(4);
                // Example: pin "p" holds [5, 7]; a deleted row for 7 leaves [5], and a later
                // deleted row for 5 removes "p" entirely.
                if (isDeleted) {
                    ArrayList<Long> subscriberList = subsriberListByPinNO.get(pinNo);
                    if (subscriberList != null) {
                        // Boxing to Long selects remove(Object), matching the value rather than
                        // treating the ID as a list index.
                        subscriberList.remove(Long.valueOf(subscirberID));
                        if (subscriberList.size() == 0) {
                            subsriberListByPinNO.remove(pinNo);
                        }
                    }
                } else {
                    ArrayList<Long> subscriberList = subsriberListByPinNO.get(pinNo);
                    if (subscriberList == null) {
                        subscriberList = new ArrayList<Long>();
                        subsriberListByPinNO.put(pinNo, subscriberList);
                    }
                    subscriberList.add(Long.valueOf(subscirberID));
                }
            }
        } catch (Exception ex) {
            logger.fatal("Error while getting all pending subscriber list", ex);
        } finally {
            // Separate try blocks ensure that a failure closing the statement still lets the
            // connection be returned.
            try {
                stmt.close();
            } catch (Throwable localThrowable1) {
            }
            try {
                DatabaseManager.getInstance().freeConnection(connection);
            } catch (Throwable localThrowable2) {
            }
        }
    }

    /**
     * The key is a pin number; the method returns the cached list itself, or null when that pin
     * has no pending subscribers.
     */
    public synchronized ArrayList<Long> getSubscriberListByUsername(String userName) {
        return subsriberListByPinNO.get(userName);
    }

    public String getTableName() {
        return tableName;
    }
}
