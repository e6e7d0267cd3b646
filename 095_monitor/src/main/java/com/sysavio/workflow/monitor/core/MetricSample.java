/*
 * Accumulates long samples into an atomic count and total, and keeps an exponentially weighted
 * moving average updated on each add. getAverage divides the total by the count, and
 * fromMetricSample copies the state of any ISample into a new instance. The minimum and maximum
 * getters return fixed constants, and the percentile getters throw.
 */
package com.sysavio.workflow.monitor.core;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

public class MetricSample
    implements ISample, Serializable
{
    private static final long serialVersionUID = 7398958484158815686L;

    private String name;
    private AtomicLong total;
    private AtomicLong count;
    private double ewma;
    /**
     * This is the weight given to the newest sample, so each add keeps 70% of the previous
     * average.
     */
    private double alpha = 0.3;

    public MetricSample(String name)
    {
        this.name = name;
        this.count = new AtomicLong(0);
        this.total = new AtomicLong(0);
    }

    /**
     * Only the name, EWMA, count and total are copied; alpha keeps its default of 0.3.
     */
    public static MetricSample fromMetricSample(ISample sample)
    {
        MetricSample ns = new MetricSample(sample.getName());

        ns.ewma = sample.getEWMA();
        ns.count = new AtomicLong(sample.getCount());
        ns.total = new AtomicLong(sample.getTotal());

        return ns;
    }

    @Override
    public String getName()
    {
        return name;
    }
    
    public void add(long sample)
    {
        count.incrementAndGet();
        total.getAndAdd(sample);

        // The first sample seeds the average. For example, after seeding with 10, adding 20 gives
        // 10*0.7 + 20*0.3 = 13.
        double ma = count.get() == 1 ? sample : ewma * (1 - alpha) + (alpha *
                                                                      sample);

        // Averages of 0.0001 or less, including negative ones, are stored as 0.
        ewma = ma > 0.0001 ? ma : 0;
    }

    @Override
    public long getTotal()
    {
        return total.longValue();
    }

    @Override
    public long getCount()
    {
        return count.longValue();
    }
    
    @Override
    public double getAverage()
    {
        // With no samples yet, this returns 0 instead of dividing by a zero count.
        if (count.get() == 0) {
            return 0;
        }

        return total.doubleValue() / count.intValue();
    }

    @Override
    public double getEWMA()
    {
        return ewma;
    }

    @Override
    public double get95thPercentile()
    {
        // Callers always get UnsupportedOperationException, for this percentile and the 99th
        // alike.
        throw new UnsupportedOperationException();
    }

    @Override
    public double get99thPercentile()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getMinimum()
    {
        return Long.MIN_VALUE;
    }

    @Override
    public long getMaximum()
    {
        return Long.MAX_VALUE;
    }

}
