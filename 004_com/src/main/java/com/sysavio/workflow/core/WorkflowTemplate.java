/*
 * A jBPM process definition extended with protection keys, selector keys, a creation date, graph
 * traversals and a fallback exception handler. getRoots supplies the start state plus every other
 * node that has no arriving transitions. Both traversals start from each root in turn and share
 * one visited map, so a node reachable from two roots is passed to the visitor only once.
 * addSelectorKey binds each Selector to this template before storing it, because Selector equality
 * depends on that link.
 */
package com.sysavio.workflow.core;

import com.sysavio.workflow.auth.IProtectionKeyAware;
import com.sysavio.workflow.auth.ProtectionKey;
import com.sysavio.workflow.core.graph.DefaultExceptionHandler;
import com.sysavio.workflow.core.graph.Graph;
import com.sysavio.workflow.core.graph.NodeVisitor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.jbpm.graph.def.DelegationException;
import org.jbpm.graph.def.ExceptionHandler;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.node.StartState;
import org.jbpm.module.def.ModuleDefinition;
import org.jbpm.taskmgmt.def.Task;

public class WorkflowTemplate extends ProcessDefinition implements Graph, IProtectionKeyAware {

	private static final long serialVersionUID = 5496751233335662922L;

	private Set<ProtectionKey> protectionKeys = new HashSet<ProtectionKey>();
	private Set<Selector> selectorKeys = new HashSet<Selector>();

	private Date createDate;

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public Set<ProtectionKey> getProtectionKeys() {
		return protectionKeys;
	}

	public void setProtectionKeys(Set<ProtectionKey> protectionKeys) {
		this.protectionKeys = protectionKeys;
	}

	public void addProtectionKey(ProtectionKey protectionKey) {
		protectionKeys.add(protectionKey);
	}

	@Override
	public ModuleDefinition addDefinition(ModuleDefinition moduleDefinition) {

		try {
			// Sets ModuleDefinition's private "name" field by reflection, so each module is
			// registered under its concrete class name. A missing field or denied access becomes a
			// RuntimeException.
			Field field = ModuleDefinition.class.getDeclaredField("name");
			field.setAccessible(true);
			field.set(moduleDefinition, moduleDefinition.getClass().getName());

		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}

		return super.addDefinition(moduleDefinition);
	}

	/**
	 * <h1>getFullName</h1>
	 * <p>
	 * Returns a string which displays both the name and version of the process.
	 * </p>
	 * 
	 * @return the name and version of the process
	 */
	public String getFullName() {
		// For example, name "Order" and version 3 give "Order - v3".
		return this.name + " - v" + this.version;
	}

	public Collection<TaskVariable> getStartTaskVariables() {
		// Returns the start task's variable accesses, or a new empty list when the definition has
		// no start task.
		Task task = getTaskMgmtDefinition().getStartTask();
		if (task != null) {
			return task.getTaskController().getVariableAccesses();
		}
		return new ArrayList<TaskVariable>();
	}

	public void depthFirstTraversal(NodeVisitor visitor) {
		// need to obtain a unique set of roots
		Queue<Node> roots = getRoots();
		Map<Node, Boolean> traversed = new HashMap<Node, Boolean>();
		for (Node root : roots) {
			depthFirstTraversal(root, traversed, visitor);
		}
	}

	private void depthFirstTraversal(Node node, Map<Node, Boolean> traversed, NodeVisitor visitor) {
		// mark node has traverse
		traversed.put(node, true);
		visitor.visit(node);

		Collection<Transition> transitions = node.getLeavingTransitions();

		if (transitions == null) {
			return;
		}

		for (Transition t : transitions) {
			Node destination = t.getTo();

			Boolean visited = traversed.get(destination);
			if (visited != null && visited) {
				continue;
			}

			depthFirstTraversal(destination, traversed, visitor);
		}
	}

	public void breadthFirstTraversal(NodeVisitor visitor) {

		Queue<Node> roots = getRoots();
		Map<Node, Boolean> traversed = new HashMap<Node, Boolean>();
		Queue<Node> queue = new LinkedList<Node>();

		for (Node root : roots) {

			// Marking a node when it is enqueued, not when it is dequeued, keeps a node reached by
			// two transitions from entering the queue twice.
			traversed.put(root, true);
			queue.add(root);

			while (queue.size() > 0) {
				Node node = queue.remove();
				visitor.visit(node);

				Collection<Transition> transitions = node.getLeavingTransitions();

				if (transitions == null) {
					continue;
				}

				for (Transition transition : transitions) {
					Node destination = transition.getTo();

					Boolean visited = traversed.get(destination);
					if (visited != null && visited) {
						continue;
					}

					traversed.put(destination, true);
					queue.add(destination);

				}
			}

		}
	}

	public Queue<Node> getRoots() {
		Queue<Node> roots = new LinkedList<Node>();

		// The start state always comes first, so both traversals begin there. Other StartState
		// nodes are skipped, and only nodes with null or empty arriving transitions become extra
		// roots.
		roots.add(getStartState());

		for (Node node : nodes) {
			if (node instanceof StartState) {
				continue;
			}

			Collection<Transition> transitions = node.getArrivingTransitions();
			if (transitions == null || transitions.isEmpty()) {
				roots.add(node);
			}
		}
		return roots;
	}

	public Set<Selector> getSelectorKeys() {
		return selectorKeys;
	}

	public void addSelectorKey(Selector selectorKey) {
		// The template must be set first: Selector's hash and equality both use it, and equals
		// returns false while it is null.
		selectorKey.setTemplate(this);
		this.selectorKeys.add(selectorKey);
	}

	public void removeSelectorKey(Selector selectorKey) {
		// Removal matches on key plus template name and version, so the argument needs a template
		// set to match anything except the identical instance.
		this.selectorKeys.remove(selectorKey);
	}

	public void removeSelectorKeys() {
		this.selectorKeys.clear();
	}

	public void raiseException(Throwable exception, ExecutionContext executionContext) throws DelegationException {
		// if no exception handlers are set, use default - wfs specific
		if (exceptionHandlers == null || exceptionHandlers.isEmpty()) {
			addExceptionHandler(new DefaultExceptionHandler());
		}

		try {
			// If no handler matches, the exception is rethrown in a DelegationException. Anything
			// thrown during lookup or handling is wrapped in a DelegationException.
			ExceptionHandler exceptionHandler = findExceptionHandler(exception);
			if (exceptionHandler != null) {
				executionContext.setException(exception);
				exceptionHandler.handleException(executionContext);
				return;
			}
		} catch (Throwable t) {
			// A failure while finding or running a handler replaces the original exception as the
			// DelegationException cause.
			throw new DelegationException(t, executionContext);
		}
		throw new DelegationException(exception, executionContext);
	}

    public String toString() {
        String string  = getFullName();

        // An id of 0 prints only the full name, such as "Order - v3"; any other id is prefixed, as
        // in "[12] Order - v3".
        if (getId() != 0L) {
            return "["+getId() + "] " + string;
        }

        return string;
    }
}
