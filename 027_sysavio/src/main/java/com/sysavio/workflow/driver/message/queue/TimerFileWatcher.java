package com.sysavio.workflow.driver.message.queue;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * The default file watcher use timer to scan the message queue dir. This implementation should always work for any operation system
 */
public class TimerFileWatcher implements IFileWatcher {
    private static final Logger LOGGER = Logger.getLogger(TimerFileWatcher.class);

    private IFileMessageConsumer consumer;

    private AtomicInteger runCounter = new AtomicInteger(0);
    private AtomicInteger noDataRunCounter = new AtomicInteger(0);
    private long defaultSleepInterval = 1000l;
    volatile boolean stopped = false;

    public void setDefaultSleepInterval(long defaultSleepInterval) {
        this.defaultSleepInterval = defaultSleepInterval;
    }

    @Override
    public void start() throws InterruptedException {
        Long sleepInteval = defaultSleepInterval;
        // Blocks the caller until stop() is called. An interrupt during the sleep propagates out.
        while (!stopped) {
            // runCounter cycles through 1 to 50.
            if (runCounter.get() >= 50) {
                runCounter.set(0);
            }
            runCounter.incrementAndGet();
            try {
                //scan files with the assigned reader and consumer.
                long handeledNumber = new FileMessageReader().scan(consumer);
                //after more than 30 runs without incoming data, reduce the scanning speed
                if( handeledNumber <= 0 && runCounter.get() > 30){
                    // Backoff applies only on runs 31 to 50 of each cycle. With the default 1000
                    // ms, empty runs sleep 2000, 3000 and so on, reaching 21000 ms on run 50. Runs
                    // 1 to 30 always reset to the default.
                    noDataRunCounter.incrementAndGet();
                    sleepInteval = defaultSleepInterval + defaultSleepInterval * noDataRunCounter.get();
                    LOGGER.debug("No Message files found, increase the sleep time to " + sleepInteval + "ms.");
                }else{
                    noDataRunCounter.set(0);
                    sleepInteval = defaultSleepInterval;
                }
            } catch (Exception e) {
                //log and keep scanning
                LOGGER.error("Unexepected execption happended during the clean process", e);
            }
            // After an exception, the interval from the previous run is kept.
            Thread.sleep(sleepInteval);
        }
    }

    @Override
    public void stop() {
        stopped = true;
    }

    @Override
    public void setFileMessageConsumer(IFileMessageConsumer consumer) {
        this.consumer = consumer;
    }

}
