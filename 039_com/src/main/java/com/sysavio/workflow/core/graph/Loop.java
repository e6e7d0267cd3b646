/*
 * A jBPM super-state that runs its child nodes repeatedly while counting in an index process
 * variable. read takes its settings from the process XML. enter resets the index and calls
 * execute. Each pass of execute starts the first child, resumes the current child, re-enters a
 * group or task node, or leaves the current node. It then increments the index and points the
 * token back at the loop, so the condition is checked again. The loop stops once the token is no
 * longer RUNNING, and the node is left only while the token is still RUNNING.
 */
package com.sysavio.workflow.core.graph;

import com.sysavio.workflow.core.AutomaticTaskNode;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.InvalidProcessStateException;
import com.sysavio.workflow.core.ManualTaskNode;
import com.sysavio.workflow.core.NodeGroup;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.graph.exe.Transitions;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.jbpm.JbpmException;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.SuperState;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.Token;
import org.jbpm.graph.node.ProcessState;
import org.jbpm.jpdl.el.impl.JbpmExpressionEvaluator;
import org.jbpm.jpdl.xml.JpdlXmlReader;

public class Loop extends SuperState {

	private static final long serialVersionUID = -2696666366298339153L;
	
	/**
	 * Taken from the "variable" attribute; in this class it is only read and logged.
	 */
	private String variable;
	/**
	 * Name of the process variable that holds the counter; enter sets it and incrementIndex raises
	 * it after each completed pass.
	 */
	private String index;
	/**
	 * Defaults to 0 when the "initialValue" attribute is absent.
	 */
	private int initialValue;
	/**
	 * Loop condition, evaluated by evaluateExpression whenever the token stands on the loop node
	 * itself.
	 */
	private String expression;

	private static final Logger LOGGER = Logger.getLogger(Loop.class);
	
	public Loop() {
		super();
	}

	public Loop(String name) {
		super(name);
	}
	
	@Override
	public void read(Element loopElement, JpdlXmlReader jpdlReader) {
		
		// super.read fills the child node list, so the child check further down depends on running
		// this first.
		super.read(loopElement, jpdlReader);
		
		variable = loopElement.attributeValue("variable");
		
		index = loopElement.attributeValue("index");
		// A missing index only records a reader error, and parsing carries on.
		if (index == null || index.isEmpty()) {
			jpdlReader.addError("Node " + name + " does not have an index variable");
		}
		
		// A non-numeric attribute makes Integer.valueOf throw NumberFormatException instead of
		// adding a reader error.
		initialValue = Integer.valueOf(loopElement.attributeValue("initialValue", "0"));

		expression = loopElement.attributeValue("expression");
		
		if (nodes == null || nodes.isEmpty()) {
			jpdlReader.addError("Node " + name + " does not have child nodes");
		}
		
		LOGGER.debug(new StringBuilder()
				.append(index)
				.append(" from ")
				.append(initialValue)
				.append(", list ")
				.append(variable)
				.append(", condition ")
				.append(expression));
	}
	
	@Override
	public void enter(ExecutionContext context) {
		
		CustomToken receiveToken = (CustomToken) context.getToken();
		// enter accepts only RUNNING tokens, while execute also accepts BUSY ones.
		if (receiveToken.getStatus() != ProcessStatus.RUNNING) {
			throw new InvalidProcessStateException(receiveToken.toString());
		}
		LOGGER.info(receiveToken + " (" + name + ")");
		
		// Pointing the token at the loop makes start() true, so the first pass begins at first().
		receiveToken.setNode(this);
		
		// Clears the transition that brought the token here; buildTransition sets its own arriving
		// transition for the child.
		context.setTransition(null);
		context.setTransitionSource(null);
		
	    // The index is reset on every entry, so re-entering the loop restarts the count.
	    context.setVariable(index, initialValue);
		
	    execute(context);
	    
	}
	
	@Override
	public void execute(ExecutionContext context) {
		
		CustomToken receiveToken = (CustomToken) context.getToken();
		// A token may also be BUSY here
		if (receiveToken.getStatus() != ProcessStatus.RUNNING && 
				receiveToken.getStatus() != ProcessStatus.BUSY) {
			throw new InvalidProcessStateException(receiveToken.toString());
		}
		LOGGER.info(receiveToken + " (" + name + ")");

		// When the token is inside a child, as on resume, the pass runs without checking the
		// condition. Example: with initialValue 0 and a condition true only for index 0, 1 and 2,
		// three passes run and the index ends at 3.
		while (receiveToken.getNode() != this || evaluateExpression(context)) {
			
			if (start(receiveToken) || receiveToken.isResuming()) {
				// Start from the first child node, or from the current node
				// when the token is resuming.
				
				Node currentNode = receiveToken.getNode() == this ? first() : receiveToken.getCurrentNode();
				
				// A ProcessState whose subprocess has already COMPLETED is left directly instead
				// of being entered again.
				if (isCurrentlyInCompletedSubprocess(currentNode, receiveToken)) {
					LOGGER.info(receiveToken + " (" + name + ") on completed subprocess (" + 
							currentNode.getName() + "). Continue to next node");
					currentNode.leave(context);
					
				} else {
					buildTransition(context, receiveToken, currentNode);
				}
				
			} else if (getNodeForEnter(context) != null) {
				
				// Re-enters the enclosing NodeGroup or the task node chosen by getNodeForEnter.
				getNodeForEnter(context).enter(context);
				
			} else {
				// Any other node is left, so its leaving transition moves the token on.
				receiveToken.getNode().leave(context);
			}
			
			// A child that makes the token BUSY or any other non-RUNNING status ends the loop
			// before the index is incremented.
			if (receiveToken.getStatus() != ProcessStatus.RUNNING) {
				LOGGER.debug(receiveToken + ", breaking from the looping.");
				break;
			}
			
			incrementIndex(context);
			
			// Resetting the node makes the next while check evaluate the condition.
			receiveToken.setNode(this);
		}
		
		// When the token is not RUNNING it stays on its child node, so a later execute can resume
		// from there.
		if (receiveToken.getStatus() == ProcessStatus.RUNNING) {
			// Leave the Loop node and move to the next node
			leave(context);
		}
	}

	/**
	 * True only for a ProcessState child whose token subprocess exists and is COMPLETED.
	 */
	private boolean isCurrentlyInCompletedSubprocess(Node currentNode, CustomToken receiveToken) {
		return currentNode instanceof ProcessState &&
				receiveToken.getSubProcessInstance() != null &&
				receiveToken.getSubProcessInstance().getStatus() == ProcessStatus.COMPLETED;
	}

	private void buildTransition(ExecutionContext context, CustomToken receiveToken, Node currentNode) {
		
		// Uses the arriving transition from Transitions when there is one, and otherwise the first
		// one declared on the node.
		Transition arrivingTransition = Transitions.createArrivingTransition(currentNode);
		if (arrivingTransition == null) {
			arrivingTransition = (Transition) currentNode.getArrivingTransitions().iterator().next();
		}
		context.setTransition(arrivingTransition);
		// A resumed token with no transition source gets the transition's from node as its source.
		if (receiveToken.isResuming() && context.getTransitionSource() == null) {
			LOGGER.debug("Resuming token: " + receiveToken + ", rebuild transition source as it is null.");
			context.setTransitionSource(arrivingTransition.getFrom());
		}
		
		// Taking the transition delivers the token into currentNode and runs that node's enter.
		arrivingTransition.take(context);
	}
	
	@Override
	public void leave(ExecutionContext context, Transition leavingTransition) {
		
		if (this != context.getNode()) {
			// A mismatch between the context node and the loop is only logged, and leaving goes
			// ahead.
			LOGGER.warn(context.getToken() + " " + context.getToken().getNode());
		}
		LOGGER.info(context.getToken() + " (" + name + ")");
		// Clears the token's node-enter value before the super-state leaves.
		context.getToken().setNodeEnter(null);
		super.leave(context, leavingTransition);
	}
	
	@Override
	public Transition getDefaultLeavingTransition() {
		// A transition built by Transitions takes precedence over jBPM's default leaving
		// transition.
		Transition exeLeaving = Transitions.createDefaultLeavingTransition(this);
	    if (exeLeaving != null) {
	      return exeLeaving;
	    }
	    return super.getDefaultLeavingTransition();
	}
	
	/**
	 * Returns the enclosing NodeGroup when there is one. Otherwise it returns an
	 * AutomaticTaskNode, or a ManualTaskNode whose token is not BUSY. For any other node it
	 * returns null.
	 */
	protected Node getNodeForEnter(ExecutionContext context) {
		
		Node nodeForEnter = null;
		CustomToken receiveToken = (CustomToken)context.getToken();
		Node node = receiveToken.getNode();
		
		if (node.getSuperState() instanceof NodeGroup) {
			
			nodeForEnter = node.getSuperState();
			
		} else {
			
			ProcessStatus receiveTokenStatus = receiveToken.getStatus();
			
			if (node instanceof AutomaticTaskNode) {
				nodeForEnter = node;
				
			} else if (node instanceof ManualTaskNode && receiveTokenStatus != ProcessStatus.BUSY) {
				nodeForEnter = node;
			}
		}
		
		return nodeForEnter;
	}
	
	/**
	 * Returns the first child, in list order, that has no arriving transitions, and throws
	 * JbpmException when every child has one.
	 */
	public Node first() {
		
		for (Object item : nodes) {

			Node node = (Node) item;
			if (node.getArrivingTransitions() == null || node.getArrivingTransitions().isEmpty()) {
				return node;
			}
		}
		
		throw new JbpmException(name + " has no nodes to delegate execution");
	}
	
	protected boolean start(Token receiveToken) {
		return receiveToken.getNode() == this;
	}
	
	protected void incrementIndex(ExecutionContext context) {
		
		// Reads and writes the index while holding the context's lock. The stored value must be a
		// Number, as the Integer set by enter is.
		synchronized (context) {
			Number indexValue = (Number) context.getVariable(index);
			context.setVariable(index, indexValue.intValue() + 1);
			LOGGER.debug(context.getToken() + ", " + index + " = " + (indexValue.intValue() + 1));
		}
	}
	
	protected boolean evaluateExpression(ExecutionContext context) {

		LOGGER.debug("Expression " + expression);
		
		Object result = JbpmExpressionEvaluator.evaluate(expression, context);
		
		// Boolean.parseBoolean gives true only for "true" in any letter case, so any other result
		// text ends the loop.
		return Boolean.parseBoolean(result.toString());
	}
}
