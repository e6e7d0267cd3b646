/*
 * A per-resource status log that differs from its parent only in its printed label, Queued;
 * Deserializer builds it when a record's queued flag is true.
 */
package com.sysavio.workflow.log.entities;

public class ProcessQueuedPerResourceLog extends ProcessStatusPerResourceLog {
	private static final long serialVersionUID = 1L;

    public String toString() {
        return "Queued Entry: [token:"+getToken().getId()+" node:"+getNodeId()+" resourcegroup:"+getResourceGroupId()+" resource:"+getResourceId()+" startTime:"+getStartTime()+" endTime:"+getEndTime()+" operationalStatus:"+getOperationalStatus().name()+" adminStatus:"+getAdminStatus().name()+"]";
    }
}
