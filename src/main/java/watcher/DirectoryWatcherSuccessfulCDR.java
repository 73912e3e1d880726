/*
 * Watches the successful-CDR CSV folder and bulk-loads each finished CSV into a database table
 * named after the file. The constructor creates the folder if needed, registers it for create
 * events and renames existing ".tmp" files. run() then takes events, stores a snapshot of each new
 * ".csv_" file in fileMonitor, and polls those snapshots until a file stops changing before
 * passing it to dumpFromFileToDB. Loading picks the reseller or successful connection pool by
 * table name and creates a missing table from its base table. It then moves the file to the
 * processed folder whether or not the load succeeded.
 */
package watcher;

import core.ConfigurationConstants;

import databasemanager.DatabaseManagerReseller;
import databasemanager.DatabaseManagerSuccessful;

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

public class DirectoryWatcherSuccessfulCDR extends Thread {

    /**
     * Single shared instance, built lazily through getInstance().
     */
    static DirectoryWatcherSuccessfulCDR instance = null;
    private WatchService watcher = null;
    // key: WatchKey, value: path of directory registered to key
    private Map<WatchKey, Path> keys;
    HashMap<String, String> registerFolder;
    /**
     * trace is false only for the first register() call, so that call skips the new-versus-updated
     * logging; every later registration logs it.
     */
    private boolean trace = false;
    private boolean running = false;
    /**
     * Milliseconds between polls of pending files, and also the minimum gap isStable() requires
     * between two identical snapshots.
     */
    int CHECK_INTERVAL = 1000;
    /**
     * Files seen created but not yet loaded, each with its latest size and modification snapshot.
     * It is filled by run() and by FileChange.monitorCsvFiles on overflow, and emptied as files
     * load or disappear.
     */
    private Hashtable<File, FileChange> fileMonitor = new Hashtable<File, FileChange>();

    @SuppressWarnings("unchecked")
	static <T> WatchEvent<T> cast(WatchEvent<?> event) {
        return (WatchEvent<T>) event;
    }

    File watchDir = null;

    static Logger logger = Logger.getLogger("DirectoryWatcher");

    /**
     * Synchronized so concurrent first calls still build one instance; the null check is repeated
     * inside the lock for callers that passed getInstance's unsynchronized check at the same time.
     */
    private static synchronized DirectoryWatcherSuccessfulCDR createInstance() {
        if (instance == null) {
            instance = new DirectoryWatcherSuccessfulCDR();
        }
        return instance;
    }

    /**
     * Returns the shared watcher, creating it on the first call; creation runs the constructor's
     * folder setup and the renaming of .tmp files.
     */
    public static DirectoryWatcherSuccessfulCDR getInstance() {
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

    // Register the given directory with the WatchService
    public void register(Path dir) {
        try {
            // Only creation events are requested; files that grow after creation are tracked by
            // polling in run(), not by modify events.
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
            // run() uses this key-to-directory map to resolve event file names against the right
            // folder.
            keys.put(key, dir);
            trace = true;
        } catch (Exception e) {
            logger.fatal(e.getMessage(), e);
        }
    }

    // Creates a WatchService
    private DirectoryWatcherSuccessfulCDR() {
        super("Directory Watcher");
        setName("Directory Watcher");
        keys = new HashMap<WatchKey, Path>();
        registerFolder = new HashMap<String, String>();

        // create WatchService
        try {
            // If this fails, watcher stays null, and the register() call below throws and only
            // logs.
            watcher = FileSystems.getDefault().newWatchService();
        } catch (Exception e) {
            logger.fatal(e.getMessage(), e);
        }
        Path csvFolderPath = Paths
                .get(ConfigurationConstants.successfulCdrCSVFolder);

        try {
            watchDir = new File(ConfigurationConstants.successfulCdrCSVFolder);
            if (watchDir.exists() == false) {
                watchDir.mkdir();
            }
            // Registration runs after the folder is created, so a first run still watches it.
            register(csvFolderPath);
            // Runs before run() starts, so existing .tmp files are handled before any new events.
            renameOldTempFiles();
        } catch (Exception ee) {

        }
    }

    private void renameOldTempFiles() {
        try {
            logger.debug("renaming old files");
            // listFiles() returns null if the folder cannot be listed; the exception that follows
            // is caught below and logged, which ends the renaming.
            File[] allFiles = watchDir.listFiles();
            String parentDir = watchDir.getAbsolutePath();
            for (int i = 0; i < allFiles.length; i++) {
                String fileName = allFiles[i].getName();

                if (fileName.contains(".tmp")) {
                    File originalFile = new File(watchDir + "/" + fileName);
                    File destinationFile = null;
                    // Example: "abc.tmp_1" has its first dot at index 3, so it becomes "abc" +
                    // ".csv" + "_1" = "abc.csv_1". The four characters after the first dot are the
                    // ones replaced; a name starting with a dot keeps its name.
                    int indexOfDot = fileName.indexOf(".");
                    String destinationFileName = fileName;
                    if (indexOfDot > 0) {
                        destinationFileName = fileName.substring(0, indexOfDot)
                                + ".csv" + fileName.substring(indexOfDot + 4);
                    }

                    logger.debug("destination file name is:"
                            + destinationFileName);
                    // Without delayed writing, the renamed file goes straight to the processed
                    // folder (the watched path plus the configured suffix) and is not loaded here.
                    // With delayed writing, it is renamed in place and loaded only if
                    // writeDelayedCDRToDB is set.
                    if (!ConfigurationConstants.delaySuccessfulCDRWriting) {
                        String destinationDirStr = parentDir
                                + ConfigurationConstants.debugAndCdrCSVProcessedFolderExtension;
                        logger.debug("destination directory String:"
                                + destinationDirStr);
                        File destinationDir = new File(destinationDirStr);
                        if (!destinationDir.exists()) {
                            destinationDir.mkdir();
                        }
                        File destinationFileWithDirectory = new File(
                                destinationFileName);
                        destinationFile = new File(destinationDir,
                                destinationFileWithDirectory.getName());
                        originalFile.renameTo(destinationFile);

                    } else {
                        destinationFile = new File(watchDir + "/"
                                + destinationFileName);
                        originalFile.renameTo(destinationFile);

                        if (ConfigurationConstants.writeDelayedCDRToDB) {
                            dumpFromFileToDB(destinationFile.getAbsolutePath());
                        }
                    }

                    logger.debug("originalFile: "
                            + originalFile.getAbsolutePath() + " renamed: "
                            + destinationFile.getAbsolutePath());

                }
            }
        } catch (Exception e) {
            logger.fatal("Exception at renameOldTempFiles", e);
        }
    }

    public void readAlreadyExistenFiles() {

    }

    @Override
    public void run() {
        // process events
        running = true;
        logger.debug(getName()
                + " successful csv watcher started successfully.");
        // The loop ends when shutDown() clears running, which is checked only after take() has
        // returned and the batch below has finished. It also ends when no registered folder is
        // left.
        while (running) {

            try {
                WatchKey key = null;
                try {
                    // Blocks until a registered folder has pending events.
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
                    WatchEvent.Kind<?> kind = event.kind();

                    // On OVERFLOW the folder is rescanned so files whose events were lost are
                    // still loaded.
                    if (kind == StandardWatchEventKinds.OVERFLOW) {
                        logger.debug("OVERFLOW: Watch Event Kind Overflow!");
                        // Files already in fileMonitor get a fresh snapshot here, which restarts
                        // their stability wait.
                        FileChange.monitorCsvFiles(dir.toFile(), fileMonitor);
                        continue;
                    }

                    // Context for directory entry event is the file name of
                    // entry
                    try {
                        @SuppressWarnings("unchecked")
                        WatchEvent<Path> ev = cast(event);
                        Path path = ev.context();
                        // The event context is a path relative to the registered folder, so it is
                        // resolved against that folder to get a full path.
                        Path child = dir.resolve(path);
                        File file = child.toFile();

                        @SuppressWarnings("unchecked")
                        WatchEvent.Kind<Path> eventKind = (WatchEvent.Kind<Path>) event.kind();

                        // Only regular files with ".csv_" in the name are tracked. The file may
                        // still be being written, so only a snapshot is stored rather than loading
                        // it now.
                        if (eventKind == StandardWatchEventKinds.ENTRY_CREATE && file.isFile()
                                && file.getName().contains(".csv_")) {

                            logger.debug(event.kind().name() + "\t file:"
                                    + child + " file with path:"
                                    + file.getAbsolutePath());

                            fileMonitor.put(file, new FileChange(file));
                            logger.debug("putting to memory to wait till copy done ");
                        }
                    } catch (Exception e) {
                        logger.fatal(e.getMessage(), e);
                    }

                }

                // IMPORTANT: The key must be reset after processed
                boolean valid = key.reset();
                // An invalid key means the folder can no longer be watched; it is dropped, and
                // when no folders are left the loop exits.
                if (!valid) {
                    logger.debug("removing key from watch:" + key.toString());
                    keys.remove(key);
                    // All directories are inaccessible
                    if (keys.isEmpty()) {
                        logger.debug("breaking the loop to wathc");
                        break;
                    }
                }

                // check files in memory to wait till files are copied properly
                // before updating in DB
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    logger.fatal(e.getMessage(), e);
                }

                // Drains every pending file before taking the next watch event. New creation
                // events wait in the WatchService until all tracked files are loaded or gone.
                while (fileMonitor.size() > 0) {
                    Iterator<File> it = fileMonitor.keySet().iterator();

                    while (it.hasNext()) {
                        File file = it.next();
                        if (file.exists() && file.isFile()) {
                            FileChange fileChange = fileMonitor.get(file);
                            FileChange fileChangeCurrent = new FileChange(file);
                            // A file is loaded once its size and modification time match the
                            // stored snapshot taken more than CHECK_INTERVAL ms earlier. Otherwise
                            // the stored snapshot is replaced, so the next comparison measures
                            // from this check.
                            if (fileChange.isStable(fileChangeCurrent,
                                    CHECK_INTERVAL)) {
                                dumpFromFileToDB(file.getAbsolutePath());
                                it.remove();
                            } else {
                                fileMonitor.put(file, fileChangeCurrent);
                            }
                        } else {
                            // Files deleted or moved away before they settle are dropped without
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
        // Only stops the loop at its next check; a thread blocked in take() keeps waiting until an
        // event arrives.
        running = false;

    }

    public void dumpFromFileToDB(String fileName) {
        String sql = null;
        Connection cn = null;
        Statement stmt = null;
        File file = new File(fileName);
        // The table name runs from after the last "/" to the first ".csv". For example,
        // "/cdr/vbResellerCDR_7.csv_1" gives "vbResellerCDR_7", and that name also routes the load
        // to the reseller pool.
        int indexOfSlash = fileName.lastIndexOf("/") + 1;
        String tableName = fileName.substring(indexOfSlash,
                fileName.indexOf(".csv"));
        

        boolean success = false;
        boolean resellerCDR = false;
        int insertRowCount = 0;
        try {
             if(tableName.contains("vbResellerCDR")){
                 resellerCDR = true;
             }

            if (resellerCDR) {
                cn = DatabaseManagerReseller.getInstance().getConnection();
            } else {
                cn = DatabaseManagerSuccessful.getInstance().getConnection();
            }
            
            if (cn == null) {
                moveProcessingFailedFile(file);
                return;
            }
            stmt = cn.createStatement();

            try {

                // MySQL LOAD DATA LOCAL INFILE; IGNORE skips rows that duplicate an existing
                // unique key, and the field and line separators come from configuration.
                sql = "load data local infile '" + quoteLiteral(file.getAbsolutePath())
                        + "' ignore into table " + quoteIdentifier(tableName) + "  FIELDS terminated by '"
                        + ConfigurationConstants.fieldSeparatorInCSV
                        + "' lines terminated by '"
                        + ConfigurationConstants.lineSeparatorInCSV + "' ";
                logger.debug(sql);
                insertRowCount = stmt.executeUpdate(sql);
                success = true;
            } catch (Exception ex) {

                // A missing table is recognized by the error message text; any other load error
                // leaves success false.
                if (ex.toString().contains("doesn't exist")) {

                    // the table for this file's suffix is created from the base table
                    try {
                        // The base table is the name before the first "_", so "vbResellerCDR_7" is
                        // created like "vbResellerCDR"; a name without "_" is used unchanged.
                        String baseTable = tableName;
                        int indexof_ = tableName.indexOf("_");
                        if (indexof_ > -1) {
                            baseTable = tableName.substring(0, indexof_);
                        }
                        logger.debug("Creating Table with new extension");
                        String tablesql = "create table " + quoteIdentifier(tableName) + " like  "
                                + quoteIdentifier(baseTable);
                        logger.debug(tablesql);

                        stmt.execute(tablesql);
                        insertRowCount = stmt.executeUpdate(sql);
                        // success is set before CHECK TABLE runs, so a failing check is logged but
                        // the file still counts as loaded.
                        success = true;
                         stmt.executeUpdate("check table "+ quoteIdentifier(tableName));
                    } catch (Exception ex2) {
                        logger.fatal("Exception in createNewCDRTable() method : ", ex2);
                    }

                } else {
                    logger.fatal("Exception at loading data from infile:", ex);

                }
            }



        } catch (Exception ee) {
            logger.debug(" Exception for table: " + tableName, ee);
        } finally {

            logger.debug("dumpFromFileToDB-> fileName: " + fileName + "tableName:" + tableName +
		    " load data success:" + success + " insertRowCount: " + insertRowCount);
            // The file leaves the watched folder in both cases; success only decides which move
            // method runs and what is logged.
            if(success){
                moveProcessedFile(file);
            }else{
                moveProcessingFailedFile(file);
            }


            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception ddd) {
                }
            }
            // The connection is returned to the same pool it came from, chosen again by
            // resellerCDR.
            if (cn != null) {
                if (resellerCDR) {

                    try {
                        DatabaseManagerReseller.getInstance().freeConnection(cn);

                    } catch (Exception ddd) {
                    }

                } else {

                    try {
                        DatabaseManagerSuccessful.getInstance().freeConnection(cn);
                    } catch (Exception ddd) {
                    }

                }
            }

        }

    }

    private static String quoteIdentifier(String name) {
        // Backtick-quotes a name for MySQL and doubles any backtick inside it, so a`b becomes
        // `a``b`.
        return "`" + name.replace("`", "``") + "`";
    }

    private static String quoteLiteral(String value) {
        // Escapes a value for a single-quoted SQL literal by doubling backslashes and single
        // quotes.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Moves a file into the folder named by its parent path plus the processed suffix, creating
     * that folder if needed. renameTo reports most failures by returning false rather than
     * throwing, so only thrown exceptions reach the log.
     */
    public void moveProcessedFile(File originalFile) {
        File parentDir = originalFile.getParentFile();
        String destinationDirStr = parentDir.toString()
                + ConfigurationConstants.debugAndCdrCSVProcessedFolderExtension;
        File destinationDir = new File(destinationDirStr);
        if (!destinationDir.exists()) {
            destinationDir.mkdir();
        }
        File destinationFile = new File(destinationDir, originalFile.getName());

        try {
            originalFile.renameTo(destinationFile);
        } catch (Exception e) {
            logger.fatal("Moving file with renameTo: " + e.getMessage(), e);
        }
    }

    /**
     * Uses the same destination as moveProcessedFile, and logs the source and destination before
     * moving.
     */
    public void moveProcessingFailedFile(File originalFile) {
        File parentDir = originalFile.getParentFile();
        String destinationDirStr = parentDir.toString()
                + ConfigurationConstants.debugAndCdrCSVProcessedFolderExtension;
        File destinationDir = new File(destinationDirStr);
        if (!destinationDir.exists()) {
            destinationDir.mkdir();
        }
        File destinationFile = new File(destinationDir, originalFile.getName());
        logger.debug("moving processing failed file: original:" + originalFile
                + " destination:" + destinationFile);
        try {

            originalFile.renameTo(destinationFile);
        } catch (Exception e) {
            logger.fatal(
                    "Failed Moving file with renameTo: " + e.getMessage(), e);
        }
    }
}
