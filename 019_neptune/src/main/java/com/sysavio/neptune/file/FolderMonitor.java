/*
 * Runs one daemon thread over a single WatchService. The constructor registers every watcher's
 * directory with it for create, modify and delete events. Each loop iteration waits up to the
 * shortest sensitivity period for a signalled key, maps the key back to its watcher, filters the
 * key's events and hands the accepted batch to that watcher. It then lets every uncanceled watcher
 * check its cached files. Polling with a timeout, rather than blocking, keeps the loop checking
 * settling files and canceled watchers even when no event arrives. The watch service is closed if
 * construction fails and whenever run exits.
 */
package com.sysavio.neptune.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * A thread that watches the directories of its watchers. File events that pass a watcher's filter
 * are cached in the watcher, which reports them once the files have settled (Watcher.checkFileStatus).
 * The thread ends when every watcher is canceled or the monitor is interrupted.
 */
public class FolderMonitor extends Thread {

    private static final Logger logger = Logger.getLogger(FolderMonitor.class);

    /**
     * The cancellation state lives in the watchers themselves; the list only holds them.
     */
    private final List<Watcher> watchers;

    private final WatchService watchService;

    /**
     * Maps each watch key to the watcher of its directory; an entry is removed once its key can no
     * longer be reset.
     */
    private final Map<WatchKey, Watcher> keys = new HashMap<>();

    public FolderMonitor(Watcher... watchers) throws IOException {
        super("FolderMonitor");
        // As a daemon, this thread does not keep the JVM alive.
        setDaemon(true);
        this.watchers = new ArrayList<>();
        Collections.addAll(this.watchers, watchers);
        this.watchService = FileSystems.getDefault().newWatchService();
        try {
            for (Watcher watcher : this.watchers) {
                // Registering a path that is already registered returns the same key, so for two
                // watchers on one directory the later one takes the map entry.
                WatchKey key = watcher.getDirectory().register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
                        StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
                keys.put(key, watcher);
            }
        } catch (IOException | RuntimeException e) {
            // The service is closed before the failure is rethrown; a failure to close is added to
            // it as suppressed.
            try {
                watchService.close();
            } catch (IOException ce) {
                e.addSuppressed(ce);
            }
            throw e;
        }
    }

    @Override
    public void run() {
        try {
            // The loop ends on interrupt or when no watcher is active, and with no watchers at all
            // run ends at once.
            while (!isInterrupted() && hasActiveWatcher()) {
                // A null key means the wait timed out, and only the status checks below run.
                WatchKey key = watchService.poll(getPollSeconds(), TimeUnit.SECONDS);
                if (key != null) {
                    Watcher watcher = keys.get(key);
                    List<WatchEvent<?>> accepted = new ArrayList<>();
                    for (WatchEvent<?> event : key.pollEvents()) {
                        // Events of a key with no watcher, or whose watcher is canceled, are still
                        // drained by pollEvents but dropped.
                        if (watcher == null || watcher.isCanceled()) {
                            continue;
                        }
                        // OVERFLOW means events were lost and has no file name, so it goes to
                        // onError and is never cached.
                        if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
                            watcher.onError(event, watcher.getDirectory());
                            continue;
                        }
                        // The event context is a name relative to the watched directory, so it is
                        // resolved against that directory.
                        File file = watcher.getDirectory().resolve((Path) event.context()).toFile();
                        // A deleted file can no longer be inspected, so it is passed on by name.
                        if (watcher.getFilter() == null || event.kind() == StandardWatchEventKinds.ENTRY_DELETE
                                || watcher.getFilter().accept(file)) {
                            accepted.add(event);
                        }
                    }
                    // One batch is cached per signalled key.
                    if (watcher != null && !accepted.isEmpty()) {
                        watcher.cacheUnFinishedFile(accepted);
                    }
                    // Reset fails once the key is invalid, for example when the directory is
                    // deleted. The key is removed, but the watcher stays in the list and keeps
                    // getting status checks.
                    if (!key.reset()) {
                        logger.warn("FolderMonitor stopped watching " + (watcher != null ? watcher.getDirectory() : key.watchable()));
                        keys.remove(key);
                    }
                }
                for (Watcher watcher : watchers) {
                    if (!watcher.isCanceled()) {
                        watcher.checkFileStatus();
                    }
                }
            }
        } catch (InterruptedException ie) {
            // Catching InterruptedException clears the flag, so it is set again for the thread's
            // owner to see.
            Thread.currentThread().interrupt();
        } catch (ClosedWatchServiceException cwse) {
            // Closing the service from another thread ends the loop this way.
            logger.debug("FolderMonitor watch service closed");
        } finally {
            try {
                watchService.close();
            } catch (IOException ioe) {
                logger.warn("Failure closing the watch service.", ioe);
            }
        }
    }

    private boolean hasActiveWatcher() {
        for (Watcher watcher : watchers) {
            if (!watcher.isCanceled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The most sensitive watcher sets the polling period.
     */
    private long getPollSeconds() {
        // LOW is the ceiling. With MEDIUM and HIGH watchers the period is min(30, 10, 2) = 2
        // seconds; with no sensitivity set it stays 30.
        long seconds = FolderMonitorSensitivity.LOW.sensitivityValueInSeconds();
        for (Watcher watcher : watchers) {
            FolderMonitorSensitivity sensitivity = watcher.getSensitivity();
            if (sensitivity != null) {
                seconds = Math.min(seconds, sensitivity.sensitivityValueInSeconds());
            }
        }
        return seconds;
    }

    /**
     * The files of one directory that were created, deleted or modified.
     */
    public static class Event {
        /**
         * The lists and path are kept as passed in.
         */
        private final List<File> createdFiles;
        private final List<File> deletedFiles;
        private final List<File> modifiedFiles;
        private final Path directory;

        public Event(List<File> createdFiles, List<File> deletedFiles, List<File> modifiedFiles, Path directory) {
            this.createdFiles = createdFiles;
            this.deletedFiles = deletedFiles;
            this.modifiedFiles = modifiedFiles;
            this.directory = directory;
        }

        public List<File> getCreatedFiles() {
            return createdFiles;
        }

        public List<File> getDeletedFiles() {
            return deletedFiles;
        }

        public List<File> getModifiedFiles() {
            return modifiedFiles;
        }

        public Path getDirectory() {
            return directory;
        }
    }
}
