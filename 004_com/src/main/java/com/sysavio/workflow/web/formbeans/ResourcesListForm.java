/*
 * Backs the resources list table. The constructor loads the table definition with id
 * ResourcesListTable from the shared TableConfig, and the inherited paging and sorting logic reads
 * it for defaults. The form also carries the listed resources as ResourceForm entries, an id and
 * an array of selected resource ids.
 */
package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.web.table.Table;
import com.sysavio.workflow.web.table.TableConfig;
import com.sysavio.workflow.web.util.TableConfigHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Form bean used to display a list of resources
 *
 */
public class ResourcesListForm extends PaginationAndSortingForm 
{
	
	private static final long serialVersionUID = 1L;
	private static final String TABLE_ID = "ResourcesListTable";
	private Table table = null;
	
	private String id = null;
	/**
	 * Both the selection and the resource collection start empty rather than null.
	 */
	private String[] selectedResources = new String[0];

	private Collection<ResourceForm> resourcesList = new ArrayList<ResourceForm>();
	
	public ResourcesListForm()
	{
	    setTable(TABLE_ID, TableConfigHelper.getTableConfigFile());  
	}
	
	public Collection<ResourceForm> getResourcesList() {
		return resourcesList;
	}

	public void setResourcesList(Collection<ResourceForm> resourcesList) {
		this.resourcesList = resourcesList;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String[] getSelectedResources() {
		return selectedResources;
	}

	public void setSelectedResources(String[] selectedResources) {
		this.selectedResources = selectedResources;
	}
	
	public Table getTable() {
		return table;
	}
	
	/**
	 * Replaces the table on each call; the constructor calls it once with the configured table
	 * file.
	 */
	protected void setTable(String tableId, File tableConfigFile) {		
		table = TableConfig.getInstance().getTable(tableId, tableConfigFile);		
	}
}
