/*
 * Extends the jBPM token with two workflow statuses: the status the token is in, and the status a
 * caller has requested. Both are mirrored onto the WorkflowProcess when the token is the root. The
 * lifecycle calls check these statuses, change them and publish a WorkflowProcessEvent through the
 * DefaultMediator. Start, dequeue, join, resume, suspend and cancel also hold a per-token lock
 * while they change state. signal is overridden so that a token restarting from ERROR or PAUSED
 * takes again the transition that led into its node, and task, decision, fork and join nodes are
 * re-entered or left by node type. Pausing and cancelling reach active child tokens through the
 * IProcessManagerService and block on the futures it returns.
 */
package com.sysavio.workflow.core;

import com.sysavio.workflow.auth.IProtectionKeyAware;
import com.sysavio.workflow.auth.ProtectionKey;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.event.WorkflowProcessEvent;
import com.sysavio.workflow.driver.event.WorkflowProcessEventType;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.exe.IExecutable;
import com.sysavio.workflow.log.events.ProcessLogEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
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
import org.jbpm.graph.node.Decision;
import org.jbpm.graph.node.Fork;
import org.jbpm.graph.node.Join;
import org.jbpm.graph.node.StartState;
import org.jbpm.logging.log.CompositeLog;
import org.jbpm.logging.log.ProcessLog;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.jbpm.taskmgmt.exe.TaskMgmtInstance;

public class CustomToken extends Token implements IProtectionKeyAware {

	private static final long serialVersionUID = -477713728859250114L;
	private static final Logger logger = Logger.getLogger(CustomToken.class);
	private ActionHandler actionHandler;
	/**
	 * Current state; it stays null only until a public constructor sets CREATED, which is why
	 * setStatus does not log that first assignment.
	 */
	private ProcessStatus status;
	/**
	 * State a caller has asked for, such as PAUSED or CANCELLED. It can run ahead of status while
	 * the asking call waits for the lock, and suspend, join, recover and setResumeAfterFail all
	 * consult it.
	 */
	private ProcessStatus requestedStatus;
	private boolean resumeAfterFail;	
	/**
	 * Held by start, dequeue, join, resume, suspend and cancel; being reentrant, the same thread
	 * can take it again without blocking.
	 */
	private final Lock lock = new ReentrantLock();
	/**
	 * Set by NodeGroup.enter and read by NodeGroup.leave to log how long the token spent in the
	 * group.
	 */
	private Date superStateEnter;
	/**
	 * In a forked child's name, the text before this separator names the fork transition to leave
	 * by, e.g. "approve|2" leaves along "approve".
	 */
	private static final String TOKEN_NAME_SEPARATOR = "|";
	
	protected CustomToken() {
		super();
	}

    /**
	 * Creates a root token for the given process instance.
	 */
	public CustomToken(ProcessInstance processInstance) {
		super(processInstance);
		setRequestedStatus(ProcessStatus.CREATED);
		setStatus(ProcessStatus.CREATED);
		fireEvent(WorkflowProcessEventType.CREATED);
	}
	/**
	 * Creates a child token under parent; it is initialised like the root token, but because it is
	 * not the root the process statuses are left alone.
	 */
	public CustomToken(Token parent, String name) {
		super(parent,name);
		setRequestedStatus(ProcessStatus.CREATED);
		setStatus(ProcessStatus.CREATED);
		fireEvent(WorkflowProcessEventType.CREATED);
	}

	// <getter/setter>
    public ProcessStatus getRequestedStatus() {
    	return requestedStatus;
    }
    public ProcessStatus getStatus() {
    	return status;
    }
    
    /**
     * Sets the requested status of the token and, for the root token, of the process.
     * @param status The status to set
     */
    void setRequestedStatus(ProcessStatus status) {
    	this.requestedStatus = status;
    	if (isRoot()) {
    		getProcessInstance().setRequestedStatus(status);
    	}
    }
    
    /**
     * Sets the status of the token and, for the root token, of the process.
     * @param status The status to set
     */
    void setStatus(ProcessStatus status) {
    	// Only real changes are logged: the first assignment from null and a repeat of the same
    	// value are silent.
    	if(this.status != null && status != this.status){
    		logger.info(this + " -> " + status);    		
    	}
    	this.status = status;
    	if (isRoot()) {
    		getProcessInstance().setStatus(status);
    	}
    }
    public WorkflowProcess getProcessInstance() {
    	return (WorkflowProcess) super.getProcessInstance();
    }
    public ActionHandler getActionHandler() {
    	return actionHandler;
    }
    public void setActionHandler(ActionHandler handler) {
    	this.actionHandler = handler;
    }
	public boolean isResumeAfterFail() {
		return resumeAfterFail;
	}
	public void setResumeAfterFail(boolean resumeAfterFail) {
		// Note: If a process was previously paused, or cancelled then it should not automatically resume.
		if(requestedStatus != ProcessStatus.PAUSED && requestedStatus != ProcessStatus.CANCELLED){
			this.resumeAfterFail = resumeAfterFail;
		}
	}
	public Date getSuperStateEnter() {
		return superStateEnter;
	}
	public void setSuperStateEnter(Date superStateEnter) {
		this.superStateEnter = superStateEnter;
	}
	/**
	 * For the root token the inherited parent is null, so this returns null.
	 */
	public CustomToken getParent() {
    	return (CustomToken) parent;
    }
    // </getter/setter>

    public void addProtectionKey(ProtectionKey key) {
    	// Keys are kept on the process instance, so all tokens of one process share a single set.
    	getProcessInstance().addProtectionKey(key);
    }
    public Set<ProtectionKey> getProtectionKeys() {
    	return getProcessInstance().getProtectionKeys();
    }

	@SuppressWarnings("unchecked")
    public Collection<CustomToken> getChildTokens() {
		// A token that never had children gets a fresh empty list; otherwise the map's values are
		// returned directly.
		if (children == null) {
			return new ArrayList<CustomToken>();
		}
		return children.values();
	}

	public Collection<CustomToken> getActiveChildTokens() {
		Collection<CustomToken> active = new ArrayList<CustomToken>();
		if(children == null) {
			return active;
		}

		// Only children whose hasEnded is false are kept, so pause, resume, recover and cancel
		// reach just the running branches.
		for (CustomToken child : getChildTokens()) {
			if (!child.hasEnded()) {
				active.add(child);
			}
		}
		return active;
	}
	
	/*
	 * Returns the enclosing super state of the current node, or the node itself.
	 * @see org.jbpm.graph.exe.Token#getNode()
	 */
    public Node getCurrentNode() {
    	// Only one level is looked through: a node inside a NodeGroup reports the group, and any
    	// other node reports itself.
    	Node parent = node.getSuperState();
		if(parent != null){
			return parent;
		}
		return node;
    }
    
    /**
     * Allows the workflow process to add their Node Logs
     *
     */
    public void addLog(ProcessLog processLog){
    	// Only NodeLog instances are forwarded; every other log type is dropped.
    	if(processLog instanceof NodeLog){
    		// Detach the log from its parent and send it on its own
    		processLog.setParent(null);
    		processLog.setToken(this);
    		processLog.setDate(new Date());
    		DefaultMediator.getInstance().send( new ProcessLogEvent(this, processLog));
    	}
    }
    
    /**
     * Subtree logs are not kept; does nothing.
     * 
     * @param compositeLog ignored
     */    
	public void startCompositeLog(CompositeLog compositeLog) {
	}

    /**
     * Subtree logs are not kept; does nothing.
     */
	public void endCompositeLog() {
	}

    // <override super-class behaviour>
    public void signal() {
    	// Chooses how to move on by status first and node type second; at a start state the
    	// node-enter time is first reset to the token's start time.
    	logger.debug(this + " (" + node.getName() + ")");
   		
    	if(node instanceof StartState) {
    		setNodeEnter(start);
    	}

    	// Recovery path: the status goes back to RUNNING, then a start state is signalled
    	// normally, a join is left directly, and any other node is re-entered by taking the
    	// transition that arrives at it (or at its group's first node) again.
    	if(status == ProcessStatus.ERROR || status == ProcessStatus.PAUSED){
    		/*
    		 *  Token is marked as ERROR or PAUSED (e.g. on resume after a
    		 *  failure or pause). Continue processing from the transition
    		 *  that arrives at the current node.
    		 */
    		setStatus(ProcessStatus.RUNNING);
    		if(node instanceof StartState){
    			super.signal();
    		}else if(node instanceof Join) {
    			node.leave(new ExecutionContext(this));
    		}else{
        		Transition t = getArrivingTransition();
        		ExecutionContext context =  new ExecutionContext(this);
        		context.setTransitionSource(t.getFrom());
        		context.setTransition(t);
        		t.take(context);
    		}
    	}else{
    		/*
    		 * Special handling of specific nodes:
        	 * AutomaticTaskNode: Re-enter the node.
        	 * ManualTaskNode: If the token is busy, leave the node. Otherwise
        	 * the node is re-entered.
        	 * 
        	 * Forks: Leave the node along the transition named by this token.
        	 */
    		if(node instanceof AutomaticTaskNode) {
        		// Automatic tasks and decisions are re-entered rather than left, so their work
        		// runs again.
        		enterNode();
    		} else if(node instanceof ManualTaskNode) {
    			if(getStatus() == ProcessStatus.BUSY) {
    				// Not a crash-recovery
    				node.leave(new ExecutionContext(this));
    			} else {
    				// Crash-recovery
    				enterNode();
    			}
    		} else if(node instanceof Decision) {
    			enterNode();
    		}	else if(node instanceof Fork) {
	    		// Leave the node, passing the name of the execution path
    			String transitionName = name.substring(0, name.indexOf(TOKEN_NAME_SEPARATOR));
    			node.leave(new ExecutionContext(this), transitionName);
        	} else if(node instanceof Join) {
    			node.leave(new ExecutionContext(this));
    		} else {
    			super.signal();
    		}
    	}
    }
    
	/**
	 * A node inside a super state enters the whole super state, which records the entry time and
	 * begins at the group's first node rather than at this node.
	 */
	protected void enterNode() {
        if (node.getSuperState() != null) {
        	node.getSuperState().enter(new ExecutionContext(this));
        }
        else {
        	node.enter(new ExecutionContext(this));
        }		
	}
	
    public void start() {
    	// Only a CREATED token can start; any other status throws before the lock is taken.
    	if(status != ProcessStatus.CREATED) {
    		throw new InvalidProcessStateException(this.toString());
    	}
    	takelock();
    	try {
    		setStatus(ProcessStatus.RUNNING);
    		setRequestedStatus(ProcessStatus.RUNNING);
    		fireEvent(WorkflowProcessEventType.STARTED);
    		// signal runs while the lock is held, so a suspend or cancel on another thread waits
    		// until signal returns.
    		signal();
    	}finally {
    		releaselock();
    	}
    }
    
    /**
     * Suspends the process and all active sub-processes. 
     */
    public void suspend() {
    	// Nothing to do when the token has finished, failed or been cancelled, or when a pause is
    	// already requested.
    	if(status == ProcessStatus.CANCELLED 
    			|| requestedStatus == ProcessStatus.CANCELLED
    			|| status == ProcessStatus.ERROR
    			|| requestedStatus == ProcessStatus.ERROR
    			|| requestedStatus == ProcessStatus.PAUSED
    			|| status == ProcessStatus.COMPLETED) {
    		return;
    	}
    	logger.info(this + " attempting to pause...");
    	
    	// The request and the PAUSING event are issued before taking the lock, so they are visible
    	// while another thread still holds the lock inside signal.
    	setRequestedStatus(ProcessStatus.PAUSED);
    	fireEvent(WorkflowProcessEventType.PAUSING);

    	takelock();
    	try {
    		// Ending the open task instance of a manual task keeps it from moving the token on
    		// once it is paused.
    		if(getNode() instanceof ManualTaskNode) {
	    		// Close the task-instance.
	    		closeTaskInstance();
    		}
			// Blocks until each child's pause future completes, or until the wait is interrupted.
			suspend(getActiveChildTokens());
	    	
			// Rechecked under the lock because a previous holder may have finished or failed the
			// token; in that case no PAUSED event is fired, although the request stays PAUSED.
			if(status == ProcessStatus.COMPLETED 
					|| status == ProcessStatus.CANCELLED
					|| status == ProcessStatus.ERROR) {
				/*
				 * Allow processes that have just completed or have
				 * been cancelled to end normally.
				 */
				return;
			}
    		setStatus(ProcessStatus.PAUSED);
    		setRequestedStatus(ProcessStatus.PAUSED);
    	}finally {
    		releaselock();
    	}
    	
    	fireEvent(WorkflowProcessEventType.PAUSED);
    }

    protected void suspend(Collection<CustomToken> tokens) {
    	// The service is looked up from the default registry on each call.
    	IProcessManagerService service = ServiceRegistry.getDefault().lookup(IProcessManagerService.class);    	
		wait(service.pause(tokens));
    }

    public void resume() {
    	// check throws if the process is no longer active; any status other than PAUSED, ERROR or
    	// BRANCHED makes resume a no-op.
    	check();
    	if(status != ProcessStatus.PAUSED 
    			&& status != ProcessStatus.ERROR
    			&& status != ProcessStatus.BRANCHED){
    		return;
    	}
    	logger.debug(this + " attempting to resume...");
    	takelock();
    	try {
    		// A branched token resumes by resuming each active child, which also restarts children
    		// in ERROR; the token itself stays BRANCHED until join.
    		if(hasActiveChildren()) {
    			setRequestedStatus(ProcessStatus.BRANCHED);
    			setStatus(ProcessStatus.BRANCHED);
        		fireEvent(WorkflowProcessEventType.RESUMED);
        		
        		// Here we also resume the children in case the children are in the error state.
        		for (CustomToken child : getActiveChildTokens()) {
        			child.resume();
        		}
    		}else {
    			// Status is left as PAUSED or ERROR on purpose, so that signal takes its recovery
    			// branch, which sets RUNNING and re-takes the arriving transition.
    			super.resume();
    			setRequestedStatus(ProcessStatus.RUNNING);    			
        		fireEvent(WorkflowProcessEventType.RESUMED);
        		signal();
    		}
    	}finally {
    		releaselock();
    	}
    }

    public void queue() {
    	setRequestedStatus(ProcessStatus.QUEUED);
		setStatus(ProcessStatus.QUEUED);
		fireEvent(WorkflowProcessEventType.QUEUED);
    }

    public void dequeue() {
    	// Only a QUEUED token can be dequeued; any other status throws before the lock is taken.
    	if(status != ProcessStatus.QUEUED) {
    		throw new InvalidProcessStateException(this.toString());
    	}
    	takelock();
    	try{
    		setStatus(ProcessStatus.RUNNING);
    		setRequestedStatus(status);
    		fireEvent(WorkflowProcessEventType.DEQUEUED);
    		signal();
    	}finally {
    		releaselock();
    	}
    }

    public void fork() {
    	// BRANCHED is the status resume, recover and join expect from a parent whose work has
    	// moved to its children.
    	setStatus(ProcessStatus.BRANCHED);
		setRequestedStatus(ProcessStatus.BRANCHED);
		fireEvent(WorkflowProcessEventType.BRANCHED);
    }
    
    public void join() {
    	// Only a BRANCHED token can join; a pending pause or cancel request makes it return
    	// quietly, so the parent does not go on.
    	if(status != ProcessStatus.BRANCHED) {
    		throw new InvalidProcessStateException(this.toString());
    	}
    	if(requestedStatus == ProcessStatus.PAUSED || requestedStatus == ProcessStatus.CANCELLED) {
    		return;
    	}
    	
    	takelock();
    	try{
    		setStatus(ProcessStatus.RUNNING);
    		setRequestedStatus(ProcessStatus.RUNNING);
    		fireEvent(WorkflowProcessEventType.JOINED);
    		signal();
    	}finally {
    		releaselock();
    	}
    }

    public void fail() {
    	closeTaskInstance();
    	setRequestedStatus(ProcessStatus.ERROR);
		setStatus(ProcessStatus.ERROR);
		fireEvent(WorkflowProcessEventType.FAILED);
    }
    
    public void abort() {
    	// For an automatic task, only an IExecutable handler is told to abort and the status is
    	// left as it is. Every other node fails at once.
    	setRequestedStatus(ProcessStatus.ERROR);
    	Node node = getNode();
    	if(node instanceof AutomaticTaskNode) {
    		ActionHandler handler = getActionHandler();
    		if(handler instanceof IExecutable) {
    			((IExecutable)handler).abort();
    		}
    	}else {
    		fail();
    	}
    }
   
    public void recover() {
    	// Only tokens that were in motion are recovered. A pending pause or cancel request is
    	// carried out before anything else.
    	if(status != ProcessStatus.CREATED 
    			&& status != ProcessStatus.RUNNING 
    			&& status != ProcessStatus.BUSY 
    			&& status != ProcessStatus.BRANCHED) {
    		return;
    	}
    	if(requestedStatus == ProcessStatus.PAUSED) {
    		logger.info(this + ", pausing...");
    		// The request is cleared to RUNNING first because suspend returns early on a requested
    		// PAUSED, and cancel returns early on a requested CANCELLED.
    		resetRequestedStatus(); 
    		suspend();
    		return;
    	}
    	if(requestedStatus == ProcessStatus.CANCELLED) {
    		logger.info(this + ", cancelling...");    	
    		resetRequestedStatus(); 
    		cancel();
    		return;
    	}
    	
    	// A branched token recovers each active child in turn, and this recursion continues down
    	// the tree.
    	if(status == ProcessStatus.BRANCHED) {
    		// Recover sub-processes
    		for(CustomToken token : getActiveChildTokens()) {
	    		token.recover();
    		}
    	} else {
    		// A crashed token is failed and then resumed, so signal's ERROR branch re-enters the
    		// current node from its arriving transition.
    		logger.info(this + ", performing crash recovery");
	    	closeTaskInstance();
	    	setRequestedStatus(ProcessStatus.ERROR);
			setStatus(ProcessStatus.ERROR);
			fireEvent(WorkflowProcessEventType.FAILED);    	
			
			resume();
    	}
    }
    

    /**
	 * Marks the token as busy and sends an event to notify any interested
	 * parties.
	 */
	public void acquire() {
		setStatus(ProcessStatus.BUSY);
    	fireEvent(WorkflowProcessEventType.ACQUIRED);
	}
	
	/**
	 * Marks the token as running again and sends an event to notify any
	 * interested parties.
	 */
	public void release() {
		setStatus(ProcessStatus.RUNNING);
    	fireEvent(WorkflowProcessEventType.RELEASED);
	}
	
    public void cancel() {
    	// check throws when the process is inactive; a token that is already completed or
    	// cancelled, or already asked to cancel, is left alone.
    	check();
    	if(status == ProcessStatus.COMPLETED 
    			|| status == ProcessStatus.CANCELLED
    			|| requestedStatus == ProcessStatus.CANCELLED) {
    		return;
    	}
    	logger.debug(this + " attempting to cancel...");
    	// The request is recorded before taking the lock, as in suspend, so work already under way
    	// can see it.
    	setRequestedStatus(ProcessStatus.CANCELLED);
    	fireEvent(WorkflowProcessEventType.CANCELLING);
    	
    	takelock();
    	try {
    		// Rechecked under the lock in case the previous holder finished or cancelled the
    		// token.
    		if(status == ProcessStatus.COMPLETED || status == ProcessStatus.CANCELLED) {
    			return;
    		}
    		setRequestedStatus(ProcessStatus.CANCELLED);
    		end();
    	}finally {
    		releaselock();
    	}
    }

    public void end() {
    	// A second call on an ended token does nothing.
    	if(hasEnded()){
    		return;
    	}
    	// When the token is being cancelled, active children are cancelled through the service and
    	// waited on before this token is marked CANCELLED.
    	if(requestedStatus == ProcessStatus.CANCELLED) {
    		end(getActiveChildTokens());
    		// Mark all states as cancelled
    		setStatus(ProcessStatus.CANCELLED);
    		setRequestedStatus(ProcessStatus.CANCELLED);
    		// The inherited end date is set here and super.end is not called, so jBPM's own end
    		// handling does not run for this token.
    		end = new Date();
    		if(isRoot()) {
    			processInstance.end();
    		}
    		fireEvent(WorkflowProcessEventType.CANCELLED);
    	} else {
    		setAbleToReactivateParent(false);
    		setStatus(ProcessStatus.COMPLETED);
    		setRequestedStatus(ProcessStatus.COMPLETED);
    		end = new Date();
    		if(isRoot()) {
    			processInstance.end();
    		}
    		fireEvent(WorkflowProcessEventType.STOPPED);
    	}
    }
   
    protected void end(Collection<CustomToken> tokens) {
		IProcessManagerService service = ServiceRegistry.getDefault().lookup(IProcessManagerService.class);
		wait(service.cancel(tokens));
    }

    // </override super-class behaviour>

	private void resetRequestedStatus() {
		// The field is written directly, so a root token does not change the process's requested
		// status here. Children in RUNNING, BUSY or CREATED are reset too; children in other
		// states keep their request.
		requestedStatus = ProcessStatus.RUNNING;
		Collection<CustomToken> children = getActiveChildTokens();
		for(CustomToken child : children) {
			ProcessStatus status = child.status; 
			if(status == ProcessStatus.RUNNING 
					|| status == ProcessStatus.BUSY 
					|| status == ProcessStatus.CREATED) {
				child.setRequestedStatus(ProcessStatus.RUNNING);
			}
		}
	}
    
	private void check() {
		if(!getProcessInstance().isActive()) {
			throw new InvalidProcessStateException(this.toString());
		}
		
	}

    private void fireEvent(WorkflowProcessEventType type) {
    	// Events carry both the process and this token, so listeners can tell a branch from the
    	// root.
    	DefaultMediator.getInstance().send( new WorkflowProcessEvent(getProcessInstance(), this, type));
    }

	@SuppressWarnings("unchecked")
	private Transition getArrivingTransition() {
		// Inside a NodeGroup the group's first node is used, and the first transition arriving
		// from outside the group is returned, or null if there is none. Outside a group, the first
		// arriving transition of the node itself is returned.
		Node checkpoint = node;
		SuperState parent = node.getSuperState();
		if(parent != null) {
			checkpoint = ((NodeGroup) parent).first();
		}
		
		Collection<Transition> transitions = checkpoint.getArrivingTransitions();
		if(parent == null) {
			return transitions.iterator().next();
		}
		for(Transition trans : transitions) {
			if(trans.getFrom().getSuperState() == null 
				|| trans.getFrom().getSuperState() != parent) {
				return trans;
			}
		}
		return null;
	}
			
    private void closeTaskInstance() {
    	// Ends each unfinished task instance of the process that belongs to this token.
    	TaskMgmtInstance tmi = processInstance.getTaskMgmtInstance();
    	if(tmi == null) {
    		return;
    	}
    	Collection<TaskInstance> instances = tmi.getTaskInstances();
    	if(instances == null) {
    		return;
    	}
    	for(TaskInstance ti : instances) {
    		if(!ti.hasEnded() && equals(ti.getToken())) {
    			// Turning signalling off keeps ti.end from signalling this token onward.
    			ti.setSignalling(false);
    			ti.end();    			
    		}
    	}
    }

	private void takelock() {
		lock.lock();
		logger.debug(this + " locked");
	}
	
	private void releaselock() {
		 lock.unlock();
		 logger.debug(this + " unlocked");
	}

	/**
	 * Task failure is only logged; callers go on as if every future completed. An interruption
	 * ends the wait and keeps the thread's interrupt flag.
	 */
	private void wait(Collection<Future<CustomToken>> futures) {
		// The futures are awaited in order, and an interrupt abandons those not yet awaited.
		for (Future<CustomToken> future : futures) {
			try {
				future.get();
			} catch (InterruptedException e) {
				logger.warn(this + " interrupted while waiting", e);
				Thread.currentThread().interrupt();
				return;
			} catch (ExecutionException e) {
				logger.warn(this + ", execution failed", e);
			}
		}
	}

	public String toString() {
		// Produces text such as "[12:34] RUNNING": the process id, the token id, then the status.
		return "[" + processInstance.getId() + ":" + getId() +"] " + status;
	}

	
}
