/*
 * Watches one configured folder for new files and bulk-loads finished CSV files into the database
 * table named after each file. A lazily created singleton thread builds a WatchService in its
 * constructor, creates the folder if absent, registers it for ENTRY_CREATE, and renames leftover
 * .tmp files to .csv, loading them when configured. run takes each signalled key, records each
 * newly created file whose name contains .csv_ in fileMonitor with a FileChange, then polls every
 * CHECK_INTERVAL ms until isStable passes and hands the file to dumpFromFileToDB. That method runs
 * LOAD DATA LOCAL INFILE, creates a missing table from its base table, and then deletes or moves
 * the file.
 */
package watcher;

import core.ConfigurationConstants;

import databasemanager.DatabaseManagerFailed;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class DirectoryWatcherNIO extends Thread {

    static DirectoryWatcherNIO instance = null;

    private WatchService watcher = null;
    /**
     * Maps each registration's WatchKey back to its directory so event file names can be resolved
     * to full paths; run exits its loop once this map is empty.
     */
    private Map<WatchKey, Path> keys;
    HashMap<String, String> registerFolder;
    /**
     * False until the first register call completes, so the register/update debug lines are logged
     * only for later registrations.
     */
    private boolean trace = false;
    /**
     * Cleared by shutDown; run checks it only at the top of each loop pass, so a thread blocked in
     * take keeps waiting until the next event arrives.
     */
    private boolean running = false;
    /**
     * Milliseconds between stability polls, also passed to isStable as the interval between
     * compared snapshots.
     */
    int CHECK_INTERVAL = 1000;
    File watchDir = null;
    /**
     * Holds files still being written, each with the latest FileChange taken of it; filled by run
     * and passed to FileChange.monitorCsvFiles on overflow.
     */
    private Hashtable<File, FileChange> fileMonitor = new Hashtable<File, FileChange>();

    @SuppressWarnings("unchecked")
    static <T> WatchEvent<T> cast(WatchEvent<?> event) {
        return (WatchEvent<T>) event;
    }

    static Logger logger = Logger.getLogger("DirectoryWatcher");

    private synchronized static DirectoryWatcherNIO createInstance() {
        if (instance == null) {
            instance = new DirectoryWatcherNIO();
        }
        return instance;
    }

    /**
     * Returns the thread without starting it; run executes only after a caller invokes start.
     */
    public static DirectoryWatcherNIO getInstance() {
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

    /**
     * Register the given directory with the WatchService
     */
    public void register(Path dir) {
        try {
            // Only ENTRY_CREATE is requested, so writes to and deletions of existing files raise
            // no events; a new file's growth is tracked by polling in run instead.
            WatchKey key = dir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE);

            logger.debug("registering:" + dir.toString() + " to watch");
            if (trace) {
                Path prev = keys.get(key);
                if (prev == null) {
                    logger.debug("register: " + dir);
                } else {
                    if (!dir.equals(prev)) {
                        logger.debug("update: " + prev + "\t " + dir);
                    }
                }
            }
            // Stored after the trace check so that prev still shows any directory previously held
            // for the same key.
            keys.put(key, dir);
            trace = true;
        } catch (Exception e) {
            logger.fatal(e.getMessage(), e);
        }

    }

    private DirectoryWatcherNIO() {
        super("Directory Watcher");
        setName("Directory Watcher");
        keys = new HashMap<WatchKey, Path>();
        registerFolder = new HashMap<String, String>();

        // register directory
        try {
            // If this throws, the folder is neither created nor registered and the startup rename
            // is skipped; the exception is only logged.
            watcher = FileSystems.getDefault().newWatchService();

            Path p = Paths.get(ConfigurationConstants.debugAndCdrCSVFolder);

            try {
                logger.debug("Debug and CSV file path:" + ConfigurationConstants.debugAndCdrCSVFolder);
                watchDir = new File(ConfigurationConstants.debugAndCdrCSVFolder);
                // mkdir creates only the last path element, so the configured folder's parent must
                // already exist.
                if (!watchDir.exists()) {
                    watchDir.mkdir();
                }
            } catch (Exception e) {
            }
            // Registration runs after the folder is created, so a first run still watches it.
            register(p);

            //renaming old .tmp files
            renameOldTempFiles();

        } catch (Exception e) {
            logger.fatal("Excpetion at creating  watcher {}", e);
        }
    }

    /**
     * Renames leftover .tmp files in the watched directory to .csv and,
     * if configured, loads every file there into the database.
     */
    private void renameOldTempFiles() {
        logger.debug("renaming old files for failed/packet cdr");

        // Every plain file in the folder is loaded when writeDelayedFailedCDRToDB is set, not only
        // renamed ones; subdirectories are skipped. replace swaps every .tmp occurrence, so x.tmp
        // becomes x.csv.
        File[] allFiles = watchDir.listFiles();
        String parentDir = watchDir.getAbsolutePath();
        for (int i = 0; i < allFiles.length; i++) {
            File srcFile = allFiles[i];

            if(srcFile.isFile()) {
                String fileName = allFiles[i].getName();
                File destinationFile = srcFile;
                if (fileName.contains(".tmp")) {
                    fileName = fileName.replace(".tmp", ".csv");

                    destinationFile = new File(parentDir, fileName);

                    allFiles[i].renameTo(destinationFile);
                }
                try {
                    if (ConfigurationConstants.writeDelayedFailedCDRToDB) {
                        dumpFromFileToDB(destinationFile.getAbsolutePath());
                    }
                } catch (Exception e) {
                    logger.fatal("Moving file with renameTo: " + e.getMessage(), e);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    public void run() {
        running = true;
        logger.debug(getName() + " started successfully.");
        for (; ; ) {
            try {
                if (!running) {
                    return;
                }
                // wait for key to be signalled
                WatchKey key = null;
                try {
                    // take blocks until a key is signalled; if it throws, the error is logged and
                    // the loop tries again.
                    key = watcher.take();
                } catch (Exception e) {
                    logger.fatal(e.getMessage(), e);
                    continue;
                }

                if (key == null) {
                    logger.debug("key is null");
                    continue;
                }

                Path dir = keys.get(key);
                if (dir == null) {
                    logger.debug("WatchKey not recognized!!");
                    continue;
                }

                for (WatchEvent<?> event : key.pollEvents()) {
                    WatchEvent.Kind kind = event.kind();

                    // On OVERFLOW the folder is rescanned so files whose events were lost are
                    // still loaded.
                    if (kind == StandardWatchEventKinds.OVERFLOW) {
                        logger.debug("OVERFLOW: Watch Event Kind Overflow!");
                        FileChange.monitorCsvFiles(dir.toFile(), fileMonitor);
                        continue;
                    }

                    try {

                        // Context for directory entry event is the file name of entry
                        WatchEvent<Path> ev = cast(event);
                        Path path = ev.context();
                        Path child = dir.resolve(path);

                        File file = child.toFile();
                        WatchEvent.Kind<Path> eventKind = (WatchEvent.Kind<Path>) event.kind();
                        // if entry gets created in watched dir
                        if (eventKind == StandardWatchEventKinds.ENTRY_CREATE && file.isFile()) {
                            // Only names containing .csv_ are queued, so t.csv_1 is tracked while
                            // t.csv or t.tmp is ignored.
                            if (file.getName().contains(".csv_")) {
                                logger.debug(event.kind().name() + "\t file:" + child + " file with path:" + file.getAbsolutePath());

                                // This first snapshot is the baseline the next poll compares
                                // against.
                                fileMonitor.put(file, new FileChange(file));
                                logger.debug("putting to memory to wait till copy done ");
                            }
                        }
                    } catch (Exception e) {
                        logger.fatal(e.getMessage(), e);
                    }
                }

                // reset key and remove from set if directory no longer accessible
                boolean valid = key.reset();
                if (!valid) {
                    logger.debug("removing key from watch:" + key.toString());
                    keys.remove(key);
                    // all directories are inaccessible
                    if (keys.isEmpty()) {
                        logger.debug("breaking the loop to watch");
                        break;
                    }
                }

                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                    logger.fatal(e.getMessage(), e);
                }
                // fileMonitor is drained before the next take, so while any file is still growing
                // no further keys are handled; their events wait in the service meanwhile.
                while (fileMonitor.size() > 0) {
                    Iterator<File> it = fileMonitor.keySet().iterator();

                    while (it.hasNext()) {
                        File file = it.next();
                        if (file.exists() && file.isFile()) {
                            FileChange fileChange = fileMonitor.get(file);

                            FileChange fileChangeCurrent = new FileChange(file);

                            // A file is loaded once two snapshots CHECK_INTERVAL apart satisfy
                            // isStable; otherwise the newer snapshot replaces the old one, so each
                            // check compares against the latest poll.
                            if (fileChange.isStable(fileChangeCurrent, CHECK_INTERVAL)) {
                                dumpFromFileToDB(file.getAbsolutePath());

                                it.remove();
                            } else {
                                fileMonitor.put(file, fileChangeCurrent);
                            }
                        } else {
                            // Files that vanished or are no longer plain files are dropped without
                            // loading.
                            it.remove();
                        }
                    }

                    try {
                        Thread.sleep(CHECK_INTERVAL);
                    } catch (Exception e) {
                        logger.fatal(e.getMessage(), e);
                    }
                }
            } catch (Exception ee) {
                logger.fatal("Exception at watching event ", ee);
            }
        }
    }

    public void shutDown() {
        running = false;
    }

    /**
     * Load the csv file into the table named after the file, then move or delete the file
     */
    public void dumpFromFileToDB(String fileName) {

        String sql = null;
        Connection cn = null;
        Statement stmt = null;
        File file = null;
        file = new File(fileName);
        int indexOfSlash = fileName.lastIndexOf("/") + 1;
        String tableName = fileName.substring(indexOfSlash, fileName.indexOf(".csv"));
        boolean success = false;
        try {
            cn = DatabaseManagerFailed.getInstance().getConnection();
            stmt = cn.createStatement();
            try {
                sql = "load data local infile '" + file.getAbsolutePath() + "' ignore into table " + tableName + "  FIELDS terminated by '" + ConfigurationConstants.fieldSeparatorInCSV
                        + "' lines terminated by '" + ConfigurationConstants.lineSeparatorInCSV + "' ";
                logger.debug(sql);
                stmt.executeUpdate(sql);
                success = true;
            } catch (Exception ex) {
                // On a missing-table error the table is created like its base table, the name
                // before the first '_' or the whole name if there is none, and the load is tried
                // once more; for example vbCdr_x is created like vbCdr.
                if (ex.toString().contains("doesn't exist")) {
                    try {
                        String baseTable = tableName;
                        int indexof_ = tableName.indexOf("_");
                        if (indexof_ > -1) {
                            baseTable = tableName.substring(0, indexof_);
                        }
                        logger.debug("Creating Table with new extension");
                        String tablesql = "create table " + tableName + " like  " + baseTable;
                        logger.debug(tablesql);
                        stmt.execute(tablesql);
                        stmt.executeUpdate(sql);
                        success = true;
                        // success is already set, so a failure of this check is logged but the
                        // file is still treated as loaded.
                        stmt.executeUpdate("check table " + tableName);

                    } catch (Exception ex1) {
                        logger.fatal("Exception in createNewCDRTable() method : ", ex1);
                    }
                } else {
                    logger.fatal("Exception at loading data from infile:", ex);
                }
            }

            if (fileName.contains("vbPacket")) {
                file.delete();
            } else {
                moveProcessedFile(file);
            }

        } catch (Exception ee) {
            logger.debug(" Exception for table: " + tableName, ee);
        } finally {
            // vbPacket files are always deleted; other files go through moveProcessedFile on
            // success and moveProcessingFailedFile otherwise, and anything still at its original
            // path afterwards is deleted.
            try {
                if (fileName.contains("vbPacket")) {
                    file.delete();
                } else if (success) {
                    moveProcessedFile(file);
                } else {
                    moveProcessingFailedFile(file);
                }

                if (file.exists()) {
                    file.delete();
                }
            } catch (Exception ee) {
                logger.debug(fileName + " can not be deleted.");
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception ex) {
                }
            }

            if (cn != null) {
                try {
                    // The connection came from DatabaseManagerFailed, so it is returned to the
                    // same manager.
                    DatabaseManagerFailed.getInstance().freeConnection(cn);
                } catch (Exception e) {
                }
            }
        }
    }

    void moveProcessedFile(File originalFile) {
        File parentDir = originalFile.getParentFile();
        // The destination folder's path is the parent path string with
        // debugAndCdrCSVProcessedFolderExtension appended directly; renameTo creates no folders,
        // so the move fails unless that folder exists.
        String destinationDirStr = parentDir.toString() + ConfigurationConstants.debugAndCdrCSVProcessedFolderExtension;
        File destinationDir = new File(destinationDirStr);
        File destinationFile = new File(destinationDir, originalFile.getName());
        boolean moved = false;

        try {
            moved = originalFile.renameTo(destinationFile);
        } catch (Exception e) {
            logger.fatal("Moving file with renameTo: " + e.getMessage(), e);
        }
    }

    void moveProcessingFailedFile(File originalFile) {
        File parentDir = originalFile.getParentFile();
        // Builds its destination exactly as moveProcessedFile does, from the parent path plus
        // debugAndCdrCSVProcessedFolderExtension.
        String destinationDirStr = parentDir.toString() + ConfigurationConstants.debugAndCdrCSVProcessedFolderExtension;
        File destinationDir = new File(destinationDirStr);
        File destinationFile = new File(destinationDir, originalFile.getName());
        boolean moved = false;

        try {
            moved = originalFile.renameTo(destinationFile);
        } catch (Exception e) {
            logger.fatal("Moving file with renameTo: " + e.getMessage(), e);
        }
    }

}
