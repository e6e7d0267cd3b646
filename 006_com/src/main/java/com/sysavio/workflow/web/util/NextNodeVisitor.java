package com.sysavio.workflow.web.util;

import com.sysavio.workflow.core.graph.NodeVisitor;

import org.jbpm.graph.def.Node;

/**
 * This {@link NodeVisitor} implementation grabs
 * the node from the graph which is the next node immediately after the current node provided
 * in the constructor of this visitor.
 */
public class NextNodeVisitor implements NodeVisitor{

	private Node current;
	private Node next;
	/**
	 * The state only moves forward, so next ends up as the node visited right after current.
	 */
	private State state = State.SEEK_CURRENT;

	private enum State{
		SEEK_CURRENT,
		FOUND_CURRENT,
		DONE;
	}
	
	/**
	 * Constructor set to take the current node
	 */
	public NextNodeVisitor(Node current){
		this.current = current;
	}

	/** @return the current node which is provided in the constructor. */
	public Node getCurrent() { return current;}

	/** @return the next node of the current node from the graph. */
	public Node getNext() { return next;}
	
	public void visit(Node aNode) {
		
		// Matches by identity, not equals.
		if (state == State.SEEK_CURRENT && aNode == current){
			state = State.FOUND_CURRENT;
			
		}else if (state == State.FOUND_CURRENT){
			// If current is never visited, or is visited last, next stays null.
			next = aNode;
			state = State.DONE;
		}
		
	}
}
