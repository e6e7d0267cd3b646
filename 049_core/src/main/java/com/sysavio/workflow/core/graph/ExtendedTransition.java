/*
 * Moves a token along an edge only when it is RUNNING. For an asynchronous task node inside a node
 * group, the moving thread blocks until a completion signal arrives. Signals pass through a public
 * static map of queues keyed by process instance id and token id. A child token moves only when
 * its parent requested BRANCHED; leaving a NodeGroup that does not contain the target leaves the
 * group first, unless the token is resuming. The target is entered only if the token is still
 * RUNNING after the transition event and any wait.
 */
package com.sysavio.workflow.core.graph;

import com.sysavio.workflow.core.AutomaticTaskNode;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.InvalidProcessStateException;
import com.sysavio.workflow.core.NodeGroup;
import com.sysavio.workflow.core.ProcessStatus;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jbpm.JbpmException;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.SuperState;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * Extended transition to support syncronized entry.
 * 
 */
public class ExtendedTransition extends Transition {
	private static final Logger LOGGER = Logger.getLogger(ExtendedTransition.class);
	private static final long serialVersionUID = 1256972723858185546L;

	/**
	 * Keys look like "42_7" for process instance 42 and token 7; a completion is signalled by
	 * putting a value on the queue under that key.
	 */
	public final static ConcurrentMap<String, BlockingQueue<Byte>> MESSAGE_ARRIVAL_SIGNAL 
																	= new ConcurrentHashMap<>();
	/**
	 * Bounds each queue to five pending signals.
	 */
	public final static Integer QUEUE_INIT_CAPACITY = 5;
	
	private String fromNodeName;
	private String toNodeName;
	
	public ExtendedTransition() {
		super();
	}
	
	public ExtendedTransition(String name) {
		super(name);
	}
	
	public String getFromNodeName() {
		return fromNodeName;
	}

	public void setFromNodeName(String fromNodeName) {
		this.fromNodeName = fromNodeName;
	}

	@Override
	public void setFrom(Node from) {
		// The node name is cached as well; a null node leaves the previous name unchanged.
		this.from = from;
		if (from != null) {
			setFromNodeName(from.getName());
		}
	}
	
	@Override
	public void setTo(Node to) {
		this.to = to;
		if (to != null) {
			setToNodeName(to.getName());
		}
	}

	public String getToNodeName() {
		return toNodeName;
	}

	public void setToNodeName(String toNodeName) {
		this.toNodeName = toNodeName;
	}

	@Override
	public void take(ExecutionContext context) {
		CustomToken token = CustomToken.class.cast(context.getToken());

		if (token.getStatus() != ProcessStatus.RUNNING) {
			// Any status other than RUNNING is rejected before the token moves.
			throw new InvalidProcessStateException(token.toString());
		}

		if (token.hasParent()) {
			if (token.getParent().getRequestedStatus() != ProcessStatus.BRANCHED) {
				// A child token whose parent did not request BRANCHED stays where it is, and no
				// event fires.
				return;
			}			
		}

		token.setNode(to);
		to.setProcessDefinition(token.getProcessInstance().getProcessDefinition());

		// The resuming flag applies to one take only; clearing it means the next take checks again
		// for leaving the node group.
		if (!token.isResuming()) {
			SuperState parent = context.getTransitionSource().getSuperState();
			if ((parent instanceof NodeGroup) && !parent.containsNode(to)) {
				parent.leave(context);
			}
		} else {
			token.setResuming(false);
		}
	
		fireEvent("transition", context);
		
		// Continue only if token is still in running status.
		// e.g. sync node will set it to be busy, and acquire it back
		// when reaches to next node.
		if (to instanceof AutomaticTaskNode) {
			AutomaticTaskNode taskNode = AutomaticTaskNode.class.cast(to);
			
			if (taskNode.isAsyncInNodeGroup()) {
				// blocked until the task complete message arrives
				waitForTaskCompleteArrival(token);
			} 
		} 
		
		// A sync node or the wait above may change the status, and then the target is not entered.
		if (token.getStatus() == ProcessStatus.RUNNING) {
			to.enter(context);
		}
	}

	private void waitForTaskCompleteArrival(CustomToken token) {
		// build up signal queue
		String key = token.getProcessInstance().getId() + "_" + token.getId();
		BlockingQueue<Byte> taskCompleteArrivalQueue = new ArrayBlockingQueue<>(QUEUE_INIT_CAPACITY.intValue());
		// An existing queue for the key is reused, so a signal put there before waiting began is
		// consumed.
		BlockingQueue<Byte> oldQueue = MESSAGE_ARRIVAL_SIGNAL.putIfAbsent(key, taskCompleteArrivalQueue);
		if (oldQueue != null) {
			taskCompleteArrivalQueue = oldQueue;
		}
		
		// waiting for arrival signal
		try {
			// TODO: how to calculate time out value in a smart way
			Byte signal = taskCompleteArrivalQueue.poll(1, TimeUnit.DAYS);
			// The poll waits up to one day; null means it timed out.
			if (signal == null) {
				throw new JbpmException("Task complete does not reach or taking too long time to enter the next async node [" + to + "]  in Nodegroup!");
			}
		} catch (InterruptedException e) {
			LOGGER.error(e);
			// Restores the interrupt flag before the failure is rethrown.
			Thread.currentThread().interrupt();
			throw new JbpmException("Interrupted while waiting for task complete of the async node [" + to + "] in Nodegroup!", e);
		} finally {
			// The queue is removed whatever the outcome, so the next wait for this token starts
			// with a new queue.
			MESSAGE_ARRIVAL_SIGNAL.remove(key);
		}
	}
}
