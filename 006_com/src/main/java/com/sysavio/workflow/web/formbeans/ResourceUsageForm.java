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
    /**
     * Null until setResourceUsageDisplayList is called, because no empty default is created.
     */
    private List<ResourceUsageDisplay> resourceUsageDisplayList;
    private static final String RESOURCE_USAGE_TABLE_ID = "DashboardResourceUsageTable";
    
    /**
     * Loads the dashboard resource-usage table layout once, at construction, using
     * RESOURCE_USAGE_TABLE_ID and the shared table config file.
     */
    public ResourceUsageForm() {
        setTable(RESOURCE_USAGE_TABLE_ID, TableConfigHelper.getTableConfigFile());
    }

    public List<ResourceUsageDisplay> getResourceUsageDisplayList()
    {
        return resourceUsageDisplayList;
    }
    
    public void setResourceUsageDisplayList(List<ResourceUsageDisplay> rudList)
    {
        resourceUsageDisplayList = rudList;
    }
	/**
	 * This method is called on construction in order to 
	 * retrieve the actual table description from repository.
	 * @id is the table id, the key for its retrieval
	 * @configFile is the repository reference
	 */
	@Override
    protected void setTable( String id, File configFile )
	{
		    TableConfig tableConfig = TableConfig.getInstance();
	   	    table = tableConfig.getTable(id, configFile);
	   	
	}

    @Override
    public Table getTable()
    {
        return table;
    }
}
