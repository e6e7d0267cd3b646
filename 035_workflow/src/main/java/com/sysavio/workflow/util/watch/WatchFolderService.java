/*
 * Polls a set of folders on one background thread and tells each folder's process which files were
 * created, updated or deleted since the last scan. watch pairs a folder with its process and an
 * empty snapshot, and start schedules a task that calls scan for every watched folder. scan
 * compares the folder's current listing (file to last-modified time) with that folder's snapshot,
 * calls fileCreated, fileUpdated or fileDeleted on the process, and then makes the listing the new
 * snapshot. No scan runs until start is called; stop ends the scans.
 */
package com.sysavio.workflow.util.watch;

import com.sysavio.watchpoint.watchfolder.core.FileInfo;
import com.sysavio.watchpoint.watchfolder.core.IProcess;
import com.sysavio.workflow.core.service.Service;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Watches folders and tells the process of each folder about the files created, updated and
 * deleted in it. The folders are scanned every period.
 */
public class WatchFolderService implements Service {

    private static final Logger LOGGER = Logger.getLogger(WatchFolderService.class);

    /**
     * Concurrent maps, so watch can add a folder while the scan task is iterating the keys.
     */
    private final Map<File, IProcess> processes = new ConcurrentHashMap<File, IProcess>();
    /**
     * Per folder, each file's last-modified time as of the previous scan; watch replaces the inner
     * map, and otherwise only scan changes it.
     */
    private final Map<File, Map<File, Long>> seen = new ConcurrentHashMap<File, Map<File, Long>>();
    private final long periodMillis;
    private ScheduledExecutorService executor;

    /**
     * @param periodMillis time between two scans of the folders
     */
    public WatchFolderService(long periodMillis) {
        this.periodMillis = periodMillis;
    }

    /**
     * Watches the folder with the process. Files already in the folder are reported as created at
     * the next scan.
     */
    public void watch(File folder, IProcess process) {
        processes.put(folder, process);
        // Calling watch again for a folder resets its snapshot, so every file already there is
        // reported as created again.
        seen.put(folder, new HashMap<File, Long>());
    }

    public String getServiceName() {
        return WatchFolderService.class.getName();
    }

    public synchronized void start() {
        executor = Executors.newSingleThreadScheduledExecutor();
        // With a fixed delay, the next scan begins periodMillis after the previous one ends, so a
        // slow process delays scans instead of overlapping them; an initial delay of 0 runs the
        // first scan at once.
        executor.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                for (File folder : processes.keySet()) {
                    // Each folder is caught on its own so one failing folder or process does not
                    // skip the rest, and the exception does not escape run, which would cancel all
                    // later runs of the scheduled task.
                    try {
                        scan(folder, processes.get(folder), seen.get(folder));
                    } catch (RuntimeException e) {
                        LOGGER.error("Failed to scan watch folder " + folder, e);
                    }
                }
            }
        }, 0, periodMillis, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (executor != null) {
            // shutdownNow interrupts a scan in progress; the snapshots are kept, so a later start
            // compares against them.
            executor.shutdownNow();
            executor = null;
        }
    }

    private void scan(File folder, IProcess process, Map<File, Long> known) {
        // listFiles gives null for a missing or unreadable folder; current then stays empty and
        // every known file is reported deleted.
        File[] files = folder.listFiles();
        Map<File, Long> current = new HashMap<File, Long>();
        if (files != null) {
            for (File file : files) {
                // Subfolders are listed too; any change of the time counts, so a snapshot value of
                // 1000 and a current value of 900 still give fileUpdated.
                current.put(file, file.lastModified());
            }
        }
        for (Map.Entry<File, Long> entry : current.entrySet()) {
            Long before = known.get(entry.getKey());
            if (before == null) {
                process.fileCreated(new FileInfo(entry.getKey()));
            } else if (!before.equals(entry.getValue())) {
                process.fileUpdated(new FileInfo(entry.getKey()));
            }
        }
        for (File file : known.keySet()) {
            if (!current.containsKey(file)) {
                process.fileDeleted(new FileInfo(file));
            }
        }
        // The map is updated in place because it is the same object held in seen for this folder.
        known.clear();
        known.putAll(current);
    }
}
