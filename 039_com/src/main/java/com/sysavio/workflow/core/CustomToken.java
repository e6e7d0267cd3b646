/*
 * Extends the jBPM token with a workflow lifecycle held as two values: the current status and the
 * status a caller has requested. Both are mirrored onto the process instance when the token is the
 * root. Public operations such as start, suspend, resume, cancel, fail, join and recover check
 * those values, take a per-token reentrant lock, change the statuses and publish a
 * WorkflowProcessEvent through DefaultMediator. Pausing, resuming, failing and ending also run
 * ActionHandlers looked up from the jBPM configuration by key. Execution contexts at undoable
 * nodes are kept on a stack, which undo replays newest first before ending the token as cancelled.
 */
package com.sysavio.workflow.core;

import com.sysavio.workflow.auth.domain.IProtectionKeyAware;
import com.sysavio.workflow.auth.domain.ProtectionKey;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.graph.ErrorCategory;
import com.sysavio.workflow.core.graph.Exec;
import com.sysavio.workflow.core.graph.IUndoableNode;
import com.sysavio.workflow.core.graph.Loop;
import com.sysavio.workflow.core.graph.TokenError;
import com.sysavio.workflow.core.graph.exe.ExecutionContext;
import com.sysavio.workflow.core.graph.exe.ExecutionContextSnapshot;
import com.sysavio.workflow.core.graph.exe.IExecutable;
import com.sysavio.workflow.core.util.Configuration;
import com.sysavio.workflow.core.util.Reflection;
import com.sysavio.workflow.driver.event.ProcessLogEvent;
import com.sysavio.workflow.driver.event.ProcessStopStatusResyncEvent;
import com.sysavio.workflow.driver.event.WorkflowProcessEvent;
import com.sysavio.workflow.driver.event.WorkflowProcessEventType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.jbpm.JbpmConfiguration;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.def.SuperState;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.Comment;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;
import org.jbpm.graph.log.NodeLog;
import org.jbpm.graph.node.Fork;
import org.jbpm.graph.node.Join;
import org.jbpm.graph.node.ProcessState;
import org.jbpm.graph.node.StartState;
import org.jbpm.logging.log.CompositeLog;
import org.jbpm.logging.log.ProcessLog;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.jbpm.taskmgmt.exe.TaskMgmtInstance;

/**
 * The requested status can run ahead of the status: a pause or cancel is recorded there first, and
 * the work done under the lock then moves the status to match. Protection keys belong to the
 * process instance, and the resource group comes from the enclosing node.
 */
public class CustomToken extends Token implements IProtectionKeyAware, ResourceGroupAware {
	
	private static final long serialVersionUID = -477713728859250114L;
	private static final Logger LOGGER = Logger.getLogger(CustomToken.class);
	private static final String TITLE_ID_VARIABLE = "titleId";
	private static final String PROVIDER_ID_VARIABLE = "providerId";
	
	/**
	 * Transient, so it is null after deserialization, and abort reaches the running task only
	 * while it is set.
	 */
	private transient ActionHandler actionHandler;
	private ProcessStatus status;
	private ProcessStatus requestedStatus;
	private boolean resumeAfterFail;
	
	/**
	 * Set to true by the resume paths just before they signal the token again.
	 */
	private boolean isResuming;
	private int retryCount;
	private String completion;
	
	/**
	 * Newest snapshot at the front, so undo visits nodes in the reverse of the order they were
	 * entered; transient and rebuilt empty by readObject and every constructor.
	 */
	private transient Deque<ExecutionContext> contextStack;
	/**
	 * Reentrant, so start, dequeue, join and resume can call signal, which takes the same lock
	 * again, without blocking themselves.
	 */
	private final Lock lock = new ReentrantLock();
	/**
	 * Held while the token enters a node and while it is aborted for a timeout or a resource
	 * failure, so that the two never interleave.
	 */
	private final Lock enterNodeAndTimeoutAbortLock = new ReentrantLock();
	
	private Date superStateEnter;
	
	private Date nodeLeave;
	
	/**
	 * Leaves both statuses null and fires no event; only the context stack is created.
	 */
	protected CustomToken() {
		contextStack = new ArrayDeque<ExecutionContext>();
	}
	
	/**
	 * The requested status is set before the status; setStatus logs nothing here because the
	 * previous status is still null.
	 */
	public CustomToken(final ProcessInstance processInstance) {
		super(processInstance);
		setRequestedStatus(ProcessStatus.CREATED);
		setStatus(ProcessStatus.CREATED);
		contextStack = new ArrayDeque<ExecutionContext>();
		fireEvent(WorkflowProcessEventType.CREATED);
	}
	
	public CustomToken(final CustomToken parent, final String name) {
		super(parent, name);
		setRequestedStatus(ProcessStatus.CREATED);
		setStatus(ProcessStatus.CREATED);
		contextStack = new ArrayDeque<ExecutionContext>();
		fireEvent(WorkflowProcessEventType.CREATED);
	}
	
	/**
	 * Rebuilds a stored child token in the given statuses; no creation event is fired, since the
	 * token exists already.
	 */
	public CustomToken(final CustomToken parent, final String name, final ProcessStatus status,
			final ProcessStatus requestedStatus) {
		super(parent, name);
		setRequestedStatus(requestedStatus);
		setStatus(status);
		contextStack = new ArrayDeque<ExecutionContext>();
	}
	
	public ProcessStatus getRequestedStatus() {
		return requestedStatus;
	}
	
	public ProcessStatus getStatus() {
		return status;
	}
	
	/**
	 * Only the root token writes through to the WorkflowProcess, so a child's status never
	 * overwrites the process status.
	 */
	public void setRequestedStatus(final ProcessStatus requestedStatus) {
		this.requestedStatus = requestedStatus;
		if (isRoot()) {
			getProcessInstance().setRequestedStatus(requestedStatus);
		}
	}

	/**
	 * Logs only a real change from an existing status, using toString before the field changes;
	 * going from RUNNING to PAUSED on token 5 of process 3 logs "[3:5] RUNNING -> PAUSED".
	 */
	public void setStatus(final ProcessStatus status) {
		if (this.status != null && status != this.status) {
			LOGGER.info(this + " -> " + status);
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
	
	public void setActionHandler(final ActionHandler actionHandler) {
		this.actionHandler = actionHandler;
	}
	
	public boolean isResumeAfterFail() {
		return resumeAfterFail;
	}

	/**
	 * While a pause or cancel is requested, the call is ignored and the flag keeps its old value.
	 */
	public void setResumeAfterFail(final boolean resumeAfterFail) {
		if (requestedStatus == ProcessStatus.PAUSED ||
			requestedStatus == ProcessStatus.CANCELLED) {
			return;
		}
		this.resumeAfterFail = resumeAfterFail;
	}

	public Date getSuperStateEnter() {
		return superStateEnter;
	}

	public void setSuperStateEnter(final Date superStateEnter) {
		this.superStateEnter = superStateEnter;
	}
	
	@Override
	public CustomToken getParent() {
		return (CustomToken) parent;
	}
	
	@Override
	public WorkflowProcess getSubProcessInstance() {
		return (WorkflowProcess) super.getSubProcessInstance();
	}

	public boolean isResuming() {
		return isResuming;
	}

	public void setResuming(final boolean isResuming) {
		this.isResuming = isResuming;
	}
	
	public int getRetryCount() {
		return retryCount;
	}
	
	public void resetRetryCount() {
		retryCount = 0;
	}
	
	public void incrementRetryCount() {
		retryCount++;
	}
	
	public String getCompletion() {
		return completion;
	}

	public void setCompletion(final String completion) {
		this.completion = completion;
	}

	@Override
	public void addProtectionKey(ProtectionKey key) {
		getProcessInstance().addProtectionKey(key);
	}

	@Override
	public Set<ProtectionKey> getProtectionKeys() {
		return getProcessInstance().getProtectionKeys();
	}
	
	/**
	 * The error is the first comment, whose actor id holds an ErrorCategory name written by
	 * setError; valueOf throws IllegalArgumentException if that id is not a category name.
	 */
	public TokenError getErrorDetails() {
		if (status != ProcessStatus.ERROR) {
			return null;
		}
		if (comments == null || comments.isEmpty()) {
			return null;
		}
		final Comment comment = (Comment) comments.get(0);
		return new TokenError(this, ErrorCategory.valueOf(comment.getActorId()), comment.getMessage(), comment.getTime());
	}
	
	/**
	 * Returns the live values view of the children map, or a new empty list when the map is null.
	 */
	public Collection<CustomToken> getChildTokens() {
		if (children == null) {
			return new ArrayList<CustomToken>();
		}
		return children.values();
	}

	/**
	 * Sets the children map, for a token whose children are copied from another node's token.
	 */
	public void setChildren(final Map<String, Token> children) {
		this.children = children;
	}

	public Collection<CustomToken> getActiveChildTokens() {
		final Collection<CustomToken> active = new ArrayList<CustomToken>();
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
	 * Each child name must contain "|"; the text before the first one is read as a transition
	 * name, so child "approve|2" is kept only if the current node has a leaving transition
	 * "approve". A name without "|" makes substring throw.
	 */
	public Collection<CustomToken> getCurrentChildTokens() {
		if (status != ProcessStatus.BRANCHED) {
			return Collections.emptySet();
		}
		final Collection<CustomToken> current = new HashSet<CustomToken>();
		for (CustomToken child : getChildTokens()) {
			final String transitionName = child.name.substring(0, child.name.indexOf(TOKEN_NAME_SEPARATOR));
			if (node.hasLeavingTransition(transitionName)) {
				current.add(child);	
			}
		}
		return current;
	}
	
	/**
	 * Climbs the super states until it meets a NodeGroup and returns that group. If the chain
	 * stops at something that is not a SuperState (including null) first, the token's own node is
	 * returned. A task inside a plain SuperState within group G yields G.
	 */
	public Node getCurrentNode() {
		Node parent = node;
		do {
			if (!(parent.getSuperState() instanceof SuperState)) {
				return node;
			}
			parent = parent.getSuperState();
		} while (!(parent instanceof NodeGroup));
		return parent;
	}
	
	/**
	 * The id comes from the group returned by getCurrentNode, or from the token's own node; it is
	 * null when that node does not implement ResourceGroupAware.
	 */
	@Override
	public Long getResourceGroupID() {
		Long resourceGroupId = null;
		Node node = getCurrentNode();
		if (node instanceof ResourceGroupAware) {
			resourceGroupId = ((ResourceGroupAware) node).getResourceGroupID();
		}
		return resourceGroupId;
	}

	@Override
	public void setResourceGroupID(Long resourceGroupID) {
		// The resource group is read-only on a token, so every call throws.
		throw new RuntimeException("Operation not permitted");
	}
	
	/**
	 * Records a snapshot only at an IUndoableNode whose canUndo is true; at other nodes the stack
	 * is unchanged, which is why UndoOperation can cast each popped node.
	 */
	public void pushContext(final org.jbpm.graph.exe.ExecutionContext context) {
		if (!(node instanceof IUndoableNode)) {
			return;
		}
		IUndoableNode undoable = IUndoableNode.class.cast(node);
		if (undoable.canUndo()) {
			contextStack.addFirst(new ExecutionContextSnapshot(context));
		}
	}
	
	/**
	 * An empty stack returns null, which is what ends the undo loop.
	 */
	protected ExecutionContext popContext() {
		if (contextStack.isEmpty()) {
			return null;
		}
		return contextStack.removeFirst();
	}
	
	/**
	 * Only NodeLogs are handled. Each is detached from any composite parent, stamped with this
	 * token and the current time, and published as a ProcessLogEvent; other log types are not
	 * recorded.
	 */
	@Override
	public void addLog(final ProcessLog processLog) {
		if (processLog instanceof NodeLog) {
			processLog.setParent(null);
			processLog.setToken(this);
			processLog.setDate(new Date());
			DefaultMediator.getInstance().send(new ProcessLogEvent(this, processLog));
		}
	}
	
	/**
	 * Empty, so composite logs are neither opened nor closed on this token.
	 */
	public void endCompositeLog() {
	}
	
	public void startCompositeLog(CompositeLog compositeLog) {
	}
	
	/**
	 * Runs in two modes. From ERROR or PAUSED it restarts the node without the lock; otherwise,
	 * under the lock, it executes a top-level loop, enters a group or task node, or leaves the
	 * node.
	 */
	public void signal() {
		LOGGER.debug(this + " (" + node.getName() +")");
		// At a start state the node-enter time is the token's start time.
		if (node instanceof StartState) {
			setNodeEnter(start);
		}
		// The status becomes RUNNING before re-entry, so a second signal arriving during this work
		// takes the locked path instead.
		if (status == ProcessStatus.ERROR || status == ProcessStatus.PAUSED) {
			setStatus(ProcessStatus.RUNNING);
			if (getNodeForExecute() != null) {
				getNodeForExecute().execute(new ExecutionContext(this));
			}
			else if (node instanceof StartState || node instanceof Join || (node instanceof Exec && getSubProcessInstance().getStatus() == ProcessStatus.COMPLETED)) {
				node.leave(new ExecutionContext(this));
			}
			else {
				// Any other node is re-entered by taking its arriving transition again. The node,
				// or the first node of its group, must have an arriving transition from outside
				// the group, or t is null and take fails.
				final Transition t = getArrivingTransition();
				final ExecutionContext context = new ExecutionContext(this);
				context.setTransitionSource(t.getFrom());
				context.setTransition(t);
				t.take(context);
			}
			return;
		}
		
		takelock();
		try {
			if (getNodeForExecute() != null) {
				getNodeForExecute().execute(new ExecutionContext(this));
			}
			else if (getNodeForEnter() != null) {
				getNodeForEnter().enter(new ExecutionContext(this));
			}
			else {
				node.leave(new ExecutionContext(this));
			}
		} finally {
			releaselock();
		}
	}
	
	/**
	 * Only valid for a token waiting at a ProcessState; when a pause is requested the token is
	 * left waiting until it is resumed.
	 */
	public void signal2() {
		LOGGER.debug(this + " (" + node.getName() +")");
		if (!(node instanceof ProcessState)) {
			throw new InvalidProcessStateException(this + " is not at a ProcessState node");
		}
		if (requestedStatus != ProcessStatus.PAUSED) {
			signal();
		}
	}
	
	/**
	 * The subprocess gets this process's priority and is linked back to this token, which
	 * isSubProcess and getParentTokenIdForSubprocess read.
	 */
	@Override
	public WorkflowProcess createSubProcessInstance(final ProcessDefinition template) {
		subProcessInstance = new WorkflowProcess(template, getProcessInstance().getPriority());
		setSubProcessInstance(subProcessInstance);
		subProcessInstance.setSuperProcessToken(this);
		fireEvent(WorkflowProcessEventType.CHILD);
		return (WorkflowProcess) subProcessInstance;	
	}
	
	/**
	 * The status is checked before the lock, and the node inside it. Allowed from a start state,
	 * or from a fork for a child token, which is where forked children begin.
	 */
	public void start() {
		if (status != ProcessStatus.CREATED) {
			throw new InvalidProcessStateException(toString());
		}
		takelock();
		try {
			if (!(node instanceof StartState) && !(node instanceof Fork && hasParent())) {
				throw new InvalidProcessStateException(this + " (" + node.getName() + ")");
			}
			setStatus(ProcessStatus.RUNNING);
			setRequestedStatus(ProcessStatus.RUNNING);
			fireEvent(WorkflowProcessEventType.STARTED);
			signal();
		} finally {
			releaselock();
		}
	}
	
	/**
	 * Returns at once when the token has stopped, failed, or already has a pause requested. The
	 * request and the PAUSING event come before the lock, so work already inside the lock, such as
	 * join, sees the pause and stops.
	 */
	public void suspend() {
		if (status == ProcessStatus.CANCELLED ||
			requestedStatus == ProcessStatus.CANCELLED ||
			status == ProcessStatus.ERROR ||
			requestedStatus == ProcessStatus.ERROR ||
			requestedStatus == ProcessStatus.PAUSED ||
			status == ProcessStatus.COMPLETED) {
			return;
		}
		LOGGER.info(this + " attempting to pause...");
		setRequestedStatus(ProcessStatus.PAUSED);
		fireEvent(WorkflowProcessEventType.PAUSING);
		takelock();
		try {
			// A manual task's open task instances are closed without signalling, so the token does
			// not move on while pausing.
			if (getNode() instanceof ManualTaskNode) {
				closeTaskInstance();
			}
			suspend(new ExecutionContext(this));
			// If the token completed, was cancelled or failed meanwhile, it stays that way; the
			// return leaves through finally, so the lock is released and no PAUSED event is fired.
			if (status == ProcessStatus.COMPLETED ||
				status == ProcessStatus.CANCELLED ||
				status == ProcessStatus.ERROR) {
				return;
			}
			setStatus(ProcessStatus.PAUSED);
			setRequestedStatus(ProcessStatus.PAUSED);
		} finally {
			releaselock();
		}
		fireEvent(WorkflowProcessEventType.PAUSED);
	}
	
	/**
	 * The handler is looked up by key on each call, and any exception it throws is discarded, so
	 * the status change around it goes ahead. The resume, fail and end helpers below work the same
	 * way.
	 */
	private void suspend(final ExecutionContext context) {
		final ActionHandler handler = (ActionHandler) JbpmConfiguration.Configs.getObject("jbpm.token.suspend.command");
		try {
			handler.execute(context);
		} catch (Exception e) {
		}
	}
	
	/**
	 * check throws unless the process instance is active. Only PAUSED, ERROR and BRANCHED tokens
	 * resume, and error comments are cleared first.
	 */
	@Override
	public void resume() {
		check();
		if (status != ProcessStatus.PAUSED &&
			status != ProcessStatus.ERROR &&
			status != ProcessStatus.BRANCHED) {
			return;
		}
		LOGGER.debug(this + " attempting to resume...");
		takelock();
		try {
			removeError();
			// A token with unfinished children becomes BRANCHED again and runs only the resume
			// command; its children are not signalled here.
			if (hasActiveChildren()) {
				setRequestedStatus(ProcessStatus.BRANCHED);
				setStatus(ProcessStatus.BRANCHED);
				fireEvent(WorkflowProcessEventType.RESUMED);
				resume(new ExecutionContext(this));
			}
			else {
				// The status is left at PAUSED or ERROR on purpose, so signal takes its restart
				// path, sets RUNNING and re-enters the node.
				super.resume();
				setResuming(true);
				setRequestedStatus(ProcessStatus.RUNNING);
				fireEvent(WorkflowProcessEventType.RESUMED);
				signal();
				resume(new ExecutionContext(this));
			}
		} finally {
			releaselock();
		}
	}
	
	private void resume(final ExecutionContext context) {
		final ActionHandler handler = (ActionHandler) JbpmConfiguration.Configs.getObject("jbpm.token.resume.command");
		try {
			handler.execute(context);
		} catch (Exception e) {
		}
	}
	
	public void queue() {
		setRequestedStatus(ProcessStatus.QUEUED);
		setStatus(ProcessStatus.QUEUED);
		fireEvent(WorkflowProcessEventType.QUEUED);
	}
	
	/**
	 * The status is checked once without the lock and again under it, because another caller may
	 * dequeue between the two checks. The requested status is then copied from the new status,
	 * RUNNING.
	 */
	public void dequeue() {
		if (status != ProcessStatus.QUEUED) {
			throw new InvalidProcessStateException(toString());
		}
		takelock();
		try {
			if (status != ProcessStatus.QUEUED) {
				throw new InvalidProcessStateException(toString());
			}
			setStatus(ProcessStatus.RUNNING);
			setRequestedStatus(status);
			fireEvent(WorkflowProcessEventType.DEQUEUED);
			signal();
		} finally {
			releaselock();
		}
	}
	
	public void fork() {
		setStatus(ProcessStatus.BRANCHED);
		setRequestedStatus(ProcessStatus.BRANCHED);
		fireEvent(WorkflowProcessEventType.BRANCHED);
	}
	
	/**
	 * Called on the parent when a child reaches a Join. With a pause or cancel requested the
	 * parent stays BRANCHED, to be picked up later by resume or recover.
	 */
	public void join(final CustomToken child) {
		if (status != ProcessStatus.BRANCHED) {
			throw new InvalidProcessStateException(toString());
		}
		if (requestedStatus == ProcessStatus.PAUSED ||
			requestedStatus == ProcessStatus.CANCELLED) {
			return;
		}
		takelock();
		try {
			// The child's flag is cleared before the decision, so the same child cannot reactivate
			// the parent a second time.
			child.setAbleToReactivateParent(false);
			final Join join = (Join) child.getNode();
			final boolean reactivate = 
				join.mustParentBeReactivated(this, getChildren().keySet().iterator());
			// When the Join decides the parent should continue, the parent moves onto the join
			// node, becomes RUNNING and is signalled from there.
			if (reactivate) {
				setNode(join);
				setStatus(ProcessStatus.RUNNING);
				setRequestedStatus(ProcessStatus.RUNNING);
				fireEvent(WorkflowProcessEventType.JOINED);
				signal();
			}
		} finally {
			releaselock();
		}
	}
	
	/**
	 * Unlike the other fail methods, this stores no error comment and fires FAILED before the fail
	 * command runs.
	 */
	@Deprecated
	public void fail() {
		closeTaskInstance();
		setRequestedStatus(ProcessStatus.ERROR);	
		setStatus(ProcessStatus.ERROR);
		fireEvent(WorkflowProcessEventType.FAILED);
		fail(new ExecutionContext(this));
	}
	
	/**
	 * The throwable's message is read as a category name and its cause, if any, supplies the
	 * stored message. RuntimeException("TIMEOUT", cause) gives TIMEOUT with the cause's message;
	 * any message that is no name, including null, keeps UNHANDLED_EXCEPTION.
	 */
	public void fail(Throwable t) {
		ErrorCategory category = ErrorCategory.UNHANDLED_EXCEPTION;
		final Throwable cause = (t.getCause() != null) ? t.getCause() : t;
		try {
			category = ErrorCategory.valueOf(t.getMessage());
		} catch (Exception e) {
		}
		fail(category, cause);
	}
	
	public void fail(ErrorCategory category, String message) {
		fail(category, new Exception(message));
	}
	
	/**
	 * The error comment is stored and task instances closed before the status changes, so
	 * listeners of the final failure event can read the error details.
	 */
	public void fail(final ErrorCategory category, final Throwable t) {
		setError(category, t.getMessage());
		closeTaskInstance();
		setRequestedStatus(ProcessStatus.ERROR);
		setStatus(ProcessStatus.ERROR);
		fail(new ExecutionContext(this));
		fireFailureEvent(t);
	}
	
	private void fail(final ExecutionContext context) {
		final ActionHandler handler = (ActionHandler) JbpmConfiguration.Configs.getObject("jbpm.token.fail.command");
		try {
			handler.execute(context);
		} catch (Exception e) {
		}
	}
	
	/**
	 * At an automatic task the running IExecutable is asked to abort; if no handler is set, only
	 * the requested status changes. Any other node fails at once with TIMEOUT and a null message.
	 */
	public void abort() {
		setRequestedStatus(ProcessStatus.ERROR);
		final Node node = getNode();
		if (node instanceof AutomaticTaskNode) {
			final ActionHandler handler = getActionHandler();
			if (handler instanceof IExecutable) {
				((IExecutable) handler).abort();
			}
		}
		else {
			fail(ErrorCategory.TIMEOUT, new Exception());
		}
	}
	
	/**
	 * Crash recovery, applied only to tokens that were live (CREATED, RUNNING, BUSY, BRANCHED or
	 * QUEUED). A pending pause or cancel is carried out first.
	 */
	public void recover(final boolean resume) {
		if (status != ProcessStatus.CREATED &&
			status != ProcessStatus.RUNNING &&
			status != ProcessStatus.BUSY &&
			status != ProcessStatus.BRANCHED &&
			status != ProcessStatus.QUEUED) {
			return;
		}
		if (requestedStatus == ProcessStatus.PAUSED) {
			LOGGER.info(this + ", pausing...");
			// The requested status is reset to RUNNING first, because suspend and cancel return
			// early when it already says PAUSED or CANCELLED.
			resetRequestedStatus();
			suspend();
			return;
		}
		if (requestedStatus == ProcessStatus.CANCELLED) {
			LOGGER.info(this + ", cancelling...");
			resetRequestedStatus();
			cancel();
			return;
		}
		if (status != ProcessStatus.BRANCHED) {
			// A lock already held by another thread means that thread is working on the token, so
			// recovery is skipped.
			if (!trylock()) {
				LOGGER.warn(this + ", already recovered?");
				return;
			}
			try {
				if (node instanceof ProcessState && subProcessInstance != null) {
					LOGGER.info(this + " has a child process, recovery not required");
					return;
				}
				LOGGER.info(this + ", performing crash recovery");
				// Read before the status is overwritten with ERROR below.
				final boolean queued = status == ProcessStatus.QUEUED;
				closeTaskInstance();
				setRequestedStatus(ProcessStatus.ERROR);
				setStatus(ProcessStatus.ERROR);
				fireEvent(WorkflowProcessEventType.CRASHED);
				// Without resume, a token that was not queued stays in ERROR. Otherwise, start and
				// forked-child tokens restart from CREATED, a child at a Join re-runs the join,
				// and the rest re-enter their node as resume does.
				if (queued || resume) {
					if (node instanceof StartState ||
						(hasParent() && node instanceof Fork)) {
						setStatus(ProcessStatus.CREATED);
						start();
					}
					else if (hasParent() && node instanceof Join) {
						setStatus(ProcessStatus.RUNNING);
						setRequestedStatus(ProcessStatus.RUNNING);
						node.execute(new ExecutionContext(this));
					}
					else {
						super.resume();
						setResuming(true);
						setRequestedStatus(ProcessStatus.RUNNING);
						fireEvent(WorkflowProcessEventType.RESUMED);
						signal();
					}
				}
			} finally {
				releaselock();
			}
		}
		else {
			// For a branched token, flags of ended children are cleared and each live child is
			// recovered recursively. If none is live, the parent joins with the child that ended
			// last.
			resetReactivateParentFlag();
			final Collection<CustomToken> active = getActiveChildTokens();
			if (!active.isEmpty()) {
				for (CustomToken token : active) {
					token.recover(resume);
				}
			}
			else {
				LOGGER.warn(this + " no active children");
				join(getLastChild());
			}
		}
	}
	
	public void undo() {
		invoke(new UndoOperation());
	}
	
	public void acquire() {
		setStatus(ProcessStatus.BUSY);
		fireEvent(WorkflowProcessEventType.ACQUIRED);
	}
	
	/**
	 * The token leaves the node it was busy in; the time is kept as the node leave time.
	 */
	public void release() {
		nodeLeave = new Date();
		setStatus(ProcessStatus.RUNNING);
		fireEvent(WorkflowProcessEventType.RELEASED);
	}
	
	public Lock getEnterNodeAndTimeoutAbortLock() {
		return enterNodeAndTimeoutAbortLock;
	}
	
	/**
	 * When the token last left a task node, null before it has left one.
	 */
	public Date getNodeLeave() {
		return nodeLeave;
	}
	
	/**
	 * Like suspend, the request and the CANCELLING event come before the lock, and the status is
	 * checked again under it. check throws unless the process instance is active.
	 */
	public void cancel() {
		check();
		if (status == ProcessStatus.COMPLETED ||
			status == ProcessStatus.CANCELLED ||
			requestedStatus == ProcessStatus.CANCELLED) {
			return;
		}
		LOGGER.debug(this + " attempting to cancel...");
		setRequestedStatus(ProcessStatus.CANCELLED);
		fireEvent(WorkflowProcessEventType.CANCELLING);
		takelock();
		try {
			if (status == ProcessStatus.COMPLETED ||
				status == ProcessStatus.CANCELLED) {
				return;
			}
			// end chooses its cancelled branch from the requested status, so this is set again
			// just before the call.
			setRequestedStatus(ProcessStatus.CANCELLED);
			end();
		} finally {
			releaselock();
		}
	}
	
	/**
	 * A token that has ended returns at once. The end command runs before the end date is stamped,
	 * and only the root also ends the process instance. A cancel request gives CANCELLED with a
	 * CANCELLED event; otherwise the status is COMPLETED with a STOPPED event.
	 */
	@Override
	public void end() {
		if (hasEnded()) {
			return;
		}
		if (requestedStatus == ProcessStatus.CANCELLED) {
			end(new ExecutionContext(this));
			setStatus(ProcessStatus.CANCELLED);
			setRequestedStatus(ProcessStatus.CANCELLED);
			end = new Date();
			if (isRoot()) {
				processInstance.end();
			}
			fireEvent(WorkflowProcessEventType.CANCELLED);
		}
		else {
			end(new ExecutionContext(this));
			setStatus(ProcessStatus.COMPLETED);
			setRequestedStatus(ProcessStatus.COMPLETED);
			end = new Date();
			if (isRoot()) {
				processInstance.end();
			}
			fireEvent(WorkflowProcessEventType.STOPPED);
		}
	}
	
	public void end(final ExecutionContext context) {
		final ActionHandler handler = (ActionHandler) JbpmConfiguration.Configs.getObject("jbpm.token.end.command");
		try {
			handler.execute(context);
		} catch (Exception e) {
		}
	}
	
	/**
	 * One error at a time: all comments are replaced by a single comment whose actor id is the
	 * category name.
	 */
	private void setError(final ErrorCategory category, final String message) {
		removeError();
		addComment(new Comment(category.name(), message));
	}
	
	private void removeError() {
		if (comments != null) {
			comments.clear();
		}
	}
	
	/**
	 * Writes the field directly, so the process instance's requested status is not touched here.
	 * Live children that are RUNNING, BUSY or CREATED get RUNNING; paused or failed children keep
	 * their requests.
	 */
	private void resetRequestedStatus() {
		requestedStatus = ProcessStatus.RUNNING;
		for (CustomToken token : getActiveChildTokens()) {
			final ProcessStatus status = token.status;
			if (status == ProcessStatus.RUNNING ||
				status == ProcessStatus.BUSY ||
				status == ProcessStatus.CREATED) {
				token.setRequestedStatus(ProcessStatus.RUNNING);
			}
		}
	}
	
	private void check() {
		if (!getProcessInstance().isActive()) {
			throw new InvalidProcessStateException(toString());
		}
	}
	
	public void fireEvent(final WorkflowProcessEventType type) {
		DefaultMediator.getInstance().send(new WorkflowProcessEvent(
				getProcessInstance(), this, type));
	}
	
	private void fireFailureEvent(Throwable t) {
		DefaultMediator.getInstance().send(new WorkflowProcessEvent(
				getProcessInstance(), this, t));
	}
	
	/**
	 * Picks the first arriving transition whose source's direct super state is not the group. For
	 * group G whose first node A is reached from X outside and from B inside G, it returns X to A;
	 * if every source is inside, it returns null.
	 */
	private Transition getArrivingTransition() {
		Node checkpoint = node;
		final Node parent = getCurrentNode();
		if (parent instanceof NodeGroup) {
			checkpoint = ((NodeGroup) parent).first();	
		}
		final Collection<Transition> transitions = checkpoint.getArrivingTransitions();
		if (parent == null) {
			return transitions.iterator().next();
		}
		// first transition that does not come from inside the enclosing group
		for (Transition transition : transitions) {
			if (transition.getFrom().getSuperState() == null ||
				transition.getFrom().getSuperState() != parent) {
				return transition;
			}
		}
		return null;
	}
	
	/**
	 * Climbs super states and returns the first Loop whose parent is the process definition, or
	 * null when the chain ends without one.
	 */
	private Node getNodeForExecute() {
		Node child = node;
		do {
			if (!(child.getSuperState() instanceof SuperState)) {
				return null;
			}
			child = child.getSuperState();
		} while (!(child instanceof Loop) || !(child.getParent() instanceof ProcessDefinition));
		return child;
	}
	
	/**
	 * A group comes first. Otherwise an automatic task, or a manual task that is not BUSY, is
	 * entered; a BUSY manual task returns null, so signal leaves it.
	 */
	private Node getNodeForEnter() {
		if (node.getSuperState() instanceof NodeGroup) {
			return node.getSuperState();
		}
		if (node instanceof AutomaticTaskNode ||
			node instanceof ManualTaskNode && status != ProcessStatus.BUSY) {
			return node;
		}
		return null;
	}
	
	private void resetReactivateParentFlag() {
		for (CustomToken token : getChildTokens()) {
			if (token.hasEnded() && token.isAbleToReactivateParent()) {
				token.setAbleToReactivateParent(false);
				LOGGER.info(this + " reset child's flag " + token);
			}
		}
	}
	
	/**
	 * Compares end dates, so every child must have ended; an empty child list makes
	 * Collections.max throw.
	 */
	protected CustomToken getLastChild() {
		return Collections.max(getChildTokens(), new Comparator<CustomToken>() {
			@Override
			public int compare(final CustomToken c1, final CustomToken c2) {
				return c1.getEnd().compareTo(c2.getEnd());
			}
		});
	}
	
	/**
	 * Ends each unfinished task instance owned by this token with signalling off, so ending the
	 * task does not move the token.
	 */
	private void closeTaskInstance() {
		final TaskMgmtInstance tmi = processInstance.getTaskMgmtInstance();
		if (tmi == null) {
			return;
		}
		final Collection<TaskInstance> instances = tmi.getTaskInstances();
		if (instances == null) {
			return;
		}
		for (TaskInstance ti : instances) {
			if (!ti.hasEnded() && equals(ti.getToken())) {
				ti.setSignalling(false);
				ti.end();
			}
		}
	}
	
	private void takelock() {
		lock.lock();
		LOGGER.debug(this + " locked");
	}

	/**
	 * Does not wait, unlike takelock, which blocks until the lock is free.
	 */
	private boolean trylock() {
		return lock.tryLock();
	}
	
	private void releaselock() {
		lock.unlock();
		LOGGER.debug(this + " unlocked");
	}
	
	/**
	 * Undo history does not survive serialization: the stack comes back empty.
	 */
	private void readObject(final ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		contextStack = new ArrayDeque<ExecutionContext>();
	}
	
	private void invoke(final TokenOperation op) {
		op.doOp();
	}
	
	/**
	 * True until the token is given an id by the data layer.
	 */
	public boolean isNew() {
		return getId() == 0;
	}
	
	/**
	 * WARNING! DO NOT USE THIS METHOD OUTSIDE THE CONTEXT OF THE DATA LAYER.
	 */
	public void setId(final long id) {
		// Writes the inherited field named "id" by reflection.
		Reflection.reflectSetProtectedFieldValue(id, this, "id");
	}
	
	public void setStart(final Date start) {
		this.start = start;
	}
	
	public void setEnd(final Date end) {
		this.end = end;
	}
	
	/**
	 * True for the tokens of a process started by a node of another process.
	 */
	public boolean isSubProcess() {
		return getProcessInstance().getSuperProcessToken() != null;
	}
	
	/**
	 * The id of the token of the parent process that started this token's process, 0 for a
	 * top-level process.
	 */
	public long getParentTokenIdForSubprocess() {
		final CustomToken superProcessToken = getProcessInstance().getSuperProcessToken();
		return superProcessToken == null ? 0 : superProcessToken.getId();
	}
	
	/**
	 * The id of the parent token, 0 for a root token.
	 */
	public long getParentTokenIdForChild() {
		return parent == null ? 0 : parent.getId();
	}
	
	public String getTemplateName() {
		return getProcessInstance().getProcessDefinition().getName();
	}
	
	/**
	 * The title of the work order, from the process variable "titleId"; -1 when there is none.
	 */
	public Long getTitleId() {
		return Configuration.toLong(getProcessInstance().getContextInstance().getVariable(TITLE_ID_VARIABLE), -1L);
	}
	
	/**
	 * The content provider of the work order, from the process variable "providerId"; null when
	 * there is none.
	 */
	public String getProviderId() {
		final Object providerId = getProcessInstance().getContextInstance().getVariable(PROVIDER_ID_VARIABLE);
		return providerId == null ? null : providerId.toString();
	}
	
	/**
	 * True when the token has stopped already, so that a cancel would change nothing.
	 */
	public boolean isInvalidCancelStatus() {
		return status == ProcessStatus.COMPLETED || status == ProcessStatus.CANCELLED;
	}
	
	/**
	 * Asks the listeners to bring their copies of the stopped process up to date.
	 */
	public void sendStopStatusResyncEvent() {
		DefaultMediator.getInstance().send(new ProcessStopStatusResyncEvent(getProcessInstance()));
	}
	
	/**
	 * Used in every log line; token 5 of process 3 while RUNNING prints "[3:5] RUNNING".
	 */
	@Override
	public String toString() {
		final StringBuilder string = new StringBuilder();
		string.append("[").append(processInstance.getId()).append(":").append(getId()).append("] ").append(status);
		return string.toString();
	}

	private static final String TOKEN_NAME_SEPARATOR = "|";
	
	private abstract class TokenOperation {
		abstract void doOp();
	}
	
	/**
	 * Marks the token as cancelling, sets the transient "_undo_" variable, undoes its current
	 * children, and then undoes each recorded node. In every case it finishes with end, which sees
	 * the cancel request and ends the token as CANCELLED.
	 */
	private class UndoOperation extends TokenOperation {
		
		@Override
		void doOp() {
			if (getStatus() == ProcessStatus.CANCELLED ||
				getRequestedStatus() == ProcessStatus.CANCELLED) {
				return;
			}
			setRequestedStatus(ProcessStatus.CANCELLED);
			fireEvent(WorkflowProcessEventType.CANCELLING);
			// The lock is taken before the try, so the early return below must release it itself.
			takelock();
			if (getStatus() == ProcessStatus.CANCELLED) {
				releaselock();
				return;
			}
			try {
				getProcessInstance().getContextInstance().setTransientVariable("_undo_", Boolean.TRUE);
				if (getStatus() == ProcessStatus.BRANCHED) {
					for (CustomToken child : getCurrentChildTokens()) {
						child.undo();
					}
				}
				// Each snapshot moves the token back onto its node before that node's undo runs.
				// An exception stops the loop, is logged, and still leads to end.
				for (ExecutionContext context = popContext(); context != null; context = popContext()) {
					final Node node = context.getNode();
					setNode(node);
					IUndoableNode.class.cast(node).undo(context);
				}
			} catch (Throwable t) {
				LOGGER.warn(this + ", failed to undo", t);
			} finally {
				end();
				releaselock();
			}
		}
	}
}
