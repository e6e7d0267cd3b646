/*
 * Saves variables on an open task instance of a token without ending it, run through the
 * TokenCallable wrapper. At run time it finds the task by task id, token id and not-ended state,
 * sets the non-null variables, and submits them through the task controller. It then saves the
 * whole process through the persistence service. Any throwable along the way is logged, and the
 * token is returned.
 */
package com.sysavio.workflow.driver.internal.callable;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.IPersistenceService;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.jbpm.taskmgmt.exe.TaskInstance;

public class SaveTaskInstance extends TokenCallable {

	/**
	 * Variables to copy onto the task. Entries with null values are skipped.
	 */
	private Map<String, Object> variables;
	
	/**
	 * Only the id is kept; the task is looked up again in the process when the callable runs.
	 */
	private long taskId;
	
	private static final long serialVersionUID = -2848188490944172226L;
	
	
	public SaveTaskInstance(CustomToken token, TaskInstance ti, Map<String, Object> variables) {
		super(token);
		
		taskId = ti.getId();
		
		this.variables = variables;
	}

	@Override
	protected Callable<CustomToken> innerCallable(final CustomToken token) {
		return new Callable<CustomToken>() {
			@Override
			public CustomToken call() throws Exception {
				try {
					TaskInstance ti = getTaskInstance(token);
					setVariables(ti);
					// The save covers the whole process instance, not only this task.
					ServiceRegistry.getDefault().lookup(IPersistenceService.class).save(token.getProcessInstance());
				} catch(Throwable t) {
					Logger.getLogger(SaveTaskInstance.class).error(token, t);
				} 
				return token;
			}
		};
	}

	/**
	 * 
	 * @param ti is task instance that contains variables 
	 */
	protected void setVariables(TaskInstance ti) { 
		for(String key : variables.keySet()) { 
			Object obj = variables.get(key);
			if(obj != null) {
				ti.setVariable(key, obj);
			}
		}
		// save variables without flushing 
		ti.getTask().getTaskController().submitParameters(ti);
	} 
	
	/**
	 * Uses the same matching rule as EndTaskInstance: task id, inherited tokenId, and not ended.
	 * The first task that matches is returned.
	 */
	protected TaskInstance getTaskInstance(CustomToken token) {
		WorkflowProcess process = token.getProcessInstance();
		Collection<?> tasks = process.getTaskMgmtInstance().getTaskInstances();
		for(Object o : tasks) { 
			TaskInstance ti = (TaskInstance) o;
			if((ti.getId() == taskId) && 
					(ti.getToken().getId() == tokenId) &&
					(ti.hasEnded() == false)) { 
				return ti;
			}
		}
		// If no task matches, the result is null.
		return null;
	}
	
}
