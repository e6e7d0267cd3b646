/*
 * Form bean for a paginated, sortable list of work orders. The constructor loads the table layout
 * for a fixed table id and starts an empty row list. setSearchResults then turns search hits into
 * display rows, using the status fields that must already be bound on the form. The remaining
 * properties carry request flags, the selected work order ids and the values needed to rerun a
 * search.
 */
package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WFSearchResult;
import com.sysavio.workflow.web.table.Table;
import com.sysavio.workflow.web.table.TableConfig;
import com.sysavio.workflow.web.util.TableConfigLoader;
import com.sysavio.workflow.web.util.WorkOrderDetails;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class WorkOrderDetailsForm extends PaginationAndSortingForm {
    
    private static final long serialVersionUID = -1935242802318957062L;

    /**
     * Key passed to TableConfigLoader in the constructor to pick this list's column layout.
     */
    private static final String TABLE_ID = "WorkOrderDetailTable";

    private Table table;

    private String status;

    private String tokenStatus;

    private String sourcePage;

    /**
     * Starts as an empty array, so the getter yields no selection rather than null until a setter
     * call replaces it.
     */
    private String [] selectedWorkOrder = new String[0];

    private Collection<WorkOrderDetails> workOrderDetails;

    private String pid;

    private boolean showSubprocesses;

    private boolean updatePreferenceRequest;

    private String savedSearch;

    private Integer maxResultSize;
    /**
     * The entered search values by field name, kept to rebuild the same search later.
     */
    private Map<String, String> fullMap;

    /**
     * Loads the table first and creates the empty row list, so setSearchResults can append without
     * a null check.
     */
    public WorkOrderDetailsForm(){

        table = TableConfigLoader.getConfigTable(TABLE_ID);
        workOrderDetails = new ArrayList<WorkOrderDetails>();
    }

    public String getPid() {

        return pid;
    }

    public void setPid(String pid) {

        this.pid = pid;
    }

    public String getStatus() {

        return status;
    }

    public void setStatus(String status) {

        this.status = status;
    }

    public String getTokenStatus() {

        return tokenStatus;
    }

    public void setTokenStatus(String tokenStatus) {

        this.tokenStatus = tokenStatus;
    }

    public Collection<WorkOrderDetails> getWorkOrderDetails() {

        return workOrderDetails;
    }

    /**
     * Appends one WorkOrderDetails per result to the existing list without clearing it, so calling
     * this twice shows both sets of rows. A null collection fails in the loop with a
     * NullPointerException.
     */
    public void setSearchResults(Collection<WFSearchResult> results){

        ProcessStatus processStatus = null;
        // A blank or null tokenStatus leaves processStatus null. Otherwise the text must match a
        // ProcessStatus name exactly, because valueOf does no trimming or case folding here.
        if (StringUtils.isNotBlank(tokenStatus)) {
            
            processStatus = ProcessStatus.valueOf(tokenStatus);
        }
        for (WFSearchResult result : results){

            // The choice of constructor depends on status, not on tokenStatus. If status is set
            // but tokenStatus is blank, the two-argument constructor receives a null
            // processStatus.
            WorkOrderDetails item = (null != status)
                ? new WorkOrderDetails(result, processStatus)
                : new WorkOrderDetails(result);
            workOrderDetails.add(item);
        }
    }

    public Table getTable() {

        return table;
    }

    /**
     * Replaces the table loaded in the constructor with one read from the given config file, which
     * lets subclasses or tests use another layout.
     */
    protected void setTable(String tableId, File configFile) {

        table = TableConfig.getInstance().getTable(tableId, configFile);
    }

    /**
     * @return the sourcePage
     */
    public String getSourcePage() {

        return sourcePage;
    }

    /**
     * @param sourcePage the sourcePage to set
     */
    public void setSourcePage(String sourcePage) {

        this.sourcePage = sourcePage;
    }

    /**
     * @return the selectedWorkOrder
     */
    public String[] getSelectedWorkOrder() {

        return selectedWorkOrder;
    }

    /**
     * @param selectedWorkOrder the selectedWorkOrder to set
     */
    public void setSelectedWorkOrder(String[] selectedWorkOrder) {

        this.selectedWorkOrder = selectedWorkOrder;
    }

    public boolean isShowSubprocesses() {

        return showSubprocesses;
    }

    public void setShowSubprocesses(boolean showSubprocesses) {

        this.showSubprocesses = showSubprocesses;
    }

    /**
     * Returns true if this request was sent by the update preferences link.
     */
    public boolean isUpdatePreferenceRequest() {

        return updatePreferenceRequest;
    }

    /**
     * Sets a flag indicating that this request was sent by the update preferences link.
     */
    public void setUpdatePreferenceRequest(boolean updatePreferenceRequest) {

        this.updatePreferenceRequest = updatePreferenceRequest;
    }

    /**
     * @return the savedSearch
     */
    public String getSavedSearch() {

        return savedSearch;
    }

    /**
     * @param savedSearch the savedSearch to set
     */
    public void setSavedSearch(String savedSearch) {

        this.savedSearch = savedSearch;
    }

    /**
     * @return the maxResultSize
     */
    public Integer getMaxResultSize() {

        return maxResultSize;
    }

    /**
     * @param maxResultSize the maxResultSize to set
     */
    public void setMaxResultSize(Integer maxResultSize) {

        this.maxResultSize = maxResultSize;
    }

    public Map<String, String> getFullMap() {
        return fullMap;
    }

    /**
     * The map is stored by reference, so later changes the caller makes to it show through this
     * form.
     */
    public void setFullMap(Map<String, String> fullMap) {
        this.fullMap = fullMap;
    }
}
