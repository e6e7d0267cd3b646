// Stand-in for com.mediakind.neptune.mbean.ThreadCountMonitor (MediaKind Neptune library, not on any registry): while
// started, publishes the JVM's live, peak and daemon thread counts as the JMX MBean
// com.mediakind.neptune:type=ThreadCountMonitor (platform MBean server) and checks them once a minute, logging a
// warning when the live count passes the threshold (setting neptune.threadcount.warn, default 1000).
package com.mediakind.neptune.mbean;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

public class ThreadCountMonitor implements ThreadCountMonitorMBean {

    public static final String OBJECT_NAME = "com.mediakind.neptune:type=ThreadCountMonitor";
    public static final String WARN_SETTING = "neptune.threadcount.warn";

    private static final Logger LOGGER = Logger.getLogger(ThreadCountMonitor.class);

    private final ThreadMXBean threads = ManagementFactory.getThreadMXBean();
    private final int warnThreshold = Integer.getInteger(WARN_SETTING, 1000);
    private ScheduledExecutorService checker;
    private ObjectName name;

    /**
     * Registers the MBean and starts the periodic check.
     *
     * @throws JMException when the MBean can't be registered (for example, another monitor holds the name)
     */
    public synchronized void start() throws JMException {
        if (name != null) {
            return;
        }
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName on = new ObjectName(OBJECT_NAME);
        server.registerMBean(this, on);
        name = on;
        checker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "thread-count-monitor");
            t.setDaemon(true);
            return t;
        });
        checker.scheduleAtFixedRate(this::check, 0, 60, TimeUnit.SECONDS);
        LOGGER.info("thread count monitor started: " + getThreadCount() + " live threads");
    }

    /**
     * Stops the check and unregisters the MBean.
     *
     * @throws JMException when the MBean can't be unregistered
     */
    public synchronized void stop() throws JMException {
        if (name == null) {
            return;
        }
        checker.shutdownNow();
        checker = null;
        ObjectName on = name;
        name = null;
        ManagementFactory.getPlatformMBeanServer().unregisterMBean(on);
        LOGGER.info("thread count monitor stopped");
    }

    private void check() {
        int count = getThreadCount();
        if (count > warnThreshold) {
            LOGGER.warn("JVM thread count " + count + " is above " + warnThreshold);
        } else if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("JVM thread count " + count);
        }
    }

    @Override
    public int getThreadCount() {
        return threads.getThreadCount();
    }

    @Override
    public int getPeakThreadCount() {
        return threads.getPeakThreadCount();
    }

    @Override
    public int getDaemonThreadCount() {
        return threads.getDaemonThreadCount();
    }
}
