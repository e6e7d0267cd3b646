/*
 * Holds the resources shown in the full resource list, the ids the user selected in it, and the
 * table definition used to render it. The constructor loads the "ResourcesListTable" definition
 * through TableConfigLoader. setTable can swap that definition for one read from a given config
 * file through the TableConfig singleton.
 */
package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.web.table.Table;
import com.sysavio.workflow.web.table.TableConfig;
import com.sysavio.workflow.web.util.TableConfigLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Resource list form. Contains full list of resources
 */
public class ResourcesListForm extends PaginationAndSortingForm {

    private static final long serialVersionUID = 1L;

    private static final String TABLE_ID = "ResourcesListTable";

    private String id = null;
    /**
     * Starts as an empty array and resourcesList as an empty list, so both can be iterated before
     * any values are set.
     */
    private String[] selectedResources = new String[] {};

    private Collection<ResourceForm> resourcesList =
        new ArrayList<ResourceForm>();

    /**
     * Stays null only until the constructor runs, which always assigns the configured table.
     */
    private Table table = null;

    public ResourcesListForm() {
        table = TableConfigLoader.getConfigTable(TABLE_ID);
    }

    /**
     * @return the resourcesList
     */
    public Collection<ResourceForm> getResourcesList() {
        return resourcesList;
    }

    /**
     * @param resourcesList
     *            the resourcesList to set
     */
    public void setResourcesList(Collection<ResourceForm> resourcesList) {
        this.resourcesList = resourcesList;
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return the selectedResources
     */
    public String[] getSelectedResources() {
        return selectedResources;
    }

    /**
     * @param selectedResources
     *            the selectedResources to set
     */
    public void setSelectedResources(String[] selectedResources) {
        this.selectedResources = selectedResources;
    }

    public Table getTable() {
        return table;
    }

    protected void setTable(String tableId, File configFile) {
        // Overrides the constructor's table with one read from configFile, so the last call
        // decides what getTable returns.
        this.table = TableConfig.getInstance().getTable(tableId, configFile);
    }

}
