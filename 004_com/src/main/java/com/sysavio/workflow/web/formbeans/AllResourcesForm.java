/*
 * Backs the all-resources table with paging and sorting. The constructor fetches the table
 * definition with id ResourceGroupResourcesTable from the shared TableConfig. The inherited
 * base-class logic then reads that table for its action path and its default sort column and
 * order. Callers fill the display list through its setter.
 */
package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.web.entities.ResourceDisplay;
import com.sysavio.workflow.web.table.Table;
import com.sysavio.workflow.web.table.TableConfig;
import com.sysavio.workflow.web.util.TableConfigHelper;

import java.io.File;
import java.util.List;

public class AllResourcesForm extends PaginationAndSortingForm {	

	private static final long serialVersionUID = 2859316634413804306L;
	

	private  Table table;
	private List<ResourceDisplay> resourceDisplayList;
	
	private static final String ALL_RESOURCES_TABLE_ID = "ResourceGroupResourcesTable";	
	
	
	public AllResourcesForm(){
		setTable(ALL_RESOURCES_TABLE_ID, TableConfigHelper.getTableConfigFile());		
	}	


	public List<ResourceDisplay> getResourceDisplayList() {
		return resourceDisplayList;
	}

	public void setResourceDisplayList(
			List<ResourceDisplay> rdList) {
		this.resourceDisplayList = rdList;
	}	
	

	/**
	 * Called from the constructor, so the table is set before any inherited sorting or action-path
	 * lookup uses it.
	 */
	@Override
	protected void setTable(String tableId, File tableConfigFile) {
		 TableConfig config = TableConfig.getInstance();
		 table = config.getTable(tableId, tableConfigFile);		
	}

	
	public Table getTable(){
		return table;
	}
		
}
