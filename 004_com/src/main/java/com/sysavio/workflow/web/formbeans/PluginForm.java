/*
 * Holds the plugin collection and the table definition for id PluginsTable, which the constructor
 * loads once from the shared TableConfig using the configured table file. It extends BaseForm
 * directly, so no paging or sort defaults are derived here.
 */
package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.web.entities.PluginDTO;
import com.sysavio.workflow.web.table.Table;
import com.sysavio.workflow.web.table.TableConfig;
import com.sysavio.workflow.web.util.TableConfigHelper;

import java.util.Collection;

public class PluginForm extends BaseForm{

	private static final long serialVersionUID = 5240407036975591880L;

	private static final String TABLE_ID = "PluginsTable";	
	
	Collection<PluginDTO> resourceTypePlugins;
	private Table table = null;
	
	public PluginForm(){
		setTable(TABLE_ID);
	}
	
	public Collection<PluginDTO> getPlugins() {
		return resourceTypePlugins;
	}	

	public void setPlugins(Collection<PluginDTO> plugins) {
		resourceTypePlugins = plugins;
	}

	public Table getTable() {
		return table;
	}

	protected void setTable(String tableId) {		
		table = TableConfig.getInstance().getTable(tableId, TableConfigHelper.getTableConfigFile());		
	}


}
