/*
 * Periodically removes work orders from an ActiveWorkOrderMonitor cache that have been cached for
 * at least interval seconds and that the process search service reports as completed, error,
 * paused or cancelled. start reads the interval, which a system property can override, and
 * schedules clean at that fixed period. clean collects the expired create ids, splits them into
 * batches of 20 and submits each batch to the same five-thread pool. There, cleanPossibleInvalidWO
 * searches by create id and removes the stopped ones. Branched work orders are only logged and
 * stay in the cache.
 */
package com.sysavio.workflow.driver.internal.monitor;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WFSearchResult;
import com.sysavio.workflow.core.util.Configuration;
import com.sysavio.workflow.driver.internal.ServiceLookup;
import com.sysavio.workflow.driver.search.ListParameter;
import com.sysavio.workflow.driver.search.SearchType;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.message.util.ListUtils;
import com.sysavio.workflow.util.SearchCriteria;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.util.Assert;

/**
 * Clean the Work Orders exist longer than the interval (one hour by default) with a
 * completed/error/paused/cancelled status in Active Work Order monitor cache
 *
 */
public class InvalidWorkOrderCleaner implements ICacheCleaner {
    private static final Logger LOGGER = Logger.getLogger(InvalidWorkOrderCleaner.class);
    /**
     * One pool is shared by the periodic job and the batch tasks it submits.
     */
    private static final int POOL_SIZE = 5;

    private ScheduledExecutorService executor;

    /**
     * Holds 3600 seconds, the default interval of one hour.
     */
    private static final int MINUTES_60 = 60 * 60;

    /**
     * Interval in seconds
     */
    private long interval = MINUTES_60;

    private ActiveWorkOrderMonitor activeWorkOrderMonitor;

    /**
     * Statuses meaning a work order is no longer active and can be dropped from the cache.
     * BRANCHED is handled separately and is never removed.
     */
    private List<ProcessStatus> stopProcessStatus = Lists.newArrayList(ProcessStatus.COMPLETED,
                                                                    ProcessStatus.ERROR,
                                                                    ProcessStatus.PAUSED,
                                                                    ProcessStatus.CANCELLED);

    public InvalidWorkOrderCleaner(ActiveWorkOrderMonitor activeWorkOrderMonitor) {
        ThreadFactory namedThreadFactory = new ThreadFactoryBuilder().setNameFormat("ActiveWOMonitor-CleanJob-%d").build();
        executor = Executors.newScheduledThreadPool(POOL_SIZE, namedThreadFactory);

        setActiveWorkOrderMonitor(activeWorkOrderMonitor);
    }

    public void setActiveWorkOrderMonitor(ActiveWorkOrderMonitor activeWorkOrderMonitor) {
        this.activeWorkOrderMonitor = activeWorkOrderMonitor;
    }

    /**
     * Sets the value that start passes to Configuration.toLong as the default, so it matters only
     * when called before start.
     */
    public void setExpiryTime(long expiryTimeInSeconds) {
        this.interval = expiryTimeInSeconds;
    }

    @Override
    public void start() {

        // The property is read in seconds. For example, 1800 gives a first run after 1,800,000 ms
        // and then one run every 1,800,000 ms, and the same value sets the age limit in isExpircy.
        interval = Configuration.toLong(System.getProperty("invalidWoCleaner.schedule.interval"), interval);

        LOGGER.debug("Start clean job to check the invalid work orders in monitor, inteval:" + interval + "seconds");

        executor.scheduleAtFixedRate(() -> clean(), getExpircyMillSeconds(), getExpircyMillSeconds(), TimeUnit.MILLISECONDS);
    }

    @Override
    public void stop() {
        // No new work is accepted after this; tasks already submitted may still run.
        executor.shutdown();
    }

    /**
     * Verify if the work order exceed to expiry time and search database to get WO status to confirm if it's valid.
     */
    private void clean() {
        LOGGER.debug("Verifing work order status in Active WO Monitor");
        List<String> keys = findLongTimeLiveKeys();
        if (keys.isEmpty()) {
            LOGGER.debug("No possible invalid Work Orders found in Active WO Monitor");
            return;
        }
        // Only scans with more than 20 keys are logged at info with the full id list.
        if (keys.size() > 20) {
            LOGGER.info("Found " + keys.size() + " Work Orders live longer than " + interval
                            + " seconds in monitor, try to verify if they have been completed but status are not sync to mointor. create id List: \n"
                            + StringUtils.join(keys.toArray(), ","));
        }
        // Each batch becomes its own task, so a failing search loses only that batch. Runtime
        // errors are logged with that batch's ids.
        List<List<String>> subs = ListUtils.split(keys, 20);
        for (List<String> sub : subs) {
            executor.submit(() -> {
                try {
                    cleanPossibleInvalidWO(sub);
                } catch (RuntimeException e) {
                    LOGGER.error("Failed to verify work orders in Active WO Monitor: " + StringUtils.join(sub.toArray(), ","), e);
                }
            });
        }
    }

    private void cleanPossibleInvalidWO(List<String> sub) {

        IProcessSearchService service =  ServiceLookup.findProcessSearchService();
        // Assert.notNull throws IllegalArgumentException when the service is missing, and the
        // submitting task catches and logs it.
        Assert.notNull(service, "Cannot get process search Service from ServiceRegistry!");

        SearchCriteria searchCriteria = new SearchCriteria();
        // A single list parameter carries every create id in the batch, so one search covers the
        // whole batch.
        ListParameter parameter = new ListParameter("createId", SearchType.STRING);
        for (String createId : sub) {
            parameter.addValues(createId);
        }
        searchCriteria.addParameter(parameter);

        List<WFSearchResult> results = service.expressSearch(searchCriteria);

        // With no matches nothing is removed, and the ids stay cached to be checked again on the
        // next run.
        if (results == null || results.isEmpty()) {
            LOGGER.debug("No Invalid Work orders found in [" + StringUtils.join(results, ",") + "]");
            return;
        }

        for (WFSearchResult result: results) {
            ProcessStatus processStatus = result.getToken().getStatus();
            // Statuses outside the four stop statuses and BRANCHED are left untouched.
            if (stopProcessStatus.contains(processStatus)) {
                LOGGER.info("Cleaned a completed WO from Monitor, create id:" + result.getCreateId() + ", status:" + processStatus);
                activeWorkOrderMonitor.removeActiveWO(result.getCreateId());
            } else if (processStatus == ProcessStatus.BRANCHED) {
                LOGGER.info("Found a long time live branched WO[" + result.getCreateId() + "] in monitor, cannot release it.you might need to cancel or retry it in GUI.");
            }
        }
    }

    /**
     * Find out the work order created long time ago and still in the Active Work Order monitor
     */
    List<String> findLongTimeLiveKeys() {
        // Scans the monitor's cache map of create id to creation time, and entries with a null
        // time are skipped.
        List<String> keys = Lists.newArrayList();
        Map<String, Long> workOrders = activeWorkOrderMonitor.getActiveWoCache();
        for (Map.Entry<String, Long> entry : workOrders.entrySet()) {
            Long creationeTime = entry.getValue();
            if (creationeTime != null && isExpircy(creationeTime)) {
                keys.add(entry.getKey());
            }
        }
        return keys;
    }

    boolean isExpircy(long creationTime) {
        // An entry expires once its age reaches the interval: with 3600 seconds, an entry created
        // exactly 3,600,000 ms ago qualifies.
        return System.currentTimeMillis() - creationTime >= getExpircyMillSeconds();
    }

    long getExpircyMillSeconds() {
        // Converts seconds to milliseconds. The result serves both as the schedule delay and
        // period and as the age limit.
        return interval * 1000;
    }
}
