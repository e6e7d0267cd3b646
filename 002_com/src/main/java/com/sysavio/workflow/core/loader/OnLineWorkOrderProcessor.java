/*
 * Serves the base processor's lookups from the server by delegating to three loaders: one for
 * workorder ids and details, one for process definitions and one for variables. The static factory
 * methods create each loader once in the constructor and pick the implementation from the server.
 * setWorkflowDefinition and setVariableList change the workorder passed in, in place.
 */
package com.sysavio.workflow.core.loader;

import com.sysavio.workflow.core.CMSServer;
import com.sysavio.workflow.core.IWorkOrderUpdateListener;
import com.sysavio.workflow.core.ProcessDefinition;
import com.sysavio.workflow.core.SearchMode;
import com.sysavio.workflow.core.WorkOrder;
import com.sysavio.workflow.core.WorkOrderVariableList;

import java.util.List;

/**
 * the workorder processor that loads workorders, definitions and variables from the server
 * 
 */
public class OnLineWorkOrderProcessor extends WorkOrderProcessor {
	private VariableLoader vLoader;
	private ProcessDefinitionLoader dLoader;
	private WorkorderDetailLoader woLoader;
	
	public OnLineWorkOrderProcessor(CMSServer server, String rootDir, List<IWorkOrderUpdateListener> listeners) {
		super(server, rootDir, SearchMode.MODE_ON_LINE, listeners);
		// The loaders are created once here and reused for every lookup this processor makes.
		this.vLoader = VariableLoader.getVariableLoader(server);
		this.dLoader = ProcessDefinitionLoader.getProcessDefinitionLoader(server);
		this.woLoader = WorkorderDetailLoader.getDetailLoader(server);
	}
	
	@Override
	protected List<String> getAllWorkorderIds(String titleId) {
		return woLoader.getWorkorderIds(titleId);
	}

	/**
	 * get specified workorder from the server
	 * 
	 * @param workorderId
	 * @return
	 */
	public WorkOrder constructWorkorder(String workorderId) {
		return woLoader.getWorkorderDetails(workorderId); 
	}
	
	/**
	 * get workflow definition from the server
	 * 
	 * @param workorder
	 */
	public void setWorkflowDefinition(WorkOrder workorder) {
		// The definition is looked up by the workorder's current definition id.
		ProcessDefinition definition = dLoader.getDefinition(String.valueOf(workorder.getDefinitionId()));
		// The definition is assigned even when it is null, which clears any earlier one, while the
		// id is replaced only on success.
		workorder.setDefinition_(definition);
		if (definition != null) {
			workorder.setDefinitionId(definition.getDefinitionId_());
		}
	}
	
	/**
	 * set workorder variable list
	 * 
	 * @param workorder
	 */
	public void setVariableList(WorkOrder workorder) {
		// Variables are fetched by process instance id; a null result leaves the workorder
		// unchanged.
		WorkOrderVariableList variables = vLoader.getVariables(String.valueOf(workorder.getProcessInstanceId()));
		if (variables == null) {
			return;
		}
		// A non-empty titleId variable overrides the workorder's title id. A non-numeric value
		// makes Long.valueOf throw NumberFormatException out of this method before the variables
		// are set.
		if (variables.contains("titleId") && !variables.get("titleId").isEmpty()) {
			workorder.setTitleId(Long.valueOf(variables.get("titleId")));
		}
		workorder.setVariables(variables);
	}
}
