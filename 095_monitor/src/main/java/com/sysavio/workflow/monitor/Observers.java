/*
 * Builds IObserver instances: one that reads one attribute from platform MBean server beans
 * through JMXObserver, and one that reports a random value under a fixed name.
 */
package com.sysavio.workflow.monitor;

import com.sysavio.workflow.monitor.core.IObserver;
import com.sysavio.workflow.monitor.core.Metric;
import com.sysavio.workflow.monitor.internal.JMXObserver;

import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.management.JMException;
import javax.management.ObjectName;

/**
 * Factory class for data observers
 *
 */
public class Observers {

    /**
     * The name is parsed into an ObjectName, so a malformed string throws
     * MalformedObjectNameException, a JMException. JMXObserver queries with it, so a pattern name
     * can match several beans.
     */
    public static IObserver localJMXObserver(String mbeanName, String attribute) throws JMException {
        return new JMXObserver(ManagementFactory.getPlatformMBeanServer(), new ObjectName(mbeanName), attribute);
    }
    
    public static IObserver randomObserver() {
        return new IObserver() {
            // Fixed at creation, so both methods report the same random-<t> name on every call.
            private final long t = System.currentTimeMillis();
            
            @Override
            public List<Metric> getMetrics() {
                return Collections.singletonList(Metrics.newMetric("Value", "Random", "random-" + t, UUID.randomUUID()));
            }

            @Override
            public Set<Metric> getMetricNames() {
                return Collections.singleton(Metrics.newMetric("Value", "Random", "random-" + t, null));
            }
        };
    }
}
