/*
 * Holds the data for one resource group's queue page: the group's id, name and resource type, a
 * display object for the group, a queue table, its resources as ResourceForm objects, two related
 * forms, a UI visibility flag and two queue item ids. It extends the pagination and sorting form
 * and turns that form's current sort column and sort order into a SearchCriteria.
 */
package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.driver.search.SortParameter;
import com.sysavio.workflow.util.SearchCriteria;
import com.sysavio.workflow.util.SortingOrder;
import com.sysavio.workflow.web.entities.ResourceGroupDisplay;
import com.sysavio.workflow.web.table.Table;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class ResourceGroupQueueForm extends PaginationAndSortingForm {

	private AllResourcesForm allResourcesForm;
	private ResourceUsageForm resourceUsageForm;
	/**
	 * Held by reference alongside the separate id and name fields; nothing in this class keeps
	 * them in step.
	 */
	private ResourceGroupDisplay rgDisplay;

	private static final long serialVersionUID = 1L;
	private String id = null;
	private String resourceTypeId = null;
	private String resourceTypeName = null;
	private String name = null;
	
	private Table queueTable;
	private String targetQueueItemId = null;
	private String neighborQueueItemId = null;
	/**
	 * Replaced by a new object on every getSearchCriteria call, so values put into it elsewhere do
	 * not survive the next call.
	 */
	private SearchCriteria searchCriteria = new SearchCriteria();
	/**
	 * Starts as an empty list, so the page can iterate it before any resources are set.
	 */
	private Collection<ResourceForm> resourcesList = new ArrayList<ResourceForm>();
	
	/**
	 * A primitive boolean, so false until set.
	 */
	private boolean visibleInUI;
	
	public ResourceGroupQueueForm() {
		initialize();
	}
	
	private void initialize() {
	}

	/**
	 * Each call builds a fresh SearchCriteria holding only the current sort parameter.
	 * getSortingOrder() must return the name of a SortingOrder value, or
	 * valueOf fails.
	 */
	@Override
	public SearchCriteria getSearchCriteria() {
		searchCriteria = new SearchCriteria();
		// The sorting column name is passed through unchanged, and SortingOrder.valueOf must match
		// the constant name exactly, case included.
		searchCriteria.addParameter(new SortParameter(getSortingColumnName(), 
				SortingOrder.valueOf(getSortingOrder())));
		// The record count is always 100 here; it is not taken from any state of this form.
		searchCriteria.setRecordsCount(100);
		return searchCriteria;
	}
	public AllResourcesForm getAllResourcesForm() {
		return allResourcesForm;
	}

	public void setAllResourcesForm(AllResourcesForm allResourcesForm) {
		this.allResourcesForm = allResourcesForm;
	}

	public Collection<ResourceForm> getResourcesList() {
		return resourcesList;
	}

	public void setResourcesList(Collection<ResourceForm> resourcesList) {
		this.resourcesList = resourcesList;
	}
	
	
	public ResourceUsageForm getResourceUsageForm() {
		return resourceUsageForm;
	}

	public void setResourceUsageForm(ResourceUsageForm resourceUsageForm) {
		this.resourceUsageForm = resourceUsageForm;
	}
	
	public String getNeighborQueueItemId() {
		return neighborQueueItemId;
	}

	public void setNeighborQueueItemId(String neighborQueueItemId) {
		this.neighborQueueItemId = neighborQueueItemId;
	}

	public String getTargetQueueItemId() {
		return targetQueueItemId;
	}

	public void setTargetQueueItemId(String targetQueueItemId) {
		this.targetQueueItemId = targetQueueItemId;
	}

	public ResourceGroupDisplay getRgDisplay() {
		return rgDisplay;
	}

	public void setRgDisplay(ResourceGroupDisplay rgDisplay) {
		this.rgDisplay = rgDisplay;
	}
	
	public Table getQueueTable() {
		return queueTable;
	}

	public void setQueueTable(Table queueTable) {
		this.queueTable = queueTable;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getResourceTypeId() {
		return resourceTypeId;
	}

	public void setResourceTypeId(String resourceTypeId) {
		this.resourceTypeId = resourceTypeId;
	}

	public String getResourceTypeName() {
		return resourceTypeName;
	}

	public void setResourceTypeName(String resourceTypeName) {
		this.resourceTypeName = resourceTypeName;
	}
	
	public Table getTable() {
		return null;
	}
	
	protected void setTable(String tableId, File qConfigFile){
	}

	public boolean isVisibleInUI() {
		return visibleInUI;
	}

	public void setVisibleInUI(boolean visibleInUI) {
		this.visibleInUI = visibleInUI;
	}
	
}
