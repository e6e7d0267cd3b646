/*
 * Declares a JMX MXBean for a named running sample of long values, exposing the total, count,
 * minimum, maximum, plain and exponentially weighted averages, and two percentiles.
 */
package com.sysavio.workflow.monitor.core;

import javax.management.MXBean;

@MXBean
public interface ISample
{
    String getName();
    double getAverage();
    double getEWMA();
    void add(long sample);
    long getTotal();
    long getMinimum();
    long getMaximum();
    long getCount();
    double get95thPercentile();
    double get99thPercentile();
}
