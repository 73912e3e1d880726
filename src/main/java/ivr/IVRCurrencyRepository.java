/*
 * Keeps every row of vbIVRCurrency in memory as IVRCurrencyDTO objects keyed by currency ID,
 * behind a lazily created singleton that registers itself with RepositoryManager on construction.
 * reload rebuilds the map from the database and getCurrencyDTOByID reads it, both under the
 * instance lock. Until the first reload, every lookup returns null.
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

public class IVRCurrencyRepository implements Repository {

    static Logger logger = Logger.getLogger(IVRCurrencyRepository.class);
    /* This HashMap always holds the real time info corresponding to DB */
    HashMap<Integer, IVRCurrencyDTO> currencyDTOByCurrenyID;
    private static IVRCurrencyRepository ivrCurrencyRepository = null;
    String tableName = "vbIVRCurrency";

    private IVRCurrencyRepository() {
        currencyDTOByCurrenyID = new HashMap<Integer, IVRCurrencyDTO>();
        RepositoryManager.getInstance().addRepository(this);
    }

    /**
     * Only the first call, or calls racing with it, take the lock; the helper rechecks null so
     * just one instance is built.
     */
    public static IVRCurrencyRepository getInstance() {
        if (ivrCurrencyRepository == null) {
            createIVRCurrencyRepository();
        }
        return ivrCurrencyRepository;
    }

    private static synchronized void createIVRCurrencyRepository() {
        if (ivrCurrencyRepository == null) {
            ivrCurrencyRepository = new IVRCurrencyRepository();
        }
    }

    /**
     * Synchronized like the getter, so a lookup waits while the map is being cleared and
     * refilled.
     */
    public synchronized void reload(boolean reloadAll) {
        String sql = "select ivrCrID, ivrCrName,ivrCrDesc,ivrCrPaperCurrencyName,ivrCrCoinCurrencyName from vbIVRCurrency";

        Connection connection = null;
        Statement stmt = null;
        try {
            connection = DatabaseManager.getInstance().getConnection();
            stmt = connection.createStatement();
            ResultSet resultSet = stmt.executeQuery(sql);

            // Clearing happens only after the query succeeds, so a connection or query failure
            // leaves the old entries in place.
            currencyDTOByCurrenyID.clear();
            IVRCurrencyDTO currencyDTO;

            while (resultSet.next()) {
                currencyDTO = new IVRCurrencyDTO();
                currencyDTO.currencyID = resultSet.getInt(1);
                currencyDTO.currencyName = resultSet.getString(2);
                currencyDTO.currencyDescription = resultSet.getString(3);
                currencyDTO.paperCurrencyName = resultSet.getString(4);
                currencyDTO.coincurrencyName = resultSet.getString(5);

                // A repeated ID overwrites the earlier entry, so the last such row returned wins.
                currencyDTOByCurrenyID.put(currencyDTO.currencyID, currencyDTO);
            }
            resultSet.close();

        } catch (Exception ex) {
            // The exception is logged and not rethrown, so callers cannot tell the reload failed;
            // an error while reading rows leaves the map holding only the rows read so far.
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

    public synchronized IVRCurrencyDTO getCurrencyDTOByID(int currencyID) {
        // Returns the shared DTO, not a copy, so changes to its public fields are seen by every
        // later caller; null when the ID is unknown.
        return currencyDTOByCurrenyID.get(currencyID);
    }

    public String getTableName() {
        return tableName;
    }
}
