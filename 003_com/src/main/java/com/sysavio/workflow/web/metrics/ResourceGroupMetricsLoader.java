/*
 * Reads one day of recorded samples for a single attribute of a resource group's queue MBean and
 * returns them as time-to-value strings. The MBean name, a Metric built from it and the default
 * recorder file root are combined to read the stored values.
 */
package com.sysavio.workflow.web.metrics;

import com.sysavio.workflow.monitor.Recorders;
import com.sysavio.workflow.monitor.core.Metric;
import com.sysavio.workflow.monitor.internal.FileSystemReader;
import com.sysavio.workflow.monitor.internal.JMXMetric;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;

public class ResourceGroupMetricsLoader {
    public static final String MBEAN_PREFIX = "com.sysavio.watchpoint:type=Queue,name=Resource Group ";

    public static Map<String, String> getMetrics(ResourceGroup rg, String metricName) throws Exception {
        Map<String, String> metrics = new LinkedHashMap<String, String>();

        // The group name goes unquoted into the name, so a name containing a comma or colon makes
        // this constructor throw.
        ObjectName name = new ObjectName(MBEAN_PREFIX + rg.getName());
        Metric metric = JMXMetric.fromObjectName(name, metricName);
        File data = new File(Recorders.defaultFileSystemRoot());
        List<Metric> metricValues = new FileSystemReader(data).read(metric, 1L, TimeUnit.DAYS);

        for (Metric mv : metricValues) {
            // Insertion order follows the reader's list, and samples sharing a timestamp overwrite
            // earlier ones under the same key.
            metrics.put(String.valueOf(mv.getTime()), mv.getValue().toString());
        }

        return metrics;
    }
}
