/*
 * Runs a single background thread that saves push-notification URLs per user. addToQueue puts
 * ImAndPresenceUtilDTO items on an unbounded queue, and run takes each one and calls
 * storeNotificationURLtoDB. That method either updates or inserts the vbPushNotificationURL row,
 * depending on whether PushNotificationRepository already holds a URL for the user. It then stamps
 * vbSequencer with the modification time and updates the repository. The constructor starts the
 * thread, so the first getInstance call launches it.
 */
package registrar;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

import presence.PushNotificationRepository;

public class PushURLUpdater extends Thread {

    Logger                            logger             = Logger.getLogger(PushURLUpdater.class);
    volatile boolean                  running            = false;
    static PushURLUpdater             pushNotificationSender;
    public LinkedBlockingQueue<ImAndPresenceUtilDTO> pushURLQueue=null;
    /**
     * 28*24*3600 = 2,419,200 seconds.
     */
    public static final int MESSAGE_TIME_TO_LIVE= 28*24*3600;//28 days
    /**
     * 5*60 = 300 seconds.
     */
    public static final int CALL_TIME_TO_LIVE = 5*60;

    private PushURLUpdater() {
        super("PushURL Updater");
        pushURLQueue = new LinkedBlockingQueue <ImAndPresenceUtilDTO> ();
        start();
    }

    /**
     * The unsynchronized null check is repeated inside the synchronized createInstance, so racing
     * first callers still create only one instance.
     */
    public static PushURLUpdater getInstance() {
        if (pushNotificationSender == null) {
            createInstance();
        }
        return pushNotificationSender;
    }

    private static synchronized void createInstance() {
        if (pushNotificationSender == null) {
            pushNotificationSender = new PushURLUpdater();
        }
    }

    /**
     * offer on an unbounded LinkedBlockingQueue does not block. A null dto makes it throw
     * NullPointerException, which the empty catch swallows.
     */
    public synchronized void addToQueue(ImAndPresenceUtilDTO dto){
        try{
            pushURLQueue.offer(dto);
        }catch(Exception e){ }
    }
    
    
    public void shutdown(){
        running = false;
        interrupt();
    }

    public void run() {

        running = true;
        while (running) {
            try {
                logger.debug("Push URL Updater Queue size:"+pushURLQueue.size());
                // Blocks until an item arrives. The interrupt from shutdown() ends the wait, and
                // running then decides whether to loop.
                ImAndPresenceUtilDTO dto = pushURLQueue.take();
                logger.debug("updating push url with url:"+dto.urlOrName+" for user:"+dto.srcUser);
                storeNotificationURLtoDB(dto.srcUser, dto.urlOrName );
            } catch (InterruptedException ie) {
                // woken by shutdown
            } catch (Exception ee) {
                logger.fatal("Exception at updaing pushURL",ee);
            }
        }
    }
    
    public void storeNotificationURLtoDB(String userName, String pushNotificationURL) {
        Connection cn = null;
        PreparedStatement ps = null;
        try {

            // The update-or-insert choice follows the in-memory repository, not a database query.
            String oldURL = PushNotificationRepository.getInstance().getPushNotificationURLByUser(
                    userName);
            cn = DatabaseManager.getInstance().getConnection();
            long currentTime = System.currentTimeMillis();
            if (oldURL != null) {
                //update
                logger.debug("updating existing URL");
                String sql = "update vbPushNotificationURL set  pnURL =?, pnLastModificationTime =? "
                        + "  where pnUserName=?";
                ps = cn.prepareStatement(sql);
                ps.setString(1, pushNotificationURL);
                ps.setLong(2, currentTime);
                ps.setString(3, userName);
                ps.executeUpdate();
                ps.close();
            } else {
                //insert
                logger.debug("inserting as new URL ");
                String sql = "insert into  vbPushNotificationURL(pnID,pnUserName,pnURL,pnLastModificationTime)"
                        + " values(?,?,?,?)";
                ps = cn.prepareStatement(sql);
                // The new row's pnID comes from the DatabaseManager sequence for this table.
                ps.setLong(1, DatabaseManager.getInstance().getNextSequenceId(
                        "vbPushNotificationURL"));
                ps.setString(2, userName);
                ps.setString(3, pushNotificationURL);
                ps.setLong(4, currentTime);
                ps.executeUpdate();
                ps.close();
            }

            // Runs after either branch, so every successful save refreshes the table's
            // modification time in vbSequencer.
            String sql = "update vbSequencer set table_LastModificationTime = ? where table_name ='vbPushNotificationURL'";
            ps = cn.prepareStatement(sql);
            ps.setLong(1, currentTime);
            ps.executeUpdate();
            ps.close();
            // The cache changes only after all statements succeed. Any exception above leaves it
            // holding the old URL.
            PushNotificationRepository.getInstance().updatePushNotificationURL(
                    userName, pushNotificationURL);
        } catch (Exception ee) {
            logger.fatal("Exception at updating status:", ee);
        } finally {
            // Closes the last statement, which may already be closed, and returns the connection
            // to DatabaseManager on every path.
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception ee) {}
            }
            if (cn != null) {
                try {
                    DatabaseManager.getInstance().freeConnection(cn);
                } catch (Exception ee) {}
            }
        }

    }

}
