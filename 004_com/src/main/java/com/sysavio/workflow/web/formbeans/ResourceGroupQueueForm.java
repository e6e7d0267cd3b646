/*
 * Holds a resource group queue for display: the group's identity, its resources as ResourceForm
 * entries, two nested forms for the all-resources and usage tables, and the ids of a target queue
 * item and its neighbour. It inherits paging but has no table of its own. Because getTable returns
 * null, getActionPath returns null and the sort column and order come only from the base form's
 * values, with no table defaults. Its own getSearchCriteria replaces the inherited one and ignores
 * paging.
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

	/**
	 * Form bean used to display contents of a resource group queue
	 *
	 */
	public class ResourceGroupQueueForm extends PaginationAndSortingForm {
	    /**
	     * Nested forms supplied by callers; each one loads its own table definition when it is
	     * constructed.
	     */
	    private AllResourcesForm allResourcesForm;
	    private ResourceUsageForm resourceUsageForm;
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
	     * Separate from the base class's private criteria field; replaced by a new instance on
	     * every getSearchCriteria call.
	     */
	    private SearchCriteria searchCriteria = new SearchCriteria();
	    private Collection<ResourceForm> resourcesList = new ArrayList<ResourceForm>();
	    private boolean visibleInUI;
	    
		public ResourceGroupQueueForm(){           
            initialize();
        }

        private void initialize() {           
        }
        
        /**
         * Builds fresh criteria with a single sort parameter and a fixed count of 100 records; no
         * starting record number is set and no search type is passed. With no table default to
         * fall back on, an empty sorting order makes SortingOrder.valueOf throw
         * IllegalArgumentException.
         */
        public SearchCriteria getSearchCriteria(){
                       
            searchCriteria = new SearchCriteria();
            searchCriteria.addParameter(new SortParameter(getSortingColumnName(), SortingOrder.valueOf(getSortingOrder())));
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
		
		/**
		 * Returning null turns off the table-based defaults in the base class; queueTable is a
		 * separate field set through setQueueTable.
		 */
		public Table getTable() {
			return null;
		}

		
		protected void setTable(String tableId, File tableConfigFile) {		
		}

		public boolean isVisibleInUI() {
			return visibleInUI;
		}

		public void setVisibleInUI(boolean visibleInUI) {
			this.visibleInUI = visibleInUI;
		}	
}
