/*
 * Holds the resource forms and selected resource ids for a paginated resources list page, together
 * with a table layout that the constructor loads by id from the table configuration file.
 */
package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.web.table.Table;
import com.sysavio.workflow.web.table.TableConfig;
import com.sysavio.workflow.web.util.TableConfigHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class ResourcesListForm extends PaginationAndSortingForm
{
	
	private static final long serialVersionUID = 1L;
	
	private static final String TABLE_ID = "ResourcesListTable" ;
	
	public ResourcesListForm() {
        // Field initializers, including table = null below, run before the constructor body even
        // though they are written after it, so the table loaded here is not reset.
        setTable(TABLE_ID, TableConfigHelper.getTableConfigFile());
    }

    private String id = null ; 
    /**
     * Empty rather than null, so a page with nothing selected reads a zero-length array.
     */
    private String[] selectedResources = new String[0];
    private Collection<ResourceForm> resourcesList = new ArrayList<ResourceForm>();   
    private Table table = null;
    
    public Collection<ResourceForm> getResourcesList()
    {
        return resourcesList;
    }
    public void setResourcesList(Collection<ResourceForm> resourcesList)
    {
        this.resourcesList = resourcesList;
    }
    public String getId()
    {
        return id;
    }
    public void setId(String id)
    {
        this.id = id;
    }
	public String[] getSelectedResources()
	{
		return selectedResources;
	}
	public void setSelectedResources( String[] selectedResources )
	{
		this.selectedResources = selectedResources;
	}
	
	public Table getTable() {
		return table;
	}
	@Override
    protected void setTable( String id, File configFile )
	{
		 table = TableConfig.getInstance().getTable(id, configFile);
	}
}
