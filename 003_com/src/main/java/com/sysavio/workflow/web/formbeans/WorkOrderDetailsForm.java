/*
 * Backs a page listing work order details, with paging and sorting state inherited from the
 * superclass. It loads its table layout when built and turns workflow processes into
 * WorkOrderDetails rows. When a status string has been set, that status is attached to every row.
 */
package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.web.table.Table;
import com.sysavio.workflow.web.table.TableConfig;
import com.sysavio.workflow.web.util.TableConfigHelper;
import com.sysavio.workflow.web.util.WorkOrderDetails;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class WorkOrderDetailsForm extends PaginationAndSortingForm {

	private static final long serialVersionUID = -1935242802318957062L;

	private static final String TABLE_ID = "WorkOrderDetailTable";

	private Table table;

	private String status;
	private String tokenStatus; // ProcessStatus
	private String sourcePage;
	/**
	 * Starts as an empty array so the getter returns a usable array before any selection is
	 * submitted.
	 */
	private String[] selectedWorkOrder = new String[0];
	private Collection<WorkOrderDetails> workOrderDetails;
	private String pid;

	public WorkOrderDetailsForm() {
		setTable(TABLE_ID, TableConfigHelper.getTableConfigFile());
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

	public void setTokenStatus(final String tokenStatus) {
		this.tokenStatus = tokenStatus;
	}

	public Collection<WorkOrderDetails> getWorkOrderDetails() {
		return workOrderDetails;
	}

	/**
	 * tokenStatus must be set before this call. A non-empty value is parsed with
	 * ProcessStatus.valueOf, which throws IllegalArgumentException unless it exactly matches a
	 * constant name; null or empty selects the single-argument constructor. Rows are appended to
	 * the existing list, so calling this twice keeps both result sets.
	 */
	public void setSearchResults(final Collection<WorkflowProcess> processes) {
		ProcessStatus status = null;
		if (tokenStatus != null && tokenStatus.length() > 0) {
			status = ProcessStatus.valueOf(tokenStatus);
		}

		for (WorkflowProcess process : processes) {
			if (status != null) {
				workOrderDetails.add(new WorkOrderDetails(process, status));
			} else {
				workOrderDetails.add(new WorkOrderDetails(process));
			}
		}
	}

	public Table getTable() {
		return table;
	}

	/**
	 * Protected so a subclass can load a different table id or config file.
	 */
	protected void setTable(final String tableId, final File configFile) {
		this.table = TableConfig.getInstance().getTable(tableId, configFile);
	}

	public String getSourcePage() {
		return sourcePage;
	}

	public void setSourcePage(final String sourcePage) {
		this.sourcePage = sourcePage;
	}

	public String[] getSelectedWorkOrder() {
		return selectedWorkOrder;
	}

	public void setSelectedWorkOrder(String[] selectedWorkOrder) {
		this.selectedWorkOrder = selectedWorkOrder;
	}

}
