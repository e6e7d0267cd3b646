/*
 * Builds Metric objects from a name, an optional type, a domain and a value, storing the first
 * three as tags keyed by MetricTag and stamping a time. The shorter overloads delegate down the
 * chain, first supplying a null type and then the current wall-clock milliseconds.
 */
package com.sysavio.workflow.monitor;

import com.sysavio.workflow.monitor.core.Metric;
import com.sysavio.workflow.monitor.core.MetricTag;

import java.util.EnumMap;

public class Metrics
{
    public static Metric newMetric(String name, 
                                   String domain,
                                   Object value)
    {
        return newMetric(name, null, domain, value);
    }
    
    public static Metric newMetric(String name, 
                                   String type,
                                   String domain,
                                   Object value)
    {
        return newMetric(name, type, domain, value, System.currentTimeMillis());
    }

    public static Metric newMetric(String name, 
                                   String type,
                                   String domain,
                                   Object value,
                                   long time)
    {
        // Name and domain are required, but type is not checked, so a null type ends up stored as
        // a null tag value.
        if(name == null)  throw new NullPointerException("Name cannot be null");
        if(domain == null) throw new NullPointerException("Domain cannot be null");
        
        // EnumMap accepts null values and iterates in enum order, NAME, TYPE and then DOMAIN,
        // whatever order the puts happen in.
        EnumMap<MetricTag, String> tags = new EnumMap<MetricTag, String>(MetricTag.class);
        
        tags.put(MetricTag.DOMAIN, domain);
        tags.put(MetricTag.TYPE, type);
        tags.put(MetricTag.NAME, name);
        
        return new Metric(tags, value, time);
    }
}
