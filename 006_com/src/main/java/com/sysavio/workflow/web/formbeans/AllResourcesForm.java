/*
 * Form bean for the all-resources page: the constructor loads a table definition by a fixed id
 * from the table configuration file, and the form also holds the resource display list a caller
 * sets.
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
	private Table table;
	private List<ResourceDisplay> resourceDisplayList;
	
	/**
	 * Id of the table entry read from the configuration file; the form's table is the definition
	 * stored under this id.
	 */
	private static final String ALL_RESOURCES_TABLE_ID = "ResourceGroupResourcesTable";

	public AllResourcesForm() {
		this.setTable(ALL_RESOURCES_TABLE_ID, TableConfigHelper.getTableConfigFile());
	}
	
	/**
	 * @return Returns the resourceDisplayList.
	 */
	public List<ResourceDisplay> getResourceDisplayList() {
		return resourceDisplayList;
	}
	/**
	 * @param rdList The resourceDisplayList to set.
	 */
	public void setResourceDisplayList(List<ResourceDisplay> rdList) {
		this.resourceDisplayList = rdList;
	}
	
	/**
	 * Loads the table with the given id from the given configuration file.
	 */
	protected void setTable(String tableId, File configFile) {
		// Gets the TableConfig through getInstance and replaces this form's table with whatever it
		// returns for the id and file.
		TableConfig config=TableConfig.getInstance();
		this.table=config.getTable(tableId, configFile);
	}
	
	public Table getTable() {
		return this.table;
	}
}
