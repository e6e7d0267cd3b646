/*
 * Extends a JMX Notification to carry an alarm's severity, an optional summary, a map of process
 * data, and an ordered set of Intent actions added after construction. The shorter constructor
 * passes a null summary. The type, source, sequence number, timestamp and message go to the
 * Notification superclass.
 */
package com.sysavio.workflow.monitor.core.alarm;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.management.Notification;

public class AlarmNotification extends Notification
{
    private AlarmSeverity severity;
    private Set<Intent> actions;
    private String summary;
    private HashMap<String, Object> processData;

    private static final long serialVersionUID = 1906686726920899826L;

    public AlarmNotification(Object source, long sequenceNumber, AlarmSeverity severity, String type, long timeStamp,
            String message, HashMap<String, Object> processData)
    {
        this(source, sequenceNumber, severity, type, timeStamp, message, processData, null);
    }

    public AlarmNotification(Object source, long sequenceNumber, AlarmSeverity severity, String type, long timeStamp,
            String message, HashMap<String, Object> processData, String summary)
    {
        super(type, source, sequenceNumber, timeStamp, message);
        this.summary = summary;
        this.severity = severity;
        // The LinkedHashSet keeps actions in the order they were added and drops repeats. Intent
        // does not override equals, so only the same instance counts as a repeat.
        this.actions = new LinkedHashSet<Intent>();
        this.processData = processData;
    }

    /**
     * This returns the stored set itself, so changes made by the caller alter this notification's
     * actions.
     */
    public Set<Intent> getActions()
    {
        return actions;
    }

    public AlarmSeverity getSeverity()
    {
        return severity;
    }

    public void addAction(Intent action)
    {
        actions.add(action);
    }

    public String getSummary()
    {
        return summary;
    }

    public HashMap<String, Object> getProcessData()
    {
        return processData;
    }
}
