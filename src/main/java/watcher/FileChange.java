/*
 * Records a file's size, modification time and the moment it was read, so two snapshots taken some
 * time apart show whether the file has stopped being written. The watcher keeps one snapshot per
 * pending CSV and compares it with a fresh one on each poll.
 */
package watcher;

import java.io.File;
import java.util.Map;

public class FileChange {
    public long lastModified;
    public long size;
    public long lastCheck;

    public FileChange(File file) {
        lastModified = file.lastModified();
        size = file.length();
        lastCheck = System.currentTimeMillis();
    }

    /**
     * Snapshots every CSV file (".csv_" in its name) in the folder into the monitor.
     */
    public static void monitorCsvFiles(File dir, Map<File, FileChange> fileMonitor) {
        File[] existing = dir.listFiles();
        if (existing != null) {
            for (File f : existing) {
                if (f.isFile() && f.getName().contains(".csv_")) {
                    fileMonitor.put(f, new FileChange(f));
                }
            }
        }
    }

    /**
     * True only when o, taken later, has the same modification time and size and was taken more
     * than stableTime ms after this one.
     */
    public boolean isStable(FileChange o, long stableTime) {
        boolean sameModified  = lastModified == o.lastModified;
        boolean sameSize = size == o.size;
        boolean waitedLongEnough = (o.lastCheck - lastCheck > stableTime);
        if (sameModified && sameSize && waitedLongEnough) {
            return true;
        } else {
            return false;
        }
    }
}
