/*
 * Form bean backing the dashboard view: it carries per-state process counts, user and queued task
 * counts, SAN drive displays, health statuses, resource group data, a queue table, a nested
 * resource usage form and token statistics. Callers fill everything through setters or
 * addTokenStatistics; the only derived value is the total task count, computed on each call from
 * the two task counters.
 */
package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.web.entities.HealthStatusDisplay;
import com.sysavio.workflow.web.entities.ResourceGroupDisplay;
import com.sysavio.workflow.web.entities.SANDriveDisplay;
import com.sysavio.workflow.web.entities.TokenStatistics;
import com.sysavio.workflow.web.table.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class DashBoardForm extends BaseForm {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(DashBoardForm.class);

	/**
	 * Counts of processes per state exactly as the caller supplies them; nothing here checks that
	 * they add up or are non-negative.
	 */
	private int created;
	private int running;
	private int error;
	private int paused;
	private int queued;
	private int cancelled;
	private int stopped;
	private int active;
	private int branched;
	/**
	 * Held as preformatted text, so any date formatting happens before setCutOffDate is called.
	 */
	private String cutOffDate;
	
	/**
	 * Both task counters start at zero and feed getTotalTaskCount.
	 */
	private int userTaskCount=0;
	private int queuedTaskCount=0;

	/**
	 * The constructor sets this to an empty list so getSANDrives returns a list before any setter
	 * runs; setSANDrives can still replace it with null.
	 */
	private List<SANDriveDisplay> sanDrives;

	private HealthStatusDisplay resourceManagerHealthStatus;
	private HealthStatusDisplay systemHealthStatus;
	
	private int configuredResourceGroupCount;
	private List<ResourceGroupDisplay> resourceGroupDisplayList;
	
	/**
	 * Unlike AllResourcesForm, this form does not load its own table; it stays null until
	 * setQueueTable is called.
	 */
	private Table queueTable; 
	private ResourceUsageForm resourceUsageForm;
	
	/**
	 * Starts empty and only grows through addTokenStatistics; there is no setter or clear, so one
	 * form instance keeps every statistic added to it.
	 */
	private Collection<TokenStatistics> tokenStatistics=new ArrayList<TokenStatistics>();

	public DashBoardForm() {
		this.sanDrives = new ArrayList<SANDriveDisplay>();
	}

	public int getActive() {
		return active;
	}

	public void setActive(int active) {
		this.active = active;
	}

	public int getCancelled() {
		return cancelled;
	}

	public void setCancelled(int cancelled) {
		this.cancelled = cancelled;
	}

	public int getCreated() {
		return created;
	}

	public void setCreated(int created) {
		this.created = created;
	}

	public int getError() {
		return error;
	}

	public void setError(int error) {
		this.error = error;
	}

	public int getPaused() {
		return paused;
	}

	public void setPaused(int paused) {
		this.paused = paused;
	}

	public int getQueued() {
		return queued;
	}

	public void setQueued(int queued) {
		this.queued = queued;
	}

	public int getRunning() {
		return running;
	}

	public void setRunning(int running) {
		this.running = running;
	}

	public int getStopped() {
		return stopped;
	}

	public void setStopped(int stopped) {
		this.stopped = stopped;
	}

	public int getBranched() {
		return this.branched;
	}
	
	public void setBranched(int branched) {
		this.branched=branched;
	}
	
	/**
	 * Returns the held list itself, so changes a caller makes to it show up in this form.
	 */
	public List<SANDriveDisplay> getSANDrives() {
		return sanDrives;
	}

	public int getUserTaskCount() {
		return this.userTaskCount;
	}
	
	public void setUserTaskCount(int userTaskCount) {
		this.userTaskCount=userTaskCount;
	}

	/**
	 * The bean property is named queuedUserTaskCount while the field is queuedTaskCount; views
	 * must use the accessor name.
	 */
	public int getQueuedUserTaskCount() {
		return this.queuedTaskCount;
	}
	
	public void setQueuedUserTaskCount(int queuedTaskCount) {
		this.queuedTaskCount=queuedTaskCount;
	}
	
	/**
	 * Replaces the list reference rather than copying entries.
	 */
	public void setSANDrives(List<SANDriveDisplay> drives) {
		this.sanDrives = drives;
	}
	
	/**
	 * @return Returns the resourceManagerHealthStatus.
	 */
	public HealthStatusDisplay getResourceManagerHealthStatus() {
		return resourceManagerHealthStatus;
	}
	/**
	 * @param resourceManagerHealthStatus The resourceManagerHealthStatus to set.
	 */
	public void setResourceManagerHealthStatus(
			HealthStatusDisplay resourceManagerHealthStatus) {
		this.resourceManagerHealthStatus = resourceManagerHealthStatus;
	}
	/**
	 * @return Returns the systemHealthStatus.
	 */
	public HealthStatusDisplay getSystemHealthStatus() {
		return systemHealthStatus;
	}
	/**
	 * @param systemHealthStatus The systemHealthStatus to set.
	 */
	public void setSystemHealthStatus(HealthStatusDisplay systemHealthStatus) {
		this.systemHealthStatus = systemHealthStatus;
	}
	/**
	 * @return the list of resource group display objects
	 */
	public List<ResourceGroupDisplay> getResourceGroupDisplayList() {
		return resourceGroupDisplayList;
	}
	/**
	 * @param resourceGroupDisplayList the list of resource group display objects to set
	 */
	public void setResourceGroupDisplayList(
			List<ResourceGroupDisplay> resourceGroupDisplayList) {
		this.resourceGroupDisplayList = resourceGroupDisplayList;
	}
	/**
	 * @return Returns the configuredResourceGroupCount.
	 */
	public int getConfiguredResourceGroupCount() {
		return configuredResourceGroupCount;
	}
	/**
	 * @param configuredResourceGroupCount The configuredResourceGroupCount to set.
	 */
	public void setConfiguredResourceGroupCount(int configuredResourceGroupCount) {
		this.configuredResourceGroupCount = configuredResourceGroupCount;
	}
	/**
	 * @return Returns the queueTable.
	 */
	public Table getQueueTable() {
		return queueTable;
	}
	/**
	 * @param queueTable The queueTable to set.
	 */
	public void setQueueTable(Table queueTable) {
		this.queueTable = queueTable;
	}
	/**
	 * @return Returns the resourceUsageForm.
	 */
	public ResourceUsageForm getResourceUsageForm() {
		return resourceUsageForm;
	}
	/**
	 * @param resourceUsageForm The resourceUsageForm to set.
	 */
	public void setResourceUsageForm(ResourceUsageForm resourceUsageForm) {
		this.resourceUsageForm = resourceUsageForm;
	}

	public String getCutOffDate() {
		return cutOffDate;
	}
	
	public void setCutOffDate(String cutOffDate) {
		this.cutOffDate=cutOffDate;
	}
	
	public Collection<TokenStatistics> getTokenStatistics() {
		return tokenStatistics;
	}
	
	/**
	 * Appends without checking for null or duplicates, so adding the same statistics twice lists
	 * it twice.
	 */
	public void addTokenStatistics(TokenStatistics statistics) {
		this.tokenStatistics.add(statistics);
	}

	/**
	 * Sum of the two task counters, e.g. 3 user tasks and 4 queued tasks give 7; int addition
	 * wraps on extremely large counts.
	 */
	public int getTotalTaskCount() {
		return this.getUserTaskCount() + this.getQueuedUserTaskCount();
	}
}
