/*
 * Keeps an in-memory cache of voicemail settings keyed by account ID, filled from the vbVmUser
 * table. A single instance is created lazily and registers itself with RepositoryManager when
 * constructed. reload runs a full or incremental query, adds entries only for accounts that
 * ClientRepository returns, and overwrites each entry's fields from its row. getVmuser,
 * voiceMailExists and reload are all synchronized on the instance, so a read waits until a running
 * reload has finished.
 */
package voicemail;

import client.ClientDTO;
import client.ClientRepository;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class VoiceMailRepository implements Repository{
    private static Logger logger = Logger.getLogger(VoiceMailRepository.class);
    /**
     * Entries are only ever added or updated here, never removed, so an account whose row
     * disappears keeps its last cached settings.
     */
    private HashMap<Long, VoiceMailDTO> vmuserByID;// accountID, VoiceMailDTO

    private String t_name = "vbVmUser";

    static VoiceMailRepository vmuserRepository = null;
    private VoiceMailRepository()
    {
        vmuserByID = new HashMap<Long, VoiceMailDTO>();

        RepositoryManager.getInstance().addRepository(this);
    }

    /**
     * The unlocked null check avoids locking once the instance exists; createVmuserRepository
     * checks again under the class lock so only one instance is built.
     */
    public static VoiceMailRepository getInstance() {
        if (vmuserRepository == null) {
            createVmuserRepository();
        }
        return vmuserRepository;
    }

    private synchronized static void createVmuserRepository(){
        if (vmuserRepository == null) {
            vmuserRepository = new VoiceMailRepository();
        }
    }

    public synchronized VoiceMailDTO getVmuser(long accountID) {
        return vmuserByID.get(accountID);
    }



    /**
     * With reloadAll false, only rows whose vuLastModificationTime is at or after
     * RepositoryManager.lastModifyTime are read, so unchanged accounts keep their cached values.
     * Any exception is logged and ends the pass, and rows already applied stay in the cache.
     */
    public synchronized void reload(boolean reloadAll) {
        Connection connection = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT vuID, vuAccountID, vuStatus, vuPassword, vuAutoDeleteOldMail, vuWhenToForwardToVoiceMail, vuForwardToEmail, vuEmailID from " + t_name;
            if (!reloadAll) {
                sql += " where vuLastModificationTime>=" + RepositoryManager.lastModifyTime;
            }

            connection = DatabaseManager.getInstance().getConnection();
            stmt = connection.createStatement();

            rs = stmt.executeQuery(sql);

            while (rs.next()) {

                long accountID = rs.getLong("vuAccountID");
                VoiceMailDTO dto = vmuserByID.get(accountID);

                // Rows for accounts that ClientRepository does not return are skipped, so
                // getVmuser gives null and voiceMailExists gives false for them.
                if (dto == null) {
                    ClientDTO clientDTO = ClientRepository.getInstance().getClient(accountID);
                    if(clientDTO != null) {
                        dto = new VoiceMailDTO();
                        vmuserByID.put(accountID, dto);
                    }else{
                        continue;
                    }
                }

                dto.accountID = rs.getLong("vuAccountID");
                dto.status = rs.getInt("vuStatus");

                dto.voiceMailPassword = rs.getString("vuPassword");
                dto.vuAutoDeleteOldMail = rs.getBoolean("vuAutoDeleteOldMail");
                dto.vuEmailID = rs.getString("vuEmailID");
                dto.vuForwardToEmail = rs.getInt("vuForwardToEmail");
                // vuWhenToForwardToVoiceMail packs one flag per byte
                long voicemailSettings = rs.getLong(6);
                // Column 6 is vuWhenToForwardToVoiceMail in the select list. Bytes are read lowest
                // first as always, unreachable, unanswered, busy, and any nonzero byte means true;
                // for example 0x01000100 gives always false, unreachable true, unanswered false,
                // busy true.
                long tempval = voicemailSettings & 0xff;
                voicemailSettings = voicemailSettings >> 8;
                dto.alwaysFowardToVoiceMail = tempval > 0 ? true : false;
                tempval = voicemailSettings & 0xff;
                voicemailSettings = voicemailSettings >> 8;
                dto.voiceMailWhenUnreachable = tempval > 0 ? true : false;
                tempval = voicemailSettings & 0xff;
                voicemailSettings = voicemailSettings >> 8;
                dto.voiceMailWhenUnAnswered = tempval > 0 ? true : false;
                tempval = voicemailSettings & 0xff;
                voicemailSettings = voicemailSettings >> 8;
                dto.voiceMailWhenBusy = tempval > 0 ? true : false;

            }
            rs.close();
        } catch (Exception e) {
            logger.fatal("repository exception!", e);
        } finally {
            // Each resource is closed in its own try so one failure does not stop the others; the
            // connection is handed back through freeConnection rather than closed.
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                logger.fatal("error in resultset close", e);
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                logger.fatal("error in statement close", e);
            }
            try {
                if (connection != null) {
                    DatabaseManager.getInstance().freeConnection(connection);
                }
            } catch (Exception e) {
                logger.fatal("error in connection close", e);
            }
        }
    }



    public String getTableName() {
        return t_name;
    }


    /**
     * Returns true only when a cached entry exists with a nonzero status.
     */
    public synchronized boolean voiceMailExists(long pinAccountID) {
        VoiceMailDTO dto = vmuserByID.get(pinAccountID);

        if(dto != null) {
            if (dto.status == 0) {
                return false;
            } else
                return true;

        } else
            return false;
    }

}
