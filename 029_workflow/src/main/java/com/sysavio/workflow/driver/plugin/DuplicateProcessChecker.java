package com.sysavio.workflow.driver.plugin;

import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.DriverException;
import com.sysavio.workflow.driver.search.SearchType;
import com.sysavio.workflow.driver.search.TemplateParameter;
import com.sysavio.workflow.driver.search.ValueParameter;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.util.SearchCriteria;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.taskmgmt.def.Task;

/** 
 * Plugin to be added to a definition that will check for duplicate work orders.
 * When metadata in the first task is defined with isWOKey="true", these values are used to search for 
 * duplicate work orders of the same template, and a warning is logged if one exists.
 */
public class DuplicateProcessChecker implements ICreateDelegate {
	private static final String WARN_MESSAGE = "Workorder with same parameters already created in the past from template ";
	private static final Logger LOGGER = Logger.getLogger(DuplicateProcessChecker.class);

	/**
	 * A duplicate only produces a warning. Nothing here rejects the creation or throws because a
	 * match exists.
	 */
	public void create(ProcessDefinition template, Map<String, Object> params) throws DriverException {
		// The message is built alongside the criteria, so the warning names the same values that
		// are searched.
		StringBuilder buf = new StringBuilder(WARN_MESSAGE);
		SearchCriteria sc = new SearchCriteria();
		sc.setSearchDistinct(false);
		final String name = template.getName();
		buf.append(name);
		sc.addParameter(new ValueParameter("processDefinition.name", SearchType.STRING, name));
		String className = template.getClass().getName();
		sc.addParameter(new TemplateParameter(className));
		List<String> keys = getCompositeKeys(template);
		// With no key variables no search runs, so templates without isWOKey markers are never
		// checked.
		if (keys.size()>0) {
			buf.append(" with parameters ");
			for (String key : keys) {
				// A key missing from params is compared as the text "null". Values are compared as
				// their toString text.
				String val = String.valueOf(params.get(key));
				sc.addParameter(new ValueParameter(key, SearchType.STRING, true, val));
				buf.append(key).append("=").append(val).append(" ");
			}
			LOGGER.debug("Checking for duplicates of template " + name);
			Object obj = ServiceRegistry.getDefault().lookup(IProcessSearchService.class);
			IProcessSearchService searchService = (IProcessSearchService) obj;
			// Any existing match triggers the warning. For example, template "T" with key id=42
			// logs "...from template T with parameters id=42 ".
			long current = searchService.count(sc);
			if (current>0) {
				LOGGER.warn(buf.toString());
			}
		}
	}

	/**
	 * Collects the names of the start task variables marked as work order keys
	 */
	private List<String> getCompositeKeys(ProcessDefinition template) {

		List<String> keys = new ArrayList<String>();
		
		Task startTask = template.getTaskMgmtDefinition().getStartTask();
		// A template with no start task yields no keys and so is not checked.
		if (startTask == null){
			return keys;
		}		
		for (TaskVariable variable : (List<TaskVariable>) startTask.getTaskController().getVariableAccesses()) {
			// Keys keep the order of the start task's variable accesses.
			if (variable.isWOKey()) {
				LOGGER.debug("Work Order Key variable found: " + variable.getVariableName() );
				keys.add(variable.getVariableName());
			}			
		}
		
		return keys;
	}
}
