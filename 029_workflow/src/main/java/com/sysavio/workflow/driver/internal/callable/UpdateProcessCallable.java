/*
 * Changes a process's priority and notes, running the update directly in call instead of through
 * the scheduler.
 */
package com.sysavio.workflow.driver.internal.callable;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.WorkflowProcess;

import java.util.concurrent.Callable;

public class UpdateProcessCallable extends TokenCallable {
	private String processNotesText;
	private ProcessPriority priority;
	private static final long serialVersionUID = -6904521560817110981L;

	public UpdateProcessCallable(CustomToken token, ProcessPriority priority,String processNotesText) {
		super(token);

		this.priority = priority;
		this.processNotesText = processNotesText;
	}

	@Override
	public CustomToken call() throws Exception {
		CustomToken token = findToken();
		WorkflowProcess process = token.getProcessInstance();
		// When the requested priority is the same reference as the current one, the field is
		// cleared to null, so the persistence update receives null for priority while the notes
		// are still passed; otherwise the manager service applies the new priority first.
		boolean priorityChanged = priority != process.getPriority();
		if (priorityChanged) {
			getProcessManagerService().setPriority(process, priority);
		} else {
			priority = null;
		}
		getProcessPersistenceService().update(process, priority, processNotesText);
		return token;
	}

	@Override
	protected Callable<CustomToken> innerCallable(CustomToken token) {
		throw new UnsupportedOperationException();
	}
}
