package com.sysavio.workflow.simulator.message;

import com.sysavio.workflow.simulator.util.WFSUtility;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Watches the incoming message folder: every file that appears in it, or changes, is read and
 * reported to the listeners as a received (Incoming) message, and handed on to them as the
 * auto-response to send, with the same content and an empty SOAP action (the listener gives it
 * its destination). The folder is polled every frequency seconds from construction on.
 */
public class MessageMonitor extends MessageHandler {

    /**
     * Polling period, in seconds, when the configuration gives none.
     */
    public static final long DEFAULT_FREQUENCY = 5;

    private static Logger logger = Logger.getLogger(MessageMonitor.class);

    private final File folder;

    /**
     * Last modification time of each file already reported, by path.
     */
    private final Map<String, Long> reported = new HashMap<String, Long>();

    private final ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor();

    public MessageMonitor(String folderPath) {
        this(folderPath, DEFAULT_FREQUENCY);
    }

    public MessageMonitor(String folderPath, long frequency) {
        this.folder = new File(folderPath);
        logger.info("Monitoring " + folder.getAbsolutePath() + " every " + frequency + " s");
        poller.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                poll();
            }
        }, 0, frequency, TimeUnit.SECONDS);
    }

    /**
     * Reports the new and changed files of the folder.
     */
    void poll() {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            Long known = reported.get(file.getPath());
            if (!file.isFile() || (known != null && known.longValue() == file.lastModified())) {
                continue;
            }
            try {
                String content = WFSUtility.readFileContents(file);
                reported.put(file.getPath(), file.lastModified());
                Message received = new Message(content, new Date(file.lastModified()), MessageType.Incoming);
                handleReceivedMessage(received);
                Message response = new Message(content, new Date(), MessageType.Outgoing);
                response.setAutoResponseId(received.getId());
                handleOutgoingMessage(new MessageDispatchData(response, null, ""));
            } catch (IOException ex) {
                logger.error("Failed to read the received message " + file.getAbsolutePath(), ex);
            }
        }
    }

    /**
     * Stops polling the folder.
     */
    public void stop() {
        poller.shutdownNow();
    }
}
