/*
 * When called, reads the platform MBean for the Page entry under NAME and returns its EWMA
 * attribute truncated to a long. A null attribute yields 0. ResponseTimeTest schedules it to fetch
 * the average of the samples it added.
 */
package com.sysavio.workflow.clusternode;

import com.ericsson.cms.neptune.cluster.task.DistributedMasterCallable;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class GetAverageResponseTimeCallable implements DistributedMasterCallable<Long> {
    private static final long serialVersionUID = 1L;
    private static final String MBEAN_PREFIX = "com.sysavio.watchpoint:type=Page,name=";
    private static final String NAME = "fd89da3a15c504b7455fab5e19ee0ef0";

    @Override
    public Long call() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        Double value = (Double) server.getAttribute(new ObjectName(MBEAN_PREFIX + NAME), "EWMA");

        if (value == null) {
            return 0L;
        }

        return value.longValue();
    }
}
