/*
 * Watches the consumer's work directory for created or modified entries and starts a full
 * directory scan by FileMessageReader when an XML file, or an overflow, is reported. start
 * replaces any earlier watch service and hands the blocking event loop to a single background
 * thread. stop shuts down that thread pool and closes the watch service, which unblocks the
 * waiting loop.
 */
package com.sysavio.workflow.driver.message.queue;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.springframework.util.Assert;

/**
 * File watcher based on WatchService, handling the modify and newly created events
 */
public class NIOWatchServiceFileWatcher implements IFileWatcher {

    private static final Logger LOGGER = Logger.getLogger(NIOWatchServiceFileWatcher.class);
    private WatchService watchService;
    private IFileMessageConsumer consumer;
    /**
     * Created once with the object, so every start submits to the same single thread.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    @Override
    public void setFileMessageConsumer(IFileMessageConsumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public void start() {
        Assert.notNull(consumer, "Cannot find File message  Consumer");
        Path path = Paths.get(consumer.getWorkDir());
        // Closes a watch service left over from an earlier start before creating a new one.
        closeWatchService();
        try {
            watchService = path.getFileSystem().newWatchService();
            path.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_CREATE);

            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    handleEvent();
                }
            });
        } catch (IOException e) {
            LOGGER.error("Failed to create watch service for folder" + consumer.getWorkDir(), e);
        }
    }

    private void handleEvent() {
        WatchKey key;
        try {
            // take blocks until a key is signalled. Once the service is closed, take throws
            // ClosedWatchServiceException, which is not caught here, so the task ends.
            while ((key = watchService.take()) != null) {
                if(isXmlFile(key)) {
                    // A new reader scans the whole directory through the consumer, not only the
                    // file named in the event.
                    new FileMessageReader().scan(consumer);
                }
                // Without reset the key would not be queued again, and later changes in the folder
                // would go unreported.
                key.reset();
            }
        } catch (InterruptedException e) {
            LOGGER.warn("Stop the watching to folder" + consumer.getWorkDir(), e);
        }
    }

    private boolean isXmlFile(WatchKey key) {
        // pollEvents removes the key's pending events, so any events after the first match are
        // dropped. The scan still picks up those files.
        for(WatchEvent<?> event : key.pollEvents()){
            LOGGER.debug("a new file coming:" + event.kind() + ". File affected: " + event.context() + ".");
            // An OVERFLOW event means events were lost, so it is treated as a match to force a
            // scan.
            if(event.kind() == StandardWatchEventKinds.OVERFLOW || event.context().toString().endsWith(".xml")){
                return true;
            }
        }
        return false;
    }

    @Override
    public void stop() {
       // shutdown does not interrupt the running loop. Closing the watch service is what makes the
       // blocked take return.
       executorService.shutdown();
       closeWatchService();
    }

    private void closeWatchService() {
        if(watchService != null) {
            try {
                watchService.close();
            } catch (IOException e) {
                //ignore it
            }
        }
    }

}
