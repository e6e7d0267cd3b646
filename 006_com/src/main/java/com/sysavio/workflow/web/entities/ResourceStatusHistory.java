/*
 * Mutable record of one resource's state at a given time, with a count of heartbeat failures. The
 * resource id and date are fixed at construction; state and failure count are set afterwards.
 */
package com.sysavio.workflow.web.entities;

import com.sysavio.workflow.resourcemanager.entities.ResourceState;

import java.util.Date;

public class ResourceStatusHistory {

    private Date date;
    private Long resourceId;
    private ResourceState resourceState;
    private Integer heartbeatFailures;

    public ResourceStatusHistory(Long resourceId, Date date) {
        this.resourceId = resourceId;
        this.date = date;
        // Starts at zero, so getHeartbeatFailures returns 0 before any set call, while the
        // resource state stays null until setResourceState.
        this.heartbeatFailures = 0;
    }

    public Long getResourceId() {
        return resourceId;
    }

    public Date getDate() {
        return date;
    }

    public void setResourceState(ResourceState state) {
        this.resourceState = state;
    }

    public ResourceState getResourceState() {
        return this.resourceState;
    }

    public void setHeartbeatFailures(Integer failures) {
        this.heartbeatFailures = failures;
    }

    public Integer getHeartbeatFailures() {
        return this.heartbeatFailures;
    }
}
