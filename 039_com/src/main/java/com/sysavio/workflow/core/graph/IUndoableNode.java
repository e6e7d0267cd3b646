package com.sysavio.workflow.core.graph;

import org.jbpm.graph.exe.ExecutionContext;

/**
 * Workflow node which can be "undone", i.e. its functionality can be reversed.
 * It is the controller's responsibility to identify nodes upstream and
 * request undo.
 * 
 *
 */
public interface IUndoableNode {
	
	/**
	 * Undo implementation specific to each undoable node.
	 * @param context
	 */
	public void undo(ExecutionContext context);
	
	/**
	 * Whether this node can be undone.
	 * @return
	 */
	boolean canUndo();
	
}
