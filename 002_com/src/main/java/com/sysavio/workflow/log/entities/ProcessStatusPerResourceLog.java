/*
 * Records one resource's operational and admin status over a time span for one workflow node and
 * resource group, as a jBPM ProcessLog. Deserializer creates it with a no-argument constructor and
 * then fills every field through the setters. The token is rebuilt from a bare id because only
 * that id is stored. toString reads the token and both statuses, so it expects all three to be set
 * first.
 */
package com.sysavio.workflow.log.entities;

import com.sysavio.workflow.core.ProcessStatus;

import java.lang.reflect.Field;
import java.util.Date;

import org.jbpm.graph.exe.Token;
import org.jbpm.logging.log.ProcessLog;

/**
	Logs the operationalStatus and adminStatus for a single requested resource.
*/
public class ProcessStatusPerResourceLog extends ProcessLog {
	private static final long serialVersionUID = 1L;

	protected long nodeId;
	protected long resourceGroupId;
	/**
	 * Boxed so that it can stay null: Deserializer calls setResourceId only when the record has a
	 * resourceId value.
	 */
	protected Long resourceId;
    protected Date startTime;
    protected Date endTime;
    protected ProcessStatus operationalStatus;
    protected ProcessStatus adminStatus;

    public ProcessStatus getAdminStatus() {
		return adminStatus;
	}
	public Date getEndTime() {
		return endTime;
	}
	public long getNodeId() {
		return nodeId;
	}
	public ProcessStatus getOperationalStatus() {
		return operationalStatus;
	}
	public Long getResourceId() {
		return resourceId;
	}
	public long getResourceGroupId() {
		return resourceGroupId;
	}
	public Date getStartTime() {
		return startTime;
	}

	/**
	 * Builds a fresh Token and writes the given value into its id field by reflection, bypassing
	 * access checks. Any reflection failure is rethrown as an Error rather than producing a token
	 * without an id.
	 */
	private Token getToken(long id) {
        Token token = new Token();
        try {
            Field field = token.getClass().getDeclaredField("id");
            field.setAccessible(true);
            field.set(token, id);
        } catch (Throwable e) {
            throw new Error(e);
        }
        return token;
    }

	/**
	 * Attaches a token that carries only its id, which is enough for toString and for anything
	 * that reads getToken().getId().
	 */
	public void setTokenId(long id) {
		setToken(getToken(id));
	}
	public void setNodeId(long nodeId) {
		this.nodeId = nodeId;
	}
	public void setResourceGroupId(long resourceGroupId) {
		this.resourceGroupId = resourceGroupId;
	}
	public void setResourceId(Long resourceId) {
		this.resourceId = resourceId;
	}
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}
	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}
	public void setOperationalStatus(ProcessStatus operationalStatus) {
		this.operationalStatus = operationalStatus;
	}
	public void setAdminStatus(ProcessStatus adminStatus) {
		this.adminStatus = adminStatus;
	}

    public String toString() {
        // Calls getToken().getId() and name() on both statuses, so the token and both statuses
        // must be set before printing.
        return "Status Entry: [token:"+getToken().getId()+" node:"+nodeId+" resourcegroup:"+resourceGroupId+" resource:"+resourceId+" startTime:"+getStartTime()+" endTime:"+getEndTime()+" operationalStatus:"+getOperationalStatus().name()+" adminStatus:"+getAdminStatus().name()+"]";
    }
}
