/*
 * Logs a warning when processes with the same key values already exist for a template. create
 * collects the names of the start task's variables flagged as keys and builds criteria that match
 * the template name and class plus one string criterion per key value. It then asks the
 * IProcessSearchService from the default registry for a count. A positive count is only logged;
 * the method itself throws nothing on a match.
 */
package com.sysavio.workflow.driver.plugin;

import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.DriverException;
import com.sysavio.workflow.driver.search.SearchKeyConstants;
import com.sysavio.workflow.driver.search.SearchType;
import com.sysavio.workflow.driver.search.TemplateParameter;
import com.sysavio.workflow.driver.search.ValueParameter;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.util.SearchCriteria;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.taskmgmt.def.Task;

/**
 * Default implementation of ICreateDelegate that checks to see if there are duplicate processes created from the same template.
 */
public class DuplicateProcessChecker implements ICreateDelegate 
{
	/**
	 * Prefix of the warning; the template name and then each key=value pair are appended to it in
	 * create.
	 */
	private static final String WARN_MESSAGE = "Workorder with same parameters already created in the past from template ";
	private static final Logger logger = Logger.getLogger(DuplicateProcessChecker.class);
	
	@Override
	public void create(ProcessDefinition template, Map<String,Object> parameters) throws DriverException
	{
		StringBuilder buf = new StringBuilder(WARN_MESSAGE);
		SearchCriteria criteria = new SearchCriteria();
		String name = template.getName();
		buf.append(name);
		criteria.addParameter(new ValueParameter(SearchKeyConstants.TEMPLATE_NAME, SearchType.STRING, name));
		String className = template.getClass().getName();
		criteria.addParameter(new TemplateParameter(className));
		List<String> keys = getCompositeKeys(template);
		// With no key variables no search is run and no warning is possible, so templates without
		// keys are never checked.
		if (keys.size() > 0)
		{
			buf.append(" with parameters ");
			for (String key : keys)
			{
				// A key variable missing from parameters is compared as the text "null". For key id=7
				// on template T, the warning reads "...from template T with parameters id=7 ".
				String value = String.valueOf(parameters.get(key));
				criteria.addParameter(new ValueParameter(key, SearchType.STRING, true, value));
				buf.append(key).append("=").append(value).append(" ");
			}
			logger.debug("Checking for duplicates of template " + name);
			// The service is looked up on every call, so it must be registered in the default
			// ServiceRegistry before create runs.
			if (ServiceRegistry.getDefault().lookup(IProcessSearchService.class).count(criteria) > 0)
				logger.warn(buf.toString());
		}
	}
	
	private List<String> getCompositeKeys(ProcessDefinition template)
	{
		List<String> keys = new ArrayList<String>();
		// A template without a start task yields an empty list, which makes create skip the
		// search.
		Task startTask = template.getTaskMgmtDefinition().getStartTask();
		if (startTask == null)
			return keys;
		// The unchecked cast assumes each variable access of the start task is a TaskVariable; any
		// other element makes the loop throw ClassCastException.
		for (TaskVariable variable : (Collection<TaskVariable>)startTask.getTaskController().getVariableAccesses())
		{
			if (variable.isWOKey())
			{
				logger.debug("Work Order Key variable found: " + variable.getVariableName());
				keys.add(variable.getVariableName());
			}
		}
		return keys;
	}
}
