/*
 * Holds one observed value, the moment it was taken, and a map of tags from which its name, domain
 * and type are read. The tag map is kept by reference, not copied.
 */
package com.sysavio.workflow.monitor.core;

import java.io.Serializable;
import java.util.EnumMap;

/**
 * <p>Holds the value of monitored resource at a specific time</p>
 */
public class Metric implements Serializable {
    private static final long serialVersionUID = 3537278208982504753L;

        
    private EnumMap<MetricTag, String> tags;
    
    private Object value;
    private long time;
    private String displayName; // additional name used as print name
    
    public Metric(EnumMap<MetricTag, String> tags, Object value) {
        this(tags, value, System.currentTimeMillis());
    }
    
    public Metric(EnumMap<MetricTag, String> tags, Object value, long time) {
       // Uses the TYPE tag as the display name, so a metric tagged TYPE=Queue has the display name
       // Queue.
       this(tags.get(MetricTag.TYPE), tags, value, time);
    }
    
    public Metric(String displayName, EnumMap<MetricTag, String> tags, Object value, long time) {
        super();
        this.displayName = displayName;
        this.tags = tags;
        this.value = value;
        this.time = time;
    }
    
    public String getName() {
        return this.tags.get(MetricTag.NAME);
    }
    
    public String getDomain() {
        return this.tags.get(MetricTag.DOMAIN);
    }
    
    public String getType() {
        return this.tags.get(MetricTag.TYPE);
    }
    
    public Object getValue() {
        return value;
    }
    
    public String getDisplayName(){
        return displayName;
    }
    
    public void setValue(Object value) {
        this.value = value;
    }
        
    public Number getNumberValue() {
        // Numbers pass through unchanged. A String is parsed as a double, so "1.5" gives 1.5 and
        // "abc" throws NumberFormatException. Null and every other type throw
        // UnsupportedOperationException.
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof String){
            return Double.valueOf((String) value);
        }
        throw new UnsupportedOperationException();
    }

    public long getTime() {
        return time;
    }

    @Override
    public boolean equals(Object obj) {
        // Delegates to Object.equals, so two metrics are equal only when they are the same
        // instance.
        return super.equals(obj);
    }

    @Override
    public String toString() {
        return "Metric [name=" + getName() + ", domain=" + getDomain()
                + ",type=" + getType() + ", value=" + value
                + "]";
    }
}
