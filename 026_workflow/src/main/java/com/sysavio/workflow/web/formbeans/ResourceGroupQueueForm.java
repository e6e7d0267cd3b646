package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.driver.search.SortParameter;
import com.sysavio.workflow.util.SearchCriteria;
import com.sysavio.workflow.util.SortingOrder;
import com.sysavio.workflow.web.entities.ResourceGroupDisplay;
import com.sysavio.workflow.web.table.Table;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Resource group queue form
 */
public class ResourceGroupQueueForm extends PaginationAndSortingForm {

    private AllResourcesForm allResourcesForm;

    private ResourceUsageForm resourceUsageForm;

    private ResourceGroupDisplay rgDisplay;

    private static final long serialVersionUID = 1L;

    private String id = null;
    private String resourceTypeId = null;
    private String resourceTypeName = null;
    private String name = null;
    /**
     * Holds the queue rows. getTable below returns null, so the queue is not reachable through the
     * base-class table.
     */
    private Table queueTable;
    private String targetQueueItemId = null;
    private String neighborQueueItemId = null;

    private SearchCriteria searchCriteria = new SearchCriteria();

    private Collection<ResourceForm> resourcesList =
        new ArrayList<ResourceForm>();

    private boolean visibleInUI;

    private boolean allocatable;

    private boolean allocateForbidden;

    /**
     * The constructor sets this to a LinkedHashMap so that getPoint returns the earliest-inserted
     * key. Passing a different map to setPoints changes that ordering.
     */
    private Map<String, String> points;

    /**
     * @return the allocateForbidden
     */
    public boolean isAllocateForbidden() {
        return allocateForbidden;
    }

    /**
     * @param allocateForbidden
     *            the allocateForbidden to set
     */
    public void setAllocateForbidden(boolean allocateForbidden) {
        this.allocateForbidden = allocateForbidden;
    }

    /**
     * @return the maxY
     */
    public Double getMaxY() {
        return maxY;
    }

    /**
     * @param maxY
     *            the maxY to set
     */
    public void setMaxY(Double maxY) {
        this.maxY = maxY;
    }

    /**
     * Null until setMaxY is called.
     */
    private Double maxY;

    private String[] selectedIds = new String[] {};

    public ResourceGroupQueueForm() {
        // Must run before any call to getPoint, which reads this map.
        setPoints(new LinkedHashMap<String, String>());
        initialize();
    }

    private void initialize() {

    }

    @Override
    public SearchCriteria getSearchCriteria() {
        // Each call builds a new SearchCriteria holding only the current SortParameter.
        searchCriteria = new SearchCriteria();
        searchCriteria.addParameter(new SortParameter(this
            .getSortingColumnName(), SortingOrder.valueOf(this
            .getSortingOrder())));
        // Overwrites any earlier record count with 100 on every call.
        this.searchCriteria.setRecordsCount(100);
        return searchCriteria;
    }

    public AllResourcesForm getAllResourcesForm() {
        return allResourcesForm;
    }

    public void setAllResourcesForm(AllResourcesForm allResourcesForm) {
        this.allResourcesForm = allResourcesForm;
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
     * @return the resourceUsageForm
     */
    public ResourceUsageForm getResourceUsageForm() {
        return resourceUsageForm;
    }

    /**
     * @param resourceUsageForm
     *            the resourceUsageForm to set
     */
    public void setResourceUsageForm(ResourceUsageForm resourceUsageForm) {
        this.resourceUsageForm = resourceUsageForm;
    }

    public void setNeighborQueueItemId(String neighborQueueItemId) {
        this.neighborQueueItemId = neighborQueueItemId;
    }

    public String getNeighborQueueItemId() {
        return this.neighborQueueItemId;
    }

    public void setTargetQueueItemId(String targetQueueItemId) {
        this.targetQueueItemId = targetQueueItemId;
    }

    public String getTargetQueueItemId() {
        return this.targetQueueItemId;
    }

    /**
     * @return the rgDisplay
     */
    public ResourceGroupDisplay getRgDisplay() {
        return rgDisplay;
    }

    /**
     * @param rgDisplay
     *            the rgDisplay to set
     */
    public void setRgDisplay(ResourceGroupDisplay rgDisplay) {
        this.rgDisplay = rgDisplay;
    }

    /**
     * @return the queueTable
     */
    public Table getQueueTable() {
        return queueTable;
    }

    /**
     * @param queueTable
     *            the queueTable to set
     */
    public void setQueueTable(Table queueTable) {
        this.queueTable = queueTable;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        this.name = name;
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
     * @return the resourceTypeId
     */
    public String getResourceTypeId() {
        return resourceTypeId;
    }

    /**
     * @param resourceTypeId
     *            the resourceTypeId to set
     */
    public void setResourceTypeId(String resourceTypeId) {
        this.resourceTypeId = resourceTypeId;
    }

    /**
     * @return the resourceTypeName
     */
    public String getResourceTypeName() {
        return resourceTypeName;
    }

    /**
     * @param resourceTypeName
     *            the resourceTypeName to set
     */
    public void setResourceTypeName(String resourceTypeName) {
        this.resourceTypeName = resourceTypeName;
    }

    /**
     * Always null. Callers using the base-class table must handle null and use getQueueTable
     * instead.
     */
    public Table getTable() {
        // this form has no table of its own
        return null;
    }

    protected void setTable(String tableId, File configFile) {
        // this form has no table of its own
    }

    public boolean isVisibleInUI() {
        return visibleInUI;
    }

    public void setVisibleInUI(boolean visibleInUI) {
        this.visibleInUI = visibleInUI;
    }

    public boolean isAllocatable() {
        return allocatable;
    }

    public void setAllocatable(boolean allocatable) {
        this.allocatable = allocatable;
    }

    /**
     * @return the points
     */
    public Map<String, String> getPoints() {
        return points;
    }

    /**
     * @param points
     *            the points to set
     */
    public void setPoints(Map<String, String> points) {
        this.points = points;
    }

    /**
     * Gets first point in the points list
     * 
     * @return the first point key
     */
    public String getPoint() {
        // Throws NoSuchElementException when the map is empty and NullPointerException after
        // setPoints(null).
        return points.keySet().iterator().next();
    }

    /**
     * @return the selectedIds
     */
    public String[] getSelectedIds() {
        return selectedIds;
    }

    /**
     * @param selectedIds
     *            the selectedIds to set
     */
    public void setSelectedIds(String[] selectedIds) {
        this.selectedIds = selectedIds;
    }

}
