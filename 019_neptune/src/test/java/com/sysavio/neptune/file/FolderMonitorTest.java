/*
 * Starts a folder monitor on a fresh temporary folder with a watcher that accepts only names
 * ending in ".jar". It then writes one text file and one jar and waits for the watcher to signal a
 * change. The file callback gathers reported files into a shared list and the folder callback
 * releases a latch. The assertions expect exactly the jar, and the finally block stops the watcher
 * and interrupts the monitor.
 */
package com.sysavio.neptune.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A watcher on a folder hears of a new jar once it has settled, and not of other files.
 */
public class FolderMonitorTest {

    @Test
    public void reportsSettledJarFiles() throws Exception {
        Path folder = Files.createTempDirectory("watch");
        final List<File> changedFiles = new ArrayList<File>();
        final CountDownLatch changed = new CountDownLatch(1);
        Watcher watcher = new Watcher(folder, (File f) -> f.getName().endsWith(".jar"), FolderMonitorSensitivity.HIGH) {
            public void onFileChanged(FolderMonitor.Event event) {
                // A file created and then written is reported once, as modified.
                changedFiles.addAll(event.getCreatedFiles());
                changedFiles.addAll(event.getModifiedFiles());
            }

            public void onFolderContentsChanged(Path directory) {
                changed.countDown();
            }
        };
        watcher.setInterval(1);
        FolderMonitor monitor = new FolderMonitor(watcher);
        monitor.start();
        try {
            Files.write(folder.resolve("notes.txt"), "x".getBytes());
            Files.write(folder.resolve("plugin.jar"), "jar".getBytes());
            // Waits at most 30 seconds. The list is read only after the latch opens, so the
            // assertions rely on the file callback having run before the folder callback counted
            // down.
            assertTrue(changed.await(30, TimeUnit.SECONDS));
            assertEquals(1, changedFiles.size());
            assertEquals("plugin.jar", changedFiles.get(0).getName());
        } finally {
            watcher.cancel();
            monitor.interrupt();
        }
    }
}
