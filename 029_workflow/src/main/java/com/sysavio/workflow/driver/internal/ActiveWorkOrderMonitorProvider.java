/*
 * Creates an active work order monitor and registers an anonymous metric unit with the shared
 * scheduled metric writer, which logs the monitor's count as the active_workorders metric.
 */
package com.sysavio.workflow.driver.internal;

import com.sysavio.workflow.driver.internal.monitor.ActiveWorkOrderMonitor;
import com.sysavio.workflow.driver.internal.monitor.IMetricUnit;
import com.sysavio.workflow.driver.internal.monitor.MetricInfoType;
import com.sysavio.workflow.driver.internal.monitor.MetricLogger;
import com.sysavio.workflow.driver.internal.monitor.ScheduledMetricLogWriter;
import com.sysavio.workflow.process.ratelimiter.IActiveWorkOrderMonitor;

public class ActiveWorkOrderMonitorProvider {
    private static final String METRIC_TYPE_NAME = "active_workorders";
    
    public IActiveWorkOrderMonitor create() {
	final ActiveWorkOrderMonitor activeWOMonitor = new ActiveWorkOrderMonitor();
	// The unit holds a reference to this monitor, so the writer reads its current count on each
	// write.
	ScheduledMetricLogWriter.getInstance().addMetricUnit(new IMetricUnit() {

	    @Override
	    public void write(MetricLogger logWriter) {
		logWriter.writeLog(MetricInfoType.ACTIVE_WO, activeWOMonitor.getActiveWOCount());
	    }

	    @Override
	    public boolean onlyWriteInMasterNode() {
		// Returning false means this metric is not limited to the master node.
		return false;
	    }

	    @Override
	    public String getMetricName() {
		return METRIC_TYPE_NAME;
	    }
	});
	
	return activeWOMonitor;
    }
}
