/*
 * Carries a resource group's identity, its list of resource forms, a queue table and chart data
 * for one page, alongside nested AllResourcesForm and ResourceUsageForm beans. It overrides
 * getSearchCriteria to build fresh criteria from the inherited sorting column and order on every
 * call. It also switches off the inherited single-table mechanism by returning null from getTable
 * and ignoring setTable; the queue table is supplied through setQueueTable instead. Chart points
 * live in an insertion-ordered map created by the constructor, and getPoint reads from it.
 */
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

public class ResourceGroupQueueForm extends PaginationAndSortingForm
{
    private AllResourcesForm allResourcesForm;
    private ResourceUsageForm resourceUsageForm;
	private ResourceGroupDisplay rgDisplay;
	private static final long serialVersionUID = 1L;
	private String id = null ;
    private String resourceTypeId = null ;
    private String resourceTypeName = null ;
    private String name = null ;    
    private Table queueTable;
    private String targetQueueItemId = null;
    private String neighborQueueItemId = null;
    /**
     * Built afresh by every call to getSearchCriteria.
     */
    private SearchCriteria searchCriteria = new SearchCriteria();
    /**
     * Starts as an empty list, so a page rendered before setResourcesList is called sees no
     * resources rather than null.
     */
    private Collection<ResourceForm> resourcesList = new ArrayList<ResourceForm>(); 
    private boolean visibleInUI;
    private Map<String, String> points;
    private boolean ie;
    /**
     * A boxed Double, so it is null until setMaxY is called, and any caller that unboxes it must
     * handle that case.
     */
    private Double maxY;    

    public ResourceGroupQueueForm() {
        // A LinkedHashMap keeps keys in insertion order, which is what lets getPoint return the
        // first point added; a map passed later to setPoints may not keep that order.
        setPoints(new LinkedHashMap<String, String>());
        initialize();
    }

    // can do any init stuff here
    private void initialize() {}

    @Override
    public SearchCriteria getSearchCriteria ()
    {
        // Each call builds a new SearchCriteria holding only the sort parameter of the current
        // sorting column and order. getSortingOrder() must return a value that
        // SortingOrder.valueOf accepts.
        searchCriteria = new SearchCriteria();
        searchCriteria.addParameter(new SortParameter(getSortingColumnName(), SortingOrder.valueOf(getSortingOrder())));
        // The record count is fixed at 100 on every call, so a count set on an earlier returned
        // object does not carry over.
        searchCriteria.setRecordsCount(100);
        return searchCriteria;
    }


    
    public AllResourcesForm getAllResourcesForm()
    {
        return allResourcesForm;
    }

    public void setAllResourcesForm( AllResourcesForm allResourcesForm )
    {
        this.allResourcesForm = allResourcesForm;
    }

    public Collection<ResourceForm> getResourcesList()
    {
        return resourcesList;
    }

    public void setResourcesList( Collection<ResourceForm> resourcesList )
    {
        this.resourcesList = resourcesList;
    }
    
    public ResourceUsageForm getResourceUsageForm()
    {
        return resourceUsageForm;
    }

    public void setResourceUsageForm( ResourceUsageForm resourceUsageForm )
    {
        this.resourceUsageForm = resourceUsageForm;
    }
    
    public String getNeighborQueueItemId()
    {
        return neighborQueueItemId;
    }

    public void setNeighborQueueItemId( String neighborQueueItemId )
    {
        this.neighborQueueItemId = neighborQueueItemId;
    }

    public String getTargetQueueItemId()
    {
        return targetQueueItemId;
    }

    public void setTargetQueueItemId( String targetQueueItemId )
    {
        this.targetQueueItemId = targetQueueItemId;
    }
    
    public ResourceGroupDisplay getRgDisplay() {
        return rgDisplay;
    }

    public void setRgDisplay( ResourceGroupDisplay rgDisplay )
    {
        this.rgDisplay = rgDisplay;
    }
    
    public Table getQueueTable()
    {
        return queueTable;
    }

    public void setQueueTable( Table queueTable )
    {
        this.queueTable = queueTable;
    }

    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }
    
    public String getId()
    {
        return id;
    }

    public void setId( String id )
    {
        this.id = id;
    }

    public String getResourceTypeId()
    {
        return resourceTypeId;
    }

    public void setResourceTypeId( String resourceTypeId )
    {
        this.resourceTypeId = resourceTypeId;
    }
    
    public String getResourceTypeName()
    {
        return resourceTypeName;
    }

    public void setResourceTypeName( String resourceTypeName )
    {
        this.resourceTypeName = resourceTypeName;
    }
    
    // not needed for this form
    @Override
    public Table getTable()
    {
        return null;
    }
    
    /**
     * Left empty, so this form loads no table configuration; getTable likewise returns null, and
     * the queue table is carried separately in queueTable.
     */
    @Override
    protected void setTable( String id, File configFile )
    {

    }

    public boolean isVisibleInUI()
    {
        return visibleInUI;
    }

    public void setVisibleInUI( boolean visibleInUI )
    {
        this.visibleInUI = visibleInUI;
    }

    public Map<String, String> getPoints()
    {
        return points;
    }

    public void setPoints( Map<String, String> points )
    {
        this.points = points;
    }
    
 // returns the key of the first point
    public String getPoint(){
        // The map must be non-null and hold at least one entry, otherwise next() throws
        // NoSuchElementException; with keys added as "a" and then "b" to the default map, the
        // result is "a".
        return points.keySet().iterator().next();
    }

    public boolean isIe()
    {
        return ie;
    }

    public void setIe( boolean ie )
    {
        this.ie = ie;
    }

    public Double getMaxY()
    {
        return maxY;
    }

    public void setMaxY( Double maxY )
    {
        this.maxY = maxY;
    }
}
