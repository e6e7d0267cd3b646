/*
 * Ends one jBPM task instance that belongs to a token, run through the TokenCallable wrapper. The
 * constructor keeps only the task id and the variable map. At run time, endTask finds the matching
 * open task in the token's process, copies the non-null variables onto it and ends it. It logs the
 * elapsed time measured by a Guava Stopwatch.
 */
package com.sysavio.workflow.driver.internal.callable;

import com.google.common.base.Stopwatch;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.util.Watch;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.jbpm.taskmgmt.exe.TaskInstance;

public class EndTaskInstance extends TokenCallable {

	private static final long serialVersionUID = -6045591719419204158L;

	/**
	 * Variables to copy onto the task. Entries with null values are skipped, not set.
	 */
	private Map<String, Object> variables;
	
	/**
	 * Only the id is kept, not the TaskInstance, so the task is read again from the process when
	 * the callable runs.
	 */
	private long taskId;
	
	private static final Logger LOGGER = Logger.getLogger(EndTaskInstance.class);
	
	/**
	 * 
	 * @param token is Manual Task node token
	 * @param ti is the task instance that contains variables
	 * @param variables are variables to be associated with the task instance
	 */
	public EndTaskInstance(CustomToken token, TaskInstance ti, Map<String, Object> variables) {
		super(token);
		
		taskId = ti.getId();
		
		this.variables = variables;
	}

	@Override
	protected Callable<CustomToken> innerCallable(final CustomToken token) {
		return new Callable<CustomToken>() {

			@Override
			public CustomToken call() throws Exception {
				return endTask(token);
			}
		};
	}
	
	private CustomToken endTask(final CustomToken token) { 
		try { 
			Stopwatch stopwatch = Stopwatch.createStarted();
			LOGGER.info("Token<" + token + "> attempting to end the Task[" + taskId + "] .");
			TaskInstance ti = getTaskInstance(token);
			setVariables(ti);
			ti.end();     
			LOGGER.info("Token<" + token + "> ended the Task[" + taskId + "] in " + Watch.cost(stopwatch) + ".");
			
		} catch(Throwable t) { 
			LOGGER.error("Token<" + token + "> failed to end the Task[" + taskId + "]", t);
		} 
		return token;
	}
	
	protected void setVariables(TaskInstance ti) { 
		for(String key : variables.keySet()) { 
			Object value = variables.get(key);
			if(value != null) { 
				ti.setVariable(key, value);
			}
		}
	}
	
	/**
	 * A task matches on three conditions: the stored task id, the tokenId inherited from
	 * TokenCallable, and not having ended. If no task matches, for example because it has already
	 * ended, the result is null.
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
		return null;
	}
}
