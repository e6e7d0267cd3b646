/*
 * Supplies metrics to callers: a list from getMetrics and a set of Metric objects from
 * getMetricNames.
 */
package com.sysavio.workflow.monitor.core;

import java.util.List;
import java.util.Set;

public interface IObserver
{
    List<Metric> getMetrics();
    Set<Metric> getMetricNames();
}
