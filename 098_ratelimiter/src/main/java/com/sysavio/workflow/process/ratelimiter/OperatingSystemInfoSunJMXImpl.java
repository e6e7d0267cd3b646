/*
 * Reports system CPU usage as an integer percentage, sampled through the platform
 * OperatingSystemMXBean and served from a Guava LoadingCache under one key. The constructor checks
 * the bean, which is static and shared by all instances, then builds the cache and, when the bean
 * is usable, seeds it with a validated sample. Reads return the cached value; once sampleInterval
 * seconds have passed since the last write, a read starts reload on the executor pool and keeps
 * returning the old value until it finishes. A reading outside 1–100 is replaced by the previous
 * valid value or by 50.
 */
package com.sysavio.workflow.process.ratelimiter;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.sysavio.workflow.core.util.Reflection;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link IOperatingSystemInfo} implementation based on the sun classes.
 *
 */
public class OperatingSystemInfoSunJMXImpl implements IOperatingSystemInfo {
    private static final Logger LOGGER = LoggerFactory.getLogger(OperatingSystemInfoSunJMXImpl.class);
    private static final String CPU_USAGE_KEY = "CPU_LOAD";
    private LoadingCache<String, Integer> cpuUsageCache;
    private ExecutorService executor = Executors.newCachedThreadPool();
    private static volatile OperatingSystemMXBean osBean;
    private long sampleInterval = 10L;
    private static final int CPU_USAGE_PROVIDED_VALUE = 50;
    /**
     * True only when the bean came from the sun.management package; while false, every sample
     * reads 0.
     */
    private volatile boolean inited = false;

    public OperatingSystemInfoSunJMXImpl() {
        inited = initMXBean();
        buildCpuUsageCache();
    }

    private static boolean initMXBean() {
        boolean flag = false;
        try {
            osBean = ManagementFactory.getOperatingSystemMXBean();
            // fetchCPUUsage reads through the com.sun.management interface, so any other bean
            // class leaves inited false.
            flag = osBean.getClass().getName().startsWith("sun.management");
        } catch (Exception e) {
            String msg = "Cannot init the SUN JMX bean , unsupported JVM." + e.getMessage();
            LOGGER.error(msg);
            LOGGER.debug(msg, e);
        }
        return flag;
    }

    /**
     * 1. train the cpu usage is valid 2. get the first cpu load number
     */
    private void generateTrainningNumber() {
        Integer cpuLoad = 0;
        try {
            // The ten samples taken 20 ms apart are only logged; the cached value comes from
            // loadCPUUsageSafely afterwards.
            for (int i = 0; i < 10; ++i) {
                cpuLoad = getCpuLoadByMXBean();
                LOGGER.debug("Fetch CPU Usage:" + cpuLoad);
                Thread.sleep(20);
            }
        } catch (Exception e) {
            LOGGER.warn("error happened when fetch cpu usage: ", e);
        }
        cpuLoad = loadCPUUsageSafely();
        cpuUsageCache.put(CPU_USAGE_KEY, cpuLoad);
    }

    private void buildCpuUsageCache() {
        // sampleInterval is read only here, so the cache built by the constructor refreshes after
        // 10 seconds.
        cpuUsageCache = CacheBuilder.newBuilder().maximumSize(10).refreshAfterWrite(sampleInterval, TimeUnit.SECONDS).build(new CPUCacheLoader());
        // When the bean is unusable the cache starts empty, so the first read runs load, which
        // samples 0 eleven times over about 100 ms of sleeps and stores 50.
        if (inited) {
            generateTrainningNumber();
        }
    }

    /**
     * Changes the field only; the cache already built keeps the period it was given.
     */
    public void setSampleInterval(long sampleInterval) {
        this.sampleInterval = sampleInterval;
    }

    @Override
    public void close() {
        cpuUsageCache.cleanUp();
        // shutdown lets a running reload finish but accepts no new tasks.
        executor.shutdown();
    }

    @Override
    public int getSystemCpuLoad() {
        int result = 0;
        try {
            // A failed load surfaces as ExecutionException and the method then returns 0.
            result = cpuUsageCache.get(CPU_USAGE_KEY);
        } catch (ExecutionException e) {
            String msg = "Failed to load CPU usage from cache due to " + e.getMessage();
            LOGGER.warn(msg);
            LOGGER.debug(msg, e);
        }
        return result;
    }

    public int getCpuLoadByMXBean() {
        if (!inited) {
            return 0;
        }
        int usage = 0;
        try {
            // getPercentage truncates: a load of 0.957 gives 95, and anything below 0.01 gives 0,
            // which the validity check rejects.
            usage = NumberUtils.getPercentage(fetchCPUUsage());
        } catch (Exception e) {
            String msg = "Failed to get CPU usage due to " + e.getMessage();
            LOGGER.warn(msg);
            LOGGER.debug(msg, e);
        }
        return usage;
    }

    private double fetchCPUUsage() {
        return (Double) Reflection.readCall(osBean, "com.sun.management.OperatingSystemMXBean", "getSystemCpuLoad");
    }

    private boolean isCpuUsageValid(Integer cpuUsage) {
        // Zero is rejected along with negatives and values above 100, so an idle or unavailable
        // reading counts as no data.
        return cpuUsage != null && cpuUsage > 0 && cpuUsage <= 100;
    }

    private Integer loadCPUUsageSafely() {
        int cpuLoad = getCpuLoadByMXBean();

        int retryCount = 0;
        // Up to ten retries 10 ms apart, eleven samples in all; resampling sits in finally, so an
        // interrupted sleep still takes a sample and counts toward the limit.
        while (!isCpuUsageValid(cpuLoad) && retryCount < 10) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                LOGGER.warn("Failed to sleep for sampling CPU Usage");
            } finally {
                cpuLoad = getCpuLoadByMXBean();
                retryCount++;
            }
        }
        if (!isCpuUsageValid(cpuLoad)) {
            // After, say, eleven readings of 0, the fixed 50 is returned, so this method always
            // yields a value in 1–100.
            cpuLoad = CPU_USAGE_PROVIDED_VALUE;
        }
        return cpuLoad;
    }

    class CPUCacheLoader extends CacheLoader<String, Integer> {

        @Override
        public Integer load(String key) {
            // A first load blocks the calling thread for the whole retry loop.
            return loadCPUUsageSafely();
        }


        @Override
        public ListenableFuture<Integer> reload(final String key, final Integer oldCpuLoad) {
            // The refresh runs on the executor, so the reading thread is not held while sampling.
            ListenableFutureTask<Integer> task = ListenableFutureTask.create(new Callable<Integer>() {
                @Override
                public Integer call() {
                    Integer cpuLoad = getCpuLoadByMXBean();
                    if (!isCpuUsageValid(cpuLoad)) {
                        LOGGER.debug("Cannot sample a valid CPU usage data, current value is " + cpuLoad + "%. we use 50% to instead it");
                        // An invalid sample keeps the previous value if that was valid, otherwise
                        // 50; old 72 with a sample of 0 gives 72.
                        cpuLoad = isCpuUsageValid(oldCpuLoad) ? oldCpuLoad : CPU_USAGE_PROVIDED_VALUE;
                    }
                    LOGGER.debug("Update cpu load with value: " + cpuLoad + "%.");
                    return cpuLoad;
                }
            });
            executor.execute(task);
            return task;
        }
    }

}
