package com.sysavio.workflow.core;

import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.driver.event.WorkflowProcessEvent;
import com.sysavio.workflow.driver.event.WorkflowProcessEventType;
import com.sysavio.workflow.exe.IExecutable;
import com.sysavio.workflow.log.events.ProcessLogEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.SuperState;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;
import org.jbpm.graph.log.NodeLog;
import org.jbpm.graph.node.Fork;
import org.jbpm.graph.node.StartState;
import org.jbpm.logging.log.CompositeLog;
import org.jbpm.logging.log.ProcessLog;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.jbpm.taskmgmt.exe.TaskMgmtInstance;

/**
 * Token with two states. status is what the token is doing; requestedStatus is the target of a
 * pending request such as pause or cancel. The root token mirrors both onto its process instance.
 */
public class CustomToken extends Token {

	private static final long serialVersionUID = -477713728859250114L;

	private static final Logger logger = Logger.getLogger(CustomToken.class);

	private ActionHandler actionHandler;
	private ProcessStatus status;
	private ProcessStatus requestedStatus;
	private boolean resumeAfterFail;
	/**
	 * Serialises suspend, resume, cancel and dequeue on this token. Being reentrant, a thread
	 * already holding it does not block itself.
	 */
	private final Lock lock = new ReentrantLock();
	private Date superStateEnter;

	/**
	 * Fork children are named with the transition name before this separator. signal() reads it
	 * back to choose the branch.
	 */
	private static final String TOKEN_NAME_SEPARATOR = "|";

	// constructors /////////////////////////////////////////////////////////////
	protected CustomToken() {
		super();
	}

	public CustomToken(ProcessInstance processInstance) {
		super(processInstance);
		setRequestedStatus(ProcessStatus.CREATED);
		// status is still null here, so setStatus logs nothing for the initial CREATED.
		setStatus(ProcessStatus.CREATED);
		fireEvent(WorkflowProcessEventType.CREATED);
	}

	public CustomToken(Token parent, String name) {
		super(parent, name);
		setRequestedStatus(ProcessStatus.CREATED);
		setStatus(ProcessStatus.CREATED);
		fireEvent(WorkflowProcessEventType.CREATED);
	}

	/////////////////////////////////////////////////////////////////////////////
	// accessor methods /////////////////////////////////////////////////////////

	public ProcessStatus getRequestedStatus() {
		return requestedStatus;
	}

	public ProcessStatus getStatus() {
		return status;
	}

	void setRequestedStatus(ProcessStatus requestedStatus) {
		this.requestedStatus = requestedStatus;
		// Only the root updates the process instance. Child token states are not mirrored.
		if (isRoot()) {
			getProcessInstance().setRequestedStatus(requestedStatus);
		}
	}

	void setStatus(ProcessStatus status) {
		if (this.status != null && status != this.status) {
			logger.info(this + " -> " + status);
		}

		this.status = status;
		if (isRoot()) {
			getProcessInstance().setStatus(status);
		}
	}

	@Override
	public WorkflowProcess getProcessInstance() {
		return (WorkflowProcess) super.getProcessInstance();
	}

	public ActionHandler getActionHandler() {
		return actionHandler;
	}

	public void setActionHandler(ActionHandler actionHandler) {
		this.actionHandler = actionHandler;
	}

	public boolean isResumeAfterFail() {
		return resumeAfterFail;
	}

	public void setResumeAfterFail(boolean resumeAfterFail) {
		this.resumeAfterFail = resumeAfterFail;
	}

	public Date getSuperStateEnter() {
		return superStateEnter;
	}

	public void setSuperStateEnter(Date superStateEnter) {
		this.superStateEnter = superStateEnter;
	}

	/////////////////////////////////////////////////////////////////////////////
	// other public methods /////////////////////////////////////////////////////

	@Override
	public CustomToken getParent() {
		return (CustomToken) parent;
	}

	public Collection<CustomToken> getChildTokens() {
		if (children == null) {
			return new ArrayList<>();
		}
		// A view of the children map, not a copy. An empty list is returned when there are no
		// children.
		return children.values();
	}

	public Collection<CustomToken> getActiveChildTokens() {
		Collection<CustomToken> active = new ArrayList<>();
		if (children == null) {
			return active;
		}

		for (CustomToken child : getChildTokens()) {
			if (!child.hasEnded()) {
				active.add(child);
			}
		}

		return active;
	}

	/**
	 * For a node inside a group this returns the group, not the member node.
	 */
	public Node getCurrentNode() {
		Node parent = this.node.getSuperState();
		if (parent != null) {
			return parent;
		}

		return this.node;
	}

	@Override
	public void addLog(ProcessLog processLog) {
		// Only NodeLogs are kept. They are flattened, stamped with the current time and sent
		// through the mediator instead of being stored; other log types are dropped.
		if (processLog instanceof NodeLog) {
			processLog.setParent(null); // no hierarchy
			processLog.setToken(this);
			processLog.setDate(new Date());
			DefaultMediator.getInstance().send(new ProcessLogEvent(this, processLog));
		}
	}

	@Override
	public void endCompositeLog() {
		// empty
	}

	@Override
	public void startCompositeLog(CompositeLog compositeLog) {
		// empty
	}

	@Override
	public void signal() {
		logger.debug(this + " (" + node.getName() + ")");

		// Resuming from ERROR or PAUSED re-takes the arriving transition, so the current node runs
		// again from enter(). A start state has no arriving transition and uses the default
		// signal.
		if (status == ProcessStatus.ERROR || status == ProcessStatus.PAUSED) {
			// resume the execution state as required
			setStatus(ProcessStatus.RUNNING);
			if (node instanceof StartState) {
				super.signal();
			} else {
				Transition t = getArrivingTransition();
				ExecutionContext context = new ExecutionContext(this);
				context.setTransitionSource(t.getFrom());
				context.setTransition(t);
				t.take(context);
			}
		} else {
			// Inside a group, only the group's first node re-enters through the group. Other
			// member nodes are not entered here.
			if (node instanceof AutomaticTaskNode) {
				if (node.getSuperState() == null) {
					// just enter
					node.enter(new ExecutionContext(this));
				} else {
					// enter sub-process from the first node
					SuperState group = node.getSuperState();
					if (node.equals(group.getNodes().get(0))) {
						group.enter(new ExecutionContext(this));
					}
				}
			} else if (node instanceof ManualTaskNode) {
				if (getStatus() == ProcessStatus.BUSY) {
					// leave but no enter after (aka queueing)
					node.leave(new ExecutionContext(this));
				} else {
					// just enter
					node.enter(new ExecutionContext(this));
				}
			} else if (node instanceof Fork) {
				// branch to the resulting node
				String transitionName = name.substring(0, name.indexOf(TOKEN_NAME_SEPARATOR));
				node.leave(new ExecutionContext(this), transitionName);
			} else {
				super.signal();
			}
		}
	}

	/**
	 * Starts the execution. The token requires state
	 * <code>CREATED</code> otherwise an exception is thrown.
	 *
	 * @throws InvalidProcessStateException
	 *             if token is not in state
	 *             <code>CREATED</code>
	 */
	public void start() {
		// Only a freshly created token can start. A second start() throws.
		if (status != ProcessStatus.CREATED) {
			throw new InvalidProcessStateException(toString());
		}

		setStatus(ProcessStatus.RUNNING);
		setRequestedStatus(ProcessStatus.RUNNING);
		fireEvent(WorkflowProcessEventType.STARTED);

		signal();
	}

	/**
	 * Entry point for pause request. It updates <code>requestedStatus</code>
	 * to <code>PAUSED</code> and fires the workflow process event of type
	 * <b>PAUSING</b>. It ends the task instance if presents and suspends the
	 * token. After that, it updates the <code>status</code> to <code>PAUSED</code>,
	 * and updates <code>requestedStatus</code> to <code>PAUSED</code>. Finally
	 * it fires the workflow process event of type <b>PAUSED</b>.
	 * Method named <i>suspend</i> is used for compatibility reason with jBPM
	 */
	@Override
	public void suspend() {
		// Ignored when the token has ended or failed, when a cancel or an error is pending, or
		// when a pause was already requested.
		if (status != ProcessStatus.CANCELLED && requestedStatus != ProcessStatus.CANCELLED &&
				status != ProcessStatus.ERROR && requestedStatus != ProcessStatus.ERROR &&
				requestedStatus != ProcessStatus.PAUSED && status != ProcessStatus.COMPLETED) {

			logger.debug(this + " attempting to pause...");

			setRequestedStatus(ProcessStatus.PAUSED);
			fireEvent(WorkflowProcessEventType.PAUSING);

			lock.lock();
			try {
				// The open task instance of a manual node is closed first so it cannot signal the
				// token while paused.
				if (getNode() instanceof ManualTaskNode) {
					closeTaskInstance();
				}

				super.suspend();
				// Status is checked again after super.suspend(). If the token ended, was cancelled
				// or failed meanwhile, no PAUSED state or event follows, though PAUSED stays
				// requested.
				if (status == ProcessStatus.COMPLETED || status == ProcessStatus.CANCELLED || status == ProcessStatus.ERROR) {
					return;
				}

				setStatus(ProcessStatus.PAUSED);
				setRequestedStatus(ProcessStatus.PAUSED);
			} finally {
				lock.unlock();
			}
			fireEvent(WorkflowProcessEventType.PAUSED);
		}
	}

	/**
	 * Resumes the process execution. Note that is does recursive fork processing as well,
	 * hence, resumes post paused a parent, all of its children and so on.
	 * In normal (non-error) process execution, the <code>resume()</code> shall be
	 * called against manual tasks only. Executing <code>resume()</code> shall be with care.
	 * Tokens whose status is missing from the set {<i>PAUSED</i>, <i>ERROR</i>, <i>BRANCHED</i>}
	 * are left unchanged.
	 *
	 * @throws InvalidProcessStateException
	 *             if the process instance is not active
	 */
	@Override
	public void resume() {
		// Throws on an inactive process even when the status would make this a no-op.
		check();

		if (status != ProcessStatus.PAUSED && status != ProcessStatus.ERROR && status != ProcessStatus.BRANCHED) {
			return;
		}

		lock.lock();
		try {
			// A forked parent stays BRANCHED and resumes each active child in turn, so only leaf
			// tokens signal.
			if (hasActiveChildren()) {
				setRequestedStatus(ProcessStatus.BRANCHED);
				setStatus(ProcessStatus.BRANCHED);
				fireEvent(WorkflowProcessEventType.RESUMED);
				for (CustomToken child : getActiveChildTokens()) {
					child.resume();
				}
			} else {
				super.resume();
				setRequestedStatus(ProcessStatus.RUNNING);
				fireEvent(WorkflowProcessEventType.RESUMED);
				signal();
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Queues parent token, post that the manual task has been completed. The
	 * completed task will be released immediately after this method has been
	 * called.
	 */
	public void queue() {
		// No status check; the caller decides when queueing is valid.
		setRequestedStatus(ProcessStatus.QUEUED);
		setStatus(ProcessStatus.QUEUED);
		fireEvent(WorkflowProcessEventType.QUEUED);
	}

	/**
	 * Continues the execution. The token requires state <code>QUEUED</code>
	 * otherwise an exception is thrown.
	 *
	 * @throws InvalidProcessStateException
	 *             if token is not in state <code>QUEUED</code>
	 */
	public void dequeue() {
		// Only a QUEUED token continues. The requested status follows the new RUNNING status.
		if (status != ProcessStatus.QUEUED) {
			throw new InvalidProcessStateException(toString());
		}
		lock.lock();
		try {
			setStatus(ProcessStatus.RUNNING);
			setRequestedStatus(getStatus());
			fireEvent(WorkflowProcessEventType.DEQUEUED);

			signal();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Changes the token status to BRANCHED, once another execution flow has been
	 * created.
	 */
	public void fork() {
		setStatus(ProcessStatus.BRANCHED);
		setRequestedStatus(ProcessStatus.BRANCHED);
		fireEvent(WorkflowProcessEventType.BRANCHED);
	}

	/**
	 * Joins the token execution into the parent. The token requires status <i>BRANCHED</i>
	 * otherwise an exception is thrown.
	 *
	 * @throws InvalidProcessStateException
	 *             if token status is not <i>BRANCHED</i>
	 */
	public void join() {
		// Only a BRANCHED parent can take back control after its children join.
		if (status != ProcessStatus.BRANCHED) {
			throw new InvalidProcessStateException(toString());
		}

		setStatus(ProcessStatus.RUNNING);
		setRequestedStatus(ProcessStatus.RUNNING);
		fireEvent(WorkflowProcessEventType.JOINED);
	}

	/**
	 * Changes the token status to ERROR.
	 * Fires workflow process event <b>FAILED</b>.
	 */
	public void fail() {
		// Open task instances are closed first so they cannot signal a failed token.
		closeTaskInstance();

		setRequestedStatus(ProcessStatus.ERROR);
		setStatus(ProcessStatus.ERROR);
		fireEvent(WorkflowProcessEventType.FAILED);
	}

	/**
	 * Aborts the execution. In case of an
	 * <b>automatic</b> task and running executable - calls method <b>abort()</b>,
	 * otherwise invokes method
	 * <b>fail()</b>.
	 */
	public void abort() {
		// For an automatic node with an IExecutable handler only the handler is told to abort, and
		// the token's own status is left as it is. Otherwise the token fails at once.
		setRequestedStatus(ProcessStatus.ERROR);
		Node node = getNode();
		if (node instanceof AutomaticTaskNode) {
			ActionHandler actionHandler = getActionHandler();
			if (actionHandler instanceof IExecutable) {
				((IExecutable) actionHandler).abort();
			} else {
				fail();
			}
		} else {
			fail();
		}
	}

	/**
	 * Recovers the token from WF engine crash. The state and requested state
	 * prior the crash are kept but not accomplished. The requested state is
	 * a target and the current state is the state kept in database.
	 */
	public void recover() {
		// Only tokens caught mid-run are recovered. PAUSED, QUEUED, ERROR and ended tokens are
		// left as they are.
		if (status != ProcessStatus.CREATED && status != ProcessStatus.RUNNING &&
				status != ProcessStatus.BUSY && status != ProcessStatus.BRANCHED) {
			return;
		}

		if (requestedStatus == ProcessStatus.PAUSED) {
			logger.info(this + ", pausing...");
			// The reset is needed first, because suspend() ignores a token whose requested status
			// is already PAUSED.
			resetRequestedStatus();
			suspend();
			return;
		}

		if (requestedStatus == ProcessStatus.CANCELLED) {
			logger.info(this + ", cancelling...");
			// Likewise, cancel() returns early while CANCELLED is still requested.
			resetRequestedStatus();
			cancel();
			return;
		}

		// A forked parent only recovers its children; its own node is not re-run.
		if (status == ProcessStatus.BRANCHED) {
			for (CustomToken child : getActiveChildTokens()) {
				child.recover();
			}
			return;
		}

		logger.info(this + ", performing crash recovery");
		closeTaskInstance();
		// ERROR is one of the states resume() accepts, so the current node is re-entered from
		// scratch.
		setRequestedStatus(ProcessStatus.ERROR);
		setStatus(ProcessStatus.ERROR);
		fireEvent(WorkflowProcessEventType.FAILED);

		resume();
	}

	/**
	 * Calls <i>setStatus</i>, and does not change the requested status.
	 * This is to keep the requested value as it was.
	 */
	public void acquire() {
		setStatus(ProcessStatus.BUSY);
		fireEvent(WorkflowProcessEventType.ACQUIRED);
	}

	/**
	 * Calls <i>setStatus</i>, and does not change the requested status.
	 * This is to keep the requested value as it was.
	 */
	public void release() {
		setStatus(ProcessStatus.RUNNING);
		fireEvent(WorkflowProcessEventType.RELEASED);
	}

	/**
	 * Entry point for cancel request. It updates <code>requestedStatus</code>
	 * to <code>CANCELLED</code> and fires the workflow process event of type
	 * <b>CANCELLING</b>. It ends the token and updates the <code>status</code>
	 * to <code>CANCELLED</code>. Finally it fires the workflow process event
	 * of type <b>CANCELLED</b>.
	 */
	public void cancel() {
		check();

		// Checked before taking the lock and again under it, since another call may end the token
		// in between.
		if (status == ProcessStatus.COMPLETED || status == ProcessStatus.CANCELLED ||
				requestedStatus == ProcessStatus.CANCELLED) {
			return;
		}

		logger.debug(this + " attempting to cancel...");

		setRequestedStatus(ProcessStatus.CANCELLED);
		fireEvent(WorkflowProcessEventType.CANCELLING);

		lock.lock();
		try {
			if (status == ProcessStatus.COMPLETED || status == ProcessStatus.CANCELLED) {
				return;
			}
			// Set again because end() branches on requestedStatus, which may have changed while
			// waiting for the lock.
			setRequestedStatus(ProcessStatus.CANCELLED);
			end();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * End looks to <code>requestedStatus</code> for processing as follows:
	 * 1) ends token recursively all it's children when <b>requestedStatus = <i>CANCELLED</i></b>,
	 * otherwise it cannot reactivate parent token when the last fork call is
	 * finished; 2) updates token's both <code>status</code> and
	 * <code>requestedStatus</code> to <code>CANCELLED</code> and
	 * <code>COMPLETED</code> respectively; 3) fires workflow process event
	 * of type <b>CANCELLED</b> and <b>STOPPED</b> respectively.
	 * Note: processInstance.end() is called when the root token ends
	 */
	@Override
	public void end() {
		// A second end is a no-op, so no event is fired twice.
		if (hasEnded()) {
			return;
		}

		if (requestedStatus == ProcessStatus.CANCELLED) { // cancel children tokens
			// Children are cancelled first so no branch is left active under a cancelled parent.
			for (CustomToken child : getActiveChildTokens()) {
				child.cancel();
			}
			setStatus(ProcessStatus.CANCELLED);
			setRequestedStatus(ProcessStatus.CANCELLED);
			end = new Date();
			if (isRoot()) {
				processInstance.end();
			}
			fireEvent(WorkflowProcessEventType.CANCELLED);
		} else {
			// A completed token must not reactivate its parent.
			setAbleToReactivateParent(false);
			setStatus(ProcessStatus.COMPLETED);
			setRequestedStatus(ProcessStatus.COMPLETED);
			end = new Date();
			if (isRoot()) {
				processInstance.end();
			}
			fireEvent(WorkflowProcessEventType.STOPPED);
		}
	}

	/**
	 * Resets the <code>requestedStatus</code> according to the rules:
	 * 1) all runnable active children of the token being recovered are moved to
	 * <i>RUNNING</i>;
	 * 2) the <code>requestedStatus</code> of token being recovered is set
	 * to <i>RUNNING</i>.
	 */
	private void resetRequestedStatus() {
		// set the requested status to RUNNING
		requestedStatus = ProcessStatus.RUNNING;

		// reset requested statuses of runnable active child tokens
		for (CustomToken token : getActiveChildTokens()) {
			// Only runnable children get RUNNING; paused, failed and queued children keep their
			// request. This token's own field is assigned directly above, so the process instance
			// is not updated from it.
			ProcessStatus status = token.status;
			if (status == ProcessStatus.RUNNING || status == ProcessStatus.BUSY ||
					status == ProcessStatus.CREATED) {
				token.setRequestedStatus(ProcessStatus.RUNNING);
			}
		}
	}

	private void check() {
		// Cancel and resume are refused once the process instance is no longer active.
		if (!getProcessInstance().isActive()) {
			throw new InvalidProcessStateException(toString());
		}
	}

	private void fireEvent(WorkflowProcessEventType eventType) {
		DefaultMediator.getInstance().send(new WorkflowProcessEvent(getProcessInstance(), this, eventType));
	}

	private Transition getArrivingTransition() {
		Node node = this.node;
		SuperState parent = this.node.getSuperState();
		// A group member's incoming transition is found on the group's first node.
		if (parent != null) {
			// if the node is a member of a super-state, its incoming transition
			// is found at the container, aka super-state
			node = (Node) parent.getNodes().get(0);
		}

		// get the transitions arriving at the node
		Collection<Transition> transitions = node.getArrivingTransitions();

		// Let's assume we have to use the first transition in the collection
		return transitions.iterator().next();
	}

	/**
	 * Closes task instance for token.
	 */
	private void closeTaskInstance() {
		TaskMgmtInstance tmi = processInstance.getTaskMgmtInstance();
		if (tmi == null) {
			return;
		}

		Collection<TaskInstance> instances = tmi.getTaskInstances();
		if (instances == null) {
			return;
		}

		for (TaskInstance ti : instances) {
			// Only unended task instances of this token are ended. Signalling is switched off so
			// ending them does not move the token on.
			if (!ti.hasEnded() && this.equals(ti.getToken())) {
				ti.setSignalling(false);
				ti.end();
			}
		}
	}

	@Override
	public String toString() {
		// Format: "[processId:tokenId] STATUS", e.g. "[12:34] RUNNING".
		return "[" + processInstance.getId() + ":" + getId() + "] " + status;
	}
}
