/*
 * Reads one attribute from every MBean whose name matches a given ObjectName, which may be a
 * pattern. Each match becomes a Metric built by JMXMetric.fromObjectName. getMetricNames returns
 * those metrics without values; getMetrics also fills each one with the attribute's current value.
 */
package com.sysavio.workflow.monitor.internal;

import com.sysavio.workflow.monitor.core.IObserver;
import com.sysavio.workflow.monitor.core.Metric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.management.JMException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

/**
 *<p> Observes and returns metrics published by JMX beans </p>
 *
 */
public class JMXObserver implements IObserver {
    
    private ObjectName name;
    private String attribute;
    private MBeanServerConnection connection;
    
    private final static Logger LOGGER = Logger.getLogger(JMXObserver.class);
    
    public JMXObserver(MBeanServerConnection connection, ObjectName name, String attribute) {
        this.connection = connection;
        this.name = name;
        this.attribute = attribute;
    }

    @Override
    public Set<Metric> getMetricNames() {
        Set<Metric> metrics = new HashSet<Metric>();
        try {
            // queryNames with a null query returns each registered bean matching the name. An
            // exception at any point is logged, and the metrics gathered before it are returned.
            for (ObjectName on : this.connection.queryNames(this.name, null)) {
                metrics.add(JMXMetric.fromObjectName(on, this.attribute));
            }
        } catch (Exception e) {
            LOGGER.warn(this.name.getCanonicalName(), e);
        }
        return metrics;
    }

    @Override
    public List<Metric> getMetrics() {
        List<Metric> metrics = new ArrayList<Metric>();
        try {
            for (ObjectName on : this.connection.queryNames(this.name, null)) {
                Metric m = JMXMetric.fromObjectName(on, this.attribute);
                // There is one getAttribute call per bean. If it fails for one bean, later beans
                // are skipped for this call.
                m.setValue(getValue(on));
                metrics.add(m);
            }
        } catch (Exception e) {
            LOGGER.warn(this.name.getCanonicalName() + " attribute "
                    + this.attribute, e);
        }
        return metrics;
    }

    private Object getValue(ObjectName name) throws JMException, IOException {
        return this.connection.getAttribute(name, this.attribute);
    }
}
