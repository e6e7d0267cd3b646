/*
 * Serializable carrier for one token of a workflow process: its ids, current node, a pair of
 * status values, timing dates and the task instances attached to it. Identity rests on tokenId
 * alone, so equals and hashCode agree and two copies of the same token collapse into one entry in
 * hash-based sets, such as the children set in WorkflowProcessDTO. Most setters return this so
 * calls can be chained, but setCompletion, setParentTokenId and setNodeEnter return void and
 * cannot be chained. The task instance set is never handed out directly and is only copied in or
 * out through list-based accessors.
 */
package com.sysavio.workflow.core.entity;

import com.sysavio.workflow.core.ProcessStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class CustomTokenDTO implements Serializable {

    private static final long serialVersionUID = 5109936133102308699L;

    /**
     * Like the other long ids here, this reads 0 until a setter assigns it.
     */
    long parentTokenId;

    long tokenId;

    long processId;

    String tokenName;

    String currentNodeName;

    String completion;

    String vars;

    String comments;

    ProcessStatus operationalStatus;

    ProcessStatus adminStatus;

    Date nodeEnter;

    Date startTime;

    Date endTime;

    Date createDate;

    Date updateDate;

    /**
     * A set, so task instances with the same taskId are kept once; getTaskInstances returns them
     * in HashSet iteration order, not in insertion order.
     */
    private Set<TaskInstanceDTO> taskInstances = new HashSet<TaskInstanceDTO>();

    public String getCompletion() {
        return completion;
    }

    public void setCompletion(String completion) {
        this.completion = completion;
    }

    /**
     * @return the parentTokenId
     */
    public long getParentTokenId() {
        return parentTokenId;
    }

    /**
     * @param parentTokenId the parentTokenId to set
     */
    public void setParentTokenId(long parentTokenId) {
        this.parentTokenId = parentTokenId;
    }

    public long getTokenId() {
        return tokenId;
    }

    public CustomTokenDTO setTokenId(long tokenId) {
        this.tokenId = tokenId;
        return this;
    }

    public long getProcessId() {
        return processId;
    }

    public CustomTokenDTO setProcessId(long processId) {
        this.processId = processId;
        return this;
    }

    public String getTokenName() {
        return tokenName;
    }

    public CustomTokenDTO setTokenName(String tokenName) {
        this.tokenName = tokenName;
        return this;
    }

    public String getCurrentNodeName() {
        return currentNodeName;
    }

    public CustomTokenDTO setCurrentNodeName(String currentNodeName) {
        this.currentNodeName = currentNodeName;
        return this;
    }

    public String getVars() {
        return vars;
    }

    public CustomTokenDTO setVars(String vars) {
        this.vars = vars;
        return this;
    }

    /**
     * @return the operationalStatus
     */
    public ProcessStatus getOperationalStatus() {
        return operationalStatus;
    }

    /**
     * @param operationalStatus the operationalStatus to set
     */
    public CustomTokenDTO setOperationalStatus(ProcessStatus operationalStatus) {
        this.operationalStatus = operationalStatus;
        return this;
    }

    /**
     * @return the adminStatus
     */
    public ProcessStatus getAdminStatus() {
        return adminStatus;
    }

    /**
     * @param adminStatus the adminStatus to set
     */
    public CustomTokenDTO setAdminStatus(ProcessStatus adminStatus) {
        this.adminStatus = adminStatus;
        return this;
    }

    public String getComments() {
        return comments;
    }

    public CustomTokenDTO setComments(String comments) {
        this.comments = comments;
        return this;
    }

    public Date getStartTime() {
        return startTime;
    }

    public CustomTokenDTO setStartTime(Date startTime) {
        this.startTime = startTime;
        return this;
    }

    public Date getEndTime() {
        return endTime;
    }

    public CustomTokenDTO setEndTime(Date endTime) {
        this.endTime = endTime;
        return this;
    }

    @Override
    public String toString() {
        // Example: processId 7, tokenId 42 and tokenName "start" give "[7:42] TokenName = start";
        // a null name prints as "null".
        return "[" + getProcessId() + ":" + getTokenId() + "] TokenName = "
                + getTokenName();
    }

    @Override
    public int hashCode() {
        // Objects.hashCode boxes the long, so the result equals Long.hashCode(tokenId), which
        // keeps it consistent with equals comparing only tokenId.
        return Objects.hashCode(tokenId);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (!(obj instanceof CustomTokenDTO)) {
            return false;
        } else {
            return this.tokenId == ((CustomTokenDTO) obj).tokenId;
        }
    }

    public List<TaskInstanceDTO> getTaskInstances() {
        // A new list is built on each call, so adding to or removing from it leaves the token's
        // own set unchanged.
        List<TaskInstanceDTO> list = new ArrayList<TaskInstanceDTO>();
        list.addAll(taskInstances);
        return list;
    }

    public CustomTokenDTO setTaskInstances(List<TaskInstanceDTO> taskInstanceDTOs) {
        // The set's contents are replaced rather than the reference, so the passed list is not
        // kept; a null argument throws NullPointerException from addAll after the set has already
        // been emptied.
        this.taskInstances.clear();
        this.taskInstances.addAll(taskInstanceDTOs);
        return this;
    }

    /**
     * @return the nodeEnter
     */
    public Date getNodeEnter() {
        return nodeEnter;
    }

    /**
     * @param nodeEnter the nodeEnter to set
     */
    public void setNodeEnter(Date nodeEnter) {
        this.nodeEnter = nodeEnter;
    }

}
