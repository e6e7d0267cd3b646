// Stand-in for com.mediakind.neptune.mbean.ThreadCountMonitorMBean (MediaKind Neptune library, not on any registry):
// the JMX management interface of ThreadCountMonitor.
package com.mediakind.neptune.mbean;

public interface ThreadCountMonitorMBean {

    int getThreadCount();

    int getPeakThreadCount();

    int getDaemonThreadCount();
}
