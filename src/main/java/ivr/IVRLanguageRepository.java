/*
 * Maps IVR language IDs to the raw bytes of their ivrLgName column, loaded from vbIVRLanguage
 * behind a lazily created singleton. Construction registers the instance with RepositoryManager
 * and leaves the map empty until reload runs. reload and getLanguageSuffixByID share the instance
 * lock, so a lookup waits while a reload is running.
 */
package ivr;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class IVRLanguageRepository implements Repository {

    static Logger logger = Logger.getLogger(IVRLanguageRepository.class);
    /* This HashMap always holds the real time info corresponding to DB */
    HashMap<Integer, byte[]> languageSuffixByID;
    private static IVRLanguageRepository ivrLanguageRepository = null;
    String tableName = "vbIVRLanguage";

    private IVRLanguageRepository() {
        languageSuffixByID = new HashMap<Integer, byte[]>();
        RepositoryManager.getInstance().addRepository(this);
    }

    /**
     * The unlocked check skips locking once the instance exists; the synchronized helper tests
     * null again so concurrent first callers share one instance.
     */
    public static IVRLanguageRepository getInstance() {
        if (ivrLanguageRepository == null) {
            createIVRLanguageRepository();
        }
        return ivrLanguageRepository;
    }

    private static synchronized void createIVRLanguageRepository() {
        if (ivrLanguageRepository == null) {
            ivrLanguageRepository = new IVRLanguageRepository();
        }
    }

    public synchronized void reload(boolean reloadAll) {
        String sql = "select ivrLgID, ivrLgName from vbIVRLanguage";

        Connection connection = null;
        Statement stmt = null;

        try {
            connection = DatabaseManager.getInstance().getConnection();

            stmt = connection.createStatement();
            ResultSet resultSet = stmt.executeQuery(sql);

            while (resultSet.next()) {
                // put replaces the bytes stored for an ID already present, so a later row with the
                // same ID wins.
                languageSuffixByID.put(resultSet.getInt(1), resultSet.getBytes(2));
            }
            resultSet.close();

        } catch (Exception ex) {
            // Errors are logged and swallowed; rows stored before the failure stay in the map.
            logger.fatal("Error while getting all IVR Currency", ex);
        } finally {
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

    public synchronized byte[] getLanguageSuffixByID(int languageID) {
        // Returns null for an ID that no reload has stored.
        return languageSuffixByID.get(languageID);
    }

    public String getTableName() {
        return tableName;
    }
}
