/*
 * A metric that writes itself through a MetricLogger under its metric name, and says whether only
 * the master node writes it.
 */
package com.sysavio.workflow.driver.internal.monitor;

public interface IMetricUnit {

    boolean onlyWriteInMasterNode();

    void write(MetricLogger logger);

    String getMetricName();
    
}
