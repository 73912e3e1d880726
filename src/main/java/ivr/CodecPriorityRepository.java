/*
 * Caches audio codec identifiers from the vbAudioCodec table, in priority order, behind a lazily
 * created singleton. The constructor registers the instance with RepositoryManager, and the list
 * stays empty until reload fills it. reload and allCodecListByPriority share the instance lock, so
 * a reader never sees the list while a reload is rebuilding it.
 */
package ivr;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class CodecPriorityRepository implements Repository {

    static Logger logger = Logger.getLogger(CodecPriorityRepository.class);
    /**
     * Only the first selected column, codecNumber, of each row is kept, as raw bytes, in ascending
     * codecPriority order.
     */
    ArrayList<byte[]> codecList; //todo translate the numeric codec into java string
    private static CodecPriorityRepository ivrLanguageRepository = null;
    String tableName = "vbCodecPriority";

    private CodecPriorityRepository() {
        codecList = new ArrayList<byte[]>();
        RepositoryManager.getInstance().addRepository(this);
    }

    /**
     * The unlocked null check avoids taking the lock once the instance exists; the synchronized
     * helper checks again so two racing first callers build one instance.
     */
    public static CodecPriorityRepository getInstance() {
        if (ivrLanguageRepository == null) {
            createIVRLanguageRepository();
        }
        return ivrLanguageRepository;
    }

    private static synchronized void createIVRLanguageRepository() {
        if (ivrLanguageRepository == null) {
            ivrLanguageRepository = new CodecPriorityRepository();
        }
    }

    public synchronized void reload(boolean reloadAll) {
        String sql = "select codecNumber,codecID, codecName,codecPriority from vbAudioCodec order by codecPriority";

        Connection connection = null;
        Statement stmt = null;

        try {
            connection = DatabaseManager.getInstance().getConnection();

            stmt = connection.createStatement();
            ResultSet resultSet = stmt.executeQuery(sql);

            // Cleared only after the query succeeds, so a connection or query failure keeps the
            // previous list, while a failure during row reading leaves it partly filled.
            codecList.clear();
            while (resultSet.next()) {
                codecList.add(resultSet.getBytes(1));
            }
            resultSet.close();

        } catch (Exception ex) {
            logger.fatal("Error while getting all IVR Currency", ex);
        } finally {
            // Closing the Statement also closes its ResultSet when an exception skipped the close
            // above; the connection goes back through freeConnection.
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
            }
            try {
                if (connection != null) {
                    DatabaseManager.getInstance().freeConnection(connection);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Returns a copy of the list, taken while no reload runs, so later reloads do not change it.
     */
    public synchronized ArrayList<byte[]> allCodecListByPriority() {
        return new ArrayList<byte[]>(codecList);
    }

    public String getTableName() {
        return tableName;
    }
}
