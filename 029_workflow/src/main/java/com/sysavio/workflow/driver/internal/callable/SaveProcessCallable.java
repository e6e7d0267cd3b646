/*
 * Applies a priority change and an optional note to the process behind a token, then saves the
 * process through services looked up from the default registry. call() resolves the token with
 * findToken, changes the priority only when it differs, wraps a non-blank note in brackets and
 * appends it to the process note, creating that note if absent, and saves last. The inner callable
 * hook is not supported.
 */
package com.sysavio.workflow.driver.internal.callable;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.IPersistenceService;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowProcessNote;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.IProcessManagerService;

import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;

/**
 * Save process callable
 *
 */
public class SaveProcessCallable extends TokenCallable {
	
	/**
	 * Process notes text
	 */
	private String processNotesText;

	private static final long serialVersionUID = -6904521560817110981L;

	private ProcessPriority priority;

	/**
	 * Constructor
	 * 
	 * @param token
	 *            token
	 * @param priority
	 *            priority
	 * @param notes
	 *            notes
	 */
	public SaveProcessCallable(CustomToken token, ProcessPriority priority,
			String notes) {
		super(token);
		this.processNotesText = notes;
		this.priority = priority;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.concurrent.Callable#call()
	 */
	@Override
	public CustomToken call() throws Exception {
		CustomToken token = this.findToken();
		WorkflowProcess process = token.getProcessInstance();
		ServiceRegistry registry = ServiceRegistry.getDefault();
		// The process manager is looked up only when the priority actually changes.
		if (this.priority != process.getPriority()) {
			IProcessManagerService pm = registry
					.lookup(IProcessManagerService.class);
			pm.setPriority(process, this.priority);
		}
		if (StringUtils.isNotBlank(this.processNotesText)) {
			// The field itself is rewritten, so a second call() wraps again: "late" becomes
			// "[late]", then "[[late]]".
			this.processNotesText = "[" + this.processNotesText + "]";
			WorkflowProcessNote note = process.getNote();
			// A new note is attached to the process before appending, so the text is included when
			// the process is saved.
			if (note == null) {
				note = new WorkflowProcessNote();
				process.setNote(note);
			}
            
			note.appendNotes(processNotesText);
		}
		IPersistenceService persistenceService = registry
				.lookup(IPersistenceService.class);
		persistenceService.save(process);
		return token;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.sysavio.workflow.driver.internal.callable.TokenCallable#innerCallable
	 * (com.sysavio.workflow .core.CustomToken)
	 */
	@Override
	protected Callable<CustomToken> innerCallable(CustomToken token) {
		throw new UnsupportedOperationException();
	}

}
