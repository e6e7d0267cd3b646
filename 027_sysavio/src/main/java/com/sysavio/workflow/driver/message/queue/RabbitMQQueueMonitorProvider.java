/*
 * Provides queue monitors backed by a WorkflowMessageQueueInfo and registers each one with the
 * shared scheduled metric writer. That writer logs the current and maximum queue size under the
 * "queue_info" metric name, only on the master node. Every call to createMonitor adds another
 * metric unit.
 */
package com.sysavio.workflow.driver.message.queue;

import com.sysavio.workflow.core.queue.monitor.IQueueMonitor;
import com.sysavio.workflow.core.queue.provider.IQueueProvider;
import com.sysavio.workflow.driver.internal.monitor.IMetricUnit;
import com.sysavio.workflow.driver.internal.monitor.MetricInfoType;
import com.sysavio.workflow.driver.internal.monitor.MetricLogger;
import com.sysavio.workflow.driver.internal.monitor.ScheduledMetricLogWriter;
import com.sysavio.workflow.message.WorkflowMessage;

public class RabbitMQQueueMonitorProvider implements IQueueProvider<WorkflowMessage> {

    private static final String METRIC_TYPE_NAME = "queue_info";

	@Override
    public IQueueMonitor createMonitor() {
        final WorkflowMessageQueueInfo queueInfo = new WorkflowMessageQueueInfo();

        ScheduledMetricLogWriter.getInstance().addMetricUnit(new IMetricUnit() {

            @Override
            public void write(MetricLogger logWriter) {
                // Reads the same instance that is returned below, so the logged sizes follow
                // whatever updates that monitor receives.
                logWriter.writeLog(MetricInfoType.QUEUE_SIZE, queueInfo.getSize());
                logWriter.writeLog(MetricInfoType.MAX_QUEUE_SIZE, queueInfo.getMaxSize());
            }

            @Override
            public boolean onlyWriteInMasterNode() {
                return true;
            }

            @Override
            public String getMetricName() {
                return METRIC_TYPE_NAME;
            }

        });
        return queueInfo;
    }

}
