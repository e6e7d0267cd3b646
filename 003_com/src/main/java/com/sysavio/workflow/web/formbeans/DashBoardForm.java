/*
 * Holds the data for a dashboard page as a serializable form bean. It carries per-state counts, a
 * user task count, a cut-off date, SAN drive and resource group display lists, two health status
 * displays, a queue table, a nested resource usage form and a collection of token statistics.
 * Callers set each value and read it back through a getter; the class computes nothing itself.
 * Token statistics differ from the rest: there is no setter, and callers add them one at a time.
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
	//Define logger
	private static final Logger log = Logger.getLogger(DashBoardForm.class);

	/**
	 * Nine per-state counters. As primitive ints they read 0 until a caller sets them, so an unset
	 * count looks the same as a real zero.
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
	 * Kept as text; this class neither parses nor validates the date.
	 */
	private String cutOffDate;
	private int userTaskCount = 0;
	private List<SANDriveDisplay> sanDrives;
	private HealthStatusDisplay resourceManagerHealthStatus;
	private HealthStatusDisplay systemHealthStatus;
	private int configuredResourceGroupCount;
	private List<ResourceGroupDisplay> resourceGroupDisplayList;
	private Table queueTable;
	/**
	 * Held by reference, so the dashboard and anything else holding this object share the same
	 * instance.
	 */
	private ResourceUsageForm resourceUsageForm;
	 
	//Token statistics holds the data for table on dashboard page
	private Collection<TokenStatistics> tokenStatistics = new ArrayList<TokenStatistics>();
	
	public DashBoardForm() {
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
		return branched;
	}

	public void setBranched(int branched) {
		this.branched = branched;
	}

	/**
	 * The getter and setter are spelled with SANDrives, so under JavaBeans naming the property is
	 * SANDrives, not the field name sanDrives, and page expressions must use that spelling.
	 */
	public List<SANDriveDisplay> getSANDrives() {
		return sanDrives;
	}

	public int getUserTaskCount() {
		return userTaskCount;
	}

	public void setUserTaskCount(int userTaskCount) {
		this.userTaskCount = userTaskCount;
	}

	public void setSANDrives(List<SANDriveDisplay> drives) {
		sanDrives = drives;
	}

	public HealthStatusDisplay getResourceManagerHealthStatus() {
		return resourceManagerHealthStatus;
	}

	public void setResourceManagerHealthStatus(
			HealthStatusDisplay resourceManagerHealthStatus) {
		this.resourceManagerHealthStatus = resourceManagerHealthStatus;
	}

	public HealthStatusDisplay getSystemHealthStatus() {
		return systemHealthStatus;
	}

	public void setSystemHealthStatus(HealthStatusDisplay systemHealthStatus) {
		this.systemHealthStatus = systemHealthStatus;
	}

	public List<ResourceGroupDisplay> getResourceGroupDisplayList() {
		return resourceGroupDisplayList;
	}

	public void setResourceGroupDisplayList(
			List<ResourceGroupDisplay> resourceGroupDisplayList) {
		this.resourceGroupDisplayList = resourceGroupDisplayList;
	}

	public int getConfiguredResourceGroupCount() {
		return configuredResourceGroupCount;
	}

	public void setConfiguredResourceGroupCount(int configuredResourceGroupCount) {
		this.configuredResourceGroupCount = configuredResourceGroupCount;
	}

	public Table getQueueTable() {
		return queueTable;
	}

	public void setQueueTable(Table queueTable) {
		this.queueTable = queueTable;
	}

	public ResourceUsageForm getResourceUsageForm() {
		return resourceUsageForm;
	}

	public void setResourceUsageForm(ResourceUsageForm resourceUsageForm) {
		this.resourceUsageForm = resourceUsageForm;
	}

	public String getCutOffDate() {
		return cutOffDate;
	}

	public void setCutOffDate(String cutOffDate) {
		this.cutOffDate = cutOffDate;
	}

	/**
	 * Returns the form's own collection, not a copy, so changes a caller makes to it show up in
	 * the form.
	 */
	public Collection<TokenStatistics> getTokenStatistics() {
		return tokenStatistics;
	}

	/**
	 * Appends in call order with no duplicate check; adding the same statistics object twice lists
	 * it twice.
	 */
	public void addTokenStatistics(TokenStatistics tokenStatistics) {
		this.tokenStatistics.add(tokenStatistics);
	}	

}
