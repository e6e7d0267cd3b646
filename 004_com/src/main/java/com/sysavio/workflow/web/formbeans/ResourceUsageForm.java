/*
 * Backs the dashboard resource usage table with paging and sorting. The constructor fetches the
 * table definition with id DashboardResourceUsageTable from the shared TableConfig. The inherited
 * logic uses that table for the action path and the default sort. Callers supply the usage display
 * list.
 */
package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.web.entities.ResourceUsageDisplay;
import com.sysavio.workflow.web.table.Table;
import com.sysavio.workflow.web.table.TableConfig;
import com.sysavio.workflow.web.util.TableConfigHelper;

import java.io.File;
import java.util.List;

public class ResourceUsageForm extends PaginationAndSortingForm 
{
	private static final long serialVersionUID = 2859316634413804306L;
	
	private Table table;
	private List<ResourceUsageDisplay> resourceUsageDisplayList;
	
	private static final String RESOURCE_USAGE_TABLE_ID = "DashboardResourceUsageTable";		
	
	public ResourceUsageForm(){
		setTable(RESOURCE_USAGE_TABLE_ID, TableConfigHelper.getTableConfigFile());
		
	}

	public List<ResourceUsageDisplay> getResourceUsageDisplayList() {
		return resourceUsageDisplayList;
	}

	public void setResourceUsageDisplayList(
			List<ResourceUsageDisplay> rudList) {
		this.resourceUsageDisplayList = rudList;
	}

	/**
	 * Runs from the constructor, so the table is set before any inherited lookup uses it.
	 */
	@Override
	protected void setTable(String tableId, File tableConfigFile) {
		 TableConfig config = TableConfig.getInstance();
		 table = config.getTable(tableId, tableConfigFile);		
		
	}

	@Override
	public Table getTable() {
		return table;
	}
}
