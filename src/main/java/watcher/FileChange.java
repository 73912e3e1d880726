package watcher;

import java.io.File;

/**
 * Snapshot of a file's modification time and size, used to tell when a copy into the folder has
 * finished.
 */
public class FileChange {
    public long lastModified;
    public long size;
    public long lastCheck;

    public FileChange(File file) {
        lastModified = file.lastModified();
        size = file.length();
        lastCheck = System.currentTimeMillis();
    }

    public boolean isStable(FileChange o, long stableTime) {
        boolean sameModified  = lastModified == o.lastModified;
        boolean sameSize = size == o.size;
        // The later snapshot must be strictly more than stableTime milliseconds after this one.
        boolean waitedLongEnough = (o.lastCheck - lastCheck > stableTime);
        if (sameModified && sameSize && waitedLongEnough) {
            return true;
        } else {
            return false;
        }
    }
}
