/*
 * Holds the rows of a resource usage listing and the table definition used to render them. The
 * table is loaded from the "DashboardResourceUsageTable" configuration when the form is created.
 * setTable can later replace it with a table read from a given config file.
 */
package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.web.entities.ResourceUsageDisplay;
import com.sysavio.workflow.web.table.Table;
import com.sysavio.workflow.web.table.TableConfig;
import com.sysavio.workflow.web.util.TableConfigLoader;

import java.io.File;
import java.util.List;

/**
 * Resource usage form
 */
public class ResourceUsageForm extends PaginationAndSortingForm {

    private static final long serialVersionUID = 2859316634413804306L;
    /**
     * Static constants are set before any instance exists, so RESOURCE_USAGE_TABLE_ID already
     * holds its value here even though it is declared below.
     */
    private Table table = TableConfigLoader
            .getConfigTable(RESOURCE_USAGE_TABLE_ID);

    private List<ResourceUsageDisplay> resourceUsageDisplayList;

    private static final String RESOURCE_USAGE_TABLE_ID = "DashboardResourceUsageTable";

    /**
     * @return the resourceUsageDisplayList
     */
    public List<ResourceUsageDisplay> getResourceUsageDisplayList() {
        return resourceUsageDisplayList;
    }

    /**
     * @param rudList
     *            the resourceUsageDisplayList to set
     */
    public void setResourceUsageDisplayList(List<ResourceUsageDisplay> rudList) {
        this.resourceUsageDisplayList = rudList;
    }

    /**
     * Replaces the table loaded at construction with the one that the TableConfig singleton reads
     * from the given file.
     */
    protected void setTable(String tableId, File configFile) {
        TableConfig config = TableConfig.getInstance();
        table = config.getTable(tableId, configFile);
    }

    public Table getTable() {
        return table;
    }

}
