/*
 * Gathers process alarms from every node by sending an AlarmNotificationCallable with the date
 * cutoff through the distributed scheduler, then flattens the per-node sets into one set. The
 * scheduler service is looked up from the default ServiceRegistry under the name
 * distributed-scheduler on first use and kept for later calls.
 */
package com.sysavio.workflow.driver.internal.monitor;

import com.ericsson.cms.neptune.cluster.service.IDistributedSchedulerService;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.internal.callable.AlarmNotificationCallable;
import com.sysavio.workflow.monitor.core.alarm.AlarmNotification;
import com.sysavio.workflow.monitor.core.alarm.IAlarmNotificationProvider;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;

/**
 * Generic Alarm notification service. Collects process alarms from all nodes through the distributed scheduler.
 */
public class GenericAlarmNotificationProvider implements IAlarmNotificationProvider {

    private static final Logger LOGGER = Logger.getLogger(GenericAlarmNotificationProvider.class);

    public static final String ALARM_RECOVERY_URL = "/workflow/process/";
    public static final String CHILD_PROCESS_ERROR_MSG_PREFIX = "alarms.childProcess.error.prefix";

    private IDistributedSchedulerService<Set<AlarmNotification>> distributedSchedulerService;

    /**
     * Blocks on the combined future until every node answers. On an interrupt or execution failure
     * it logs a warning and returns an empty set, not a partial result.
     */
    public final Set<AlarmNotification> getAlarms(Calendar dateCutoff) {

        Set<AlarmNotification> set = new HashSet<>();
        try {
            Collection<Set<AlarmNotification>> alarms = getDistributedSchedulerService().scheduleMulti(new AlarmNotificationCallable(dateCutoff))
                                                                                        .get();
            // Iterables.concat chains the node sets, and copying them into a new HashSet collapses
            // alarms that are equal across nodes.
            set = Sets.newHashSet(Iterables.concat(alarms));
            LOGGER.debug("Found " + set.size() + " process alarms");
        } catch (InterruptedException | ExecutionException e) {
            LOGGER.warn("Exception thrown while getting alarms from all nodes", e);
        }
        return set;
    }

    @SuppressWarnings("unchecked")
    private IDistributedSchedulerService<Set<AlarmNotification>> getDistributedSchedulerService() {
        // The lookup is done only while the field is null, so a null result is looked up again on
        // the next call.
        if (distributedSchedulerService == null) {
            distributedSchedulerService = (IDistributedSchedulerService<Set<AlarmNotification>>) ServiceRegistry.getDefault()
                                                                                                                .lookup(
                                                                                                                        "distributed-scheduler");
        }
        return distributedSchedulerService;
    }
}
