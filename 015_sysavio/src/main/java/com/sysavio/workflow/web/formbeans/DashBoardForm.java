package com.sysavio.workflow.web.formbeans;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.web.entities.HealthStatusDisplay;
import com.sysavio.workflow.web.entities.ResourceGroupDisplay;
import com.sysavio.workflow.web.entities.SANDriveDisplay;
import com.sysavio.workflow.web.entities.TokenStatistics;
import com.sysavio.workflow.web.table.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Form bean holding the dashboard figures. Callers set every value, and only getTotalTaskCount is
 * derived here.
 */
public class DashBoardForm extends BaseForm {
	private static final long serialVersionUID = 1L;
	private static final Logger log = new TitleWoContextLogger(Logger.getLogger(DashBoardForm.class));
	
	/**
	 * Process counts by state. Each stays 0 until a caller sets it.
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
	 * Kept as the string it was given and never parsed here.
	 */
	private String cutOffDate;
	
	/**
	 * These two counts are summed by getTotalTaskCount.
	 */
	private int userTaskCount = 0;
	private int queuedTaskCount = 0;

	private List<SANDriveDisplay> sanDrives;
	
	private HealthStatusDisplay resourceManagerHealthStatus;
	private HealthStatusDisplay systemHealthStatus;
	
	private int configuredResourceGroupCount;
	/**
	 * No default, so this is null until set. Contrast sanDrives, which starts as an empty list.
	 */
	private List<ResourceGroupDisplay> resourceGroupDisplayList;
	
    private Table queueTable;
    private ResourceUsageForm resourceUsageForm;
    
    /**
     * Starts empty and only grows through addTokenStatistics. There is no setter, and the getter
     * returns this same collection.
     */
    private Collection<TokenStatistics> tokenStatistics = new ArrayList<TokenStatistics>();
	
	public DashBoardForm() {
		// Starting with an empty list means getSANDrives returns null only after
		// setSANDrives(null).
		sanDrives = new ArrayList<SANDriveDisplay>();
	}
	
	/**
	 * @return Returns the active.
	 */
	public int getActive() {
		return active;
	}
	/**
	 * @param active The active to set.
	 */
	public void setActive(int active) {
		this.active = active;
	}
	/**
	 * @return Returns the cancelled.
	 */
	public int getCancelled() {
		return cancelled;
	}
	/**
	 * @param cancelled The cancelled to set.
	 */
	public void setCancelled(int cancelled) {
		this.cancelled = cancelled;
	}
	/**
	 * @return Returns the created.
	 */
	public int getCreated() {
		return created;
	}
	/**
	 * @param created The created to set.
	 */
	public void setCreated(int created) {
		this.created = created;
	}
	/**
	 * @return Returns the error.
	 */
	public int getError() {
		return error;
	}
	/**
	 * @param error The error to set.
	 */
	public void setError(int error) {
		this.error = error;
	}
	/**
	 * @return Returns the paused.
	 */
	public int getPaused() {
		return paused;
	}
	/**
	 * @param paused The paused to set.
	 */
	public void setPaused(int paused) {
		this.paused = paused;
	}
	/**
	 * @return Returns the queued.
	 */
	public int getQueued() {
		return queued;
	}
	/**
	 * @param queued The queued to set.
	 */
	public void setQueued(int queued) {
		this.queued = queued;
	}
	/**
	 * @return Returns the running.
	 */
	public int getRunning() {
		return running;
	}
	/**
	 * @param running The running to set.
	 */
	public void setRunning(int running) {
		this.running = running;
	}
	/**
	 * @return Returns the stopped.
	 */
	public int getStopped() {
		return stopped;
	}
	/**
	 * @param stopped The stopped to set.
	 */
	public void setStopped(int stopped) {
		this.stopped = stopped;
	}
	/**
	 * @return Returns the branched.
	 */
	public int getBranched() {
		return branched;
	}
	/**
	 * @param branched The branched to set.
	 */
	public void setBranched(int branched) {
		this.branched = branched;
	}
	/**
	 * Under JavaBeans naming, this getter exposes a property called "SANDrives", not "sanDrives".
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
	/**
	 * The bean property is named queuedUserTaskCount, even though the field is queuedTaskCount.
	 */
	public int getQueuedUserTaskCount() {
		return queuedTaskCount;
	}
	public void setQueuedUserTaskCount(int queuedTaskCount) {
		this.queuedTaskCount = queuedTaskCount;
	}
	public void setSANDrives(List<SANDriveDisplay> drives) {
		sanDrives = drives;
	}
	public HealthStatusDisplay getResourceManagerHealthStatus() {
		return resourceManagerHealthStatus;
	}

	public void setResourceManagerHealthStatus( HealthStatusDisplay resourceManagerHealthStatus) {
		this.resourceManagerHealthStatus = resourceManagerHealthStatus;
	}

	public HealthStatusDisplay getSystemHealthStatus() {
		return systemHealthStatus;
	}

	public void setSystemHealthStatus( HealthStatusDisplay systemHealthStatus) {
		this.systemHealthStatus = systemHealthStatus;
	}

	public List<ResourceGroupDisplay> getResourceGroupDisplayList() {
		return resourceGroupDisplayList;
	}

	public void setResourceGroupDisplayList(List<ResourceGroupDisplay> resourceGroupDisplayList) {
		this.resourceGroupDisplayList = resourceGroupDisplayList;
	}

	public int getConfiguredResourceGroupCount() {
		return configuredResourceGroupCount;
	}
	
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
	 * @return the resourceUsageForm
	 */
	public ResourceUsageForm getResourceUsageForm() {
		return resourceUsageForm;
	}

	/**
	 * @param resourceUsageForm the resourceUsageForm to set
	 */
	public void setResourceUsageForm(ResourceUsageForm resourceUsageForm) {
		this.resourceUsageForm = resourceUsageForm;
	}

	public String getCutOffDate() {
		return cutOffDate;
	}

	public void setCutOffDate(String cutOffDate) {
		this.cutOffDate = cutOffDate;
	}

	public Collection<TokenStatistics> getTokenStatistics() {
		return tokenStatistics;
	}

	public void addTokenStatistics(TokenStatistics tokenStatistics) {
		this.tokenStatistics.add(tokenStatistics);
	}
	
	/**
	 * Sum of user and queued task counts: 3 user plus 2 queued gives 5. The int addition wraps
	 * past Integer.MAX_VALUE.
	 */
	public int getTotalTaskCount() {
		return getUserTaskCount() + getQueuedUserTaskCount();
	}
}
