/*
 * Form bean holding a collection of plugin DTOs behind getPlugins and setPlugins; it supplies no
 * table, since getTable always returns null and setTable does nothing.
 */
package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.web.entities.PluginDTO;
import com.sysavio.workflow.web.table.Table;

import java.util.Collection;

public class PluginForm extends BaseForm {
	private static final long serialVersionUID = 5240407036975591880L;
	
	Collection<PluginDTO> resourceTypePlugins;
	
	public Collection<PluginDTO> getPlugins() {
		return this.resourceTypePlugins;
	}
	
	public void setPlugins(Collection<PluginDTO> plugins) {
		this.resourceTypePlugins=plugins;
	}
	
	public Table getTable() {
		return null;
	}
	
	protected void setTable(String tableId) {
	}
}
