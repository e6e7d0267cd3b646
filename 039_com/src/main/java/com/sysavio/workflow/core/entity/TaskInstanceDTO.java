/*
 * Serializable record of one task run under a token, linked to it by tokenId, holding the node
 * name and lifecycle dates. Identity is taskId alone, and equals also requires the exact same
 * runtime class.
 */
package com.sysavio.workflow.core.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class TaskInstanceDTO implements Serializable {

    private long taskId;
    private long tokenId;

    private String currentNodeName;

    private Date createDate;
    private Date updateDate;
    private Date startTime;

    private Date endTime;

    private static final long serialVersionUID = -8058821684721930232L;

    public String getCurrentNodeName() {
        return currentNodeName;
    }

    public void setCurrentNodeName(String currentNodeName) {
        this.currentNodeName = currentNodeName;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public long getTokenId() {
        return tokenId;
    }

    public void setTokenId(long tokenId) {
        this.tokenId = tokenId;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    /**
     * A task counts as ended as soon as any end time is set; the start time is not consulted.
     */
    public boolean hasEnded() {
        return (this.endTime != null);
    }

    @Override
    public String toString() {
        // Example: tokenId 42, taskId 5 and no end time give " tokenId = 42, taskId = 5,  EndTime
        // = null", including the leading space.
        return " tokenId = " + this.getTokenId() 
                + ", taskId = " + getTaskId() + ",  EndTime = " + getEndTime();
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(taskId);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        } else {
            // The getClass comparison means a subclass instance never equals a plain
            // TaskInstanceDTO, even when the taskId matches.
            return getClass() == obj.getClass() && taskId == ((TaskInstanceDTO) obj).taskId;
        }
    }

}
