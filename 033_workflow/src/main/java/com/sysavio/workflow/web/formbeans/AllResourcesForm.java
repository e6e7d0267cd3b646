package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.web.entities.ResourceDisplay;
import com.sysavio.workflow.web.table.Table;

import java.io.File;
import java.util.List;

/**
 * Form bean for all resources operation pages.
 */
public class AllResourcesForm extends PaginationAndSortingForm {

    /**
     * The serialVersion id.
     */
    private static final long serialVersionUID = 2859316634413804306L;
    /**
     * The resource table.
     */
    private Table table;
    /**
     * The resource list.
     */
    private List<ResourceDisplay> resourceDisplayList;

    /**
     * Get the Resource list.
     *
     * @return the resourceDisplayList
     */
    public List<ResourceDisplay> getResourceDisplayList() {
        return this.resourceDisplayList;
    }

    /**
     * Set new Resource list.
     *
     * @param rdList the resourceDisplayList to set
     */
    public void setResourceDisplayList(List<ResourceDisplay> rdList) {
        // The list is stored by reference, not copied, so later changes the caller makes to it
        // show through this form.
        this.resourceDisplayList = rdList;
    }

    /**
     * Get the Table.
     *
     * @return the tableData
     */
    public Table getTable() {
        return this.table;
    }

    /**
     * The Table object.
     * @param newTable The table to be set.
     */
    public void setTable(Table newTable) {
        // The table is stored as given. The protected setTable(String, File) below does nothing,
        // so this setter is the only way a table reaches this form.
        this.table = newTable;
    }

    /**
     * Does nothing.
     *
     * @param tableId - tableId for the Table
     * @param configFile - config file for the Table
     */
    protected void setTable(String tableId, File configFile) {
    }

}
