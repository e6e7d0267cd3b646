/*
 * A jBPM process instance whose root token is a CustomToken. Every getCanBe check reads its status
 * from that root token rather than from this object's own status field. Protection keys come from
 * the WorkflowTemplate and cannot be added per process. delete marks the instance inactive and
 * publishes a DELETED event through DefaultMediator. lock and unlock wrap a per-instance
 * ReentrantLock, so callers must pair them.
 */
package com.sysavio.workflow.core;

import com.sysavio.workflow.auth.IProtectionKeyAware;
import com.sysavio.workflow.auth.ProtectionKey;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.driver.event.WorkflowProcessEvent;
import com.sysavio.workflow.driver.event.WorkflowProcessEventType;

import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;

/*
 * WorkflowProcess is an instance of a WorkflowTemplate (a.k.a process definition), with
 * CustomToken as its root token.
 */

public class WorkflowProcess extends ProcessInstance implements IProtectionKeyAware {

	private static final long serialVersionUID = 5496751459211432922L;

	private ProcessStatus status;
	private ProcessStatus requestedStatus;
	private ProcessPriority priority;
	private WorkflowProcessNote note;
	private Set<WFSVariableInstance> variables = new HashSet<WFSVariableInstance>();
	private boolean active = true;

	private static final Logger logger = Logger.getLogger(WorkflowProcess.class);

	private Lock lock;

	/**
	 * The protected no-argument constructor still creates the lock, so lock and unlock work on
	 * every instance; it sets no root token or priority.
	 */
	protected WorkflowProcess() {
		lock = new ReentrantLock();
	}

	public WorkflowProcess(ProcessDefinition processDefinition, ProcessPriority processPriority) {
		super(processDefinition);
		priority = processPriority;
		// A CustomToken root is what lets the cast in getRootToken succeed.
		rootToken = new CustomToken(this);
		lock = new ReentrantLock();
	}

	public WorkflowTemplate getProcessDefinition() {
		return (WorkflowTemplate) super.getProcessDefinition();
	}

	public CustomToken getRootToken() {
		return (CustomToken) super.getRootToken();
	}

	ProcessStatus getStatus() {
		return status;
	}

	void setStatus(ProcessStatus status) {
		// Logs only real changes: the first assignment, made while status is still null, and a
		// repeat of the same value are both silent.
		if (this.status != null && status != this.status) {
			logger.debug(this + " -> " + status);
		}
		this.status = status;
	}

	ProcessStatus getRequestedStatus() {
		return requestedStatus;
	}

	void setRequestedStatus(ProcessStatus requestedStatus) {
		this.requestedStatus = requestedStatus;
	}

	public ProcessPriority getPriority() {
		return priority;
	}

	public void setPriority(ProcessPriority priority) {
		this.priority = priority;
	}

	public WorkflowProcessNote getNote() {
		return note;
	}

	public void setNote(WorkflowProcessNote note) {
		this.note = note;
		this.note.setProcess(this);
	}

	public Set<WFSVariableInstance> getVariables() {
		return variables;
	}

	private void setVariables(Set<WFSVariableInstance> variables) {
		this.variables = variables;
	}

	@Override
	public void addProtectionKey(ProtectionKey key) {
		// Keys are taken from the template through getProtectionKeys, so adding one to a single
		// process is refused with an UnsupportedOperationException.
		throw new UnsupportedOperationException(this + ", adding protection keys is not permitted");
	}

	public Set<ProtectionKey> getProtectionKeys() {
		return getProcessDefinition().getProtectionKeys();
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Updates the 'active' attributes to 'false'.
	 * WorkflowProcesses also have status. For example a WorkflowProcess could be deleted, but thats 
	 * not an indication of what its status maybe (i.e. CANCELLED, PAUSED, etc).
	 * 
	 */
	public void delete() {
		// Only a root token in CANCELLED, ERROR or COMPLETED passes. Otherwise
		// InvalidProcessStateException is thrown, and neither the active flag nor any event is
		// touched.
		if (!getCanBeDeleted()) {
			throw new InvalidProcessStateException(this.toString());
		}
		this.active = false;
		fireEvent(WorkflowProcessEventType.DELETED);
	}
	
	public void lock() {
		lock.lock();
	}

	public void unlock() {
		lock.unlock();
	}

	public boolean getCanBeDeleted() {
		ProcessStatus status = getRootToken().getStatus();
		return (status == ProcessStatus.CANCELLED || status == ProcessStatus.ERROR || status == ProcessStatus.COMPLETED);
	}

	/**
	 * A root token in ERROR, or one with a PAUSED request pending, yields false; a status that is
	 * not listed below yields true.
	 */
	public boolean getCanBePaused() {
		ProcessStatus status = getRootToken().getStatus();
		ProcessStatus requestedStatus = getRootToken().getRequestedStatus();

		// Exclude from any other process status
		return !(status == ProcessStatus.PAUSED || requestedStatus == ProcessStatus.PAUSED
		        || status == ProcessStatus.CANCELLED || requestedStatus == ProcessStatus.CANCELLED
		        || status == ProcessStatus.ERROR || status == ProcessStatus.COMPLETED);
	}

	public boolean getCanBeResumed() {
		ProcessStatus status = getRootToken().getStatus();
		return (status == ProcessStatus.PAUSED);
	}

	public boolean getCanBeRetried() {
		ProcessStatus status = getRootToken().getStatus();
		boolean canRetry = false;

		if (status == ProcessStatus.ERROR) {
			canRetry = true;
			
		} else {
			// a non-root token must be in error while the root token is 
			// BRANCHED (waiting for threads to complete)
			for (CustomToken token : findAllTokens()) {
				// The values are combined with ||, so one non-root token in ERROR while the root
				// is BRANCHED is enough. For example, a BRANCHED root with children in COMPLETED
				// and ERROR gives true.
				canRetry = (canRetry || (!token.isRoot() && token.getStatus() == ProcessStatus.ERROR && status == ProcessStatus.BRANCHED));
			}
		}
		return canRetry;
	}

	public boolean getCanBeCancelled() {
		ProcessStatus status = getRootToken().getStatus();
		ProcessStatus requestedStatus = getRootToken().getRequestedStatus();

		// Cancelling is refused once the process is cancelled, a cancel has been requested, or it
		// is COMPLETED; an ERROR or PAUSED root can still be cancelled.
		return (status != ProcessStatus.CANCELLED && requestedStatus != ProcessStatus.CANCELLED && status != ProcessStatus.COMPLETED);
	}

	public boolean getCanBeRestarted() {
		ProcessStatus status = getRootToken().getStatus();
		return (status == ProcessStatus.CANCELLED || status == ProcessStatus.ERROR);
	}

	public List<CustomToken> findAllTokens() {
		List<CustomToken> tokens = null;
		// Repeats the superclass walk until it finishes without a ConcurrentModificationException;
		// there is no retry limit.
		while (tokens == null) {
			try {
				// On concurrent change the walk is made again.
				tokens = super.findAllTokens();
			} catch (ConcurrentModificationException e) {
				logger.warn(rootToken + ", walking the tokens again after " + e.getMessage(), e);
			}
		}
		return tokens;
	}

	private void fireEvent(WorkflowProcessEventType type) {
		DefaultMediator.getInstance().send(new WorkflowProcessEvent(this, this, type));
	}

	public String toString() {
		// Shows this instance's own status field, which can differ from the root token status that
		// the getCanBe checks use.
		return "[" + getId() + "] " + status;
	}
}
