/*
 * Runs as a singleton service that periodically has each registered metric unit write itself
 * through one shared MetricLogger. start schedules writeLogs after a 30-second delay and then
 * repeats it every interval. stop runs one last pass and then stops the scheduler. A unit can be
 * limited to the master node, which is resolved through the cluster service, or to alternate
 * passes. Alternate passes are tracked by a flag that is flipped after each pass.
 */
package com.sysavio.workflow.driver.internal.monitor;

import com.google.common.collect.Sets;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.thread.Scheduler;
import com.sysavio.workflow.driver.internal.ServiceLookup;

import java.util.Set;

import org.apache.log4j.Logger;

public class ScheduledMetricLogWriter implements Service {
    private static final Logger LOGGER = Logger.getLogger(ScheduledMetricLogWriter.class);

    private Scheduler<Void> schedule = new Scheduler<Void>("workflow-metrics-log-per-minute-writer", 1, 1);
    /**
     * One writer is shared by all units. Its metric name is reset before each unit, so a unit's
     * output is tagged with that unit's name.
     */
    private MetricLogger logWriter = new MetricLogger(null);
    /**
     * Linked hash sets write units in the order they were added and ignore a unit that is added
     * twice.
     */
    private Set<IMetricUnit> metrics = Sets.newLinkedHashSet();
    private Set<IMetricUnit> oddRunMetrics = Sets.newLinkedHashSet();
    /**
     * The flag starts true, so units in the alternate set write on the first pass, skip the
     * second, write the third, and so on.
     */
    private volatile boolean isOddRun = true;
    /**
     * This value is read only in start, so setInterval takes effect only if it is called before
     * start.
     */
    private int interval = 30000;

    /**
     * Created eagerly. The protected constructor leaves getInstance as the normal way to reach it.
     */
    private static ScheduledMetricLogWriter instance = new ScheduledMetricLogWriter();

    protected ScheduledMetricLogWriter() {
    }

    public static ScheduledMetricLogWriter getInstance() {
        return instance;
    }

    public void addMetricUnit(IMetricUnit metricUnit) {
        LOGGER.debug("add a MetricUnit to logger : " + metricUnit.getMetricName() + "," + metricUnit.getClass());
        this.metrics.add(metricUnit);
    }

    /**
     * The unit joins the alternate-run set unless oddRun is false.
     */
    public void addMetricUnit(IMetricUnit metricUnit, Boolean oddRun) {
        LOGGER.debug("add a MetricUnit to logger : " + metricUnit.getMetricName() + "," + metricUnit.getClass());
        this.metrics.add(metricUnit);
        // A null oddRun also puts the unit in the alternate-run set.
        if (!Boolean.FALSE.equals(oddRun)) {
            this.oddRunMetrics.add(metricUnit);
        }
    }

    @Override
    public void start() {
        LOGGER.debug("Starting Metric Logger Writer service");
        try {
            // A scheduling failure is only logged, and start still returns normally.
            schedule.schedule(() -> {
                writeLogs();
            }, 30000L, interval);
        } catch (Exception e) {
            LOGGER.warn("The MetricLogWriter may have some issues:" + e);
        }
        LOGGER.debug("Metric Logger Writer service Started");
    }

    void writeLogs() {
        for (IMetricUnit iMetricUnit : metrics) {
            LOGGER.debug("Start to write the metrics log  for " + iMetricUnit.getMetricName());
            // The name is set even when the unit is skipped below.
            logWriter.setMetricName(iMetricUnit.getMetricName());
            if (iMetricUnit.onlyWriteInMasterNode() && !isMasterNode()) {
                // master-only metric, skipped on other nodes
            } else if (oddRunMetrics.contains(iMetricUnit) && !isOddRun) {
                // written only on every second run
            } else {
                iMetricUnit.write(logWriter);
            }
        }
        // The flag flips once per pass, including the pass that stop runs.
        isOddRun = !isOddRun;
    }

    @Override
    public void stop() {
        // This flushes current metrics before the scheduler stops, so the last partial interval is
        // still written.
        writeLogs();
        schedule.stop();
        LOGGER.debug("stopped");
    }

    public void setInterval(int intervalInMs) {
        this.interval = intervalInMs;
    }

    @Override
    public String getServiceName() {
        return "ScheduledMetricLogWriter";
    }

    private boolean isMasterNode() {
        // If no cluster service is found this is false, so master-only units are skipped.
        return (ServiceLookup.findClusterService() != null && ServiceLookup.findClusterService().isMaster());
    }
}
