/*
 * Loads workorders and process definitions from two XML files in the root directory, so the base
 * processor can work without a server. The constructor fixes both file paths once. Each lookup
 * builds an XPath expression with WorkorderQueryHelper and runs it against one file through
 * XmlObjectHelper, which returns the matches as objects. Workorder and definition lookups accept
 * only a single match. No variables are loaded in this mode.
 */
package com.sysavio.workflow.core.loader;

import com.ericsson.cms.workflow.service.WorkorderQueryHelper;
import com.sysavio.workflow.core.CMSServer;
import com.sysavio.workflow.core.IWorkOrderUpdateListener;
import com.sysavio.workflow.core.ProcessDefinition;
import com.sysavio.workflow.core.SearchMode;
import com.sysavio.workflow.core.WorkOrder;
import com.sysavio.workflow.tools.XmlObjectHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * the workorder processor that loads workorders and definitions from local xml files
 * 
 */
public class OffLineWorkOrderProcessor extends WorkOrderProcessor {
	private static final Logger logger = Logger.getLogger(OffLineWorkOrderProcessor.class);
	
	private String workorderPath;
	private String definitionPath;
	
	public OffLineWorkOrderProcessor(CMSServer server, String rootDir, List<IWorkOrderUpdateListener> listeners) {
		super(server, rootDir, SearchMode.MODE_OFF_LINE, listeners);
		// Both files must sit directly in the root directory, and the paths are resolved only
		// here, so later changes to the root directory are not seen.
		this.workorderPath = getRootDir() + File.separator + "workorders.xml";
		this.definitionPath = getRootDir() + File.separator + "definitions.xml";
	}

	@Override
	protected List<String> getAllWorkorderIds(String titleId) {
		// Each workorder matching the title contributes its process instance id as text, in the
		// order the query returns them.
		List<WorkOrder> workorders = loadAllWorkordersByTitleId(titleId); 
		List<String> ids = new ArrayList<String>();
		for (WorkOrder wo : workorders) {
			ids.add(String.valueOf(wo.getProcessInstanceId()));
		}
		return ids;
	}	
	
	public WorkOrder constructWorkorder(String workorderId) {
		List<WorkOrder> workorders = XmlObjectHelper.queryObjects(
				workorderPath, WorkorderQueryHelper.getXpathByWorkorderId(workorderId),
				WorkOrder.class);
		// A null result, no match or several matches all return null, so an ambiguous id is
		// treated the same as a missing one.
		if (workorders != null && workorders.size() == 1) {
			return workorders.get(0);
		}
		return null;
	}
	
	/**
	 * get workflow definitions from local cache
	 * 
	 * @param workorder
	 */
	public void setWorkflowDefinition(WorkOrder workorder) {
		List<ProcessDefinition> definitions = XmlObjectHelper.queryObjects(
                definitionPath, WorkorderQueryHelper.getXpathByDefinitionId(String.valueOf(workorder.getDefinitionId())),
                ProcessDefinition.class);
		// Only an exact single match changes the workorder; otherwise its definition and
		// definition id are left untouched.
		if (definitions != null && definitions.size() == 1) {
			workorder.setDefinition_(definitions.get(0));
			// The id is taken from the loaded definition so the workorder's id and its definition
			// object agree.
			workorder.setDefinitionId(definitions.get(0).getDefinitionId_());
		}
	}
	
	@Override
	public void setVariableList(WorkOrder w) {
		// This mode has no source for variables, so the workorder keeps whatever variables it
		// already has.
		return;
	}

	/**
	 * get specified workorders from local cache
	 *
	 * @param titleId
	 * @return
	 */
	private List<WorkOrder> loadAllWorkordersByTitleId(String titleId) {
		// String.valueOf turns a null title id into the text "null" instead of throwing, and that
		// text goes into the XPath expression.
		return XmlObjectHelper.queryObjects(workorderPath, 
                WorkorderQueryHelper.getXpathByTitleId(String.valueOf(titleId)), WorkOrder.class);
	}

}
